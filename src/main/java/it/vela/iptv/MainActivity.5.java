package it.vela.iptv;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MainActivity extends AppCompatActivity {
    private Library library;
    private long parentalUnlockedUntil;
    private RecyclerView recycler;
    private TextView status;
    private final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private final ExecutorService seriesWorker = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The limit is counted in bitmap bytes, not in entries, so in total about 8 MB of decoded
     * logos are kept.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    private String screen = "Home";
    private String kind = "live";
    private String query = "";
    private String group = "Tutti";
    private String sourceFilter = "";
    private boolean onlyFavorites = false;
    private boolean busy = true;
    private List<Channel> shown = new ArrayList<>();
    private Map<String, List<Channel>> groupedSeriesEpisodes = new HashMap<>();
    /**
     * With access order set to true, every get counts as a use. The entry used least recently is
     * dropped once there are more than 24 entries.
     */
    private final Map<String, List<Channel>> seriesEpisodeCache = new LinkedHashMap<String, List<Channel>>(24, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<Channel>> eldest) {
            return size() > 24;
        }
    };
    /**
     * Holds at most two catalogs, the two keys used most recently. The key is a source id, or "*"
     * when no source filter is active.
     */
    private final Map<String, SeriesOrganizer.Result> seriesCatalogCache = new LinkedHashMap<String, SeriesOrganizer.Result>(2, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, SeriesOrganizer.Result> eldest) {
            return size() > 2;
        }
    };
    private Future<?> seriesCatalogTask;
    private String seriesCatalogLoadingKey = "";
    private long seriesCatalogRequestId;
    private int seriesCatalogProcessed;
    private int seriesCatalogTotal;

    private void showSeriesCatalog() {
        // "*" is the catalog key used when no source filter is active
        String key = sourceFilter.isEmpty() ? "*" : sourceFilter;
        SeriesOrganizer.Result catalog;
        synchronized (seriesCatalogCache) {
            catalog = seriesCatalogCache.get(key);
        }
        if (catalog == null) {
            shown = new ArrayList<>();
            groupedSeriesEpisodes.clear();
            recycler.setAdapter(new ChannelAdapter());
            status.setText("Preparazione delle serie…");
            status.setVisibility(View.VISIBLE);
            prepareSeriesCatalog(key);
            return;
        }
        String needle = query.toLowerCase(Locale.ROOT);
        List<Channel> visible = new ArrayList<>();
        synchronized (library) {
            for (Channel item : catalog.series) {
                if ((!onlyFavorites || library.favorites.contains(item.key()))
                        && (group.equals("Tutti") || item.group.equals(group))
                        && (needle.isEmpty() || item.name.toLowerCase(Locale.ROOT).contains(needle)))
                    visible.add(item);
            }
        }
        shown = visible;
        // The episode map is replaced by the catalog's own map, not copied.
        groupedSeriesEpisodes = catalog.episodes;
        if (status != null && !busy) {
            if (key.equals(seriesCatalogLoadingKey) && seriesCatalogTask != null) {
                // The percentage is computed in long and capped at 99, so 100% never shows while
                // the task is still running. For example, 450 of 600 done shows 75%, and a total
                // of 0 shows 0%.
                int percent = seriesCatalogTotal <= 0 ? 0 : (int) Math.min(99,
                        seriesCatalogProcessed * 100L / seriesCatalogTotal);
                status.setText(catalog.series.size() + " serie pronte · " + percent + "%");
                status.setVisibility(View.VISIBLE);
            } else status.setVisibility(View.GONE);
        }
        recycler.setAdapter(new ChannelAdapter());
    }

    /**
     * Starts a background build of the series catalog for one source key. A build already running
     * for the same key is reused, and one for another key is cancelled. Each start takes a new
     * request id, so callbacks posted by an older build find a different id and do nothing.
     */
    private void prepareSeriesCatalog(String key) {
        if (key.equals(seriesCatalogLoadingKey) && seriesCatalogTask != null) return;
        if (seriesCatalogTask != null) seriesCatalogTask.cancel(true);
        long request = ++seriesCatalogRequestId;
        seriesCatalogLoadingKey = key;
        seriesCatalogProcessed = 0;
        seriesCatalogTotal = 0;
        // An empty placeholder goes into the cache before the task starts, so showSeriesCatalog
        // finds a non-null catalog during the build and shows partial results instead of starting
        // the build again. Its series list only grows inside main-thread posts.
        SeriesOrganizer.Result progressive = new SeriesOrganizer.Result();
        synchronized (seriesCatalogCache) {
            seriesCatalogCache.put(key, progressive);
        }
        seriesCatalogTask = seriesWorker.submit(() -> {
            try {
                List<Channel> source;
                synchronized (library) {
                    // The channel list is copied while holding the library lock, so the long
                    // catalog pass works on a snapshot and does not hold the lock.
                    source = new ArrayList<>(library.channels);
                }
                List<Channel> ordered = SeriesOrganizer.catalog(source, key.equals("*") ? "" : key,
                        (visible, done, total) -> {
                    if (Thread.currentThread().isInterrupted()) return;
                    mainHandler.post(() -> {
                        // Progress arriving after a newer request, a clear, or the activity
                        // finishing is dropped here.
                        if (request != seriesCatalogRequestId || isFinishing() || isDestroyed()) return;
                        seriesCatalogProcessed = done;
                        seriesCatalogTotal = total;
                        if (!visible.isEmpty()) progressive.series.addAll(visible);
                        // The screen is redrawn only if the user is still on the series library
                        // for this same key. Otherwise only the placeholder is filled in.
                        boolean visible_ui = screen.equals("Libreria") && kind.equals("series")
                                && (sourceFilter.isEmpty() ? "*" : sourceFilter).equals(key);
                        if (visible_ui) showSeriesCatalog();
                    });
                });
                if (Thread.currentThread().isInterrupted()) return;
                SeriesOrganizer.Result finished = new SeriesOrganizer.Result();
                finished.series.addAll(ordered);
                // The finished result replaces the placeholder in the cache. Clearing the task and
                // loading key here is what turns the percentage off in showSeriesCatalog.
                mainHandler.post(() -> {
                    if (request != seriesCatalogRequestId || isFinishing() || isDestroyed()) return;
                    synchronized (seriesCatalogCache) {
                        seriesCatalogCache.put(key, finished);
                    }
                    seriesCatalogTask = null;
                    seriesCatalogLoadingKey = "";
                    boolean visible = screen.equals("Libreria") && kind.equals("series")
                            && (sourceFilter.isEmpty() ? "*" : sourceFilter).equals(key);
                    if (visible) showSeriesCatalog();
                });
            } catch (Throwable error) {
                mainHandler.post(() -> {
                    if (request != seriesCatalogRequestId || isFinishing() || isDestroyed()) return;
                    seriesCatalogTask = null;
                    seriesCatalogLoadingKey = "";
                    if (status != null) status.setVisibility(View.GONE);
                    showJobError(error);
                });
            }
        });
    }

    private void clearSeriesCatalog() {
        // Raising the request id makes every progress or result post already queued from the old
        // task do nothing, even if cancel arrives too late to stop it.
        seriesCatalogRequestId++;
        if (seriesCatalogTask != null) {
            seriesCatalogTask.cancel(true);
            seriesCatalogTask = null;
        }
        seriesCatalogLoadingKey = "";
        synchronized (seriesCatalogCache) {
            seriesCatalogCache.clear();
        }
        synchronized (seriesEpisodeCache) {
            seriesEpisodeCache.clear();
        }
    }

    private void chooseGroup() {
        // The TreeSet sorts the group names and removes repeats. "Tutti" is added in front of
        // them, outside the sort.
        TreeSet<String> groups = new TreeSet<>();
        if (screen.equals("Libreria") && kind.equals("series")) {
            String key = sourceFilter.isEmpty() ? "*" : sourceFilter;
            SeriesOrganizer.Result catalog;
            synchronized (seriesCatalogCache) {
                catalog = seriesCatalogCache.get(key);
            }
            // A series catalog that is not ready yet has no groups to offer.
            if (catalog == null) {
                toast("Attendi la preparazione delle serie…");
                return;
            }
            for (Channel show : catalog.series) groups.add(show.group);
        } else {
            synchronized (library) {
                for (Channel channel : library.channels)
                    if (channel.kind.equals(kind) && (sourceFilter.isEmpty() || channel.playlist.equals(sourceFilter)))
                        groups.add(channel.group);
            }
        }
        List<String> names = new ArrayList<>();
        names.add("Tutti");
        names.addAll(groups);
        new AlertDialog.Builder(this).setTitle("Categorie")
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    group = names.get(which);
                    render();
                }).show();
    }

    private void chooseSource() {
        List<Library.Source> sources;
        synchronized (library) { sources = new ArrayList<>(library.sources); }
        List<String> names = new ArrayList<>();
        for (Library.Source source : sources) names.add(source.name);
        // When no source matches the filter, the first entry is shown as checked.
        int checked = 0;
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).id.equals(sourceFilter)) { checked = i; break; }
        }
        new AlertDialog.Builder(this).setTitle("Cambia lista")
                .setSingleChoiceItems(names.toArray(new String[0]), checked, (dialog, which) -> {
                    dialog.dismiss();
                    activateSource(sources.get(which), false);
                })
                .setNegativeButton("Chiudi", null).show();
    }

    private String sourceName(String id) {
        for (Library.Source source : library.sources) if (source.id.equals(id)) return source.name;
        return "Lista";
    }

    private View sourceSwitcher() {
        TextView button = Ui.text(this, "LISTA  ·  " + sourceName(sourceFilter) + "  ⌄", 12, Ui.TEXT);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setSingleLine(); button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(d(14), 0, d(14), 0);
        Ui.focusable(button, Ui.CARD, 12);
        button.setContentDescription("Cambia lista. Attiva: " + sourceName(sourceFilter));
        button.setOnClickListener(v -> chooseSource());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, d(42));
        p.setMargins(d(22), 0, d(22), d(8)); button.setLayoutParams(p); return button;
    }

    private void saveSourceFilter() {
        getSharedPreferences("vela_ui", MODE_PRIVATE).edit().putString("active_source", sourceFilter).apply();
    }

    private void validateSourceFilter() {
        for (Library.Source source : library.sources)
            if (source.id.equals(sourceFilter)) return;
        // When the saved filter no longer matches any source, it falls back to the first source,
        // or to "" when there are none. The fallback is saved.
        sourceFilter = library.sources.isEmpty() ? "" : library.sources.get(0).id;
        saveSourceFilter();
    }

    private Library.Source activeSource() {
        for (Library.Source source : library.sources)
            if (source.id.equals(sourceFilter)) return source;
        return null;
    }

    private void ensureActiveSource() {
        Library.Source active = activeSource();
        if (active == null) return;
        if (!library.sourceLoaded(active.id)) activateSource(active, true);
        else cacheLoadedSource(active.id);
    }

    private void cacheLoadedSource(String sourceId) {
        // This runs only when no cache exists yet. Errors are ignored, and the single-thread
        // worker makes cache writes run one at a time.
        if (!library.hasSourceCache(sourceId))
            cacheWorker.execute(() -> {
                try { library.cacheLoadedSource(sourceId); } catch (Exception ignored) {}
            });
    }

    private void activateSource(Library.Source source, boolean startup) {
        // Nothing is switched while another job is running. A source that is already in memory
        // switches at once without starting a job.
        if (source == null || busy) return;
        if (library.sourceLoaded(source.id)) {
            sourceFilter = source.id; group = "Tutti"; query = "";
            saveSourceFilter(); render(); cacheLoadedSource(source.id);
            return;
        }
        runJob("Apertura di " + source.name + "…", () -> {
            runOnUiThread(() -> updateLoading("Caricamento della libreria salvata…", 15));
            int restored = library.activateCachedSource(source.id);
            // A restored cache with at least one item avoids reloading from the network or the
            // file.
            if (restored > 0) return restored;
            // A file source with no stored URI cannot be read again, so the user must pick the
            // file again.
            if (source.type.equals("file") && source.url.isEmpty()) throw new IOException(
                    "Seleziona nuovamente il file della lista una sola volta per salvarne la libreria.");
            runOnUiThread(() -> updateLoading("Cache non disponibile · aggiornamento automatico…", 25));
            return storeImport(source, loadSource(source));
        }, count -> {
            sourceFilter = source.id; group = "Tutti"; query = "";
            saveSourceFilter(); render();
            toast((startup ? "Libreria pronta: " : "Lista attiva: ") + source.name + " · " + count + " contenuti");
            guideWorker.execute(() -> loadGuide(source));
        });
    }

    private List<Channel> loadSource(Library.Source source) throws Exception {
        if (!source.type.equals("file"))
            return Provider.load(source, (message, percent) ->
                    runOnUiThread(() -> updateLoading(message, percent < 0 ? -1 : Math.max(25, percent))));
        M3uParser.Result parsed;
        Uri uri = Uri.parse(source.url);
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream == null) throw new IOException("File non leggibile");
            parsed = M3uParser.parse(new InputStreamReader(stream, StandardCharsets.UTF_8), "", source.id);
        }
        if (parsed.channels.isEmpty()) throw new IOException("Il file non contiene canali HTTP/HTTPS.");
        // A guide URL taken from the playlist header is used only when the source has none of its
        // own.
        if (source.epg.isEmpty()) source.epg = parsed.epg;
        return parsed.channels;
    }

    private void loadLogo(String url, ImageView view) {
        view.setImageDrawable(null);
        // The URL is stored as the view's tag. If a recycled view was given another logo while
        // this one loaded, the tag no longer matches and the late bitmap is not set.
        view.setTag(url);
        if (url.isEmpty()) return;
        Bitmap cached = imageCache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        images.execute(() -> {
            try (InputStream stream = Provider.open(url); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                for (int read; (read = stream.read(chunk)) != -1; ) {
                    body.write(chunk, 0, read);
                    // images over 3 MB are skipped
                    if (body.size() > 3 * 1024 * 1024) return;
                }
                byte[] data = body.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // The sample size aims for about 200 px on the longest side. For example, a
                // 1000x600 logo gives 1000/200 = 5. Anything under 400 px, or a bounds decode that
                // failed, gives 1.
                bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 200);
                bounds.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Data that cannot be decoded leaves the view empty and is not cached, so a later
                // bind tries again.
                if (bitmap == null) return;
                imageCache.put(url, bitmap);
                runOnUiThread(() -> {
                    if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {}
        });
    }

    private Library.Source sourceFor(Channel item) {
        for (Library.Source source : library.sources)
            if (source.id.equals(item.playlist)) return source;
        return null;
    }

    private void open(Channel item) {
        if (ParentalControl.enabled(this) && ParentalControl.restricted(item)
                && SystemClock.elapsedRealtime() > parentalUnlockedUntil) {
            requestParentalPin("Contenuto protetto",
                    "Inserisci il PIN per aprire questo contenuto.", () -> {
                        // unlocked for ten minutes
                        parentalUnlockedUntil = SystemClock.elapsedRealtime() + 600000L;
                        openUnlocked(item);
                    });
            return;
        }
        openUnlocked(item);
    }

    private void openUnlocked(Channel item) {
        if (item.kind.equals("live")) { play(item); return; }
        if (item.kind.equals("series") && !SeriesOrganizer.isEpisode(item)
                && !SeriesOrganizer.isPlayableEpisode(item)) { openSeries(item); return; }
        Library.Source source = sourceFor(item);
        if (source != null && source.type.equals("xtream") && item.description.isEmpty()
                && !SeriesOrganizer.isEpisode(item)) {
            runJob("Caricamento dettagli…", () -> {
                // When loading the details fails, the item is still shown with the data it already
                // has.
                try { Provider.details(source, item); } catch (Exception ignored) {}
                return item;
            }, detailed -> { persist(); showContent(detailed); });
            return;
        }
        showContent(item);
    }

    private void showContent(Channel item) {
        Library.Source source = sourceFor(item);
        // Episodes can be browsed only for an xtream series whose url is not a direct http link.
        boolean canBrowse = item.kind.equals("series") && source != null
                && source.type.equals("xtream") && !item.url.startsWith("http");
        PlaybackProgress.State progress = PlaybackProgress.get(this, item);
        LinearLayout box = Ui.column(this); box.setPadding(d(18), d(8), d(18), d(8));
        box.addView(Ui.text(this, item.description.isEmpty() ? "Descrizione non fornita dal provider." : item.description,
                14, Ui.TEXT)); Ui.space(box, 12);
        if (progress.hasProgress()) {
            // percent() is on a 0–1000 scale, the same as the bar maximum. For example, 735 shows
            // as 74%.
            box.addView(Ui.text(this, "Hai guardato il " + Math.round(progress.percent() / 10f) + "%", 12, Ui.ACCENT));
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000); bar.setProgress(progress.percent()); bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            box.addView(bar, new LinearLayout.LayoutParams(-1, d(6))); Ui.space(box, 12);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(item.name).setView(box).create();
        // For a browsable series, Resume appears only when the saved progress names an episode to
        // play.
        if (progress.canResume() && (!canBrowse || progress.item != null)) box.addView(mediaAction(
                canBrowse ? "▶  Continua " + progress.item.name : "▶  Continua da " + clock(progress.position), () -> {
                    dialog.dismiss();
                    play(canBrowse ? progress.item : item);
                }));
        String watchLabel;
        Runnable watch;
        if (progress.hasStarted()) {
            watchLabel = canBrowse ? "↺  Riproduci dal primo episodio" : "↺  Riproduci dall’inizio";
            watch = () -> { dialog.dismiss(); if (canBrowse) openEpisodes(source, item, true); else play(item, true); };
        } else {
            watchLabel = canBrowse ? "▶  Riproduci il primo episodio" : "▶  Riproduci";
            watch = () -> { dialog.dismiss(); if (canBrowse) openEpisodes(source, item, true); else play(item); };
        }
        box.addView(mediaAction(watchLabel, watch));
        if (canBrowse) box.addView(mediaAction("☷  Scegli episodio", () -> {
            dialog.dismiss(); openEpisodes(source, item, false);
        }));
        box.addView(mediaAction("▶  Trailer su YouTube", () -> { dialog.dismiss(); trailer(item); }));
        box.addView(mediaAction("Chiudi", dialog::dismiss)); dialog.show();
    }
}
