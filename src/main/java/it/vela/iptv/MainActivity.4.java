package it.vela.iptv;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private WebPortal.Access access;
    private Library library;
    private String screen = "Home", kind = "live", query = "", group = "Tutti", sourceFilter = "";
    private boolean onlyFavorites = false, busy = true, homeDataLoading = false;
    private LinearLayout body;
    private RecyclerView recycler;
    private List<Channel> shown = new ArrayList<>();
    private Map<String, List<Channel>> groupedSeriesEpisodes = new HashMap<>();
    private List<Channel> homeRecent = new ArrayList<>();
    private List<Channel> homeFavorites = new ArrayList<>();
    private String homeDataSource = null;
    /**
     * A single thread runs resolution jobs one after another.
     */
    private final ExecutorService homeWorker = Executors.newSingleThreadExecutor();

    /**
     * Builds Home for the active list; it reads the cached recent and favorite lists, which
     * ensureHomeData may refresh in the background.
     */
    private void homeScreen() {
        ensureHomeData();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout c = Ui.column(this);
        c.setPadding(d(22), d(6), d(22), d(24));
        scroll.addView(c);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        List<Channel> recent = new ArrayList<>(homeRecent);
        ArrayList<Channel> favorites = new ArrayList<>(homeFavorites);
        // Counts stay 0 without an active list.
        int live = sourceFilter.isEmpty() ? 0 : library.countKind(sourceFilter, "live");
        int movies = sourceFilter.isEmpty() ? 0 : library.countKind(sourceFilter, "vod");
        int series = sourceFilter.isEmpty() ? 0 : library.countKind(sourceFilter, "series");
        Channel continueItem = null;
        // Picks the first resumable non-live item in the recent list's order.
        for (Channel item : recent) {
            if (!item.kind.equals("live") && PlaybackProgress.get(this, item).canResume()) {
                continueItem = item;
                break;
            }
        }

        c.addView(Ui.text(this, "IL TUO INTRATTENIMENTO", 10, Ui.MUTED));
        Ui.space(c, 5);
        c.addView(Ui.title(this, library.sources.isEmpty() ? "Benvenuto in YUPPI DU TV." : "Cosa vuoi guardare?", 27));
        Ui.space(c, 7);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView listName = Ui.text(this, "LISTA · " + sourceName(sourceFilter), 11, Ui.TEXT);
        listName.setSingleLine();
        listName.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(listName, new LinearLayout.LayoutParams(0, d(32), 1));
        TextView synced = Ui.text(this, access.summary(), 10, Ui.ACCENT);
        synced.setGravity(Gravity.CENTER);
        synced.setPadding(d(10), 0, d(10), 0);
        synced.setBackground(Ui.box(Ui.CARD, d(9)));
        header.addView(synced, new LinearLayout.LayoutParams(-2, d(32)));
        c.addView(header);
        Ui.space(c, 10);

        FrameLayout hero = new FrameLayout(this);
        hero.addView(new Ui.Art(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout info = Ui.column(this);
        info.setPadding(d(18), d(14), d(18), d(13));
        info.addView(Ui.text(this, library.sources.isEmpty() ? "INIZIA DA QUI" : continueItem != null ? "CONTINUA A GUARDARE" : "LA TUA COLLEZIONE", 10, Ui.ACCENT));
        Ui.space(info, 6);
        // The three counts are added as numbers before the text is appended: 3 + 4 + 5 gives "12
        // contenuti pronti".
        TextView heroTitle = Ui.title(this, library.sources.isEmpty() ? "Aggiungi la tua prima lista" : continueItem != null ? continueItem.name : live + movies + series + " contenuti pronti", 18);
        heroTitle.setMaxLines(2);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(heroTitle);
        Ui.space(info, 10);
        String action = library.sources.isEmpty() ? "＋  Aggiungi lista" : continueItem != null ? "▶  Continua" : "▶  Guarda le dirette";
        // continueItem is reassigned in the loop, so the lambda needs this final copy.
        Channel resume = continueItem;
        info.addView(Ui.button(this, action, () -> {
            // Sources are checked again at click time, not when the button was built.
            if (library.sources.isEmpty()) addSource();
            else if (resume != null) open(resume);
            else { screen = "Dirette"; kind = "live"; render(); }
        }), new LinearLayout.LayoutParams(d(180), d(42)));
        hero.addView(info);
        c.addView(hero, new LinearLayout.LayoutParams(-1, d(138)));
        Ui.space(c, 10);

        LinearLayout search = new LinearLayout(this);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(d(15), 0, d(15), 0);
        search.addView(new CinemaIcon(this, "search", Ui.ACCENT), new LinearLayout.LayoutParams(d(20), d(20)));
        TextView hint = Ui.text(this, "Cerca dirette, film, serie o episodi", 13, Ui.MUTED);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2); hp.setMargins(d(12), 0, 0, 0);
        search.addView(hint, hp);
        Ui.focusable(search, Ui.CARD, 14);
        search.setContentDescription("Cerca qualsiasi contenuto nella lista attiva");
        search.setOnClickListener(v -> showHomeSearch());
        c.addView(search, new LinearLayout.LayoutParams(-1, d(44)));
        Ui.space(c, 13);
        LinearLayout quickRow = new LinearLayout(this);
        LinearLayout.LayoutParams q1 = new LinearLayout.LayoutParams(0, d(72), 1); q1.setMargins(0, 0, d(5), 0);
        quickRow.addView(homeQuickLink("film", "Film", movies, "vod"), q1);
        LinearLayout.LayoutParams q2 = new LinearLayout.LayoutParams(0, d(72), 1); q2.setMargins(d(5), 0, 0, 0);
        quickRow.addView(homeQuickLink("series", "Serie", series, "series"), q2);
        c.addView(quickRow);
        Ui.space(c, 18);

        addHomeShelf(c, "Visti di recente", recent, false, homeDataLoading ? "Aggiornamento dei recenti…" : "I contenuti aperti compariranno qui.");
        Ui.space(c, 14);
        addHomeShelf(c, "I tuoi preferiti", favorites, true, homeDataLoading ? "Aggiornamento dei preferiti…" : "Tocca ☆ su un contenuto per salvarlo qui.");
    }

    /**
     * Loads recent and favorite channels for the active list, caching them per source in
     * homeDataSource.
     */
    private void ensureHomeData() {
        String source = sourceFilter;
        // Nothing is loaded without an active list; Objects.equals covers the null marker left by
        // invalidation.
        if (source.isEmpty() || Objects.equals(homeDataSource, source)) return;
        homeRecent = library.recentChannels(source);
        homeFavorites = library.favoriteChannels(source);
        // When the index is already complete, the library lists are final and are cached for this
        // source without starting the worker.
        if (library.activityIndexComplete(source)) {
            homeDataSource = source;
            homeDataLoading = false;
            return;
        }
        // At most one resolution is in flight; a request for another source during it is picked up
        // by the completion callback.
        if (homeDataLoading) return;
        homeDataLoading = true;
        // Resolves the recent and favorite keys of this source off the UI thread.
        homeWorker.execute(() -> {
            List<Channel> snapshot;
            Map<String, Long> recentSnapshot;
            Set<String> favoriteSnapshot;
            // Copies are taken under the library lock, the same lock updateChannels holds, so the
            // worker then iterates its own lists while the UI thread keeps using the library.
            synchronized (library) {
                snapshot = new ArrayList<>(library.channels);
                recentSnapshot = new HashMap<>(library.recent);
                favoriteSnapshot = new HashSet<>(library.favorites);
            }
            Set<String> unresolved = new HashSet<>(recentSnapshot.keySet());
            unresolved.addAll(favoriteSnapshot);
            // Keys belong to this source only when prefixed with the source and a colon; other
            // lists' keys are dropped before matching.
            unresolved.removeIf(key -> !key.startsWith(source + ":"));
            List<Channel> recent = new ArrayList<>();
            List<Channel> favorites = new ArrayList<>();
            for (Channel channel : snapshot) {
                // The set only allows an early stop once every key has a channel; keys with no
                // matching channel keep the scan going to the end.
                if (unresolved.isEmpty()) break;
                if (!channel.playlist.equals(source)) continue;
                String key = channel.key();
                boolean wasRecent = recentSnapshot.containsKey(key);
                boolean isFavorite = favoriteSnapshot.contains(key);
                if (wasRecent) recent.add(channel);
                if (isFavorite) favorites.add(channel);
                // A key is removed only after both checks, so a channel that is both recent and
                // favorite lands in both lists.
                if (wasRecent || isFavorite) unresolved.remove(key);
            }
            recent.sort((a, b) -> Long.compare(
                recentSnapshot.getOrDefault(b.key(), 0L),
                recentSnapshot.getOrDefault(a.key(), 0L)
            ));
            // Favorites never opened have no timestamp and count as 0, so they sort after opened
            // ones and are ordered by name among themselves.
            favorites.sort((a, b) -> {
                long byDate = Long.compare(
                    recentSnapshot.getOrDefault(b.key(), 0L),
                    recentSnapshot.getOrDefault(a.key(), 0L)
                );
                return byDate != 0 ? (int) Math.signum(byDate) : a.name.compareToIgnoreCase(b.name);
            });
            library.completeActivityIndex(source, recent, favorites);
            runOnUiThread(() -> {
                // The flag is cleared before the destroyed check, so it is reset even when the
                // result is discarded.
                homeDataLoading = false;
                if (isDestroyed()) return;
                persist();
                // The user switched lists while the worker ran, so these results are not shown;
                // the cache marker is cleared and, if Home is visible, loading restarts for the
                // current list.
                if (!source.equals(sourceFilter)) {
                    homeDataSource = null;
                    if (screen.equals("Home")) ensureHomeData();
                    return;
                }
                // The lists are re-read from the library after completion instead of using the
                // worker's own lists.
                homeRecent = library.recentChannels(source);
                homeFavorites = library.favoriteChannels(source);
                homeDataSource = source;
                if (screen.equals("Home")) render();
            });
        });
    }

    private View homeQuickLink(String icon, String label, int count, String target) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(d(14), d(10), d(10), d(10));
        Ui.focusable(row, Ui.CARD, 16);
        row.addView(new CinemaIcon(this, icon, Ui.ACCENT), new LinearLayout.LayoutParams(d(27), d(27)));
        LinearLayout text = Ui.column(this);
        text.setPadding(d(12), 0, 0, 0);
        text.addView(Ui.title(this, label, 14));
        text.addView(Ui.text(this, count + " titoli", 10, Ui.MUTED));
        row.addView(text);
        row.setContentDescription(label + ", " + count + " titoli");
        // Query and group are reset so filters from the previous screen do not carry over.
        row.setOnClickListener(v -> { screen = "Libreria"; kind = target; query = ""; group = "Tutti"; render(); });
        return row;
    }

    /**
     * Forces the next ensureHomeData to reload for the current list.
     */
    private void invalidateHomeData() { homeDataSource = null; }

    private void addHomeShelf(LinearLayout parent, String title, List<Channel> list, boolean highlight, String empty) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(Ui.title(this, title, 18), new LinearLayout.LayoutParams(0, -2, 1));
        // The header count is the full list size, even when fewer cards are shown.
        header.addView(Ui.text(this, list.isEmpty() ? "" : String.valueOf(list.size()), 11, Ui.ACCENT));
        parent.addView(header);
        Ui.space(parent, 7);
        View row;
        if (list.isEmpty()) {
            TextView note = Ui.text(this, empty, 12, Ui.MUTED);
            note.setGravity(Gravity.CENTER_VERTICAL);
            note.setPadding(d(14), 0, d(14), 0);
            note.setBackground(Ui.box(Ui.CARD, d(14)));
            row = note;
        } else {
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            LinearLayout items = new LinearLayout(this);
            // A shelf shows at most 12 cards: 30 favorites give a header of "30" and 12 cards.
            for (int i = 0, end = Math.min(12, list.size()); i < end; i++) {
                items.addView(homeCard(list.get(i), highlight));
            }
            scroll.addView(items);
            row = scroll;
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, list.isEmpty() ? d(58) : d(94)));
    }

    private View homeCard(Channel item, boolean highlightKind) {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(d(9), d(8), d(9), d(8));
        Ui.focusable(card, Ui.CARD, 15);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(d(224), d(88));
        cp.setMargins(0, 0, d(9), 0);
        card.setLayoutParams(cp);

        FrameLayout logoBox = new FrameLayout(this);
        logoBox.setBackground(Ui.box(0xFF223347, d(10)));
        // The fallback uses up to two leading characters; an empty name gives an empty fallback.
        TextView fallback = Ui.title(this, item.name.substring(0, Math.min(2, item.name.length())).toUpperCase(Locale.ROOT), 17);
        fallback.setTextColor(Ui.ACCENT);
        fallback.setGravity(Gravity.CENTER);
        logoBox.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(d(4), d(4), d(4), d(4));
        logoBox.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        card.addView(logoBox, new LinearLayout.LayoutParams(d(52), d(68)));
        loadLogo(item.logo, logo);

        LinearLayout text = Ui.column(this);
        text.setPadding(d(10), 0, 0, 0);
        TextView name = Ui.title(this, item.name, 13);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        Ui.space(text, 4);
        PlaybackProgress.State progress = PlaybackProgress.get(this, item);
        String itemKind = SeriesOrganizer.isEpisode(item) ? "EPISODIO" : item.kind.equals("series") ? "SERIE" : "FILM";
        // percent() is on a 0–1000 scale, so dividing by 10 gives a percentage: 457 shows "Visto
        // 46%".
        TextView kicker = Ui.text(this, item.kind.equals("live") ? "● LIVE  ·  " + item.group : itemKind + (progress.hasProgress() ? "  ·  Visto " + Math.round(progress.percent() / 10f) + "%" : ""), 9, highlightKind ? Ui.ACCENT : Ui.MUTED);
        kicker.setMaxLines(1);
        kicker.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(kicker);
        if (progress.hasProgress()) {
            Ui.space(text, 6);
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            // The bar uses the same 0–1000 scale as percent().
            bar.setMax(1000);
            bar.setProgress(progress.percent());
            bar.setProgressTintList(android.content.res.ColorStateList.valueOf(Ui.ACCENT));
            bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Ui.LINE));
            text.addView(bar, new LinearLayout.LayoutParams(-1, d(3)));
        }
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.setContentDescription(item.name);
        card.setOnClickListener(v -> open(item));
        return card;
    }

    private LinearLayout.LayoutParams tileParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
        p.setMargins(d(3), 0, d(3), 0); return p;
    }

    private TextView chip(String label, boolean selected, Runnable action) {
        TextView t = Ui.text(this, label, 13, selected ? Ui.BG : Ui.MUTED);
        t.setGravity(Gravity.CENTER); t.setSingleLine(); t.setMaxWidth(d(180)); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(d(14), d(10), d(14), d(10));
        Ui.focusable(t, selected ? Ui.ACCENT : Ui.CARD, 24);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, d(44)); p.setMargins(0, 0, d(8), 0); t.setLayoutParams(p);
        t.setOnClickListener(v -> action.run()); return t;
    }

    /**
     * Rebuilds the list for the current screen; while busy the list is emptied, and the series
     * library uses its own catalog.
     */
    private void updateChannels() {
        if (recycler == null) return;
        if (busy) {
            shown = new ArrayList<>(); groupedSeriesEpisodes.clear(); recycler.setAdapter(new ChannelAdapter()); return;
        }
        if (screen.equals("Libreria") && kind.equals("series")) {
            showSeriesCatalog(); return;
        }
        List<Channel> found = new ArrayList<>(); String need = query.toLowerCase(Locale.ROOT);
        synchronized (library) {
            for (Channel c : library.channels) {
                // Home ignores the kind filter.
                if (!(screen.equals("Home") || c.kind.equals(kind))) continue;
                if (onlyFavorites && !library.favorites.contains(c.key())) continue;
                if (!sourceFilter.isEmpty() && !c.playlist.equals(sourceFilter)) continue;
                if (!group.equals("Tutti") && !c.group.equals(group)) continue;
                if (!need.isEmpty() && !c.name.toLowerCase(Locale.ROOT).contains(need)) continue;
                // Home without the favorites filter lists only channels that have been opened.
                if (screen.equals("Home") && !onlyFavorites && !library.recent.containsKey(c.key())) continue;
                found.add(c);
            }
            // On Home, most recently opened first.
            if (screen.equals("Home") && !onlyFavorites) {
                // Channels with no timestamp count as 0 and sort last.
                found.sort((a, b) -> Long.compare(library.recent.getOrDefault(b.key(), 0L), library.recent.getOrDefault(a.key(), 0L)));
            }
        }
        shown = found;
        groupedSeriesEpisodes.clear();
        recycler.setAdapter(new ChannelAdapter());
    }

}
