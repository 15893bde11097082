package it.vela.iptv;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    interface Job<T> { T run() throws Exception; }
    interface Done<T> { void run(T result); }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService homeWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService stateWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private final ExecutorService seriesWorker = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Library library;
    private Epg epg;
    private RecyclerView recycler;
    private String screen = "Home";
    private String kind = "live";
    private String group = "Tutti";
    private boolean onlyFavorites = false;
    private boolean busy = true;
    private List<Channel> shown = new ArrayList<>();
    private boolean keyboardRequested = false;
    private boolean keyboardBackConsumed = false;
    private int keyboardGeneration = 0;
    private EditText activeSearchField;
    private long lastBackPress = 0L;

    private void handleBackPressed() {
        if (keyboardRequested) {
            hideSearchKeyboard();
            return;
        }
        // Exiting is blocked while a sync is running.
        if (busy) {
            Toast.makeText(this, "Sincronizzazione in corso…", Toast.LENGTH_SHORT).show();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Two presses within 2500 ms on the monotonic clock exit; a slower second press restarts
        // the window.
        if (now - lastBackPress <= 2500L) {
            finishAffinity();
            return;
        }
        lastBackPress = now;
        Toast.makeText(this, "Premi di nuovo Indietro per uscire", Toast.LENGTH_SHORT).show();
    }

    private void persist() {
        // The single-thread stateWorker runs saves one at a time, in request order; a failure is
        // reported on the UI thread.
        stateWorker.execute(() -> {
            try {
                library.saveState();
            } catch (Exception exception) {
                runOnUiThread(() -> error("Salvataggio non riuscito. Controlla lo spazio disponibile sul dispositivo."));
            }
        });
    }

    private void loadGuides() {
        List<Library.Source> sources;
        // Copies the source list under the library's lock so the slow loop below does not hold it.
        synchronized (library) { sources = new ArrayList<>(library.sources); }
        for (Library.Source source : sources) {
            boolean cached = epg.restore(source);
            // A cached guide is shown at once; the network load is skipped only when the cache
            // exists and is not due for refresh.
            if (cached) refreshGuideRows();
            if (cached && !epg.needsRefresh(source.id)) continue;
            loadGuide(source);
        }
    }

    private void loadGuide(Library.Source source) {
        // Rows are refreshed after begin and again in finally, so the loading state always clears,
        // even when load throws and the error is dropped.
        epg.begin(source.id);
        refreshGuideRows();
        try {
            epg.load(source);
        } catch (Exception ignored) {
        } finally {
            refreshGuideRows();
        }
    }

    private void refreshGuideRows() {
        runOnUiThread(() -> {
            // Posted from worker threads, so the activity may already be destroyed or have no list
            // by the time this runs.
            if (isDestroyed() || recycler == null || recycler.getAdapter() == null) return;
            recycler.getAdapter().notifyDataSetChanged();
        });
    }

    private void error(String message) {
        // Showing a dialog on a finishing or destroyed activity fails, so the message is silently
        // dropped then.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle("Un momento…")
            .setMessage(message).setPositiveButton("Ho capito", null).show();
    }

    private final class SearchField extends AppCompatEditText {
        SearchField() { super(MainActivity.this); }

        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // onKeyPreIme sees Back before the input method consumes it, which is the only way to
            // intercept Back while the keyboard is up.
            return consumeKeyboardBack(event) || super.onKeyPreIme(keyCode, event);
        }
    }

    private boolean consumeKeyboardBack(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        // After a Back DOWN closed the keyboard, its matching UP is swallowed too and then the
        // flag clears, so the same press cannot also reach handleBackPressed and count toward
        // exiting.
        if (keyboardBackConsumed) {
            if (event.getAction() == KeyEvent.ACTION_UP) keyboardBackConsumed = false;
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyboardRequested) {
            keyboardBackConsumed = true;
            hideSearchKeyboard();
            return true;
        }
        return false;
    }

    private void hideSearchKeyboard() {
        keyboardRequested = false;
        keyboardGeneration++;
        EditText field = activeSearchField;
        activeSearchField = null;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (field != null) {
            // Turned off again so a later refocus does not reopen the keyboard by itself.
            field.setShowSoftInputOnFocus(false);
            if (input != null) input.hideSoftInputFromWindow(field.getWindowToken(), 0);
            field.clearFocus();
        }
        // Also hides through the decor view's token, which covers the case where no field is
        // recorded.
        if (input != null) input.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // Resets the exit window, so the next Back after closing the keyboard always counts as the
        // first press.
        lastBackPress = 0L;
    }

    private void prepareSearchInput(EditText field) {
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        // Focus alone never opens the keyboard, so moving across the field with the D-pad leaves
        // it closed; only a click or a center press does.
        field.setShowSoftInputOnFocus(false);
        field.setOnClickListener(view -> showKeyboard(field));
        field.setOnKeyListener((view, code, event) -> {
            if (consumeKeyboardBack(event)) return true;
            if (code != KeyEvent.KEYCODE_DPAD_CENTER) return false;
            // The keyboard opens on release, while both DOWN and UP of the center key return true
            // so no other handler sees the press.
            if (event.getAction() == KeyEvent.ACTION_UP) showKeyboard(field);
            return true;
        });
    }

    private void showKeyboard(EditText field) {
        activeSearchField = field;
        keyboardRequested = true;
        // Each request takes a new generation; a delayed show only runs if no hide or newer
        // request has bumped it since, so a late callback cannot reopen a keyboard the user
        // closed.
        int generation = ++keyboardGeneration;
        field.setShowSoftInputOnFocus(true);
        field.requestFocus();
        field.postDelayed(() -> {
            // The 180 ms delay gives focus time to settle; the field must still be attached and
            // focused, and the request still current.
            if (generation != keyboardGeneration || !keyboardRequested || !field.isAttachedToWindow() || !field.hasFocus()) return;
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input == null) return;
            input.restartInput(field);
            // showSoftInput returning false gets exactly one retry 250 ms later, under the same
            // checks.
            if (!input.showSoftInput(field, 0)) field.postDelayed(() -> {
                if (generation == keyboardGeneration && keyboardRequested && field.isAttachedToWindow() && field.hasFocus()) {
                    input.showSoftInput(field, 0);
                }
            }, 250L);
        }, 180L);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private String appVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // versionName can be null; that and any lookup failure both show a dash.
            return version == null ? "—" : version;
        } catch (Exception ignored) {
            return "—";
        }
    }

    private int d(float value) {
        return Ui.dp(this, value);
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Home is rebuilt on return only when no sync is in progress.
        if (!busy && screen.equals("Home")) {
            invalidateHomeData();
            render();
        }
    }

    @Override protected void onDestroy() {
        dismissLoading();
        cancelSeriesLoad(true);
        clearSeriesCatalog();
        mainHandler.removeCallbacksAndMessages(null);
        // worker, cacheWorker and stateWorker finish queued tasks, so a pending save still
        // completes; the rest are interrupted.
        worker.shutdown();
        cacheWorker.shutdown();
        homeWorker.shutdownNow();
        stateWorker.shutdown();
        guideWorker.shutdownNow();
        images.shutdownNow();
        seriesWorker.shutdownNow();
        super.onDestroy();
    }

    private class Holder extends RecyclerView.ViewHolder {
        LinearLayout row; ImageView logo; TextView initial, name, detail; CinemaIcon fav;
        ProgressBar timeline;
        boolean poster;
        Holder(LinearLayout row, boolean poster) { super(row); this.row = row; this.poster = poster; }
    }

    private class ChannelAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * Never zero: with nothing to show, one placeholder row is bound at position 0.
         */
        @Override public int getItemCount() { return Math.max(1, shown.size()); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            // Layout is fixed from the current screen when the holder is created; poster records
            // which one was used.
            boolean catalog = screen.equals("Libreria");
            int screenWidth = Math.round(getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density);
            int columns = catalogColumns();
            // Width per column in dp times 1.25, clamped to 180–300; the division is integer.
            // Example: 960 dp wide, no side rail, 5 columns gives (960 − 54) / 5 = 181, times 1.25
            // = 226.
            int posterHeight = Math.min(300, Math.max(180, Math.round(
                (screenWidth - (useSideNavigation() ? navigationRailWidth() + 46 : 54))
                / columns * 1.25f)));
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setOrientation(catalog ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(catalog ? Gravity.TOP : Gravity.CENTER_VERTICAL);
            row.setPadding(catalog ? d(8) : d(12), catalog ? d(8) : d(12), d(8), catalog ? d(11) : d(12));
            Ui.focusable(row, Ui.CARD, catalog ? 14 : 18);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
            params.setMargins(d(5), d(5), d(5), d(5)); row.setLayoutParams(params);
            Holder h = new Holder(row, catalog);
            FrameLayout poster = new FrameLayout(MainActivity.this);
            poster.setBackground(Ui.box(0xFF223347, d(12))); poster.setClipToOutline(true);
            h.initial = Ui.title(MainActivity.this, "", catalog ? 28 : 22); h.initial.setTextColor(Ui.ACCENT);
            h.initial.setGravity(Gravity.CENTER); poster.addView(h.initial, new FrameLayout.LayoutParams(-1, -1));
            h.logo = new ImageView(MainActivity.this); h.logo.setScaleType(catalog
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            h.logo.setPadding(catalog ? 0 : d(5), catalog ? 0 : d(5), catalog ? 0 : d(5), catalog ? 0 : d(5));
            poster.addView(h.logo, new FrameLayout.LayoutParams(-1, -1));

            h.fav = new CinemaIcon(MainActivity.this, "star", Ui.ACCENT);
            Ui.focusable(h.fav, 0xCC0B1420, 20);
            if (catalog) {
                FrameLayout.LayoutParams favParams = new FrameLayout.LayoutParams(
                    d(42), d(42), Gravity.TOP | Gravity.RIGHT);
                favParams.setMargins(0, d(6), d(6), 0);
                poster.addView(h.fav, favParams);
                row.addView(poster, new LinearLayout.LayoutParams(-1, d(posterHeight)));
            } else {
                row.addView(poster, new LinearLayout.LayoutParams(d(58), d(72)));
            }

            LinearLayout text = Ui.column(MainActivity.this);
            text.setPadding(catalog ? d(3) : d(13), catalog ? d(9) : 0,
                catalog ? d(3) : d(6), 0);
            h.name = Ui.title(MainActivity.this, "", catalog ? 14 : 15); h.name.setMaxLines(2);
            h.name.setEllipsize(TextUtils.TruncateAt.END);
            h.detail = Ui.text(MainActivity.this, "", catalog ? 10 : 11, Ui.MUTED);
            h.detail.setMaxLines(catalog ? 2 : 4); h.detail.setEllipsize(TextUtils.TruncateAt.END);
            h.detail.setLineSpacing(d(2), 1f);
            text.addView(h.name); Ui.space(text, 5); text.addView(h.detail);
            h.timeline = new ProgressBar(MainActivity.this, null,
                android.R.attr.progressBarStyleHorizontal);
            // percent() is on this 0–1000 scale, so dividing by 10 gives a percentage: 456 shows
            // as 46%.
            h.timeline.setMax(1000);
            h.timeline.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            h.timeline.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
            LinearLayout.LayoutParams timelineParams = new LinearLayout.LayoutParams(-1, d(4));
            timelineParams.setMargins(0, d(8), 0, 0);
            text.addView(h.timeline, timelineParams);
            row.addView(text, catalog ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 1));
            if (!catalog) row.addView(h.fav, new LinearLayout.LayoutParams(d(48), d(52)));
            return h;
        }
        @Override public void onBindViewHolder(Holder h, int position) {
            if (shown.isEmpty()) {
                h.name.setText(busy ? "Prepariamo la tua libreria…" : library.sources.isEmpty() ? "Il tuo spazio è pronto" : onlyFavorites ? "I tuoi preferiti, qui" : "Nessun contenuto da mostrare");
                h.detail.setText(library.sources.isEmpty() ? "Aggiungi la tua lista M3U o Xtream per iniziare." : screen.equals("Home") ? "Apri un contenuto: lo ritroverai qui." : "Prova a cambiare ricerca o filtri.");
                // Holders are recycled, so the placeholder clears everything a channel row may
                // have set.
                h.initial.setText("＋"); h.logo.setImageDrawable(null); h.logo.setTag(null); h.timeline.setVisibility(View.GONE); h.fav.setVisibility(View.GONE);
                h.row.setOnClickListener(v -> { if (library.sources.isEmpty()) addSource(); });
                h.row.setOnLongClickListener(null); return;
            }
            Channel channel = shown.get(position); h.name.setText(channel.name);
            boolean locked = ParentalControl.enabled(MainActivity.this)
                && ParentalControl.restricted(channel);
            String detail;
            if (channel.kind.equals("live")) {
                String now = epg.summary(channel);
                detail = "● LIVE  ·  " + channel.group + "\n"
                    + (now.isEmpty() ? epg.hint(channel) : now);
                h.timeline.setVisibility(View.GONE); h.detail.setVisibility(View.VISIBLE);
            } else if (channel.kind.equals("series")) {
                PlaybackProgress.State progress = PlaybackProgress.get(MainActivity.this, channel);
                detail = "SERIE  ·  " + channel.group;
                if (progress.item != null && progress.hasStarted()) {
                    detail += "\nContinua " + SeriesOrganizer.episodeLabel(progress.item)
                        + "  ·  " + clock(progress.position) + " / " + clock(progress.duration);
                }
                if (locked) detail += "\n🔒 Richiede PIN";
                h.detail.setVisibility(View.VISIBLE);
                h.timeline.setVisibility(progress.hasProgress() ? View.VISIBLE : View.GONE);
                h.timeline.setProgress(progress.percent());
            } else {
                PlaybackProgress.State progress = PlaybackProgress.get(MainActivity.this, channel);
                detail = "FILM  ·  " + channel.group + "\n"
                    + (channel.description.isEmpty() ? "Apri per descrizione e trailer" : channel.description)
                    + (progress.hasProgress() ? "\nVisto " + Math.round(progress.percent() / 10f) + "%" : "");
                if (locked) detail += "\n🔒 Richiede PIN";
                h.detail.setVisibility(View.VISIBLE);
                h.timeline.setVisibility(progress.hasProgress() ? View.VISIBLE : View.GONE);
                h.timeline.setProgress(progress.percent());
            }
            // Live rows get the PIN note here; series and films add it inside their own branches.
            if (channel.kind.equals("live") && locked) detail += "\n🔒 Richiede PIN";
            h.detail.setText(detail);
            // Up to two characters, empty for an empty name; Locale.ROOT keeps upper-casing
            // independent of the device language.
            h.initial.setText(channel.name.substring(0, Math.min(2, channel.name.length())).toUpperCase(Locale.ROOT)); h.fav.setVisibility(View.VISIBLE);
            h.fav.setGlyph(library.favorites.contains(channel.key()) ? "starFilled" : "star");
            h.fav.setContentDescription("Preferito: " + channel.name);
            h.fav.setOnClickListener(v -> {
                // Home data is invalidated before the list refreshes, and the save runs in the
                // background.
                library.toggleFavorite(channel); invalidateHomeData(); persist(); updateChannels();
            });
            h.row.setOnClickListener(v -> open(channel));
            h.row.setOnLongClickListener(v -> { if (channel.kind.equals("live")) guide(channel); else open(channel); return true; });
            h.row.setFocusable(true); loadLogo(channel.logo, h.logo);
        }
    }
}
