package it.vela.iptv;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity {
    private final ExecutorService seriesWorker = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Library library;
    private Future<?> seriesTask;
    private long seriesRequestId;
    private AlertDialog seriesLoadingDialog;
    private boolean television = false;
    private Map<String, List<Channel>> groupedSeriesEpisodes = new HashMap<>();
    // Access-ordered LRU cache holding the episodes of the last 24 series opened.
    private final Map<String, List<Channel>> seriesEpisodeCache = new LinkedHashMap<String, List<Channel>>(24, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<Channel>> eldest) {
            return size() > 24;
        }
    };

    private TextView mediaAction(String label, Runnable action) {
        TextView button = Ui.title(this, label, 14);
        button.setPadding(d(14), d(13), d(14), d(13));
        Ui.focusable(button, Ui.CARD, 12);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.setMargins(0, d(5), 0, 0);
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private String clock(long milliseconds) {
        // Negative durations clamp to 0. Minutes are not wrapped into hours: 125000 ms gives
        // "2:05", 3725000 ms gives "62:05".
        long totalSeconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ITALIAN, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    private void openEpisodes(Library.Source source, Channel series, boolean resume) {
        loadSeriesEpisodes(source, series, episodes -> {
        if (resume) {
            // Never empty here: both delivery paths reject empty episode lists.
            Channel first = episodes.get(0);
            first.parentKey = series.key();
            PlaybackProgress.reset(this, first);
            // Season numbers below 1 are treated as season 1, matching the grouping in
            // showSeriesHub.
            playSeriesEpisode(series, Math.max(1, SeriesOrganizer.season(first)), first, false);
        } else showSeriesHub(series, episodes);
        });
    }

    private void openSeries(Channel series) {
        Library.Source source = sourceFor(series);
        if (source == null) {
            error("Sorgente della serie non disponibile.");
            return;
        }
        loadSeriesEpisodes(source, series, episodes -> showSeriesHub(series, episodes));
    }

    private void loadSeriesEpisodes(Library.Source source, Channel series, Consumer<List<Channel>> onComplete) {
        List<Channel> cached;
        synchronized (seriesEpisodeCache) { cached = seriesEpisodeCache.get(series.key()); }
        // Fallback to the pre-grouped episodes; this map is read without locking, so it must only
        // be touched on the main thread.
        if (cached == null) cached = groupedSeriesEpisodes.get(series.key());
        // An empty cached list counts as a miss and triggers a fresh fetch.
        if (cached != null && !cached.isEmpty()) {
            // Deliver a copy so consumers cannot change the size or order of the cached list.
            deliverSeriesEpisodes(series, new ArrayList<>(cached), onComplete);
            return;
        }
        // Cancelling first bumps the id and interrupts any earlier load, so only one series fetch
        // is ever awaited.
        cancelSeriesLoad(false);
        // Results of superseded or cancelled requests are ignored by comparing this id.
        long requestId = ++seriesRequestId;
        showSeriesLoading(series.name);
        seriesTask = seriesWorker.submit(() -> {
            try {
                List<Channel> episodes;
                if (source.type.equals("xtream")) episodes = Provider.episodes(source, series);
                else synchronized (library) { episodes = SeriesOrganizer.episodesFor(library.channels, series); }
                // cancel(true) interrupts the worker; skip posting when interrupted. The id check
                // on the main thread still guards results that slip past this.
                if (Thread.currentThread().isInterrupted()) return;
                mainHandler.post(() -> {
                    // Drop the result if a newer request, a cancel or the timeout has bumped the
                    // id since submission, or if the activity is going away; otherwise a stale
                    // answer could open dialogs on top of a newer one.
                    if (requestId != seriesRequestId || isFinishing() || isDestroyed()) return;
                    seriesTask = null;
                    dismissSeriesLoading();
                    if (episodes == null || episodes.isEmpty()) {
                        error("Nessun episodio disponibile per questa serie.");
                        return;
                    }
                    // Only non-empty results are cached, stored as a copy of the list handed to
                    // the consumer.
                    synchronized (seriesEpisodeCache) { seriesEpisodeCache.put(series.key(), new ArrayList<>(episodes)); }
                    deliverSeriesEpisodes(series, episodes, onComplete);
                });
            } catch (Throwable t) {
                mainHandler.post(() -> {
                    if (requestId != seriesRequestId || isFinishing() || isDestroyed()) return;
                    seriesTask = null;
                    dismissSeriesLoading();
                    showJobError(t);
                });
            }
        });
        // Give up on the provider if it has not answered after 18 seconds.
        mainHandler.postDelayed(() -> {
            // Acts only while this exact request is still pending; both completion paths clear
            // seriesTask first, so a request that already finished is left alone. Bumping the id
            // makes a late answer from the cancelled task get discarded at the check above.
            if (requestId == seriesRequestId && seriesTask != null) {
                seriesRequestId++;
                seriesTask.cancel(true);
                seriesTask = null;
                dismissSeriesLoading();
                error("Il provider non ha risposto in tempo. Riprova tra poco o aggiorna la lista.");
            }
        }, 18000);
    }

    private void deliverSeriesEpisodes(Channel series, List<Channel> episodes, Consumer<List<Channel>> onComplete) {
        // Tag every episode with its series key before queuing, so playback and progress can find
        // the parent series. A failing consumer is reported rather than crashing the main thread.
        for (Channel episode : episodes) episode.parentKey = series.key();
        ((VelaApp) getApplication()).seriesPlaybackQueue.set(series, episodes);
        try { onComplete.accept(episodes); } catch (Throwable t) { showJobError(t); }
    }

    private void showSeriesLoading(String seriesName) {
        LinearLayout panel = Ui.column(this); panel.setPadding(d(22), d(12), d(22), d(12));
        panel.addView(Ui.title(this, "Apertura della serie", 20)); Ui.space(panel, 10);
        TextView text = Ui.text(this, "Caricamento delle stagioni di “" + seriesName + "”…", 14, Ui.MUTED);
        text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END); panel.addView(text); Ui.space(panel, 18);
        ProgressBar progress = new ProgressBar(this); progress.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
        panel.addView(progress, new LinearLayout.LayoutParams(d(42), d(42)));
        seriesLoadingDialog = new AlertDialog.Builder(this).setView(panel)
                .setNegativeButton("Annulla", (dialog, which) -> cancelSeriesLoad(false)).create();
        // Touching outside must not abort the load; only the Annulla button or back (cancel
        // listener) do, and both cancel the background task.
        seriesLoadingDialog.setCanceledOnTouchOutside(false);
        seriesLoadingDialog.setOnCancelListener(dialog -> cancelSeriesLoad(false));
        seriesLoadingDialog.show();
    }

    private void dismissSeriesLoading() {
        if (seriesLoadingDialog != null) { seriesLoadingDialog.dismiss(); seriesLoadingDialog = null; }
    }

    private void cancelSeriesLoad(boolean ignoreVisibleDialog) {
        seriesRequestId++;
        if (seriesTask != null) { seriesTask.cancel(true); seriesTask = null; }
        // dismissSeriesLoading is null-safe, so this dismisses whenever a loading dialog is
        // showing.
        if (ignoreVisibleDialog || seriesLoadingDialog != null) dismissSeriesLoading();
    }

    private void showSeriesHub(Channel series, List<Channel> episodes) {
        showSeriesHub(series, episodes, 0);
    }

    private void showSeriesHub(Channel series, List<Channel> episodes, int requestedSeason) {
        TreeMap<Integer, List<Channel>> seasons = new TreeMap<>();
        // Seasons sorted ascending; episodes with season 0 or below go into season 1.
        for (Channel episode : episodes) seasons.computeIfAbsent(Math.max(1, SeriesOrganizer.season(episode)), key -> new ArrayList<>()).add(episode);
        PlaybackProgress.State saved = PlaybackProgress.get(this, series);
        // Priority: an explicit season above 0, then the season of the saved episode, then the
        // lowest season. Callers must pass non-empty episodes, since firstKey throws on an empty
        // map.
        int initialSeason = requestedSeason > 0 ? requestedSeason : (saved.item == null ? seasons.firstKey() : Math.max(1, SeriesOrganizer.season(saved.item)));
        // The saved or requested season may not exist in this episode list; fall back to the first
        // one.
        if (!seasons.containsKey(initialSeason)) initialSeason = seasons.firstKey();
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout layout = Ui.column(this); layout.setPadding(d(18), d(16), d(18), d(24)); layout.setBackgroundColor(Ui.BG); scroll.addView(layout);

        // Button lambdas are built before the dialog exists, so they reach it through this
        // one-element holder.
        AlertDialog[] dialogHolder = new AlertDialog[1];
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(d(14), d(14), d(14), d(14));
        header.setBackground(Ui.box(0xFF142838, d(22)));
        FrameLayout art = new FrameLayout(this); art.setBackground(Ui.box(0xFF223347, d(15)));
        // Up to two leading characters as placeholder art; a one-letter name gives a single
        // initial.
        TextView initials = Ui.title(this, series.name.substring(0, Math.min(2, series.name.length())).toUpperCase(Locale.ROOT), 24); initials.setTextColor(Ui.ACCENT); initials.setGravity(Gravity.CENTER);
        art.addView(initials, new FrameLayout.LayoutParams(-1, -1)); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); art.addView(image, new FrameLayout.LayoutParams(-1, -1)); loadLogo(series.logo, image);
        header.addView(art, new LinearLayout.LayoutParams(d(104), d(148)));
        LinearLayout info = Ui.column(this); info.setPadding(d(15), 0, 0, 0);
        info.addView(Ui.text(this, "YUPPI DU TV · SERIE", 10, Ui.ACCENT)); Ui.space(info, 5);
        TextView name = Ui.title(this, series.name, 22); name.setMaxLines(3); name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name); Ui.space(info, 7);
        info.addView(Ui.text(this, seasons.size() + (seasons.size() == 1 ? " stagione" : " stagioni") + "  ·  " + episodes.size() + (episodes.size() == 1 ? " episodio" : " episodi") + "\n" + series.group, 11, Ui.MUTED));
        if (!series.description.isEmpty()) { Ui.space(info, 8); TextView plot = Ui.text(this, series.description, 11, Ui.TEXT); plot.setMaxLines(3); plot.setEllipsize(TextUtils.TruncateAt.END); info.addView(plot); }
        header.addView(info, new LinearLayout.LayoutParams(0, -2, 1)); layout.addView(header); Ui.space(layout, 14);
        if (saved.item != null && saved.hasProgress()) {
            LinearLayout resumeBox = Ui.column(this); resumeBox.setPadding(d(15), d(13), d(15), d(13)); resumeBox.setBackground(Ui.box(0xFF162334, d(18)));
            resumeBox.addView(Ui.text(this, "CONTINUA A GUARDARE", 10, Ui.ACCENT)); Ui.space(resumeBox, 5);
            resumeBox.addView(Ui.title(this, SeriesOrganizer.episodeLabel(saved.item), 16)); Ui.space(resumeBox, 5);
            // percent() is on a 0–1000 scale, so dividing by 10 gives a percentage: 457 becomes
            // 45.7, shown as 46%.
            resumeBox.addView(Ui.text(this, clock(saved.position) + " di " + clock(saved.duration) + "  ·  " + Math.round(saved.percent() / 10f) + "%", 11, Ui.MUTED));
            Ui.space(resumeBox, 8); resumeBox.addView(seriesProgress(saved), new LinearLayout.LayoutParams(-1, d(5))); Ui.space(resumeBox, 10);
            LinearLayout buttons = new LinearLayout(this);
            int savedSeason = Math.max(1, SeriesOrganizer.season(saved.item));
            // "Continua" only appears when the saved position can be resumed; restarting from the
            // beginning is always offered.
            if (saved.canResume()) buttons.addView(seriesAction("▶  Continua", () -> { dialogHolder[0].dismiss(); playSeriesEpisode(series, savedSeason, saved.item, false); }), new LinearLayout.LayoutParams(0, d(46), 1));
            buttons.addView(seriesAction("↺  Dall’inizio", () -> { dialogHolder[0].dismiss(); playSeriesEpisode(series, savedSeason, saved.item, true); }), new LinearLayout.LayoutParams(0, d(46), 1));
            resumeBox.addView(buttons); layout.addView(resumeBox);
        } else layout.addView(seriesAction("▶  Riproduci il primo episodio", () -> { dialogHolder[0].dismiss(); Channel first = episodes.get(0); PlaybackProgress.reset(this, first); playSeriesEpisode(series, Math.max(1, SeriesOrganizer.season(first)), first, false); }), new LinearLayout.LayoutParams(-1, d(48)));
        Ui.space(layout, 14);
        LinearLayout episodesHeader = new LinearLayout(this); episodesHeader.setGravity(Gravity.CENTER_VERTICAL);
        episodesHeader.addView(Ui.title(this, "Episodi", 20), new LinearLayout.LayoutParams(0, -2, 1));
        TextView trailerButton = Ui.text(this, "Trailer  ▶", 12, Ui.ACCENT); trailerButton.setPadding(d(12), d(8), d(12), d(8));
        Ui.focusable(trailerButton, Ui.CARD, 12); trailerButton.setOnClickListener(v -> trailer(series)); episodesHeader.addView(trailerButton); layout.addView(episodesHeader); Ui.space(layout, 10);
        HorizontalScrollView seasonScroll = new HorizontalScrollView(this); seasonScroll.setHorizontalScrollBarEnabled(false); LinearLayout seasonRow = new LinearLayout(this); seasonScroll.addView(seasonRow); layout.addView(seasonScroll, new LinearLayout.LayoutParams(-1, d(48))); Ui.space(layout, 10);
        LinearLayout seasonContent = Ui.column(this); layout.addView(seasonContent);
        for (int season : seasons.keySet()) {
            // Each chip re-renders the whole chip row with its season selected, then swaps in that
            // season's episodes.
            seasonRow.addView(chip("Stagione " + season, season == initialSeason, () -> renderSeasonChips(seasonRow, seasons, season, seasonContent, series, dialogHolder[0])));
        }
        layout.addView(seriesAction("Chiudi", () -> dialogHolder[0].dismiss()), new LinearLayout.LayoutParams(-1, d(46)));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(scroll).create(); dialogHolder[0] = dialog;
        // Transparent window so the rounded layout shows. On television the width is capped at
        // 980dp or the screen width, whichever is smaller; elsewhere it fills the screen.
        dialog.setOnShowListener(listener -> { Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setLayout(television ? Math.min(getResources().getDisplayMetrics().widthPixels, d(980)) : -1, -1); } });
        dialog.show();
        // Rows get the dialog so a tap can close it before playback starts.
        renderEpisodeCards(seasonContent, series, initialSeason, seasons.get(initialSeason), dialog);
    }

    private void renderSeasonChips(LinearLayout seasonRow, TreeMap<Integer, List<Channel>> seasons, int selected, LinearLayout seasonContent, Channel series, AlertDialog dialog) {
        seasonRow.removeAllViews();
        for (int season : seasons.keySet()) seasonRow.addView(chip("Stagione " + season, season == selected, () -> renderSeasonChips(seasonRow, seasons, season, seasonContent, series, dialog)));
        renderEpisodeCards(seasonContent, series, selected, seasons.get(selected), dialog);
    }

    private void renderEpisodeCards(LinearLayout content, Channel series, int season, List<Channel> episodes, AlertDialog dialog) {
        content.removeAllViews();
        for (Channel episode : episodes) {
            PlaybackProgress.State saved = PlaybackProgress.get(this, episode);
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(d(10), d(10), d(10), d(10));
            Ui.focusable(row, 0xFF121F30, 16); LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.setMargins(0, 0, 0, d(9)); row.setLayoutParams(rowParams);
            FrameLayout thumb = new FrameLayout(this); thumb.setBackground(Ui.box(0xFF223347, d(12))); TextView code = Ui.title(this, "E" + Math.max(1, SeriesOrganizer.episode(episode)), 18); code.setTextColor(Ui.ACCENT); code.setGravity(Gravity.CENTER); thumb.addView(code, new FrameLayout.LayoutParams(-1, -1));
            // Episodes without their own artwork use the series logo.
            ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.CENTER_CROP); thumb.addView(logo, new FrameLayout.LayoutParams(-1, -1)); loadLogo(episode.logo.isEmpty() ? series.logo : episode.logo, logo);
            row.addView(thumb, new LinearLayout.LayoutParams(d(92), d(68)));
            LinearLayout meta = Ui.column(this); meta.setPadding(d(12), 0, 0, 0);
            TextView title = Ui.title(this, SeriesOrganizer.episodeLabel(episode), 14); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); meta.addView(title);
            if (!episode.description.isEmpty()) { Ui.space(meta, 3); TextView plot = Ui.text(this, episode.description, 10, Ui.MUTED); plot.setSingleLine(); plot.setEllipsize(TextUtils.TruncateAt.END); meta.addView(plot); }
            Ui.space(meta, 5); meta.addView(Ui.text(this, saved.hasProgress() ? clock(saved.position) + " di " + clock(saved.duration) + "  ·  " + Math.round(saved.percent() / 10f) + "%" : "Non ancora avviato", 10, saved.hasProgress() ? Ui.ACCENT : Ui.MUTED));
            if (saved.hasProgress()) { Ui.space(meta, 7); meta.addView(seriesProgress(saved), new LinearLayout.LayoutParams(-1, d(4))); }
            row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
            TextView action = Ui.title(this, saved.canResume() ? "▶" : "›", 21); action.setTextColor(Ui.ACCENT); action.setGravity(Gravity.CENTER); row.addView(action, new LinearLayout.LayoutParams(d(42), d(52)));
            row.setContentDescription(SeriesOrganizer.episodeLabel(episode));
            // An episode with saved progress asks whether to resume; otherwise it plays from the
            // start.
            row.setOnClickListener(v -> { if (dialog != null) dialog.dismiss(); if (saved.hasProgress()) resumeChoice(series, season, episode); else playSeriesEpisode(series, season, episode, false); });
            content.addView(row);
        }
    }

    private ProgressBar seriesProgress(PlaybackProgress.State saved) {
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Max of 1000 matches the per-mille scale of percent().
        progress.setMax(1000); progress.setProgress(saved.percent());
        progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
        return progress;
    }

}
