package it.vela.iptv;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_FILE = 41;
    private static final int REQUEST_PLAYER = 42;
    private static final int REQUEST_BACKUP_EXPORT = 43;
    private static final int REQUEST_BACKUP_IMPORT = 44;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService homeWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService stateWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private final ExecutorService seriesWorker = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls the web portal every 15 s while webPollRunning is set. The status call runs on the
     * single worker thread and its result is applied on the UI thread.
     */
    private final Runnable webSyncPoll = new Runnable() { @Override public void run() {
        if (!webPollRunning) return;
        if (!busy && access != null) {
            worker.execute(() -> {
                try {
                    WebPortal.SyncState state = WebPortal.status(MainActivity.this);
                    runOnUiThread(() -> {
                        // The reply can arrive after the activity is gone, so it is dropped rather
                        // than rebuilding a destroyed window.
                        if (isDestroyed()) return;
                        // Compared before access is replaced. Only a change in the allowed flag or
                        // the label triggers a full render, so an unchanged poll leaves the screen
                        // alone.
                        boolean changed = access.allowed != state.access.allowed || !access.label.equals(state.access.label);
                        access = state.access;
                        if (changed) render();
                        // Pending portal changes are pulled only while access is allowed.
                        if (access.allowed && state.pending()) syncWebPortal(false);
                    });
                } catch (Exception ignored) { }
            });
        }
        // Reposts even when the check was skipped because startup is busy or access is unknown.
        // The loop ends only when webPollRunning is false.
        mainHandler.postDelayed(this, 15_000);
    } };
    /**
     * The budget is in bytes because sizeOf returns the bitmap byte count. An ARGB_8888 poster of
     * 400x600 is 960,000 bytes, so about eight fit in 8 MiB before older entries are evicted.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private LinearLayout root, nav, body;
    private LinearLayout appHeader;
    private RecyclerView recycler;
    private ValueAnimator catalogMorph;
    private final List<View> navItems = new ArrayList<>();
    private int catalogHeaderFullHeight, catalogTopFullHeight;
    private int consumedShortcutKey = 0;
    private TextView status;
    private Library library;
    private Epg epg;
    private String screen = "Home", kind = "live", query = "", group = "Tutti", sourceFilter = "";
    private boolean onlyFavorites = false, busy = true, termsShown = false, television = false;
    private boolean tvMode = false, restoreNavigationFocus = false, tvInitialFocusApplied = false;
    private String backupPassword = "";
    private final Set<String> metadataRequested = new HashSet<>();
    private final Set<String> expiryFailed = new HashSet<>();
    private List<Channel> shown = new ArrayList<>();
    private Map<String, List<Channel>> groupedSeriesEpisodes = new HashMap<>();
    /**
     * Access order (the true argument) makes this an LRU. Inserting the 25th series drops the one
     * read least recently.
     */
    private final Map<String, List<Channel>> seriesEpisodeCache =
            new LinkedHashMap<String, List<Channel>>(24, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<Channel>> eldest) {
                    return size() > 24;
                }
            };
    /**
     * Same LRU scheme, holding only the two most recently used series catalogs.
     */
    private final Map<String, SeriesOrganizer.Result> seriesCatalogCache =
            new LinkedHashMap<String, SeriesOrganizer.Result>(2, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, SeriesOrganizer.Result> eldest) {
                    return size() > 2;
                }
            };
    private String seriesCatalogLoadingKey = "";
    private int seriesCatalogProcessed;
    private long seriesCatalogRequestId;
    private Future<?> seriesCatalogTask;
    private int seriesCatalogTotal;
    private AlertDialog seriesLoadingDialog;
    private long seriesRequestId;
    private Future<?> seriesTask;
    private List<Channel> homeRecent = new ArrayList<>();
    private List<Channel> homeFavorites = new ArrayList<>();
    private String homeDataSource = null;
    private boolean homeDataLoading;
    private long homeSearchRequestId;
    private Channel returnSeries;
    private boolean returnToSeries;
    private int returnSeriesSeason = 1;
    private WebPortal.Access access;
    private boolean accessChecking;
    private Library.Source pendingFile;
    private int pendingWebRevision;
    private boolean webPollRunning;
    private long parentalUnlockedUntil;
    private EditText activeSearchField;
    private boolean keyboardRequested;
    private boolean keyboardBackConsumed;
    private int keyboardGeneration;
    private View contentFocusBeforeNav;
    private long lastBackPress;
    private ProgressBar loadingBar;
    private TextView loadingText;
    private AlertDialog loadingDialog;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        television = Ui.isTelevision(this);
        SharedPreferences startupPrefs = getSharedPreferences("vela_ui", MODE_PRIVATE);
        // Television hardware always forces TV mode. The stored preference can only turn it on for
        // other devices.
        tvMode = television || startupPrefs.getBoolean("tv_mode", false);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleBackPressed(); }
        });
        VelaApp app = (VelaApp) getApplication();
        library = app.library; epg = app.epg; access = WebPortal.cachedAccess(this);
        // Keys must match the ones written in onSaveInstanceState.
        if (saved != null) {
            screen = saved.getString("screen", "Home"); kind = saved.getString("kind", "live");
            query = saved.getString("query", ""); group = saved.getString("group", "Tutti");
            onlyFavorites = saved.getBoolean("favorites");
            sourceFilter = saved.getString("source", "");
            returnSeriesSeason = saved.getInt("return_series_season", 1);
            returnToSeries = saved.getBoolean("return_to_series");
            String raw = saved.getString("return_series", "");
            if (!raw.isEmpty()) {
                // If the saved series cannot be parsed, the return flag is cleared so back
                // navigation never targets a null series.
                try { returnSeries = Library.channelFromJson(new JSONObject(raw)); }
                catch (Exception ignored) { returnToSeries = false; }
            }
        } else {
            sourceFilter = startupPrefs.getString("active_source", "");
            // The last screen is restored on a fresh start only in TV mode, although navigation
            // clicks always store it.
            if (tvMode) screen = startupPrefs.getString("last_screen", "Home");
        }
        // Until the shared library finishes loading, render shows the startup screen and the
        // window ignores touches.
        busy = !app.libraryLoaded;
        // Ignore touches until the library has finished loading.
        if (busy) getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        render();
        // Finishing startup is deferred to the application's library-ready callback.
        app.whenLibraryReady(() -> finishStartup(app));
    }

    private void finishStartup(VelaApp app) {
        // The library can become ready after this activity was destroyed.
        if (isDestroyed()) return;
        Throwable loadError = app.consumeLoadError();
        boolean migrated = app.consumeMigrated();
        boolean recovered = app.consumeRecovered();
        // After a failed load, partial lists are emptied under the library lock so other threads
        // never see a half-filled library.
        if (loadError != null) { synchronized (library) { library.channels.clear(); library.favorites.clear(); library.recent.clear(); } System.gc(); }
        validateSourceFilter();
        // busy must be false and the touch block lifted before render, or the startup screen would
        // be rebuilt.
        busy = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); render();
        showTermsIfNeeded();
        if (recovered) toast("Configurazione recuperata: la lista verrà ricaricata automaticamente.");
        else if (migrated) toast("Libreria locale ripristinata.");
        if (loadError != null) toast("Cache precedente non disponibile: avvio il recupero automatico.");
        refreshAccess(false);
        // Loading the active source needs both accepted terms and allowed access.
        if (Terms.accepted(this) && access.allowed) ensureActiveSource();
        // The update check waits 2.2 s so it does not compete with the first render.
        if (Terms.accepted(this)) mainHandler.postDelayed(() -> FireTvUpdater.check(this), 2_200);
        guideWorker.execute(this::loadGuides);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putString("screen", screen); out.putString("kind", kind);
        out.putString("query", query); out.putString("group", group); out.putBoolean("favorites", onlyFavorites);
        out.putString("source", sourceFilter);
        out.putBoolean("return_to_series", returnToSeries);
        out.putInt("return_series_season", returnSeriesSeason);
        // If serialization fails the key is left out. onCreate then reads an empty string and
        // skips restoring the series.
        if (returnSeries != null) {
            try { out.putString("return_series", Library.channelJson(returnSeries).toString()); }
            catch (Exception ignored) { }
        }
    }

    /**
     * Rebuilds the whole view tree from current state. restoreNavigationFocus is consumed here, so
     * it applies to one render only.
     */
    private void render() {
        boolean restoreFocus = restoreNavigationFocus; restoreNavigationFocus = false;
        // The running header animation targets views about to be discarded, so it is cancelled
        // first.
        if (catalogMorph != null) { catalogMorph.cancel(); catalogMorph = null; }
        // Measured heights, the recycler and nav items belong to the old tree and are rebuilt
        // below.
        catalogHeaderFullHeight = 0; catalogTopFullHeight = 0; recycler = null; navItems.clear();
        root = Ui.column(this); root.setBackgroundColor(Ui.BG); setContentView(root); Ui.insets(this, root);
        // The footer appears only on the lists screen once loading is done and access is allowed.
        boolean showCatalogChrome = screen.equals("Liste") && !busy && access != null && access.allowed;
        // Top bar: logo and title on the left, licence badge on the right.
        appHeader = new LinearLayout(this); appHeader.setGravity(Gravity.CENTER_VERTICAL);
        appHeader.setPadding(d(18), d(10), d(14), d(8)); appHeader.setClipChildren(true);
        LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_yuppi); logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        brand.addView(logo, new LinearLayout.LayoutParams(d(38), d(38)));
        LinearLayout titleBlock = Ui.column(this); titleBlock.setPadding(d(8), 0, 0, 0);
        TextView title = Ui.title(this, "YUPPI DU TV", tvExperience() ? 19 : 16);
        title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END); titleBlock.addView(title);
        TextView subtitle = Ui.text(this, "CINEMA NOIR  ·  v" + appVersion(), 9, Ui.ACCENT);
        subtitle.setLetterSpacing(.08f); subtitle.setSingleLine(); titleBlock.addView(subtitle);
        brand.addView(titleBlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        appHeader.addView(brand, new LinearLayout.LayoutParams(0, d(48), 1f));
        TextView accountBadge = licenseBadge();
        LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, d(34)); accountParams.setMargins(d(7), 0, d(5), 0);
        appHeader.addView(accountBadge, accountParams);
        root.addView(appHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d(66)));
        status = Ui.text(this, busy ? "Caricamento in corso…" : "", 12, Ui.ACCENT);
        status.setPadding(d(22), 0, d(22), d(4)); status.setVisibility(busy ? View.VISIBLE : View.GONE); root.addView(status);
        // The source switcher is shown only on Home and only with more than one source.
        if (!busy && screen.equals("Home") && library.sources.size() > 1) root.addView(sourceSwitcher());
        if (useSideNavigation()) {
            LinearLayout shell = new LinearLayout(this); shell.setBaselineAligned(false);
            nav = buildNavigation(true);
            shell.addView(nav, new LinearLayout.LayoutParams(d(navigationRailWidth()), LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout right = Ui.column(this); body = Ui.column(this);
            right.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            if (showCatalogChrome) right.addView(footerBar(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d(34)));
            shell.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            root.addView(shell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        } else { body = Ui.column(this); root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); }
        // Precedence: the loading screen first, then the access screen when access is known and
        // denied, then lists, then the catalog.
        if (busy) startupScreen();
        else if (access != null && !access.allowed) accessScreen();
        else if (screen.equals("Liste")) sourcesScreen(); else catalogScreen();
        if (!useSideNavigation()) {
            if (showCatalogChrome) root.addView(footerBar(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d(34)));
            nav = buildNavigation(false); root.addView(nav);
        }
        // Posted so focus is set after the new layout is attached. It runs on the first TV render
        // and after a navigation click, not on every rebuild.
        if (tvExperience() && !busy) root.post(() -> {
            if (restoreFocus || !tvInitialFocusApplied) {
                tvInitialFocusApplied = true;
                focusActiveNavigation();
            }
        });
    }

    private boolean landscape() { return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; }
    private boolean tvExperience() { return television || tvMode; }
    private boolean useSideNavigation() {
        return tvExperience() || landscape();
    }
    private int navigationRailWidth() { return tvExperience() ? 184 : 146; }
    private boolean compactNavigationRail() {
        // Short landscape screens (below 460 dp) get the compact rail.
        return useSideNavigation() && getResources().getConfiguration().screenHeightDp < 460;
    }
    /**
     * The rail width is subtracted first. A 1280 dp TV leaves 1096 dp, giving 5 columns. An 800 dp
     * phone in landscape leaves 654 dp, giving 3.
     */
    private int catalogColumns() {
        int width = getResources().getConfiguration().screenWidthDp - (useSideNavigation() ? navigationRailWidth() : 0);
        if (tvExperience()) {
            if (width >= 1_000) return 5;
            if (width >= 700) return 4;
            return width >= 480 ? 3 : 2;
        }
        return landscape() ? (width >= 700 ? 4 : 3) : 2;
    }
    /**
     * Orientation or size changes rebuild the layout so navigation placement and columns follow
     * the new configuration.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); render(); }

    private TextView licenseBadge() {
        String label = accessChecking ? "VERIFICA…" : access == null ? "LICENZA…" : access.summary();
        // Red appears both for denied access and for unknown access when no check is running.
        int color = access != null && access.allowed ? Ui.ACCENT : accessChecking ? Ui.MUTED : 0xFFFF7187;
        TextView chip = Ui.title(this, label, 10); chip.setTextColor(color); chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(); chip.setPadding(d(11), 0, d(11), 0);
        Ui.focusable(chip, Ui.CARD, 10); chip.setContentDescription("Stato licenza: " + label);
        // Tapping the badge forces a fresh licence check.
        chip.setOnClickListener(v -> refreshAccess(true)); return chip;
    }

    private LinearLayout buildNavigation(boolean rail) {
        boolean compact = rail && compactNavigationRail();
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(rail ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        bar.setPadding(d(8), rail ? d(compact ? 5 : 12) : d(10), d(8), d(rail ? (compact ? 5 : 8) : 8));
        bar.setBackgroundColor(rail ? 0xFF0B1422 : Ui.BG);
        if (rail) { TextView heading = Ui.text(this, "ESPLORA", compact ? 9 : 10, Ui.ACCENT);
            heading.setLetterSpacing(.16f); heading.setPadding(d(compact ? 8 : 12), 0, 0, d(compact ? 5 : 12));
            bar.addView(heading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d(compact ? 22 : 30))); }
        String[] labels = {"Home", "Dirette", "Libreria", "Liste"}; String[] icons = {"home", "live", "film", "lists"};
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i]; boolean active = screen.equals(label);
            LinearLayout tab = new LinearLayout(this); tab.setOrientation(rail ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); tab.setGravity(Gravity.CENTER);
            if (rail) tab.setPadding(d(compact ? 11 : 16), 0, d(8), 0);
            CinemaIcon icon = new CinemaIcon(this, icons[i], active ? Ui.ACCENT : Ui.MUTED);
            tab.addView(icon, new LinearLayout.LayoutParams(d(compact ? 20 : 22), d(compact ? 20 : 22)));
            TextView caption = Ui.text(this, label, rail ? (compact ? 12 : 14) : 10, active ? Ui.TEXT : Ui.MUTED);
            caption.setGravity(Gravity.CENTER); if (rail) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(d(compact ? 10 : 14), 0, 0, 0); tab.addView(caption, p); } else { Ui.space(tab, 4); tab.addView(caption); }
            Ui.focusable(tab, active ? 0xFF1D3043 : (rail ? 0xFF0B1422 : Ui.BG), 14); tab.setContentDescription(label); navItems.add(tab);
            // In the compact rail, tabs share the height by weight instead of taking a fixed 62 dp
            // each.
            LinearLayout.LayoutParams p = rail ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, compact ? 0 : d(62), compact ? 1f : 0) : new LinearLayout.LayoutParams(0, d(60), 1);
            if (rail) p.setMargins(0, 0, 0, d(compact ? 3 : 6)); bar.addView(tab, p);
            // Switching tabs clears search, group and the favorites filter. Only Dirette and
            // Libreria set kind, so Home and Liste keep the previous one.
            tab.setOnClickListener(v -> { restoreNavigationFocus = tvExperience(); screen = label; getSharedPreferences("vela_ui", MODE_PRIVATE).edit().putString("last_screen", label).apply(); query=""; group="Tutti"; onlyFavorites=false; if(label.equals("Dirette"))kind="live"; if(label.equals("Libreria"))kind="vod"; render(); });
        }
        return bar;
    }

    private void startupScreen() {
        LinearLayout content = Ui.column(this); content.setGravity(Gravity.CENTER);
        content.setPadding(d(28), d(20), d(28), d(20));
        ProgressBar spinner = new ProgressBar(this); spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
        content.addView(spinner, new LinearLayout.LayoutParams(d(46), d(46))); Ui.space(content, 18);
        TextView heading = Ui.title(this, "Apriamo la tua libreria…", 22); heading.setGravity(Gravity.CENTER); content.addView(heading);
        Ui.space(content, 8); TextView hint = Ui.text(this, "Canali, film e serie compariranno automaticamente.", 13, Ui.MUTED);
        hint.setGravity(Gravity.CENTER); content.addView(hint);
        body.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

}
