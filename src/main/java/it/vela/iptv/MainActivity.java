/*
 * Runs the app's main screen. It rebuilds the whole view tree in render() from a few state fields:
 * screen, kind, query, group, onlyFavorites and sourceFilter. It checks licence access and terms
 * before showing content. Slow work (imports, licence checks, series catalogs, episode lists,
 * guides, logos, saves) runs on dedicated executors, and results come back to the UI thread
 * through runOnUiThread or mainHandler. Stale results are dropped by comparing request ids or
 * checking isDestroyed. The shared Library is read and changed under synchronized(library),
 * usually by copying channels into a snapshot that background tasks then use. The busy flag makes
 * runJob accept only one blocking job at a time and also blocks touches while that job runs.
 */
package it.vela.iptv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes let onActivityResult tell apart the file picker, the player, and the two
     * backup document pickers. Each code is passed to startActivityForResult at exactly one call
     * site.
     */
    private static final int REQUEST_FILE = 41;
    private static final int REQUEST_PLAYER = 42;
    private static final int REQUEST_BACKUP_EXPORT = 43;
    private static final int REQUEST_BACKUP_IMPORT = 44;
    /**
     * Single-thread executor, so runJob jobs, licence calls, web status polls and expiry lookups
     * queued here run one after another, in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * cacheWorker writes source caches, stateWorker runs persist() saves, and guideWorker runs EPG
     * loads. Each is a single thread, so writes or loads of the same kind never overlap.
     */
    private final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService homeWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService stateWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    /**
     * Up to three logo downloads run at once. In onDestroy this pool is shut down with
     * shutdownNow, which interrupts downloads still running.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * Two threads, so a series catalog build and an episode list load can run side by side instead
     * of queuing behind each other.
     */
    private final ExecutorService seriesWorker = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls the web portal status every 15 seconds while webPollRunning is set. The fetch is
     * skipped while a job is running or access is unknown, but the poll is rescheduled anyway.
     * Errors are swallowed and the next tick tries again.
     */
    private final Runnable webSyncPoll = new Runnable() { @Override public void run() {
        if (!webPollRunning) return;
        if (!busy && access != null) {
            worker.execute(() -> {
                try {
                    WebPortal.SyncState state = WebPortal.status(MainActivity.this);
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        // Rerenders only when the allowed flag or the label actually changes, so a
                        // poll that finds nothing new does not rebuild the screen every 15
                        // seconds.
                        boolean changed = access.allowed != state.access.allowed || !access.label.equals(state.access.label);
                        access = state.access;
                        if (changed) render();
                        // Pending portal changes start a sync only when access is allowed. The
                        // false argument selects the "new changes" loading message in
                        // syncWebPortal.
                        if (access.allowed && state.pending()) syncWebPortal(false);
                    });
                } catch (Exception ignored) { }
            });
        }
        // The repost happens on every tick. onPause removes the callback and clears
        // webPollRunning, which is what stops the loop.
        mainHandler.postDelayed(this, 15_000);
    } };
    /**
     * The cache limit is a byte budget, because sizeOf returns each bitmap's byte count. Example:
     * 8 MiB is 8,388,608 bytes, and a 200x200 ARGB_8888 bitmap takes 160,000 bytes, so about 52
     * such logos fit before the least recently used ones are evicted.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * render() replaces these containers on every call, so any older reference to them points at
     * views that are already detached.
     */
    private LinearLayout root, nav, body;
    private LinearLayout appHeader;
    private RecyclerView recycler;
    /**
     * The compaction animation that is running, if any. Both render() and a new setCatalogCompact
     * call cancel it before starting again.
     */
    private ValueAnimator catalogMorph;
    private final List<View> navItems = new ArrayList<>();
    /**
     * Full heights of the header and the catalog top panel, measured lazily the first time
     * landscape compaction runs. render() resets them to 0 so that fresh views are measured again.
     */
    private int catalogHeaderFullHeight, catalogTopFullHeight;
    /**
     * Key code whose ACTION_UP must be swallowed, because its ACTION_DOWN was already handled as a
     * navigation shortcut in dispatchKeyEvent.
     */
    private int consumedShortcutKey = 0;
    private TextView status;
    private Library library;
    private Epg epg;
    /**
     * The string values act as state keys. Screens are "Home", "Dirette", "Libreria" and "Liste".
     * Kinds are "live", "vod" and "series". A group of "Tutti" means no category filter, and an
     * empty sourceFilter means no source is selected.
     */
    private String screen = "Home", kind = "live", query = "", group = "Tutti", sourceFilter = "";
    /**
     * busy starts true so the first render shows the startup screen. finishStartup clears it, and
     * runJob sets it again for the length of each job.
     */
    private boolean onlyFavorites = false, busy = true, termsShown = false, television = false;
    /**
     * restoreNavigationFocus asks the next render to move focus back to the navigation bar.
     * tvInitialFocusApplied makes that automatic focus happen only on the first TV render unless a
     * tab click asks for it.
     */
    private boolean tvMode = false, restoreNavigationFocus = false, tvInitialFocusApplied = false;
    /**
     * The password is held here until the document picker returns with REQUEST_BACKUP_EXPORT or
     * REQUEST_BACKUP_IMPORT.
     */
    private String backupPassword = "";
    /**
     * Set.add returns false for an id already present, so each m3u source gets at most one expiry
     * lookup per activity instance.
     */
    private final Set<String> metadataRequested = new HashSet<>();
    /**
     * Source ids whose expiry lookup finished without a date. expirationText uses this set to
     * switch from "in progress" to "not returned".
     */
    private final Set<String> expiryFailed = new HashSet<>();
    /**
     * The list the ChannelAdapter shows. It is replaced whole rather than changed in place, and a
     * new adapter is set each time.
     */
    private List<Channel> shown = new ArrayList<>();
    /**
     * Episode lists from the current series catalog, keyed by series key. loadSeriesEpisodes
     * checks them after seriesEpisodeCache.
     */
    private Map<String, List<Channel>> groupedSeriesEpisodes = new HashMap<>();
    /**
     * Access-ordered LinkedHashMap whose removeEldestEntry drops the least recently used entry
     * once the size passes 24. Every access here locks on the map itself.
     */
    private final Map<String, List<Channel>> seriesEpisodeCache =
            new LinkedHashMap<String, List<Channel>>(24, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<Channel>> eldest) {
                    return size() > 24;
                }
            };
    // Small access-ordered LRU cache of organized series catalogs, keyed by source ("*" = all sources).
    private final Map<String, SeriesOrganizer.Result> seriesCatalogCache = new LinkedHashMap<String, SeriesOrganizer.Result>(2,
            0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SeriesOrganizer.Result> entry) {
            return size() > 2;
        }
    };
    /**
     * Key of the series catalog being built, or empty when no build is running. Together with
     * seriesCatalogTask it tells showSeriesCatalog whether to show build progress.
     */
    private String seriesCatalogLoadingKey = "";
    private int seriesCatalogProcessed;
    /**
     * Incremented for every new build and by clearSeriesCatalog. Posted results that carry an
     * older id are ignored.
     */
    private long seriesCatalogRequestId;
    private Future<?> seriesCatalogTask;
    private int seriesCatalogTotal;
    private AlertDialog seriesLoadingDialog;
    /**
     * Same stale-result scheme for episode loads. Cancel, timeout and new requests all bump it.
     */
    private long seriesRequestId;
    private Future<?> seriesTask;
    /**
     * Recent and favorite channels shown on Home for homeDataSource. A null homeDataSource forces
     * ensureHomeData to reload them.
     */
    private List<Channel> homeRecent = new ArrayList<>();
    private List<Channel> homeFavorites = new ArrayList<>();
    private String homeDataSource = null;
    private boolean homeDataLoading;

    // Incremented on every new search or dismissal so that late background results are discarded.
    private long homeSearchRequestId;
    /**
     * Set just before an episode is played, so that the player's result can reopen the series hub
     * at returnSeriesSeason.
     */
    private Channel returnSeries;
    private boolean returnToSeries;
    private int returnSeriesSeason = 1;
    private WebPortal.Access access;
    private boolean accessChecking;
    /**
     * The file source waiting for the document picker, either a new one from addSource or an
     * existing one being refreshed.
     */
    private Library.Source pendingFile;
    /**
     * Portal revision from the last fetched bundle. finishImport acknowledges it once and then
     * resets it to 0.
     */
    private int pendingWebRevision;
    private boolean webPollRunning;
    /**
     * elapsedRealtime deadline in milliseconds before which restricted content opens without
     * asking for the PIN.
     */
    private long parentalUnlockedUntil;
    /**
     * Keyboard state shared by the search dialogs and the catalog field. keyboardGeneration
     * cancels delayed show attempts that are now out of date.
     */
    private EditText activeSearchField;
    private boolean keyboardRequested = false;
    private boolean keyboardBackConsumed = false;
    private int keyboardGeneration = 0;
    /**
     * Content view that had focus before focus jumped to the navigation, so it can be focused
     * again when the user comes back.
     */
    private View contentFocusBeforeNav;
    private long lastBackPress = 0L;
    private ProgressBar loadingBar;
    private TextView loadingText;
    private AlertDialog loadingDialog;

    /**
     * Sets the TV mode and the back handler, takes the shared Library and Epg from the
     * application, and restores state from the bundle or from preferences. It then renders a first
     * frame, which is the startup screen while the library loads, and defers the rest to
     * finishStartup.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        television = Ui.isTelevision(this);
        SharedPreferences startupPrefs = getSharedPreferences("vela_ui", MODE_PRIVATE);
        // A device detected as a television always uses TV mode. Other devices use it only when
        // the saved preference is on.
        tvMode = television || startupPrefs.getBoolean("tv_mode", false);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleBackPressed(); }
        });
        VelaApp app = (VelaApp) getApplication();
        library = app.library; epg = app.epg; access = WebPortal.cachedAccess(this);
        // A saved bundle takes priority over preferences. If the saved series JSON cannot be
        // parsed, returning to the hub is turned off, so a broken returnSeries is never used.
        if (saved != null) {
            screen = saved.getString("screen", "Home"); kind = saved.getString("kind", "live");
            query = saved.getString("query", ""); group = saved.getString("group", "Tutti");
            onlyFavorites = saved.getBoolean("favorites");
            sourceFilter = saved.getString("source", "");
            returnSeriesSeason = saved.getInt("return_series_season", 1);
            returnToSeries = saved.getBoolean("return_to_series");
            String raw = saved.getString("return_series", "");
            if (!raw.isEmpty()) {
                try { returnSeries = Library.channelFromJson(new JSONObject(raw)); }
                catch (Exception ignored) { returnToSeries = false; }
            }
        } else {
            // On a fresh start the active source comes from preferences. Only TV mode reopens the
            // last screen, and other devices start on Home.
            sourceFilter = startupPrefs.getString("active_source", "");
            if (tvMode) screen = startupPrefs.getString("last_screen", "Home");
        }
        // FLAG_NOT_TOUCHABLE stays on the window until finishStartup clears it.
        busy = !app.libraryLoaded;
        // Ignore touches until the library has finished loading.
        if (busy) getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        render();
        // finishStartup runs once the application reports the library ready. It receives the app
        // so it can read that load's error, migration and recovery flags.
        app.whenLibraryReady(() -> finishStartup(app));
    }

    /**
     * Each consume call reads and clears a one-time startup flag. The order matters: touches are
     * unblocked and the screen rendered before the terms dialog and toasts appear, and access and
     * sources are handled after that.
     */
    private void finishStartup(VelaApp app) {
        if (isDestroyed()) return;
        Throwable loadError = app.consumeLoadError();
        boolean migrated = app.consumeMigrated();
        boolean recovered = app.consumeRecovered();
        // After a load error the partly loaded collections are emptied under the library lock, so
        // no screen shows half-restored data. The recovery path then loads them again.
        if (loadError != null) { synchronized (library) { library.channels.clear(); library.favorites.clear(); library.recent.clear(); } System.gc(); }
        // Runs before the first real render, so Home and the source switcher never show a filter
        // pointing at a source that was removed.
        validateSourceFilter();
        busy = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); render();
        showTermsIfNeeded();
        if (recovered) toast("Configurazione recuperata: la lista verrà ricaricata automaticamente.");
        else if (migrated) toast("Libreria locale ripristinata.");
        if (loadError != null) toast("Cache precedente non disponibile: avvio il recupero automatico.");
        refreshAccess(false);
        // Uses the cached access that onCreate read. refreshAccess runs asynchronously and may
        // call ensureActiveSource again once a fresh licence arrives.
        if (Terms.accepted(this) && access.allowed) ensureActiveSource();
        if (Terms.accepted(this)) mainHandler.postDelayed(() -> FireTvUpdater.check(this), 2_200);
        // Guides are restored or downloaded on guideWorker, which keeps EPG work off the UI thread
        // and off the job worker.
        guideWorker.execute(this::loadGuides);
    }

    /**
     * Saves the filters and the series-return state. A channel that fails to serialise is left
     * out, and onCreate then restores no returnSeries.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putString("screen", screen); out.putString("kind", kind);
        out.putString("query", query); out.putString("group", group); out.putBoolean("favorites", onlyFavorites);
        out.putString("source", sourceFilter);
        out.putBoolean("return_to_series", returnToSeries);
        out.putInt("return_series_season", returnSeriesSeason);
        if (returnSeries != null) {
            try { out.putString("return_series", Library.channelJson(returnSeries).toString()); }
            catch (Exception ignored) { }
        }
    }

    /**
     * Throws away the current view tree and builds a new one from the state fields, then calls
     * setContentView on the new root. The content area is picked in this order: startup screen
     * while busy, access screen when denied, sources on Liste, otherwise the catalog.
     */
    private void render() {
        // The focus request is read and cleared at once, so only this render restores focus to the
        // navigation.
        boolean restoreFocus = restoreNavigationFocus; restoreNavigationFocus = false;
        if (catalogMorph != null) { catalogMorph.cancel(); catalogMorph = null; }
        // Views that hold measured sizes or that navItems points to are about to be replaced, so
        // the cached heights and references are cleared before any new view is built.
        catalogHeaderFullHeight = 0; catalogTopFullHeight = 0; recycler = null; navItems.clear();
        root = Ui.column(this); root.setBackgroundColor(Ui.BG); setContentView(root); Ui.insets(this, root);
        // The footer bar with terms and site links appears only on the Liste screen once loading
        // is done and access is allowed.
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
        // The source switcher is shown only on Home, and only when there are at least two sources
        // to choose between.
        if (!busy && screen.equals("Home") && library.sources.size() > 1) root.addView(sourceSwitcher());
        // TV and landscape layouts use a vertical rail on the left, with the body and optional
        // footer on the right. Portrait puts the body first and a bottom bar after it.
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
        if (busy) startupScreen();
        else if (access != null && !access.allowed) accessScreen();
        else if (screen.equals("Liste")) sourcesScreen(); else catalogScreen();
        // In portrait the footer and the bottom navigation are added after the content, so they
        // sit below the body, which has weight 1.
        if (!useSideNavigation()) {
            if (showCatalogChrome) root.addView(footerBar(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d(34)));
            nav = buildNavigation(false); root.addView(nav);
        }
        // Posted so that it runs after the new views are attached. Focus moves to the navigation
        // only on the first TV render or when a tab click asked for it.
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
        return useSideNavigation() && getResources().getConfiguration().screenHeightDp < 460;
    }
    /**
     * Subtracts the rail width from the screen width in dp, then picks columns by width. Example:
     * a TV 1280dp wide leaves 1096dp and gets 5 columns. A phone in landscape at 800dp leaves
     * 654dp and gets 3.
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
     * Every configuration change rebuilds the whole screen, so orientation, column count and rail
     * choice are worked out again.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); render(); }

    /**
     * Label order: "VERIFICA…" while checking, "LICENZA…" before any access is known, otherwise
     * the access summary. Tapping the badge forces a manual licence refresh.
     */
    private TextView licenseBadge() {
        String label = accessChecking ? "VERIFICA…" : access == null ? "LICENZA…" : access.summary();
        int color = access != null && access.allowed ? Ui.ACCENT : accessChecking ? Ui.MUTED : 0xFFFF7187;
        TextView chip = Ui.title(this, label, 10); chip.setTextColor(color); chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(); chip.setPadding(d(11), 0, d(11), 0);
        Ui.focusable(chip, Ui.CARD, 10); chip.setContentDescription("Stato licenza: " + label);
        chip.setOnClickListener(v -> refreshAccess(true)); return chip;
    }

    /**
     * Builds either the side rail or the bottom bar with four tabs. navItems is filled in label
     * order, and focusActiveNavigation relies on that order when it maps screens to indexes 0 to
     * 3.
     */
    private LinearLayout buildNavigation(boolean rail) {
        // A compact rail applies only when the rail is used and the screen is under 460dp tall.
        // Tabs then share the height by weight instead of being 62dp each.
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
            LinearLayout.LayoutParams p = rail ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, compact ? 0 : d(62), compact ? 1f : 0) : new LinearLayout.LayoutParams(0, d(60), 1);
            if (rail) p.setMargins(0, 0, 0, d(compact ? 3 : 6)); bar.addView(tab, p);
            // Switching tabs saves the screen as last_screen, clears the search, category and
            // favorites filters, and sets kind for Dirette (live) and Libreria (vod). Home and
            // Liste keep the previous kind.
            tab.setOnClickListener(v -> { restoreNavigationFocus = tvExperience(); screen = label; getSharedPreferences("vela_ui", MODE_PRIVATE).edit().putString("last_screen", label).apply(); query=""; group="Tutti"; onlyFavorites=false; if(label.equals("Dirette"))kind="live"; if(label.equals("Libreria"))kind="vod"; render(); });
        }
        return bar;
    }

    /**
     * Static placeholder used while the library loads. catalogScreen is not built in this state.
     */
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

    /**
     * At most one check runs at a time. Both outcomes clear accessChecking before the isDestroyed
     * check, so a destroyed activity does not leave the flag set.
     */
    private void refreshAccess(boolean manual) {
        if (accessChecking) return;
        accessChecking = true;
        worker.execute(() -> {
            try {
                WebPortal.Access loaded = WebPortal.register(MainActivity.this);
                runOnUiThread(() -> {
                    // Success uses the freshly registered access. The failure branch below falls
                    // back to the cached access, so an offline device keeps whatever allowance was
                    // cached.
                    accessChecking = false;
                    access = loaded;
                    if (isDestroyed()) return;
                    render();
                    if (access.allowed && Terms.accepted(this)) ensureActiveSource();
                    if (manual) toast(access.allowed ? "Licenza aggiornata." : "Attivazione necessaria.");
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    accessChecking = false;
                    access = WebPortal.cachedAccess(this);
                    if (isDestroyed()) return;
                    render();
                    if (access.allowed && Terms.accepted(this)) ensureActiveSource();
                    if (manual) {
                        toast(access.allowed
                                ? "Verifica offline: accesso temporaneamente mantenuto."
                                : "Connessione necessaria per verificare la licenza.");
                    }
                });
            }
        });
    }

    /**
     * Shown when access is not allowed. It shows the device MAC and claim code, a pairing QR code
     * on TV layouts, a purchase link, and a button that starts a manual licence check.
     */
    private void accessScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = Ui.column(this);
        root.setGravity(Gravity.CENTER);
        root.setPadding(d(26), d(20), d(26), d(30));
        scroll.addView(root);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));

        TextView mark = Ui.title(this, "Y", 52);
        mark.setTextColor(Ui.ACCENT);
        mark.setGravity(Gravity.CENTER);
        root.addView(mark, new LinearLayout.LayoutParams(-1, d(74)));
        // access is non-null here, because render only reaches this screen when access != null. An
        // "expired" state gets its own heading.
        root.addView(Ui.text(this,
                accessChecking ? "VERIFICA IN CORSO"
                        : (access.state.equals("expired") ? "TRIAL TERMINATO" : "ATTIVAZIONE RICHIESTA"),
                11, accessChecking ? Ui.MUTED : 0xffff6f86));
        Ui.space(root, 8);
        TextView heading = Ui.title(this,
                accessChecking ? "Controlliamo il tuo accesso…" : "Continua con YUPPI DU TV", 27);
        heading.setGravity(Gravity.CENTER);
        root.addView(heading);
        Ui.space(root, 10);
        TextView message = Ui.text(this,
                accessChecking ? "Servono solo pochi secondi."
                        : "Il periodo gratuito è terminato. Collega il dispositivo al tuo account e acquista lo sblocco dal portale Web.",
                14, Ui.MUTED);
        message.setGravity(Gravity.CENTER);
        message.setMaxWidth(d(560));
        root.addView(message);

        Ui.space(root, 22);
        String mac = WebPortal.deviceMac(this);
        String code = WebPortal.claimCode(this);
        LinearLayout identity = Ui.column(this);
        identity.setPadding(d(18), d(15), d(18), d(15));
        identity.setBackground(Ui.box(Ui.CARD, d(18)));
        TextView macText = Ui.title(this, "MAC  " + mac, 18);
        macText.setTextIsSelectable(true);
        identity.addView(macText);
        Ui.space(identity, 8);
        TextView codeText = Ui.title(this, "CODICE  " + code, 18);
        codeText.setTextColor(Ui.ACCENT);
        codeText.setTextIsSelectable(true);
        identity.addView(codeText);
        root.addView(identity, new LinearLayout.LayoutParams(-1, -2));

        // addPortalQr returns without adding anything outside the TV experience, so phones see
        // only the MAC and code.
        addPortalQr(root, portalPairUrl(mac, code));
        Ui.space(root, 14);
        root.addView(Ui.button(this, "Apri il portale di attivazione", () -> openUrl(access.purchaseUrl)));
        Ui.space(root, 9);
        root.addView(Ui.button(this, "Ho già acquistato · Verifica", () -> refreshAccess(true)));
        Ui.space(root, 14);
        TextView link = Ui.text(this, "https://activation.example/", 12, Ui.ACCENT);
        link.setTextIsSelectable(true);
        link.setGravity(Gravity.CENTER);
        root.addView(link);
    }

    /**
     * Home is handled by homeScreen. Dirette and Libreria build a header, a search field, filter
     * chips and a RecyclerView, plus floating side actions that appear when the list is scrolled
     * into compact mode.
     */
    private void catalogScreen() {
        if (screen.equals("Home")) {
            homeScreen();
            return;
        }
        LinearLayout panel = Ui.column(this);
        panel.setPadding(d(22), d(10), d(22), d(8));
        panel.setClipChildren(true);
        body.addView(panel);

        String eyebrow = screen.equals("Dirette") ? "IN ONDA, NEL TUO SPAZIO" : "CINEMA & SERIE";
        panel.addView(Ui.text(this, eyebrow, 10, Ui.ACCENT));
        Ui.space(panel, 6);
        panel.addView(Ui.title(this, screen.equals("Dirette") ? "La tua TV, in diretta." : "Una storia ti aspetta.", 27));
        // The summary line shows the active section, category, favorites flag and trimmed search.
        // It stays hidden until compact mode fades it in on portrait layouts.
        String section = screen.equals("Dirette") ? "DIRETTE" : (kind.equals("series") ? "SERIE" : "FILM");
        String activeSummary = section + "  ·  " + (group.equals("Tutti") ? "TUTTE LE CATEGORIE"
                : group.toUpperCase(Locale.ITALIAN));
        if (onlyFavorites) activeSummary += "  ·  PREFERITI";
        if (!query.trim().isEmpty()) activeSummary += "  ·  CERCA: “" + query.trim() + "”";
        TextView summary = Ui.text(this, activeSummary, 10, Ui.MUTED);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setPadding(0, d(7), d(72), d(3));
        summary.setVisibility(View.GONE);
        summary.setAlpha(0f);
        panel.addView(summary);

        LinearLayout controls = Ui.column(this);
        SearchField searchBox = new SearchField();
        searchBox.setSingleLine(true);
        searchBox.setTextSize(15);
        searchBox.setTextColor(Ui.TEXT);
        searchBox.setHintTextColor(Ui.MUTED);
        searchBox.setHint("Cerca un titolo o un canale");
        searchBox.setPadding(d(16), 0, d(16), 0);
        Ui.focusable(searchBox, Ui.CARD, 14);
        searchBox.setFocusableInTouchMode(true);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.setText(query);
        searchBox.setSelection(searchBox.length());
        prepareSearchInput(searchBox);
        controls.addView(searchBox, new LinearLayout.LayoutParams(-1, d(48)));
        // Each keystroke updates query and calls updateChannels without render(), so only the list
        // adapter changes and the search field keeps focus.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                query = s.toString();
                updateChannels();
            }
            @Override public void afterTextChanged(Editable e) {}
        });
        Ui.space(controls, 12);
        HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(this);
        if (screen.equals("Libreria")) {
            chips.addView(chip("Film", kind.equals("vod"), () -> { kind = "vod"; group = "Tutti"; render(); }));
            chips.addView(chip("Serie", kind.equals("series"), () -> { kind = "series"; group = "Tutti"; render(); }));
        }
        chips.addView(chip("☆  Preferiti", onlyFavorites, () -> { onlyFavorites = !onlyFavorites; render(); }));
        chips.addView(chip(group.equals("Tutti") ? "Categorie ⌄" : group, !group.equals("Tutti"), this::chooseGroup));
        chipsScroll.addView(chips);
        controls.addView(chipsScroll, new LinearLayout.LayoutParams(-1, d(44)));
        panel.addView(controls, new LinearLayout.LayoutParams(-1, d(104)));

        // Libreria uses a grid with catalogColumns() columns. Dirette uses a single-column list.
        recycler = new RecyclerView(this);
        final int columns;
        LinearLayoutManager layoutManager;
        if (screen.equals("Libreria")) {
            columns = catalogColumns();
            GridLayoutManager gridManager = new GridLayoutManager(this, columns);
            // When shown is empty the adapter still reports one placeholder item, and this lookup
            // makes it span every column.
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) {
                    return shown.isEmpty() ? columns : 1;
                }
            });
            layoutManager = gridManager;
        } else {
            layoutManager = new LinearLayoutManager(this);
        }
        recycler.setLayoutManager(layoutManager);
        recycler.setClipToPadding(false);
        int catalogSidePadding = tvExperience() ? d(18) : d(22);
        recycler.setPadding(catalogSidePadding, 0, d(22), d(12));
        FrameLayout surface = new FrameLayout(this);
        surface.addView(recycler, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout sideActions = catalogActions();
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.END);
        actionParams.setMargins(0, d(8), d(8), 0);
        surface.addView(sideActions, actionParams);
        body.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1));
        // Side actions start hidden, shrunk and pushed right by 72dp. setCatalogCompact(true)
        // animates them into place.
        sideActions.setAlpha(0f);
        sideActions.setScaleX(0.88f);
        sideActions.setScaleY(0.88f);
        sideActions.setTranslationX(d(72));
        sideActions.setVisibility(View.INVISIBLE);

        // One-element array so the anonymous listener can change the compact state it shares
        // across scroll callbacks.
        final boolean[] compact = {false};
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Collapses on any downward scroll of more than 1dp. It expands only when
                // scrolling up reaches the very top, so small upward nudges mid-list keep the
                // compact layout.
                if (dy > d(1) && !compact[0]) {
                    compact[0] = true;
                    setCatalogCompact(true, panel, controls, summary, sideActions, rv);
                } else if (dy < 0 && compact[0] && !rv.canScrollVertically(-1)) {
                    compact[0] = false;
                    setCatalogCompact(false, panel, controls, summary, sideActions, rv);
                }
            }

            @Override public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Expand again once scrolling stops at the top.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && compact[0]
                        && !rv.canScrollVertically(-1)) {
                    compact[0] = false;
                    setCatalogCompact(false, panel, controls, summary, sideActions, rv);
                }
            }
        });
        updateChannels();
    }

    /**
     * Animates between the full and compact catalog layouts. Controls go from 104dp to 0, and the
     * list's right padding goes from 22dp to 76dp (94dp on TV) to leave room for the side actions.
     * In landscape the app header and top panel also collapse to 0 and are hidden.
     */
    private void setCatalogCompact(boolean compact,
                                   LinearLayout panel,
                                   LinearLayout controls,
                                   TextView summary,
                                   LinearLayout actions,
                                   RecyclerView recyclerView) {
        // Animator.cancel also calls onAnimationEnd, so cancelling a collapse first hides the
        // views. The expand branch below then makes them visible again.
        if (catalogMorph != null) catalogMorph.cancel();
        boolean horizontal = landscape();
        final int fullHeight = d(104);
        final int compactHeight = 0;
        // Starts from the current height, so a reversal mid-animation continues from where the
        // previous one stopped. Example: collapsing from 104dp at fraction 0.5 gives 52dp.
        final int startHeight = Math.max(0, controls.getLayoutParams().height);
        final int endHeight = compact ? compactHeight : fullHeight;
        if (horizontal) {
            // Measured only once per render and with a floor, at least 66dp for the header and
            // 170dp for the panel, so a view that is half-collapsed is never taken as its full
            // height.
            if (catalogHeaderFullHeight <= 0) {
                catalogHeaderFullHeight = Math.max(d(66),
                        appHeader == null ? 0 : appHeader.getHeight());
            }
            if (catalogTopFullHeight <= 0) {
                catalogTopFullHeight = Math.max(d(170), panel.getHeight());
            }
            if (!compact) {
                // Make the header rows visible again before expanding; when collapsing
                // they are hidden only after the animation has ended.
                if (appHeader != null) appHeader.setVisibility(View.VISIBLE);
                panel.setVisibility(View.VISIBLE);
            }
        }
        // Padding is interpolated from the current right padding, which keeps overlapping
        // collapses and expansions smooth.
        final int startPadding = recyclerView.getPaddingRight();
        final int endPadding = d(compact ? (tvExperience() ? 94 : 76) : 22);
        final int headerStartHeight = appHeader == null ? 0
                : Math.max(0, appHeader.getLayoutParams().height);
        // In portrait the header and panel keep their heights (start equals end), so only the
        // controls and padding animate.
        final int headerEndHeight = horizontal ? (compact ? 0 : catalogHeaderFullHeight)
                : headerStartHeight;
        final int panelStartHeight = Math.max(0, panel.getLayoutParams().height > 0
                ? panel.getLayoutParams().height : panel.getHeight());
        final int panelEndHeight = horizontal ? (compact ? 0 : catalogTopFullHeight)
                : panelStartHeight;

        // Expanding restores the controls at alpha 0 and 10dp up, fades out the summary, and
        // slides away the side actions, clearing their focus first so focus does not stay on a
        // hidden view.
        if (!compact) {
            controls.setVisibility(View.VISIBLE);
            controls.setAlpha(0f);
            controls.setTranslationY(-d(10));
            summary.animate().cancel();
            summary.animate().alpha(0f).translationY(-d(4)).setDuration(130)
                    .withEndAction(() -> summary.setVisibility(View.GONE)).start();
            actions.clearFocus();
            actions.animate().cancel();
            actions.animate().alpha(0f).translationX(d(72)).scaleX(0.88f).scaleY(0.88f)
                    .setDuration(190)
                    .withEndAction(() -> actions.setVisibility(View.INVISIBLE)).start();
        } else {
            // Landscape collapses the whole top area, so the summary is never shown there.
            // Portrait fades it in as a one-line reminder of the active filters.
            if (horizontal) {
                summary.setVisibility(View.GONE);
                summary.setAlpha(0f);
            } else {
                summary.setVisibility(View.VISIBLE);
                summary.setTranslationY(-d(6));
                summary.animate().cancel();
                summary.animate().alpha(1f).translationY(0f).setDuration(220).start();
            }
            actions.setVisibility(View.VISIBLE);
            actions.animate().cancel();
            actions.animate().alpha(1f).translationX(0f).scaleX(1f).scaleY(1f)
                    .setDuration(280).setInterpolator(new OvershootInterpolator(0.7f)).start();
            controls.animate().cancel();
            controls.animate().alpha(0f).translationY(-d(14)).scaleX(0.96f)
                .setStartDelay(0).setDuration(180).start();
        }

        // Drives every height, padding, alpha and translation from one fraction, so all of them
        // stay in step for the 260ms (portrait) or 320ms (landscape) run.
        catalogMorph = ValueAnimator.ofFloat(0f, 1f);
        catalogMorph.setDuration(horizontal ? 320 : 260);
        catalogMorph.setInterpolator(new DecelerateInterpolator());
        catalogMorph.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            int height = Math.round(startHeight + (endHeight - startHeight) * fraction);
            ViewGroup.LayoutParams params = controls.getLayoutParams();
            params.height = height;
            controls.setLayoutParams(params);
            int padding = Math.round(startPadding + (endPadding - startPadding) * fraction);
            recyclerView.setPadding(d(tvExperience() ? 18 : 22), 0, padding, d(12));
            if (horizontal) {
                // chrome is the opacity of the header and panel: it falls from 1 to 0 when
                // collapsing and rises from 0 to 1 when expanding. The same value sets their
                // upward offset.
                float chrome = compact ? 1f - fraction : fraction;
                if (appHeader != null) {
                    ViewGroup.LayoutParams headerParams = appHeader.getLayoutParams();
                    headerParams.height = Math.round(headerStartHeight
                            + (headerEndHeight - headerStartHeight) * fraction);
                    appHeader.setLayoutParams(headerParams);
                    appHeader.setAlpha(chrome);
                    appHeader.setTranslationY(-d(12) * (1f - chrome));
                }
                ViewGroup.LayoutParams panelParams = panel.getLayoutParams();
                panelParams.height = Math.round(panelStartHeight
                        + (panelEndHeight - panelStartHeight) * fraction);
                panel.setLayoutParams(panelParams);
                panel.setAlpha(chrome);
                panel.setTranslationY(-d(10) * (1f - chrome));
            }
        });
        // When a collapse ends, the collapsed views are set to GONE so they take no layout space.
        // When an expansion ends, leftover alpha, offset and scale are reset to their resting
        // values.
        catalogMorph.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (compact) {
                    controls.setVisibility(View.GONE);
                    if (horizontal) {
                        if (appHeader != null) appHeader.setVisibility(View.GONE);
                        panel.setVisibility(View.GONE);
                    }
                } else {
                    controls.setVisibility(View.VISIBLE);
                    controls.setAlpha(1f);
                    controls.setTranslationY(0f);
                    controls.setScaleX(1f);
                    if (horizontal) {
                        if (appHeader != null) {
                            appHeader.setAlpha(1f);
                            appHeader.setTranslationY(0f);
                        }
                        panel.setAlpha(1f);
                        panel.setTranslationY(0f);
                    }
                }
            }
        });
        catalogMorph.start();
        // The fade-in of the controls starts 90ms into the height animation, so they appear once
        // there is room for them.
        if (!compact) {
            controls.animate().alpha(1f).translationY(0f).scaleX(1f)
                    .setStartDelay(90).setDuration(220).start();
        }
    }

    /**
     * Floating pill with search, film and series (Libreria only), favorites and category actions.
     * Each action is highlighted to match the current filter state.
     */
    private LinearLayout catalogActions() {
        LinearLayout actions = Ui.column(this);
        actions.setGravity(Gravity.RIGHT);
        actions.setPadding(d(5), d(5), d(5), d(5));
        actions.setBackground(Ui.box(0xee0c1624, d(22)));
        actions.setElevation(d(14));
        actions.addView(sideAction("search", "Cerca", !query.trim().isEmpty(), this::showCatalogSearch));
        if (screen.equals("Libreria")) {
            actions.addView(sideAction("film", "Film", kind.equals("vod"),
                    () -> { kind = "vod"; group = "Tutti"; render(); }));
            actions.addView(sideAction("series", "Serie", kind.equals("series"),
                    () -> { kind = "series"; group = "Tutti"; render(); }));
        }
        actions.addView(sideAction(onlyFavorites ? "starFilled" : "star", "Preferiti", onlyFavorites,
                () -> { onlyFavorites = !onlyFavorites; render(); }));
        actions.addView(sideAction("categories", group.equals("Tutti") ? "Categorie" : group,
                !group.equals("Tutti"), this::chooseGroup));
        return actions;
    }

    /**
     * EditText that passes hardware back through consumeKeyboardBack before the IME sees it, so
     * back closes the keyboard instead of the dialog or the activity.
     */
    private final class SearchField extends AppCompatEditText {
        SearchField() {
            super(MainActivity.this);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            return consumeKeyboardBack(event) || super.onKeyPreIme(keyCode, event);
        }
    }

    /**
     * Row that is 50dp wide and shows only the icon when idle. It widens to 154dp (178dp on TV)
     * with its label when focused or clicked.
     */
    private View sideAction(String iconName, String labelText, boolean selected, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.setPadding(d(11), 0, d(11), 0);

        TextView label = Ui.title(this, labelText, 12);
        label.setTextColor(selected ? Ui.BG : Ui.TEXT);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxWidth(d(112));
        label.setVisibility(View.GONE);
        label.setAlpha(0f);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        CinemaIcon icon = new CinemaIcon(this, iconName, selected ? Ui.BG : Ui.ACCENT);
        row.addView(icon, new LinearLayout.LayoutParams(d(25), d(25)));
        Ui.focusable(row, selected ? Ui.ACCENT : Ui.CARD, 17);
        row.setContentDescription(labelText);

        final int collapsed = d(50);
        final int expanded = d(tvExperience() ? 178 : 154);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(collapsed, d(50));
		p.gravity = Gravity.RIGHT;
		p.setMargins(0, 0, 0, d(5)); row.setLayoutParams(p);

        // Focus changes scale the row slightly, raise its elevation and open or close the label,
        // giving a visible focus target when a D-pad is used.
        row.setOnFocusChangeListener((view, focused) -> {
            view.animate().cancel();
            view.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f).setDuration(90).start();
            view.setElevation(focused ? d(8) : 0);
            animateSideAction(row, label, focused, collapsed, expanded);
        });
        // A click opens the label, runs the action after 150ms so the expansion is visible, and
        // closes it again after 900ms. If the action calls render(), the row is already detached
        // when that close runs.
        row.setOnClickListener(view -> {
            animateSideAction(row, label, true, collapsed, expanded);
            view.postDelayed(action, 150);
            view.postDelayed(() -> animateSideAction(row, label, false, collapsed, expanded), 900);
        });
        return row;
    }

    /**
     * Width is animated from the row's current layout width, so repeated focus changes never jump.
     * The label becomes visible before it widens and is hidden only after fading out.
     */
    private void animateSideAction(View row, TextView label, boolean open, int collapsed, int expanded) {
        if (open) {
            label.setVisibility(View.VISIBLE);
            label.animate().cancel();
            label.animate().alpha(1f).setDuration(130).start();
        }

        int from = row.getLayoutParams().width;
        int to = open ? expanded : collapsed;
        if (from != to) {
            ValueAnimator width = ValueAnimator.ofInt(from, to);
            width.setDuration(170);
            width.setInterpolator(new DecelerateInterpolator());
            width.addUpdateListener(animation -> {
                ViewGroup.LayoutParams params = row.getLayoutParams();
                params.width = (Integer) animation.getAnimatedValue();
                row.setLayoutParams(params);
            });
            width.start();
        }

        if (!open) {
            label.animate().cancel();
            label.animate().alpha(0f).setDuration(100).withEndAction(() ->
                    label.setVisibility(View.GONE)).start();
        }
    }

    /**
     * Full search dialog for the catalog. Its buttons get their listeners in the show listener,
     * replacing the defaults, so each button sets query and calls render() itself before
     * dismissing.
     */
    private void showCatalogSearch() {
        LinearLayout form = Ui.column(this);
        form.setPadding(d(6), d(8), d(6), 0);

        TextView hint = Ui.text(this, "Cerca nella lista attiva per titolo, canale o episodio.", 12, Ui.MUTED);
        hint.setPadding(d(4), 0, d(4), d(12));
        form.addView(hint);

        LinearLayout searchBar = new LinearLayout(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(d(14), 0, d(12), 0);
        searchBar.setBackground(Ui.box(0xff0d1a2a, d(16)));
        searchBar.addView(new CinemaIcon(this, "search", Ui.ACCENT), new LinearLayout.LayoutParams(d(24), d(24)));

        EditText input = new SearchField();
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.MUTED);
        input.setHint("Titolo o canale");
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(d(12), 0, 0, 0);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        prepareSearchInput(input);
        input.setText(query);
        input.setSelection(input.length());
        searchBar.addView(input, new LinearLayout.LayoutParams(0, d(54), 1));
        form.addView(searchBar, new LinearLayout.LayoutParams(-1, d(54)));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Cerca nel catalogo")
                .setView(form)
                .setNegativeButton("Annulla", null)
                .setNeutralButton("Azzera", null)
                .setPositiveButton("Cerca", null)
                .create();
        // Whichever way the dialog closes, the keyboard state is reset through hideSearchKeyboard.
        dialog.setOnDismissListener(item -> hideSearchKeyboard());
        dialog.setOnKeyListener((item, keyCode, event) -> consumeKeyboardBack(event));
        dialog.setOnShowListener(item -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // The query is trimmed and render() rebuilds the catalog, which runs
                // updateChannels with the new filter.
                query = input.getText().toString().trim();
                dialog.dismiss();
                render();
            });
            // "Azzera" clears the search entirely and rebuilds with no text filter.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                query = "";
                dialog.dismiss();
                render();
            });
            input.setOnEditorActionListener((view, action, event) -> {
                if (action == EditorInfo.IME_ACTION_SEARCH || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    query = input.getText().toString().trim();
                    dialog.dismiss();
                    render();
                    return true;
                }
                return false;
            });
            input.requestFocus();
            // Clearing these flags and forcing SOFT_INPUT_STATE_ALWAYS_VISIBLE lets the soft
            // keyboard attach to the dialog window. showKeyboard then requests it.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            showKeyboard(input);
        });
        dialog.show();
    }

    /**
     * Global search across the active source. Without any source it opens the add-source menu
     * instead. Results are computed on homeWorker from a snapshot and shown inside the dialog.
     */
    private void showHomeSearch() {
        if (library.sources.isEmpty()) {
            addSource();
            return;
        }

        LinearLayout form = Ui.column(this);
        form.setPadding(d(5), d(6), d(5), 0);

        TextView hint = Ui.text(this,
                "Cerca nella lista attiva tra dirette, film, serie ed episodi.", 12, Ui.MUTED);
        form.addView(hint);
        Ui.space(form, 10);

        LinearLayout searchBar = new LinearLayout(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(d(14), 0, d(12), 0);
        searchBar.setBackground(Ui.box(0xff0d1a2a, d(16)));
        CinemaIcon searchIcon = new CinemaIcon(this, "search", Ui.ACCENT);
        searchBar.addView(searchIcon, new LinearLayout.LayoutParams(d(24), d(24)));

        EditText input = new SearchField();
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.MUTED);
        input.setHint("Titolo, canale o episodio");
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(d(12), 0, 0, 0);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        prepareSearchInput(input);
        searchBar.addView(input, new LinearLayout.LayoutParams(0, d(54), 1));
        form.addView(searchBar, new LinearLayout.LayoutParams(-1, d(54)));

        TextView status = Ui.text(this,
                "Inserisci il nome di ciò che vuoi guardare.", 11, Ui.MUTED);
        status.setPadding(d(4), d(10), d(4), d(8));
        form.addView(status);

        ScrollView resultsScroll = new ScrollView(this);
        resultsScroll.setFillViewport(false);
        LinearLayout results = Ui.column(this);
        results.setPadding(0, d(2), 0, d(4));
        resultsScroll.addView(results);
        form.addView(resultsScroll, new LinearLayout.LayoutParams(-1,
                d(landscape() ? 210 : 360)));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Cerca dalla Home")
                .setView(form)
                .setNegativeButton("Chiudi", null)
                .setPositiveButton("Cerca", null)
                .create();
        // Dismissal bumps homeSearchRequestId, so a search still running discards its result
        // instead of filling a closed dialog.
        dialog.setOnDismissListener(item -> {
            homeSearchRequestId++;
            hideSearchKeyboard();
        });
        dialog.setOnKeyListener((item, keyCode, event) -> consumeKeyboardBack(event));
        dialog.setOnShowListener(item -> {
            // An empty needle shows a field error and starts nothing. Otherwise the old results
            // are replaced by a spinner and the keyboard is hidden.
            Runnable submit = () -> {
                String needle = input.getText().toString().trim();
                if (needle.isEmpty()) {
                    input.setError("Inserisci un titolo o un canale");
                    return;
                }
                // The id is taken before the background task starts. A newer search or a dismissal
                // changes homeSearchRequestId, and the check on the UI thread drops this result.
                long requestId = ++homeSearchRequestId;
                status.setText("Ricerca in " + sourceName(sourceFilter) + "…");
                status.setTextColor(Ui.ACCENT);
                results.removeAllViews();
                ProgressBar progress = new ProgressBar(this);
                progress.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
                results.addView(progress, new LinearLayout.LayoutParams(-1, d(42)));
                hideSearchKeyboard();

                // The scope and channel list are copied on the UI thread, the list under the
                // library lock, so the worker never reads the live collection.
                String scope = sourceFilter;
                ArrayList<Channel> snapshot;
                synchronized (library) {
                    snapshot = new ArrayList<>(library.channels);
                }
                // HomeSearch.find is given a limit of 60 results.
                homeWorker.execute(() -> {
                    List<Channel> found = HomeSearch.find(snapshot, scope, needle, 60);
                    runOnUiThread(() -> {
                        // Shows results only for the latest request while the dialog is still
                        // open.
                        if (requestId != homeSearchRequestId || !dialog.isShowing()) return;
                        status.setText(found.size() + (found.size() == 1 ? " risultato" : " risultati")
                                + " nella lista " + sourceName(scope));
                        status.setTextColor(found.isEmpty() ? Ui.MUTED : Ui.ACCENT);
                        renderHomeSearchResults(results, found, dialog);
                    });
                });
            };
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> submit.run());
            input.setOnEditorActionListener((view, action, event) -> {
                if (action == EditorInfo.IME_ACTION_SEARCH || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submit.run();
                    return true;
                }
                return false;
            });
            input.requestFocus();
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            showKeyboard(input);
        });
        dialog.show();
    }

    /**
     * Builds one row per result, or a single empty-state card. A click bumps the request id,
     * closes the dialog and opens the item, which goes through the parental check.
     */
    private void renderHomeSearchResults(LinearLayout results, List<Channel> found,
                                         AlertDialog dialog) {
        results.removeAllViews();
        if (found.isEmpty()) {
            TextView empty = Ui.text(this,
                    "Nessun contenuto trovato. Prova con un altro titolo.", 12, Ui.MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(d(14), d(22), d(14), d(22));
            empty.setBackground(Ui.box(Ui.CARD, d(14)));
            results.addView(empty);
            return;
        }
        for (Channel item : found) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(d(9), d(8), d(10), d(8));
            Ui.focusable(row, 0xff111f30, 14);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, d(72));
            rowParams.setMargins(0, 0, 0, d(7)); row.setLayoutParams(rowParams);

            FrameLayout logoFrame = new FrameLayout(this);
            logoFrame.setBackground(Ui.box(0xff223347, d(10)));
            // The fallback initials are the first two characters in upper case. A one-letter name
            // gives one letter, and an empty name gives an empty string without an exception.
            TextView fallback = Ui.title(this,
                    item.name.substring(0, Math.min(2, item.name.length())).toUpperCase(Locale.ROOT), 15);
            fallback.setTextColor(Ui.ACCENT);
            fallback.setGravity(Gravity.CENTER);
            logoFrame.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            ImageView logo = new ImageView(this);
            logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            logoFrame.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            loadLogo(item.logo, logo);
            row.addView(logoFrame, new LinearLayout.LayoutParams(d(48), d(56)));

            LinearLayout text = Ui.column(this);
            text.setPadding(d(11), 0, d(8), 0);
            TextView nameText = Ui.title(this, item.name, 13);
            nameText.setMaxLines(2);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(nameText);
            // Series entries are labelled EPISODIO when SeriesOrganizer marks them playable,
            // otherwise SERIE. Any kind other than live and series is labelled FILM.
            String typeLabel = item.kind.equals("live") ? "DIRETTA"
                    : item.kind.equals("series") ? (SeriesOrganizer.isPlayableEpisode(item)
                            ? "EPISODIO" : "SERIE") : "FILM";
            TextView details = Ui.text(this, typeLabel + "  ·  " + item.group, 9, Ui.MUTED);
            details.setSingleLine(true);
            details.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(details);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

            CinemaIcon play = new CinemaIcon(this, "play", Ui.ACCENT);
            row.addView(play, new LinearLayout.LayoutParams(d(26), d(26)));
            row.setContentDescription(typeLabel + ": " + item.name);
            row.setOnClickListener(view -> {
                homeSearchRequestId++;
                dialog.dismiss();
                open(item);
            });
            results.addView(row);
        }
    }

    /**
     * Builds a scrolling category list starting with "Tutti". Series categories come from the
     * cached organized catalog for the current source key. Other kinds come from library channels
     * of that kind and source, and empty groups are skipped.
     */
    private View categoryRail() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout rail = Ui.column(this); rail.setPadding(d(12), d(8), d(8), d(14)); rail.setBackgroundColor(0xff0f1927); scroll.addView(rail);
        TextView heading = Ui.text(this, "CATEGORIE", 10, Ui.ACCENT); rail.addView(heading); Ui.space(rail, 9);
        ArrayList<String> items = new ArrayList<>(); items.add("Tutti");
        // Case-insensitive TreeSet: groups that differ only in case collapse into one entry, and
        // the list is sorted alphabetically whatever the case.
        TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (screen.equals("Libreria") && kind.equals("series")) {
            String key = sourceFilter.isEmpty() ? "*" : sourceFilter;
            SeriesOrganizer.Result organized;
            synchronized (seriesCatalogCache) { organized = seriesCatalogCache.get(key); }
            if (organized != null) {
                for (Channel item : organized.series) if (!item.group.isEmpty()) groups.add(item.group);
            }
        } else synchronized (library) {
            for (Channel item : library.channels) if (item.kind.equals(kind)
                    && (sourceFilter.isEmpty() || item.playlist.equals(sourceFilter))
                    && !item.group.isEmpty()) groups.add(item.group);
        }
        items.addAll(groups);
        // Each entry shows a filled or empty dot for the selection. Picking one sets group and
        // rebuilds the screen.
        for (String item : items) {
            boolean selectedGroup = group.equals(item); TextView button = Ui.text(this, (selectedGroup ? "●  " : "○  ") + item, 12, selectedGroup ? Ui.TEXT : Ui.MUTED);
            button.setGravity(Gravity.CENTER_VERTICAL); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END); button.setPadding(d(12), 0, d(8), 0); Ui.focusable(button, selectedGroup ? 0xff26384b : 0xff0f1927, 11);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, d(44)); params.setMargins(0, 0, 0, d(5)); rail.addView(button, params);
            button.setOnClickListener(view -> { group = item; render(); });
        }
        return scroll;
    }

    /**
     * Home layout: the active list and licence summary, a hero card (add a list, resume, or go to
     * live), a search launcher, Film and Series quick links with counts, and shelves of recent and
     * favorite items.
     */
    private void homeScreen() {
        ensureHomeData();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = Ui.column(this);
        content.setPadding(d(22), d(6), d(22), d(24));
        scroll.addView(content);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Copies are taken because ensureHomeData may replace the home lists while this screen is
        // being built.
        List<Channel> recent = new ArrayList<>(homeRecent);
        ArrayList<Channel> favorites = new ArrayList<>(homeFavorites);
        // Counts are asked for only when a source is selected. With no active source all three
        // show 0.
        int live = sourceFilter.isEmpty() ? 0 : library.countKind(sourceFilter, "live");
        int movies = sourceFilter.isEmpty() ? 0 : library.countKind(sourceFilter, "vod");
        int series = sourceFilter.isEmpty() ? 0 : library.countKind(sourceFilter, "series");
        // The resume target is the first non-live item in homeRecent order whose saved progress
        // can be resumed.
        Channel continueItem = null;
        for (Channel item : recent) {
            if (!item.kind.equals("live") && PlaybackProgress.get(this, item).canResume()) {
                continueItem = item;
                break;
            }
        }

        content.addView(Ui.text(this, "IL TUO INTRATTENIMENTO", 10, Ui.MUTED));
        Ui.space(content, 5);
        content.addView(Ui.title(this, library.sources.isEmpty() ? "Benvenuto in YUPPI DU TV." : "Cosa vuoi guardare?", 27));
        Ui.space(content, 7);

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
        content.addView(header);
        Ui.space(content, 10);

        FrameLayout hero = new FrameLayout(this);
        hero.addView(new Ui.Art(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout info = Ui.column(this);
        info.setPadding(d(18), d(14), d(18), d(13));
        info.addView(Ui.text(this, library.sources.isEmpty() ? "INIZIA DA QUI" : continueItem != null ? "CONTINUA A GUARDARE" : "LA TUA COLLEZIONE", 10, Ui.ACCENT));
        Ui.space(info, 6);
        // The ints are added before string concatenation, left to right. Example: 10 live, 5
        // movies and 3 series gives "18 contenuti pronti".
        TextView heroTitle = Ui.title(this, library.sources.isEmpty() ? "Aggiungi la tua prima lista" : continueItem != null ? continueItem.name : live + movies + series + " contenuti pronti", 18);
        heroTitle.setMaxLines(2);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(heroTitle);
        Ui.space(info, 10);
        String action = library.sources.isEmpty() ? "＋  Aggiungi lista" : continueItem != null ? "▶  Continua" : "▶  Guarda le dirette";
        Channel resume = continueItem;
        info.addView(Ui.button(this, action, () -> {
            if (library.sources.isEmpty()) addSource();
            else if (resume != null) open(resume);
            else { screen = "Dirette"; kind = "live"; render(); }
        }), new LinearLayout.LayoutParams(d(180), d(42)));
        hero.addView(info);
        content.addView(hero, new LinearLayout.LayoutParams(-1, d(138)));
        Ui.space(content, 10);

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
        content.addView(search, new LinearLayout.LayoutParams(-1, d(44)));
        Ui.space(content, 13);
        LinearLayout quickRow = new LinearLayout(this);
        LinearLayout.LayoutParams filmParams = new LinearLayout.LayoutParams(0, d(72), 1); filmParams.setMargins(0, 0, d(5), 0);
        quickRow.addView(homeQuickLink("film", "Film", movies, "vod"), filmParams);
        LinearLayout.LayoutParams seriesParams = new LinearLayout.LayoutParams(0, d(72), 1); seriesParams.setMargins(d(5), 0, 0, 0);
        quickRow.addView(homeQuickLink("series", "Serie", series, "series"), seriesParams);
        content.addView(quickRow);
        Ui.space(content, 18);

        addHomeShelf(content, "Visti di recente", recent, false, homeDataLoading ? "Aggiornamento dei recenti…" : "I contenuti aperti compariranno qui.");
        Ui.space(content, 14);
        addHomeShelf(content, "I tuoi preferiti", favorites, true, homeDataLoading ? "Aggiornamento dei preferiti…" : "Tocca ☆ su un contenuto per salvarlo qui.");
    }

    /**
     * Loads the Home recent and favorite lists for the active source and caches the result in
     * homeDataSource. If the library's activity index for the source is incomplete, the index is
     * rebuilt on homeWorker. A second call while that runs does nothing.
     */
    private void ensureHomeData() {
        String source = sourceFilter;
        // With no source, or data already loaded for it, there is nothing to do.
        // invalidateHomeData resets homeDataSource to force a reload.
        if (source.isEmpty() || Objects.equals(homeDataSource, source)) return;
        homeRecent = library.recentChannels(source);
        homeFavorites = library.favoriteChannels(source);
        // A complete index means the lists just read are final, so no background pass is needed.
        if (library.activityIndexComplete(source)) {
            homeDataSource = source;
            homeDataLoading = false;
            return;
        }
        if (homeDataLoading) return;
        homeDataLoading = true;
        // Resolves the recent and favorite keys of this source off the UI thread.
        homeWorker.execute(() -> {
            List<Channel> snapshot;
            Map<String, Long> recentSnapshot;
            Set<String> favoriteSnapshot;
            // Channels, recents and favorites are copied under one lock, giving the worker a
            // consistent snapshot.
            synchronized (library) {
                snapshot = new ArrayList<>(library.channels);
                recentSnapshot = new HashMap<>(library.recent);
                favoriteSnapshot = new HashSet<>(library.favorites);
            }
            Set<String> unresolved = new HashSet<>(recentSnapshot.keySet());
            unresolved.addAll(favoriteSnapshot);
            // Only keys starting with the source id and ":" belong to this source. The loop stops
            // as soon as every such key has been matched.
            unresolved.removeIf(key -> !key.startsWith(source + ":"));
            List<Channel> recent = new ArrayList<>();
            List<Channel> favorites = new ArrayList<>();
            for (Channel channel : snapshot) {
                if (unresolved.isEmpty()) break;
                if (!channel.playlist.equals(source)) continue;
                String key = channel.key();
                boolean wasRecent = recentSnapshot.containsKey(key);
                boolean isFavorite = favoriteSnapshot.contains(key);
                if (wasRecent) recent.add(channel);
                if (isFavorite) favorites.add(channel);
                if (wasRecent || isFavorite) unresolved.remove(key);
            }
            // Recents are sorted newest first by timestamp. Keys without a timestamp count as 0
            // and go last.
            recent.sort((a, b) -> Long.compare(
                recentSnapshot.getOrDefault(b.key(), 0L),
                recentSnapshot.getOrDefault(a.key(), 0L)
            ));
            // Favorites that were opened recently come first. The rest, all counted as 0, are
            // sorted by name ignoring case.
            favorites.sort((a, b) -> {
                int byDate = Long.compare(
                    recentSnapshot.getOrDefault(b.key(), 0L),
                    recentSnapshot.getOrDefault(a.key(), 0L)
                );
                return byDate != 0 ? byDate : a.name.compareToIgnoreCase(b.name);
            });
            // Stores the resolved lists in the library, then persists on the UI thread so the
            // rebuilt index survives a restart.
            library.completeActivityIndex(source, recent, favorites);
            runOnUiThread(() -> {
                homeDataLoading = false;
                if (isDestroyed()) return;
                persist();
                // If the user switched source during the pass, the result is not shown. Home is
                // asked to load the new source instead.
                if (!source.equals(sourceFilter)) {
                    homeDataSource = null;
                    if (screen.equals("Home")) ensureHomeData();
                    return;
                }
                homeRecent = library.recentChannels(source);
                homeFavorites = library.favoriteChannels(source);
                homeDataSource = source;
                if (screen.equals("Home")) render();
            });
        });
    }

    /**
     * Card for Film or Series on Home. A click jumps to Libreria with that kind and resets search
     * and category.
     */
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
        row.setOnClickListener(v -> { screen = "Libreria"; kind = target; query = ""; group = "Tutti"; render(); });
        return row;
    }

    private void invalidateHomeData() { homeDataSource = null; }

    /**
     * Header with title and count, then either a note for an empty list or a horizontal row of
     * cards.
     */
    private void addHomeShelf(LinearLayout parent, String title, List<Channel> list, boolean highlight, String empty) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(Ui.title(this, title, 18), new LinearLayout.LayoutParams(0, -2, 1));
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
            // At most 12 cards are built, while the header count still shows the full list size.
            for (int i = 0, end = Math.min(12, list.size()); i < end; i++) {
                items.addView(homeCard(list.get(i), highlight));
            }
            scroll.addView(items);
            row = scroll;
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, list.isEmpty() ? d(58) : d(94)));
    }

    /**
     * Compact card with logo or initials, name and a kind line. Live items show LIVE and group.
     * Others show EPISODIO, SERIE or FILM and the watched percentage.
     */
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
        // percent() is on a 0-1000 scale (the bars use max 1000), so dividing by 10 gives a
        // percentage. Example: 475 gives 47.5, which rounds to 48%.
        TextView kicker = Ui.text(this, item.kind.equals("live") ? "● LIVE  ·  " + item.group : itemKind + (progress.hasProgress() ? "  ·  Visto " + Math.round(progress.percent() / 10f) + "%" : ""), 9, highlightKind ? Ui.ACCENT : Ui.MUTED);
        kicker.setMaxLines(1);
        kicker.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(kicker);
        // The thin progress bar is added only for items with saved progress.
        if (progress.hasProgress()) {
            Ui.space(text, 6);
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            bar.setProgress(progress.percent());
            bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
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

    /**
     * Pill-shaped filter button. Selected chips use the accent fill and background-colored text,
     * and labels are cut at 180dp with an ellipsis.
     */
    private TextView chip(String label, boolean selected, Runnable action) {
        TextView t = Ui.text(this, label, 13, selected ? Ui.BG : Ui.MUTED);
        t.setGravity(Gravity.CENTER); t.setSingleLine(); t.setMaxWidth(d(180)); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(d(14), d(10), d(14), d(10));
        Ui.focusable(t, selected ? Ui.ACCENT : Ui.CARD, 24);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, d(44)); p.setMargins(0, 0, d(8), 0); t.setLayoutParams(p);
        t.setOnClickListener(v -> action.run()); return t;
    }

    /**
     * Filters library channels into shown and sets a new adapter. It does nothing without a
     * recycler, and it hands series browsing to showSeriesCatalog.
     */
    private void updateChannels() {
        if (recycler == null) return;
        // While busy, an empty list is shown, so the adapter draws only its placeholder row.
        if (busy) {
            shown = new ArrayList<>(); groupedSeriesEpisodes.clear(); recycler.setAdapter(new ChannelAdapter()); return;
        }
        if (screen.equals("Libreria") && kind.equals("series")) {
            showSeriesCatalog(); return;
        }
        // The search matches case-insensitively as a substring of the channel name, using
        // Locale.ROOT lowercasing on both sides.
        List<Channel> found = new ArrayList<>(); String need = query.toLowerCase(Locale.ROOT);
        synchronized (library) {
            for (Channel c : library.channels) {
                if (!(screen.equals("Home") || c.kind.equals(kind))) continue;
                if (onlyFavorites && !library.favorites.contains(c.key())) continue;
                if (!sourceFilter.isEmpty() && !c.playlist.equals(sourceFilter)) continue;
                if (!group.equals("Tutti") && !c.group.equals(group)) continue;
                if (!need.isEmpty() && !c.name.toLowerCase(Locale.ROOT).contains(need)) continue;
                if (screen.equals("Home") && !onlyFavorites && !library.recent.containsKey(c.key())) continue;
                found.add(c);
            }
            // On Home, most recently opened first.
            if (screen.equals("Home") && !onlyFavorites) {
                found.sort((a, b) -> Long.compare(library.recent.getOrDefault(b.key(), 0L), library.recent.getOrDefault(a.key(), 0L)));
            }
        }
        // shown is replaced rather than changed in place, so the new adapter never sees a list
        // that is half rebuilt.
        shown = found;
        groupedSeriesEpisodes.clear();
        recycler.setAdapter(new ChannelAdapter());
    }

    /**
     * Shows series from the organized catalog cached for the current source key. If none is cached
     * it shows an empty list with a status line and starts a build.
     */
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
        // Favorites, category and search filters apply to the organized series entries, not to raw
        // channels.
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
        groupedSeriesEpisodes = catalog.episodes;
        if (status != null && !busy) {
            if (key.equals(seriesCatalogLoadingKey) && seriesCatalogTask != null) {
                // Progress is processed items over total, capped at 99% while the build runs.
                // Example: 450 of 1200 gives 37%. A total of 0 shows 0%.
                int percent = seriesCatalogTotal <= 0 ? 0 : (int) Math.min(99,
                        seriesCatalogProcessed * 100L / seriesCatalogTotal);
                status.setText(catalog.series.size() + " serie pronte · " + percent + "%");
                status.setVisibility(View.VISIBLE);
            } else status.setVisibility(View.GONE);
        }
        recycler.setAdapter(new ChannelAdapter());
    }

    /**
     * Builds the organized series catalog for a key on seriesWorker. An empty placeholder Result
     * is cached at once and filled as batches arrive. When the build finishes the placeholder is
     * replaced by the final Result, and on failure it is removed.
     */
    private void prepareSeriesCatalog(String key) {
        // A build already running for this key is reused rather than started again.
        if (key.equals(seriesCatalogLoadingKey) && seriesCatalogTask != null) return;
        // A build cancelled for another key leaves no partial placeholder, so its key builds again.
        if (seriesCatalogTask != null) {
            seriesCatalogTask.cancel(true);
            synchronized (seriesCatalogCache) { seriesCatalogCache.remove(seriesCatalogLoadingKey); }
        }
        // The new id makes every callback from earlier builds stale.
        long request = ++seriesCatalogRequestId;
        seriesCatalogLoadingKey = key;
        seriesCatalogProcessed = 0;
        seriesCatalogTotal = 0;
        // Cached right away, so showSeriesCatalog and the category lists see partial results
        // instead of starting another build.
        SeriesOrganizer.Result progressive = new SeriesOrganizer.Result();
        synchronized (seriesCatalogCache) {
            seriesCatalogCache.put(key, progressive);
        }
        seriesCatalogTask = seriesWorker.submit(() -> {
            try {
                List<Channel> source;
                synchronized (library) {
                    source = new ArrayList<>(library.channels);
                }
                // An empty source filter is passed to SeriesOrganizer.catalog for the "*" key. The
                // callback delivers newly visible series along with done and total counts.
                List<Channel> ordered = SeriesOrganizer.catalog(source, key.equals("*") ? "" : key,
                        (visible, done, total) -> {
                    // Checks for interruption before posting, so a cancelled build does not flood
                    // the main thread with progress updates.
                    if (Thread.currentThread().isInterrupted()) return;
                    mainHandler.post(() -> {
                        if (request != seriesCatalogRequestId || isFinishing() || isDestroyed()) return;
                        seriesCatalogProcessed = done;
                        seriesCatalogTotal = total;
                        // The batch is appended on the main thread, so only that thread ever
                        // changes the placeholder's series list.
                        if (!visible.isEmpty()) progressive.series.addAll(visible);
                        boolean showing = screen.equals("Libreria") && kind.equals("series")
                                && (sourceFilter.isEmpty() ? "*" : sourceFilter).equals(key);
                        if (showing) showSeriesCatalog();
                    });
                });
                // A cancelled build stops here and never replaces the placeholder.
                if (Thread.currentThread().isInterrupted()) return;
                SeriesOrganizer.Result finished = new SeriesOrganizer.Result();
                finished.series.addAll(ordered);
                mainHandler.post(() -> {
                    if (request != seriesCatalogRequestId || isFinishing() || isDestroyed()) return;
                    // The finished catalog replaces the placeholder under the same key, and the
                    // task and loading key are cleared so progress is no longer shown.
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
                // A failure clears the task state and removes the entry only if it is still this
                // build's placeholder, then shows the error through showJobError.
                mainHandler.post(() -> {
                    if (request != seriesCatalogRequestId || isFinishing() || isDestroyed()) return;
                    seriesCatalogTask = null;
                    seriesCatalogLoadingKey = "";
                    // The placeholder goes too, so the next visit builds the catalog again.
                    synchronized (seriesCatalogCache) { seriesCatalogCache.remove(key, progressive); }
                    if (status != null) status.setVisibility(View.GONE);
                    showJobError(error);
                });
            }
        });
    }

    /**
     * Makes every series cache and build stale. The request id is bumped, any build is cancelled,
     * and both caches are emptied, so the next visit organizes again from the current channels.
     */
    private void clearSeriesCatalog() {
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

    /**
     * Dialog listing "Tutti" followed by the sorted distinct groups for the current view. Series
     * need their organized catalog to exist first, otherwise a toast asks the user to wait.
     */
    private void chooseGroup() {
        TreeSet<String> groups = new TreeSet<>();
        if (screen.equals("Libreria") && kind.equals("series")) {
            String key = sourceFilter.isEmpty() ? "*" : sourceFilter;
            SeriesOrganizer.Result catalog;
            synchronized (seriesCatalogCache) {
                catalog = seriesCatalogCache.get(key);
            }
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

    /**
     * Single-choice list of sources with the active one checked. Picking one activates it through
     * activateSource.
     */
    private void chooseSource() {
        List<Library.Source> sources;
        synchronized (library) { sources = new ArrayList<>(library.sources); }
        List<String> names = new ArrayList<>();
        for (Library.Source source : sources) names.add(source.name);
        // If the active id is not found, the first entry is shown as checked.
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

    /**
     * Falls back to the generic "Lista" when the id matches no source, including the empty filter.
     */
    private String sourceName(String id) {
        for (Library.Source source : library.sources) if (source.id.equals(id)) return source.name;
        return "Lista";
    }

    /**
     * Full-width button showing the active list. A tap opens chooseSource.
     */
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

    /**
     * Keeps the filter if it names an existing source. Otherwise it falls back to the first
     * source, or to empty when there are none, and saves the result.
     */
    private void validateSourceFilter() {
        for (Library.Source source : library.sources)
            if (source.id.equals(sourceFilter)) return;
        sourceFilter = library.sources.isEmpty() ? "" : library.sources.get(0).id;
        saveSourceFilter();
    }

    private Library.Source activeSource() {
        for (Library.Source source : library.sources)
            if (source.id.equals(sourceFilter)) return source;
        return null;
    }

    /**
     * Loads the active source when its channels are not in memory. Otherwise it only makes sure a
     * cache copy is written.
     */
    private void ensureActiveSource() {
        Library.Source active = activeSource();
        if (active == null) return;
        if (!library.sourceLoaded(active.id)) activateSource(active, true);
        else cacheLoadedSource(active.id);
    }

    /**
     * The cache write runs on cacheWorker only when no cache exists yet, and errors are ignored so
     * a failed write does not affect the screen.
     */
    private void cacheLoadedSource(String sourceId) {
        if (!library.hasSourceCache(sourceId))
            cacheWorker.execute(() -> {
                try { library.cacheLoadedSource(sourceId); } catch (Exception ignored) {}
            });
    }

    /**
     * Sources already in memory switch instantly. Others go through runJob: restore from the local
     * cache first, and download or reread only if the cache holds nothing.
     */
    private void activateSource(Library.Source source, boolean startup) {
        if (source == null || busy) return;
        if (library.sourceLoaded(source.id)) {
            sourceFilter = source.id; group = "Tutti"; query = "";
            saveSourceFilter(); render(); cacheLoadedSource(source.id);
            return;
        }
        runJob("Apertura di " + source.name + "…", () -> {
            runOnUiThread(() -> updateLoading("Caricamento della libreria salvata…", 15));
            // A positive count means the cache restored the source, so no network or file access
            // is needed.
            int restored = library.activateCachedSource(source.id);
            if (restored > 0) return restored;
            // A file source without a stored URI cannot be reread, so the user is asked to pick
            // the file again.
            if (source.type.equals("file") && source.url.isEmpty()) throw new IOException(
                    "Seleziona nuovamente il file della lista una sola volta per salvarne la libreria.");
            runOnUiThread(() -> updateLoading("Cache non disponibile · aggiornamento automatico…", 25));
            return storeImport(source, loadSource(source));
        }, count -> {
            // Filters are reset for the new source before rendering, and its guide is loaded
            // afterwards on guideWorker.
            sourceFilter = source.id; group = "Tutti"; query = "";
            saveSourceFilter(); render();
            toast((startup ? "Libreria pronta: " : "Lista attiva: ") + source.name + " · " + count + " contenuti");
            guideWorker.execute(() -> loadGuide(source));
        });
    }

    /**
     * Loads channels for a source. Remote sources go through Provider.load with progress forwarded
     * to the loading dialog. File sources are parsed from the stored content URI as UTF-8 M3U.
     */
    private List<Channel> loadSource(Library.Source source) throws Exception {
        // Percent values are raised to at least 25 so the bar never drops below the 25% shown
        // before the download, and negative values make the bar indeterminate.
        if (!source.type.equals("file"))
            return Provider.load(source, (message, percent) ->
                    runOnUiThread(() -> updateLoading(message, percent < 0 ? -1 : Math.max(25, percent))));
        M3uParser.Result parsed;
        Uri uri = Uri.parse(source.url);
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream == null) throw new IOException("File non leggibile");
            parsed = M3uParser.parse(new InputStreamReader(stream, StandardCharsets.UTF_8), "", source.id);
        }
        // A file that parses to no channels is rejected with a readable IOException, which
        // showJobError displays as is.
        if (parsed.channels.isEmpty()) throw new IOException("Il file non contiene canali HTTP/HTTPS.");
        // The playlist's own EPG URL is used only when the source has none set.
        if (source.epg.isEmpty()) source.epg = parsed.epg;
        return parsed.channels;
    }

    /**
     * Loads a logo into an ImageView from the memory cache or on the images pool. The view's tag
     * holds the requested URL, so a recycled view that now wants another logo is never overwritten
     * by a late download.
     */
    private void loadLogo(String url, ImageView view) {
        view.setImageDrawable(null);
        view.setTag(url);
        if (url.isEmpty()) return;
        Bitmap cached = imageCache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        images.execute(() -> {
            try (InputStream stream = Provider.open(url); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                // The download is read in 4 KB chunks and abandoned once past 3 MB, so an
                // oversized image is neither decoded nor cached.
                for (int read; (read = stream.read(chunk)) != -1; ) {
                    body.write(chunk, 0, read);
                    // images over 3 MB are skipped
                    if (body.size() > 3 * 1024 * 1024) return;
                }
                byte[] data = body.toByteArray();
                // The first decode reads only the dimensions, and the sample size comes from them.
                // Example: 1000x600 gives 1000/200 = 5, which the decoder rounds down to 4, so it
                // decodes about 250x150.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 200);
                bounds.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Data that cannot be decoded yields null and leaves the view blank, showing the
                // initials behind it.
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

    /**
     * Restricted items need the PIN unless an unlock is still active. A correct PIN sets a
     * 600,000ms (ten-minute) window from elapsedRealtime, during which further restricted items
     * open directly.
     */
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

    /**
     * Routes an item: live plays at once, a series container opens the series hub, Xtream items
     * without a description fetch details first, and everything else shows the detail dialog.
     */
    private void openUnlocked(Channel item) {
        if (item.kind.equals("live")) { play(item); return; }
        if (item.kind.equals("series") && !SeriesOrganizer.isEpisode(item)
                && !SeriesOrganizer.isPlayableEpisode(item)) { openSeries(item); return; }
        Library.Source source = sourceFor(item);
        // Details are fetched once per item, because afterwards description is no longer empty.
        // Fetch errors are ignored and the dialog opens with whatever data exists.
        if (source != null && source.type.equals("xtream") && item.description.isEmpty()
                && !SeriesOrganizer.isEpisode(item)) {
            runJob("Caricamento dettagli…", () -> {
                try { Provider.details(source, item); } catch (Exception ignored) {}
                return item;
            }, detailed -> { persist(); showContent(detailed); });
            return;
        }
        showContent(item);
    }

    /**
     * Detail dialog with description, progress and actions. canBrowse marks Xtream series reached
     * without a direct HTTP URL, for which actions go through episodes rather than playing the
     * item itself.
     */
    private void showContent(Channel item) {
        Library.Source source = sourceFor(item);
        boolean canBrowse = item.kind.equals("series") && source != null
                && source.type.equals("xtream") && !item.url.startsWith("http");
        PlaybackProgress.State progress = PlaybackProgress.get(this, item);
        LinearLayout box = Ui.column(this); box.setPadding(d(18), d(8), d(18), d(8));
        box.addView(Ui.text(this, item.description.isEmpty() ? "Descrizione non fornita dal provider." : item.description,
                14, Ui.TEXT)); Ui.space(box, 12);
        if (progress.hasProgress()) {
            box.addView(Ui.text(this, "Hai guardato il " + Math.round(progress.percent() / 10f) + "%", 12, Ui.ACCENT));
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000); bar.setProgress(progress.percent()); bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            box.addView(bar, new LinearLayout.LayoutParams(-1, d(6))); Ui.space(box, 12);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(item.name).setView(box).create();
        // The resume button needs resumable progress. For browsable series it also needs the saved
        // episode, which is what gets played.
        if (progress.canResume() && (!canBrowse || progress.item != null)) box.addView(mediaAction(
                canBrowse ? "▶  Continua " + progress.item.name : "▶  Continua da " + clock(progress.position), () -> {
                    dialog.dismiss();
                    play(canBrowse ? progress.item : item);
                }));
        String watchLabel;
        Runnable watch;
        // Once playback has started, the main action restarts from the beginning (or from the
        // first episode). Otherwise it starts normally.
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

    /**
     * Formats as minutes and seconds without wrapping to hours. Example: 754,000 ms is 754 s,
     * shown as "12:34", and two hours shows "120:00". Negative input clamps to 0.
     */
    private String clock(long milliseconds) {
        long totalSeconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ITALIAN, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * With resume true, the first episode's progress is reset and it plays from the start. With
     * false, the season hub opens for picking an episode.
     */
    private void openEpisodes(Library.Source source, Channel series, boolean resume) {
        loadSeriesEpisodes(source, series, episodes -> {
        if (resume) {
            Channel first = episodes.get(0);
            first.parentKey = series.key();
            PlaybackProgress.reset(this, first);
            playSeriesEpisode(series, Math.max(1, SeriesOrganizer.season(first)), first, false);
        } else showSeriesHub(series, episodes);
        });
    }

    /**
     * Opens the hub for a series container. Without a matching source it shows an error, because
     * episodes cannot be fetched.
     */
    private void openSeries(Channel series) {
        Library.Source source = sourceFor(series);
        if (source == null) {
            error("Sorgente della serie non disponibile.");
            return;
        }
        loadSeriesEpisodes(source, series, episodes -> showSeriesHub(series, episodes));
    }

    /**
     * Episodes come from the LRU cache, then from the catalog's grouped episodes, and otherwise
     * from a background load. Xtream sources ask the provider, while other sources are filtered
     * from library channels under the lock.
     */
    private void loadSeriesEpisodes(Library.Source source, Channel series, Consumer<List<Channel>> onComplete) {
        List<Channel> cached;
        synchronized (seriesEpisodeCache) { cached = seriesEpisodeCache.get(series.key()); }
        if (cached == null) cached = groupedSeriesEpisodes.get(series.key());
        // Cached lists are copied before delivery, so callers that set parentKey or sort change
        // the copy only.
        if (cached != null && !cached.isEmpty()) {
            deliverSeriesEpisodes(series, new ArrayList<>(cached), onComplete);
            return;
        }
        // Any previous load is cancelled and its dialog closed, so only one episode load and one
        // loading dialog exist at a time.
        cancelSeriesLoad(false);
        // Results of superseded or cancelled requests are ignored by comparing this id.
        long requestId = ++seriesRequestId;
        showSeriesLoading(series.name);
        seriesTask = seriesWorker.submit(() -> {
            try {
                List<Channel> episodes;
                if (source.type.equals("xtream")) episodes = Provider.episodes(source, series);
                else synchronized (library) { episodes = SeriesOrganizer.episodesFor(library.channels, series); }
                // An interrupted task posts nothing, because its request was already replaced or
                // cancelled.
                if (Thread.currentThread().isInterrupted()) return;
                mainHandler.post(() -> {
                    // Results count only if this request is still the latest and the activity is
                    // alive. Cancel and timeout both bump the id to make late results stale.
                    if (requestId != seriesRequestId || isFinishing() || isDestroyed()) return;
                    seriesTask = null;
                    dismissSeriesLoading();
                    if (episodes == null || episodes.isEmpty()) {
                        error("Nessun episodio disponibile per questa serie.");
                        return;
                    }
                    // Only non-empty lists are cached. An empty result shows an error and can be
                    // retried on the next open.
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
            // The timeout is posted for every request but acts only if this same request is still
            // running after 18,000ms. It then makes the request stale and cancels it.
            if (requestId == seriesRequestId && seriesTask != null) {
                seriesRequestId++;
                seriesTask.cancel(true);
                seriesTask = null;
                dismissSeriesLoading();
                error("Il provider non ha risposto in tempo. Riprova tra poco o aggiorna la lista.");
            }
        }, 18000);
    }

    /**
     * Tags every episode with the series key and hands the list to the application's playback
     * queue before the callback. Callback errors are shown instead of crashing the UI thread.
     */
    private void deliverSeriesEpisodes(Channel series, List<Channel> episodes, Consumer<List<Channel>> onComplete) {
        for (Channel episode : episodes) episode.parentKey = series.key();
        ((VelaApp) getApplication()).seriesPlaybackQueue.set(series, episodes);
        try { onComplete.accept(episodes); } catch (Throwable t) { showJobError(t); }
    }

    /**
     * Non-dismissable-by-touch dialog with a spinner. Cancel and back both call cancelSeriesLoad,
     * which makes the load stale.
     */
    private void showSeriesLoading(String seriesName) {
        LinearLayout panel = Ui.column(this); panel.setPadding(d(22), d(12), d(22), d(12));
        panel.addView(Ui.title(this, "Apertura della serie", 20)); Ui.space(panel, 10);
        TextView text = Ui.text(this, "Caricamento delle stagioni di “" + seriesName + "”…", 14, Ui.MUTED);
        text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END); panel.addView(text); Ui.space(panel, 18);
        ProgressBar progress = new ProgressBar(this); progress.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
        panel.addView(progress, new LinearLayout.LayoutParams(d(42), d(42)));
        seriesLoadingDialog = new AlertDialog.Builder(this).setView(panel)
                .setNegativeButton("Annulla", (dialog, which) -> cancelSeriesLoad(false)).create();
        seriesLoadingDialog.setCanceledOnTouchOutside(false);
        seriesLoadingDialog.setOnCancelListener(dialog -> cancelSeriesLoad(false));
        seriesLoadingDialog.show();
    }

    private void dismissSeriesLoading() {
        if (seriesLoadingDialog != null) { seriesLoadingDialog.dismiss(); seriesLoadingDialog = null; }
    }

    /**
     * Bumping the id makes any posted result or timeout do nothing. The dialog is closed when it
     * is showing or when the caller forces it.
     */
    private void cancelSeriesLoad(boolean ignoreVisibleDialog) {
        seriesRequestId++;
        if (seriesTask != null) { seriesTask.cancel(true); seriesTask = null; }
        if (ignoreVisibleDialog || seriesLoadingDialog != null) dismissSeriesLoading();
    }

    private void showSeriesHub(Channel series, List<Channel> episodes) {
        showSeriesHub(series, episodes, 0);
    }

    /**
     * Groups episodes into a sorted map by season, with seasons below 1 counted as 1. It opens on
     * the requested season, or the season of the saved episode, or the first season, falling back
     * to the first when the chosen one has no episodes.
     */
    private void showSeriesHub(Channel series, List<Channel> episodes, int requestedSeason) {
        TreeMap<Integer, List<Channel>> seasons = new TreeMap<>();
        for (Channel episode : episodes) seasons.computeIfAbsent(Math.max(1, SeriesOrganizer.season(episode)), key -> new ArrayList<>()).add(episode);
        PlaybackProgress.State saved = PlaybackProgress.get(this, series);
        int initialSeason = requestedSeason > 0 ? requestedSeason : (saved.item == null ? seasons.firstKey() : Math.max(1, SeriesOrganizer.season(saved.item)));
        if (!seasons.containsKey(initialSeason)) initialSeason = seasons.firstKey();
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout layout = Ui.column(this); layout.setPadding(d(18), d(16), d(18), d(24)); layout.setBackgroundColor(Ui.BG); scroll.addView(layout);

        // Buttons are built before the dialog exists, so they reach it through this holder, which
        // is set right after create().
        AlertDialog[] dialogHolder = new AlertDialog[1];
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(d(14), d(14), d(14), d(14));
        header.setBackground(Ui.box(0xFF142838, d(22)));
        FrameLayout art = new FrameLayout(this); art.setBackground(Ui.box(0xFF223347, d(15)));
        TextView initials = Ui.title(this, series.name.substring(0, Math.min(2, series.name.length())).toUpperCase(Locale.ROOT), 24); initials.setTextColor(Ui.ACCENT); initials.setGravity(Gravity.CENTER);
        art.addView(initials, new FrameLayout.LayoutParams(-1, -1)); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); art.addView(image, new FrameLayout.LayoutParams(-1, -1)); loadLogo(series.logo, image);
        header.addView(art, new LinearLayout.LayoutParams(d(104), d(148)));
        LinearLayout info = Ui.column(this); info.setPadding(d(15), 0, 0, 0);
        info.addView(Ui.text(this, "YUPPI DU TV · SERIE", 10, Ui.ACCENT)); Ui.space(info, 5);
        TextView name = Ui.title(this, series.name, 22); name.setMaxLines(3); name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name); Ui.space(info, 7);
        info.addView(Ui.text(this, seasons.size() + (seasons.size() == 1 ? " stagione" : " stagioni") + "  ·  " + episodes.size() + (episodes.size() == 1 ? " episodio" : " episodi") + "\n" + series.group, 11, Ui.MUTED));
        if (!series.description.isEmpty()) { Ui.space(info, 8); TextView plot = Ui.text(this, series.description, 11, Ui.TEXT); plot.setMaxLines(3); plot.setEllipsize(TextUtils.TruncateAt.END); info.addView(plot); }
        header.addView(info, new LinearLayout.LayoutParams(0, -2, 1)); layout.addView(header); Ui.space(layout, 14);
        // A resume panel appears when a saved episode has progress. The Continue button is added
        // only when that progress can be resumed, and restart is always offered.
        if (saved.item != null && saved.hasProgress()) {
            LinearLayout resumeBox = Ui.column(this); resumeBox.setPadding(d(15), d(13), d(15), d(13)); resumeBox.setBackground(Ui.box(0xFF162334, d(18)));
            resumeBox.addView(Ui.text(this, "CONTINUA A GUARDARE", 10, Ui.ACCENT)); Ui.space(resumeBox, 5);
            resumeBox.addView(Ui.title(this, SeriesOrganizer.episodeLabel(saved.item), 16)); Ui.space(resumeBox, 5);
            resumeBox.addView(Ui.text(this, clock(saved.position) + " di " + clock(saved.duration) + "  ·  " + Math.round(saved.percent() / 10f) + "%", 11, Ui.MUTED));
            Ui.space(resumeBox, 8); resumeBox.addView(seriesProgress(saved), new LinearLayout.LayoutParams(-1, d(5))); Ui.space(resumeBox, 10);
            LinearLayout buttons = new LinearLayout(this);
            int savedSeason = Math.max(1, SeriesOrganizer.season(saved.item));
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
        // Each season chip, when clicked, rebuilds the whole chip row with the new selection and
        // refills the episode list.
        for (int season : seasons.keySet()) {
            seasonRow.addView(chip("Stagione " + season, season == initialSeason, () -> renderSeasonChips(seasonRow, seasons, season, seasonContent, series, dialogHolder[0])));
        }
        layout.addView(seriesAction("Chiudi", () -> dialogHolder[0].dismiss()), new LinearLayout.LayoutParams(-1, d(46)));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(scroll).create(); dialogHolder[0] = dialog;
        // On show, the window gets a transparent background and full height. On TV the width is
        // capped at 980dp or the screen width, whichever is smaller.
        dialog.setOnShowListener(listener -> { Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setLayout(television ? Math.min(getResources().getDisplayMetrics().widthPixels, d(980)) : -1, -1); } });
        dialog.show();
        // Episode cards are drawn after show(), into a container that is already in the dialog's
        // view tree.
        renderEpisodeCards(seasonContent, series, initialSeason, seasons.get(initialSeason), dialog);
    }

    private void renderSeasonChips(LinearLayout seasonRow, TreeMap<Integer, List<Channel>> seasons, int selected, LinearLayout seasonContent, Channel series, AlertDialog dialog) {
        seasonRow.removeAllViews();
        for (int season : seasons.keySet()) seasonRow.addView(chip("Stagione " + season, season == selected, () -> renderSeasonChips(seasonRow, seasons, season, seasonContent, series, dialog)));
        renderEpisodeCards(seasonContent, series, selected, seasons.get(selected), dialog);
    }

    /**
     * One card per episode with a thumbnail (episode logo, else the series logo), label, plot, and
     * progress text and bar. A click on an episode with progress asks whether to resume, otherwise
     * it plays directly.
     */
    private void renderEpisodeCards(LinearLayout content, Channel series, int season, List<Channel> episodes, AlertDialog dialog) {
        content.removeAllViews();
        for (Channel episode : episodes) {
            PlaybackProgress.State saved = PlaybackProgress.get(this, episode);
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(d(10), d(10), d(10), d(10));
            Ui.focusable(row, 0xFF121F30, 16); LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.setMargins(0, 0, 0, d(9)); row.setLayoutParams(rowParams);
            FrameLayout thumb = new FrameLayout(this); thumb.setBackground(Ui.box(0xFF223347, d(12))); TextView code = Ui.title(this, "E" + Math.max(1, SeriesOrganizer.episode(episode)), 18); code.setTextColor(Ui.ACCENT); code.setGravity(Gravity.CENTER); thumb.addView(code, new FrameLayout.LayoutParams(-1, -1));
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
            row.setOnClickListener(v -> { if (dialog != null) dialog.dismiss(); if (saved.hasProgress()) resumeChoice(series, season, episode); else playSeriesEpisode(series, season, episode, false); });
            content.addView(row);
        }
    }

    private ProgressBar seriesProgress(PlaybackProgress.State saved) {
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000); progress.setProgress(saved.percent());
        progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
        return progress;
    }


    private TextView seriesAction(String label, Runnable action) {
        TextView b = Ui.title(this, label, 13); b.setGravity(Gravity.CENTER); b.setTextColor(Ui.BG);
        b.setPadding(d(10), d(9), d(10), d(9)); Ui.focusable(b, Ui.ACCENT, 13);
        b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * Dialog offering to continue or restart an episode. Both choices go through
     * playSeriesEpisode, so the hub reopens when the player returns.
     */
    private void resumeChoice(Channel series, int season, Channel episode) {
        PlaybackProgress.State st = PlaybackProgress.get(this, episode);
        LinearLayout box = Ui.column(this); box.setPadding(d(18), d(5), d(18), d(8));
        box.addView(Ui.text(this, "Hai guardato " + clock(st.position) + " di " + clock(st.duration) + "  ·  " + Math.round(st.percent() / 10f) + "%", 12, Ui.MUTED));
        Ui.space(box, 10); box.addView(seriesProgress(st), new LinearLayout.LayoutParams(-1, d(6)));
        new AlertDialog.Builder(this).setTitle(SeriesOrganizer.episodeLabel(episode)).setView(box)
                .setPositiveButton("Continua", (d, w) -> playSeriesEpisode(series, season, episode, false))
                .setNegativeButton("Dall’inizio", (d, w) -> playSeriesEpisode(series, season, episode, true)).show();
    }
    /**
     * Sets the return state before play(), so that onActivityResult can reopen the hub at this
     * season (at least 1).
     */
    private void playSeriesEpisode(Channel series, int season, Channel episode, boolean restart) {
        returnSeries = series; returnSeriesSeason = Math.max(1, season); returnToSeries = true;
        // The series is marked too: Home finds recents among the list's items, where an Xtream
        // episode is not.
        library.markRecent(series);
        play(episode, restart);
    }
    /**
     * Picks the trailer target. A full http(s) URL is used as is, another non-empty value is used
     * as a YouTube video id, and an empty value becomes a YouTube search for the name plus
     * "trailer ufficiale".
     */
    private void trailer(Channel c) {
        String source = c.trailer.trim();
        String url = source.startsWith("http://") || source.startsWith("https://") ? source
                : !source.isEmpty() ? "https://www.youtube.com/watch?v=" + Uri.encode(source)
                : "https://www.youtube.com/results?search_query=" + Uri.encode(c.name + " trailer ufficiale");
        // When no app can handle the intent, an error dialog is shown instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { error("YouTube non è disponibile su questo dispositivo."); }
    }
    private void play(Channel c) { play(c, false); }
    /**
     * Playback needs allowed access. Without it the series-return state is cleared so the hub does
     * not reopen, the screen is rendered again and a toast explains why.
     */
    private void play(Channel c, boolean fromBeginning) {
        if (access == null || !access.allowed) { returnToSeries = false; returnSeries = null; render(); toast("Verifica o attiva la licenza per continuare."); return; }
        try {
            if (fromBeginning) PlaybackProgress.reset(this, c);
            // The item is marked recent and Home data invalidated before launch, so Home shows it
            // on return. The channel reaches PlayerActivity as a JSON extra.
            library.markRecent(c); invalidateHomeData(); persist();
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("channel", Library.channelJson(c).toString());
            startActivityForResult(i, REQUEST_PLAYER);
        } catch (Exception e) { returnToSeries = false; returnSeries = null; error("Impossibile aprire il contenuto."); }
    }
    /**
     * Builds a text guide from the channel's programmes, with a day-and-time stamp, title and
     * description for each. With no rows it shows the EPG hint instead.
     */
    private void guide(Channel c) {
        List<Epg.Programme> rows = epg.programmes(c);
        StringBuilder text = new StringBuilder();
        SimpleDateFormat f = new SimpleDateFormat("EEE HH:mm", Locale.ITALIAN);
        for (Epg.Programme row : rows) {
            text.append(f.format(new Date(row.start))).append(" – ").append(row.title).append("\n");
            if (!row.description.isEmpty()) text.append(row.description).append("\n");
            text.append("\n");
            // The length check runs after each programme, so the text stops at the first programme
            // that takes it past 12,000 characters.
            if (text.length() > 12000) break;
        }
        new AlertDialog.Builder(this).setTitle(c.name + " · Guida TV")
                .setMessage(text.length() == 0 ? epg.hint(c) : text.toString())
                .setPositiveButton("Guarda", (d,w)->open(c)).setNeutralButton("Aggiorna guida", (d,w)->{
                    Library.Source s = sourceFor(c); if (s != null) guideWorker.execute(() -> loadGuide(s));
                }).setNegativeButton("Chiudi", null).show();
    }
    /**
     * Liste screen: buttons to add and sync, one card per source with type, count, expiry and
     * update time, then the backup, parental and TMDB sections and static notes.
     */
    private void sourcesScreen() {
        ScrollView s = new ScrollView(this); LinearLayout root = Ui.column(this); root.setPadding(d(22), d(12), d(22), d(24)); s.addView(root); body.addView(s);
        root.addView(Ui.text(this, "IL TUO SPAZIO PERSONALE", 10, Ui.ACCENT)); Ui.space(root,8); root.addView(Ui.title(this,"Le tue liste.",30)); Ui.space(root,8);
        root.addView(Ui.text(this,"Tutte le tue sorgenti, sempre a portata di play.",14,Ui.MUTED)); Ui.space(root,22);
        root.addView(Ui.button(this,"＋  Aggiungi una lista",this::addSource)); Ui.space(root,10);
        root.addView(Ui.button(this,"↻  Aggiorna dal Web  ·  "+WebPortal.deviceMac(this),this::syncWebPortal)); Ui.space(root,16);
        for (Library.Source src : library.sources) {
            LinearLayout card = Ui.column(this); card.setPadding(d(18),d(18),d(18),d(14)); card.setBackground(Ui.box(Ui.CARD,d(18)));
            card.addView(Ui.title(this,src.name,19)); Ui.space(card,5);
            long contents = library.countSource(src.id);
            card.addView(Ui.text(this,(src.type.equals("xtream")?"XTREAM":src.type.equals("file")?"FILE M3U":"M3U")+"  ·  "+ contents +" contenuti",12,Ui.ACCENT)); Ui.space(card,6);
            card.addView(Ui.text(this,expirationText(src),13,src.expiresAt>0&&src.expiresAt<System.currentTimeMillis()?0xFFFF7C88:Ui.TEXT));
            Ui.space(card,4);
            card.addView(Ui.text(this,"Aggiornata "+new SimpleDateFormat("dd MMM, HH:mm",Locale.ITALIAN).format(new Date(src.updated)),12,Ui.MUTED)); Ui.space(card,10);
            // Refreshing a file source reopens the picker with this source pending, so the new
            // file replaces its content. Other sources are imported again directly.
            LinearLayout actions=new LinearLayout(this); actions.addView(chip("Aggiorna",false,()->{
                if (src.type.equals("file")) { pendingFile=src; pickFile(); } else importSource(src);
            })); actions.addView(chip("Gestisci",false,()->manage(src))); card.addView(actions);
            root.addView(card); Ui.space(root,12);
            // Starts at most one background expiry lookup per m3u source. A completed lookup calls
            // render() while on Liste, and that render does not start another lookup.
            refreshMissingExpiry(src);
        }
        addViewingAndBackupSection(root);
        addParentalSection(root);
        addTmdbSection(root);
        Ui.space(root,10); root.addView(Ui.title(this,"Dal telefono al grande schermo",18)); Ui.space(root,8);
        root.addView(Ui.text(this,"Tocca Cast nel player. Telefono e TV con Google Cast devono essere sulla stessa rete Wi-Fi. Il televisore deve poter aprire direttamente il flusso del provider.",13,Ui.MUTED));
        Ui.space(root,18); root.addView(Ui.title(this,"La tua libreria resta tua",18)); Ui.space(root,8);
        root.addView(Ui.text(this,"Cronologia e preferiti restano sul dispositivo. Dal portale puoi collegare il tuo account, gestire più MAC, licenze e playlist. L’app non include canali o abbonamenti.",13,Ui.MUTED));
        Ui.space(root,16); TextView terms=Ui.text(this,"Termini accettati: "+Terms.acceptedAt(this)+"  ·  versione "+Terms.acceptedVersion(this),11,Ui.MUTED); terms.setPadding(0,d(10),0,d(10)); terms.setFocusable(true); terms.setOnClickListener(v->showTerms(false)); root.addView(terms); root.addView(Ui.text(this,"YUPPI DU TV  ·  "+appVersion()+"  /  Anteprima",11,Ui.MUTED));
    }
    /**
     * expiresAt encodes three cases: below 0 means unknown, 0 means no expiry, and above 0 is a
     * millisecond timestamp.
     */
    private String expirationText(Library.Source s) {
        if (s.expiresAt < 0) {
            if (s.type.equals("m3u")) return expiryFailed.contains(s.id) ? "Scadenza non restituita dal server" : "Rilevamento scadenza in corso…";
            return "Scadenza non fornita dal server";
        }
        if (s.expiresAt == 0) return "Nessuna scadenza";
        String formatted = new SimpleDateFormat("dd MMMM yyyy · HH:mm", Locale.ITALIAN).format(new Date(s.expiresAt));
        // Days left are whole days, shown plus one. Example: 2.5 days gives diff/86,400,000 = 2
        // and shows "3 giorni". The count appears only below 31 days.
        long diff = s.expiresAt - System.currentTimeMillis(), days = diff / 86400000L;
        if (s.expiresAt < System.currentTimeMillis()) return "Scaduta il " + formatted;
        return "Scade il " + formatted + (days < 31 ? "  ·  " + Math.max(1, days + 1) + " giorni" : "");
    }
    /**
     * For an m3u source, takes the first channel URL that looks like a live, movie or series path
     * and uses it to infer an EPG and look up the expiry. State is saved if anything changed.
     */
    private void refreshMissingExpiry(Library.Source src) {
        if (!src.type.equals("m3u") || !metadataRequested.add(src.id)) return;
        worker.execute(() -> {
            String info = ""; boolean changed;
            synchronized(library) {
                for (Channel c : library.channels) if (c.playlist.equals(src.id) &&
                    (c.url.contains("/live/") || c.url.contains("/movie/") || c.url.contains("/series/"))) { info = c.url; break; }
            }
            changed = Provider.inferM3uEpg(src, info);
            // The expiry lookup runs only while expiresAt is still negative. A source that already
            // has a value counts as resolved without a request.
            boolean resolved = src.expiresAt >= 0 || Provider.refreshM3uExpiry(src, info); changed |= resolved;
            // Runs on the UI thread because expiryFailed and screen are read there. A failure
            // switches this source's text to "not returned" on the next render.
            if (changed) try { library.saveState(); } catch (Exception ignored) {}
            // On the UI thread, which reads expiryFailed: a failure switches expirationText from "in
            // corso" to "non restituita" for this source. The list is redrawn only if the activity
            // is still alive and the user is still on the Liste screen.
            runOnUiThread(() -> { if (!resolved && src.expiresAt < 0) expiryFailed.add(src.id); if (!isDestroyed() && screen.equals("Liste")) render(); });
        });
    }
    /**
     * Settings card for TV mode and encrypted backup. The TV mode toggle saves the preference
     * together with the current screen, so a TV-mode start reopens it.
     */
    private void addViewingAndBackupSection(LinearLayout root) {
        LinearLayout box=Ui.column(this); box.setPadding(d(18),d(16),d(18),d(16)); box.setBackground(Ui.box(0xFF162334,d(18)));
        box.addView(Ui.title(this,"Esperienza e sicurezza",18)); Ui.space(box,6);
        box.addView(Ui.text(this,"Adatta l’interfaccia al telecomando e conserva una copia cifrata di liste, preferiti, cronologia e avanzamento.",12,Ui.MUTED)); Ui.space(box,12);
        LinearLayout mode=Ui.column(this); TextView modeTitle=Ui.title(this,"Modalità Solo TV  "+(tvMode?"ATTIVA":"DISATTIVATA"),15); modeTitle.setTextColor(tvMode?Ui.ACCENT:Ui.TEXT); mode.addView(modeTitle);
        mode.addView(Ui.text(this,"Elementi più grandi, menu laterale e apertura automatica dell’ultima sezione.",11,Ui.MUTED));
        Ui.focusable(mode,Ui.CARD,13); mode.setPadding(d(12),d(10),d(12),d(10));
        mode.setOnClickListener(v->{ tvMode=!tvMode; getSharedPreferences("vela_ui",MODE_PRIVATE).edit().putBoolean("tv_mode",tvMode).putString("last_screen",screen).apply(); render(); });
        box.addView(mode,new LinearLayout.LayoutParams(-1,-2)); Ui.space(box,10);
        LinearLayout row=new LinearLayout(this); row.setWeightSum(2);
        TextView backup=Ui.button(this,"Crea backup",()->askBackupPassword(true)), restore=Ui.button(this,"Ripristina",()->askBackupPassword(false));
        LinearLayout.LayoutParams backupParams=new LinearLayout.LayoutParams(0,d(48),1f); backupParams.setMargins(0,0,d(5),0); LinearLayout.LayoutParams restoreParams=new LinearLayout.LayoutParams(0,d(48),1f); restoreParams.setMargins(d(5),0,0,0);
        row.addView(backup,backupParams); row.addView(restore,restoreParams); box.addView(row); root.addView(box); Ui.space(root,14);
    }

    /**
     * Asks for a backup password of at least 6 characters, keeps it in backupPassword, and opens
     * the system picker to create or choose a document. onActivityResult runs the actual export or
     * import.
     */
    private void askBackupPassword(boolean create) {
        EditText input = input("Password del backup", true);
        LinearLayout box=Ui.column(this); box.setPadding(d(18),d(8),d(18),d(4)); box.addView(input); Ui.space(box,8);
        box.addView(Ui.text(this,create?"La password protegge credenziali, preferiti e avanzamento. Conservala: non può essere recuperata.":"Inserisci la password usata quando hai creato il backup.",12,Ui.MUTED));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(create?"Backup cifrato":"Ripristina backup").setView(box)
                .setPositiveButton(create?"Continua":"Scegli file",null).setNegativeButton("Annulla",null).create();
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            // The positive button listener is replaced on show, so a short password shows an error
            // and the dialog stays open.
            String password=input.getText().toString(); if(password.length()<6){ input.setError("Almeno 6 caratteri"); return; }
            backupPassword=password; dialog.dismiss();
            Intent i=new Intent(create?Intent.ACTION_CREATE_DOCUMENT:Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/octet-stream");
            if(create) i.putExtra(Intent.EXTRA_TITLE,"YUPPI-DU-TV-backup.yuppi"); startActivityForResult(i, create?REQUEST_BACKUP_EXPORT:REQUEST_BACKUP_IMPORT);
        }));
        dialog.show();
    }

    /**
     * Parental control card. Without a PIN it offers setup. With a PIN it offers enable or disable
     * (after entering the PIN) and a PIN change.
     */
    private void addParentalSection(LinearLayout root) {
        boolean configured=ParentalControl.configured(this), enabled=ParentalControl.enabled(this);
        LinearLayout box=Ui.column(this); box.setPadding(d(18),d(16),d(18),d(16)); box.setBackground(Ui.box(0xFF162334,d(18)));
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon=Ui.title(this,enabled?"●":"○",24); icon.setTextColor(enabled?Ui.ACCENT:Ui.MUTED); icon.setGravity(Gravity.CENTER);
        top.addView(icon,new LinearLayout.LayoutParams(d(42),d(42))); LinearLayout text=Ui.column(this); text.addView(Ui.title(this,"Controllo parentale",17));
        text.addView(Ui.text(this,enabled?"ATTIVO · PIN richiesto":configured?"DISATTIVATO · PIN configurato":"DA CONFIGURARE",10,enabled?Ui.ACCENT:Ui.MUTED));
        top.addView(text,new LinearLayout.LayoutParams(0,-2,1)); box.addView(top); Ui.space(box,8);
        box.addView(Ui.text(this,"Protegge con PIN i contenuti e le categorie riconosciute come per adulti.",12,Ui.TEXT)); Ui.space(box,10);
        LinearLayout row=new LinearLayout(this);
        if(!configured) row.addView(chip("Configura PIN",false,this::configureParentalPin));
        else { row.addView(chip(enabled?"Disattiva":"Attiva",enabled,()->requestParentalPin(enabled?"Disattiva controllo":"Attiva controllo","Inserisci il PIN attuale.",()->{
            ParentalControl.setEnabled(this,!enabled); parentalUnlockedUntil=0; render(); toast(!enabled?"Controllo parentale attivato.":"Controllo parentale disattivato.");
        }))); row.addView(chip("Cambia PIN",false,this::configureParentalPin)); }
        box.addView(row); root.addView(box); Ui.space(root,18);
    }
    /**
     * Changing an existing PIN asks for the current one first. A first setup skips that step.
     */
    private void configureParentalPin() {
        if(ParentalControl.configured(this)) requestParentalPin("Verifica PIN","Inserisci il PIN attuale prima di cambiarlo.",this::showNewParentalPin);
        else showNewParentalPin();
    }
    /**
     * Two-field PIN entry. Mismatches are reported on the second field, and errors from setPin
     * appear on the first. A PIN that was configured but disabled is set back to disabled after
     * saving.
     */
    private void showNewParentalPin() {
        boolean wasConfigured=ParentalControl.configured(this), wasEnabled=ParentalControl.enabled(this);
        LinearLayout box=Ui.column(this); box.setPadding(d(18),d(6),d(18),d(8));
        EditText first=pinInput("Nuovo PIN · 4-6 cifre"), second=pinInput("Ripeti il PIN"); box.addView(first); box.addView(second);
        box.addView(Ui.text(this,"Il PIN viene protetto con hash e sale e non è salvato in chiaro.",11,Ui.MUTED));
        AlertDialog d=new AlertDialog.Builder(this).setTitle("Imposta controllo parentale").setView(box)
                .setPositiveButton("Salva",null).setNegativeButton("Annulla",null).create();
        d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            String pin=first.getText().toString(); if(!pin.equals(second.getText().toString())){ second.setError("I PIN non coincidono."); return; }
            try{ ParentalControl.setPin(this,pin); if(wasConfigured&&!wasEnabled)ParentalControl.setEnabled(this,false); parentalUnlockedUntil=0; d.dismiss(); render(); toast(wasConfigured?"PIN aggiornato.":"Controllo parentale attivato.");}
            catch(Exception e){ first.setError(e.getMessage()); }
        })); d.show();
    }
    /**
     * Numeric password field that shows dots and accepts at most 6 digits.
     */
    private EditText pinInput(String hint){ EditText e=input(hint,true); e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); e.setTransformationMethod(PasswordTransformationMethod.getInstance()); e.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(6)}); e.setMaxEms(6); return e; }

    /**
     * Runs onUnlocked only after ParentalControl.verify accepts the PIN. A wrong PIN clears the
     * field and keeps the dialog open for another try.
     */
    private void requestParentalPin(String title, String message, Runnable onUnlocked) {
        EditText pin = pinInput("PIN");
        LinearLayout body = Ui.column(this);
        body.setPadding(d(18), d(5), d(18), d(6));
        body.addView(Ui.text(this, message, 12, Ui.MUTED));
        Ui.space(body, 8);
        body.addView(pin);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(body)
                .setPositiveButton("Sblocca", null)
                .setNegativeButton("Annulla", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!ParentalControl.verify(this, pin.getText().toString())) {
                pin.setError("PIN non corretto.");
                pin.setText("");
                return;
            }
            dialog.dismiss();
            onUnlocked.run();
        }));
        dialog.show();
    }

    // ─── Metadati TMDB ───

    private void addTmdbSection(LinearLayout parent) {
        // TMDB settings card. A bundled key needs no setup. Otherwise the card offers to set or
        // change a token and, when one is configured, to remove it.
        boolean configured = Tmdb.configured(this);
        boolean bundled = Tmdb.bundled();
        LinearLayout card = Ui.column(this);
        card.setPadding(d(18), d(16), d(18), d(16));
        card.setBackground(Ui.box(0xFF102333, d(18)));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_tmdb);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addView(logo, new LinearLayout.LayoutParams(d(58), d(42)));
        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.title(this, "Informazioni film e serie", 17));
        titles.addView(Ui.text(this,
                bundled ? "TMDB integrato · automatico"
                        : configured ? "TMDB configurato · metadati automatici" : "TMDB da configurare", 11,
                configured ? Ui.ACCENT : Ui.MUTED));
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(header);
        Ui.space(card, 8);
        card.addView(Ui.text(this, "Trama, voto, cast, regia, generi, durata e trailer nelle schede del player.", 12, Ui.TEXT));
        Ui.space(card, 10);
        if (bundled) {
            card.addView(Ui.text(this, "Nessuna configurazione richiesta: il servizio è già pronto.", 11, Ui.ACCENT));
        } else {
            LinearLayout actions = new LinearLayout(this);
            actions.addView(chip(configured ? "Cambia token" : "Configura TMDB", configured, this::configureTmdb));
            if (configured) {
                actions.addView(chip("Rimuovi", false, () -> {
                    Tmdb.clearToken(this);
                    render();
                    toast("Token TMDB rimosso.");
                }));
            }
            card.addView(actions);
        }
        Ui.space(card, 10);
        TextView attribution = Ui.text(this, "This product uses the TMDB API but is not endorsed or certified by TMDB.", 9, Ui.MUTED);
        attribution.setOnClickListener(v -> openUrl("https://www.themoviedb.org"));
        attribution.setFocusable(true);
        card.addView(attribution);
        parent.addView(card);
        Ui.space(parent, 18);
    }

    /**
     * Token entry dialog. saveToken errors appear on the field and keep the dialog open, while
     * success rebuilds the screen.
     */
    private void configureTmdb() {
        EditText token = input("API Read Access Token o API Key", true);
        LinearLayout body = Ui.column(this);
        body.setPadding(d(18), d(8), d(18), d(8));
        body.addView(Ui.text(this,
                "Crea gratuitamente una chiave sviluppatore nelle impostazioni TMDB, poi incolla qui il token. Verrà cifrato sul dispositivo.",
                12, Ui.MUTED));
        Ui.space(body, 10);
        body.addView(token);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Collega TMDB")
                .setView(body)
                .setPositiveButton("Salva", null)
                .setNeutralButton("Ottieni token", (d, w) -> openUrl("https://www.themoviedb.org/settings/api"))
                .setNegativeButton("Annulla", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                Tmdb.saveToken(this, token.getText().toString());
                dialog.dismiss();
                render();
                toast("TMDB configurato.");
            } catch (Exception e) {
                token.setError(e.getMessage());
            }
        }));
        dialog.show();
    }

    /**
     * Opens a URL in any app that can handle ACTION_VIEW, showing an error dialog when none can.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            error("Nessun browser disponibile su questo dispositivo.");
        }
    }

    /**
     * Copies plain text and confirms with a toast. A missing clipboard service shows an error
     * instead.
     */
    private void copyToClipboard(String label, String value, String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            error("Copia non disponibile su questo dispositivo.");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        toast(message);
    }

    // ─── Footer e termini ───

    private View footerBar() {
        // Footer split 38/62 between the terms link and the site link. Both are focusable for
        // D-pad use.
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(d(14), 0, d(14), 0);
        TextView terms = Ui.text(this, "Termini e condizioni", 10, Ui.MUTED);
        terms.setGravity(Gravity.CENTER);
        terms.setSingleLine();
        Ui.focusable(terms, Ui.BG, 8);
        terms.setOnClickListener(v -> showTerms(false));
        bar.addView(terms, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.38f));
        TextView site = Ui.text(this, "Developed by ALDERWAY STUDIO ↗", 10, Ui.ACCENT);
        site.setGravity(Gravity.CENTER);
        site.setSingleLine();
        site.setEllipsize(TextUtils.TruncateAt.END);
        Ui.focusable(site, Ui.BG, 8);
        site.setOnClickListener(v -> openWebsite());
        bar.addView(site, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.62f));
        return bar;
    }

    private void openWebsite() {
        openUrl(Terms.WEBSITE);
    }

    /**
     * Opens the mandatory terms dialog on every start until Terms.accepted reports acceptance.
     */
    private void showTermsIfNeeded() {
        if (!Terms.accepted(this)) showTerms(true);
    }

    /** Con {@code termsShown} a true chiede l'accettazione obbligatoria, altrimenti mostra i termini accettati. */
    private void showTerms(boolean termsShown) {
        // The mandatory terms dialog is opened at most once at a time. The read-only view (false)
        // can always be opened, and it clears the flag.
        if (termsShown && this.termsShown) return;
        // The field tracks whether the mandatory dialog is open. The read-only view sets it to
        // false.
        this.termsShown = termsShown;
        LinearLayout body = Ui.column(this);
        body.setPadding(d(18), d(4), d(18), d(8));
        // The read-only view adds a line showing the accepted version and time, or that the terms
        // are not accepted yet.
        if (!termsShown) {
            String version = Terms.acceptedVersion(this);
            body.addView(Ui.text(this,
                    version.isEmpty() ? "Non ancora accettati"
                            : "Accettati il " + Terms.acceptedAt(this) + "  ·  versione " + version, 12,
                    version.isEmpty() ? Ui.MUTED : Ui.ACCENT));
            Ui.space(body, 12);
        }
        TextView text = Ui.text(this, termsShown ? Terms.TEXT
                : Terms.acceptedText(this), 13, Ui.TEXT);
        text.setLineSpacing(d(3), 1.0f);
        text.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        body.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(d(390), Math.max(d(210), (int) (heightPixels * 0.52f)))));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(termsShown ? "Prima di iniziare" : "Termini e condizioni")
                .setView(body);
        // Accepting records acceptance, rebuilds the screen, loads the active source if access
        // allows, and schedules an update check 1.2 seconds later. Declining closes every activity
        // in the task.
        if (termsShown) {
            builder.setPositiveButton("Accetto e continua", (d, w) -> {
                Terms.accept(this);
                this.termsShown = false;
                render();
                toast("Termini e condizioni accettati.");
                if (access.allowed) ensureActiveSource();
                mainHandler.postDelayed(() -> FireTvUpdater.check(this), 1200L);
            }).setNegativeButton("Esci", (d, w) -> finishAffinity());
        } else {
            builder.setPositiveButton("Chiudi", null)
                    .setNeutralButton("Sito ALDERWAY STUDIO", (d, w) -> openWebsite());
        }
        AlertDialog dialog = builder.create();
        // The mandatory dialog cannot be cancelled with back or outside taps, so one of its two
        // buttons must be chosen.
        dialog.setCancelable(!termsShown);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> {
            if (termsShown) this.termsShown = false;
        });
        dialog.show();
    }

    // ─── Gestione sorgenti ───

    private void manage(Library.Source source) {
        // Source menu: rename, set an optional extra XMLTV URL, or delete after confirmation.
        new AlertDialog.Builder(this).setTitle(source.name)
                .setItems(new String[]{"Rinomina", "Guida aggiuntiva del provider (opzionale)", "Elimina lista"},
                        (d, index) -> {
                            if (index == 2) {
                                new AlertDialog.Builder(this).setTitle("Eliminare " + source.name + "?")
                                        .setMessage("La lista e i relativi preferiti saranno rimossi dal dispositivo.")
                                        .setPositiveButton("Elimina", (confirm, w) -> {
                                            // Deleting removes the source under the lock, drops
                                            // series caches that may contain its items, and moves
                                            // the filter to another source before saving and
                                            // rendering.
                                            synchronized (library) { library.remove(source); }
                                            clearSeriesCatalog();
                                            if (sourceFilter.equals(source.id)) sourceFilter = "";
                                            validateSourceFilter();
                                            persist();
                                            render();
                                            ensureActiveSource();
                                        }).setNegativeButton("Annulla", null).show();
                                return;
                            }
                            // One text field serves both rename and EPG editing, prefilled with
                            // the current value.
                            EditText edit = input(index == 0 ? "Nome della lista" : "URL XMLTV opzionale", false);
                            edit.setText(index == 0 ? source.name : source.epg);
                            new AlertDialog.Builder(this).setTitle(index == 0 ? "Rinomina lista" : "Guida aggiuntiva")
                                    .setView(edit)
                                    .setMessage(index == 0 ? null
                                            : "Le guide italiane sono già integrate. Inserisci qui soltanto l’eventuale guida privata del provider.")
                                    .setPositiveButton("Salva", (c, w) -> {
                                        String value = edit.getText().toString().trim();
                                        // An empty name is ignored and keeps the old one. An empty
                                        // EPG URL is allowed and clears the extra guide.
                                        if (index == 0) { if (value.isEmpty()) return; source.name = value; }
                                        else {
                                            try {
                                                // A non-empty URL must pass Provider.validUrl. Its
                                                // exception message is shown and nothing is saved.
                                                if (!value.isEmpty()) Provider.validUrl(value);
                                                source.epg = value;
                                            } catch (Exception e) { error(e.getMessage()); return; }
                                        }
                                        persist(); render();
                                        if (index == 1) guideWorker.execute(() -> loadGuide(source));
                                    }).setNegativeButton("Annulla", null).show();
                        }).show();
    }

    /**
     * Does nothing while a job runs. The four menu entries go to the web portal, an M3U link form,
     * an Xtream form, and a device file picker.
     */
    private void addSource() {
        if (busy) return;
        new AlertDialog.Builder(this).setTitle("Aggiungi la tua lista")
                .setItems(new String[]{"Carica dal Web · MAC YUPPI", "Link M3U / M3U8", "Account Xtream Codes", "File M3U dal dispositivo"}, (d, which) -> {
                    if (which == 0) showWebPortal();
                    else if (which == 3) {
                        pendingFile = new Library.Source();
                        pendingFile.type = "file";
                        pendingFile.name = "La mia lista";
                        pickFile();
                    } else sourceForm(which == 2);
                }).setNegativeButton("Annulla", null).show();
    }

    // ─── Portale Web YUPPI ───

    private void showWebPortal() {
        // Shows pairing details for linking the device on the web portal. A background register
        // call refreshes access, which later renders may show.
        String mac = WebPortal.deviceMac(this);
        String claim = WebPortal.claimCode(this);
        // Errors from the background register are ignored, because the dialog works with the
        // current access.
        worker.execute(() -> {
            try { WebPortal.Access local = WebPortal.register(this); runOnUiThread(() -> access = local); }
            catch (Exception ignored) { }
        });
        LinearLayout b = Ui.column(this); b.setPadding(d(18), d(8), d(18), d(8));
        b.addView(Ui.text(this, "Dal telefono o dal computer apri il portale. Usa MAC e codice per collegare questo dispositivo al tuo account:", 13, Ui.MUTED));
        Ui.space(b, 12);
        if (access != null && !access.nickname.isEmpty()) {
            b.addView(Ui.title(this, access.nickname, 18));
        }
        TextView macText = Ui.title(this, mac, 24); macText.setTextIsSelectable(true);
        macText.setGravity(Gravity.CENTER); macText.setTextColor(Ui.ACCENT);
        macText.setPadding(d(10), d(14), d(10), d(14)); macText.setBackground(Ui.box(Ui.CARD, d(14)));
        b.addView(macText); Ui.space(b, 8);
        TextView claimText = Ui.title(this, "CODICE  " + claim, 18); claimText.setTextIsSelectable(true);
        claimText.setGravity(Gravity.CENTER);
        claimText.setPadding(d(10), d(12), d(10), d(12)); claimText.setBackground(Ui.box(Ui.CARD, d(14)));
        b.addView(claimText);
        addPortalQr(b, portalPairUrl(mac, claim));
        Ui.space(b, 10);
        LinearLayout codeActions = new LinearLayout(this);
        codeActions.addView(Ui.button(this, "Copia MAC", () -> copyToClipboard("MAC YUPPI", mac, "MAC copiato")), new LinearLayout.LayoutParams(0, d(46), 1));
        codeActions.addView(Ui.button(this, "Copia codice", () -> copyToClipboard("Codice YUPPI", claim, "Codice copiato")), new LinearLayout.LayoutParams(0, d(46), 1));
        b.addView(codeActions);
        Ui.space(b, 16);
        b.addView(Ui.text(this, "INDIRIZZO DELLA PAGINA WEB", 10, Ui.MUTED));
        Ui.space(b, 6);
        TextView url = Ui.text(this, "https://portal.vendor.example/", 14, Ui.ACCENT);
        url.setTextIsSelectable(true); url.setPadding(d(12), d(13), d(12), d(13));
        url.setGravity(Gravity.CENTER); url.setBackground(Ui.box(Ui.CARD, d(12)));
        url.setFocusable(true); url.setOnClickListener(v -> openUrl("https://portal.vendor.example/"));
        b.addView(url); Ui.space(b, 10);
        b.addView(Ui.text(this, (access == null ? "" : access.summary() + "\n") +
                "Dal portale puoi gestire più dispositivi, licenze e playlist e cambiare la password del tuo account. Gli amministratori trovano anche la gestione degli accessi admin. Dopo le modifiche premi Aggiorna dal Web.", 12, Ui.TEXT));
        new AlertDialog.Builder(this).setTitle("Carica dal Web").setView(b)
                .setPositiveButton("Aggiorna dal Web", (d, w) -> syncWebPortal())
                .setNeutralButton("Apri portale", (d, w) -> runJob("Attivazione accesso Web…", () -> { WebPortal.register(this); return true; }, ok -> openUrl("https://portal.vendor.example/")))
                .setNegativeButton("Chiudi", null).show();
    }

    /**
     * Builds the pairing link with the MAC and code passed through Uri.encode as query parameters,
     * so separators in them cannot break the URL.
     */
    private String portalPairUrl(String mac, String code) {
        return "https://portal.vendor.example/?page=login&device=" + Uri.encode(mac) + "&code=" + Uri.encode(code);
    }
    /**
     * Job runs on the worker thread and may throw. Done gets its result on the UI thread through
     * runJob.
     */
    interface Job<T> { T run() throws Exception; }
    interface Done<T> { void run(T result); }

    /**
     * Draws a QR code of the pairing link, on TV layouts only. Any encoding error just leaves the
     * QR out.
     */
    private void addPortalQr(LinearLayout layout, String url) {
        if (!tvExperience()) return;
        try {
            int size = d(205);
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1); hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints);
            // The bitmap is size by size pixels. Example: 205dp at density 2 is 410px, which needs
            // an array of 168,100 ints.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            Ui.space(layout, 14);
            TextView label = Ui.text(this, "SCANSIONA CON IL TELEFONO", 10, Ui.ACCENT); label.setGravity(Gravity.CENTER);
            layout.addView(label); Ui.space(layout, 7);
            ImageView qr = new ImageView(this); qr.setImageBitmap(bitmap);
            qr.setContentDescription("QR code del portale YUPPI DU TV");
            layout.addView(qr, new LinearLayout.LayoutParams(-1, size)); Ui.space(layout, 5);
            TextView hint = Ui.text(this, "Apre il portale con MAC e codice già compilati.", 11, Ui.MUTED); hint.setGravity(Gravity.CENTER);
            layout.addView(hint);
        } catch (Exception ignored) {}
    }

    private void syncWebPortal() { syncWebPortal(true); }
    /**
     * Fetches the portal bundle through runJob, keeps its revision for the acknowledgement after
     * import, and lets the user pick a source.
     */
    private void syncWebPortal(boolean firstSync) {
        if (busy) return; runJob(firstSync ? "Controllo delle liste online…" : "Nuove modifiche dal Web…",
                () -> WebPortal.fetchBundle(this), r -> { pendingWebRevision = r.revision; chooseWebSource(r.sources); });
    }

    /**
     * With no sources it explains how to add one online. A single source is imported at once, and
     * several are offered in a list.
     */
    private void chooseWebSource(List<Library.Source> sources) {
        if (sources.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Nessuna lista online")
                    .setMessage("Il MAC YUPPI è stato attivato. Apri tvportal.example, carica una lista e poi premi di nuovo Aggiorna dal Web.")
                    .setPositiveButton("Apri portale", (d, w) -> openUrl("https://tvportal.example/"))
                    .setNegativeButton("Chiudi", null).show();
            return;
        }
        if (sources.size() == 1) { importSource(sources.get(0)); return; }
        String[] names = sources.stream().map(s -> s.name).toArray(String[]::new);
        new AlertDialog.Builder(this).setTitle("Scegli la lista online")
                .setItems(names, (d, which) -> importSource(sources.get(which)))
                .setNegativeButton("Annulla", null).show();
    }

    /**
     * Shared single-line field factory. Password fields also mask the text.
     */
    private EditText input(String hint, boolean password) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.MUTED); e.setTextSize(15); e.setSingleLine(); e.setPadding(d(12), d(12), d(12), d(12));
        e.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT); if (password) e.setTransformationMethod(PasswordTransformationMethod.getInstance()); return e;
    }
    /**
     * M3U or Xtream form. Checks run in order: name present, URL valid, and for Xtream both user
     * and password present. Each failure keeps the dialog open.
     */
    private void sourceForm(boolean xtream) {
        LinearLayout form = Ui.column(this); form.setPadding(d(18), d(8), d(18), d(8));
        EditText name = input("Nome della lista", false), url = input(xtream ? "Server · https://server:porta" : "https://…/lista.m3u", false), user = input("Nome utente", false), pass = input("Password", true);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(name); form.addView(url); if (xtream) { form.addView(user); form.addView(pass); }
        form.addView(Ui.text(this, "Le credenziali vengono salvate cifrate sul dispositivo.", 12, Ui.MUTED));
        AlertDialog d = new AlertDialog.Builder(this).setTitle(xtream ? "Collega Xtream" : "Collega una lista M3U").setView(form).setPositiveButton("Collega", null).setNegativeButton("Annulla", null).create();
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try { Library.Source s = new Library.Source(); s.name = name.getText().toString().trim(); if (s.name.isEmpty()) { name.setError("Scegli un nome"); return; }
                s.url = Provider.validUrl(url.getText().toString()); s.type = xtream ? "xtream" : "m3u"; s.user = user.getText().toString(); s.password = pass.getText().toString();
                if (xtream && (s.user.isEmpty() || s.password.isEmpty())) { pass.setError("Inserisci utente e password"); return; }
                d.dismiss(); importSource(s);
            } catch (Exception ex) { url.setError(ex.getMessage()); }
        })); d.show();
    }

    /**
     * System document picker for any file type. The result comes back in onActivityResult with
     * REQUEST_FILE.
     */
    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, REQUEST_FILE);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The player's result is the only one handled even when it is cancelled or has no data. The
        // series state is cleared before reloading, so a repeated result cannot reopen the hub.
        if (req == REQUEST_PLAYER) {
            if (returnToSeries && returnSeries != null) {
                int season = data == null ? returnSeriesSeason
                        : data.getIntExtra("episode_season", returnSeriesSeason);
                Channel parent = returnSeries; returnToSeries = false; returnSeries = null;
                Library.Source source = sourceFor(parent);
                if (source != null) loadSeriesEpisodes(source, parent, episodes -> showSeriesHub(parent, episodes, season));
            }
            return;
        }
        // A picked file fills the pending source, or a new one. Taking a persistable read
        // permission lets the source reread this URI after a restart.
        if (req == REQUEST_FILE && res == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData(); Library.Source source = pendingFile == null ? new Library.Source() : pendingFile;
            source.type = "file"; source.url = uri.toString(); if (source.name.isEmpty()) source.name = "La mia lista";
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            runJob("Importazione del file…", () -> storeImport(source, loadSource(source)), count -> finishImport(source, count));
        }
        if ((req == REQUEST_BACKUP_EXPORT || req == REQUEST_BACKUP_IMPORT) && res == RESULT_OK && data != null && data.getData() != null) {
            // The password is moved into a local and cleared from the field before the job starts.
            Uri uri = data.getData(); String password = backupPassword; backupPassword = "";
            // Export opens the document in "wt" (write, truncate) mode. Import reads the chosen
            // file. A null stream becomes an IOException with a readable message.
            runJob(req == REQUEST_BACKUP_EXPORT ? "Creazione del backup cifrato…" : "Ripristino del backup…", () -> {
                if (req == REQUEST_BACKUP_EXPORT) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { if (out == null) throw new IOException("Impossibile creare il file."); UserBackup.exportBackup(this, library, out, password); }
                } else try (InputStream in = getContentResolver().openInputStream(uri)) { if (in == null) throw new IOException("Impossibile leggere il file."); UserBackup.importBackup(this, library, in, password); }
                return true;
            }, ok -> {
                if (req == REQUEST_BACKUP_EXPORT) toast("Backup creato e protetto con password.");
                else { sourceFilter = getSharedPreferences("vela_ui", MODE_PRIVATE).getString("active_source", ""); validateSourceFilter(); invalidateHomeData(); render(); toast("Backup ripristinato. Le liste saranno ricaricate automaticamente."); ensureActiveSource(); }
            });
        }
    }

    /**
     * Downloads or rereads the source, stores it, then switches to it as the active list.
     */
    private void importSource(Library.Source source) {
        runJob("Sincronizzazione della lista…", () -> storeImport(source, loadSource(source)),
                count -> finishImport(source, count));
    }

    /**
     * Runs on the worker thread. The channels are installed in the library at once, while the disk
     * cache is written later on cacheWorker. Returns the channel count for the final toast.
     */
    private int storeImport(Library.Source source, List<Channel> channels) throws Exception {
        runOnUiThread(() -> updateLoading("Catalogo pronto…", 100));
        library.useSource(source, channels);
        cacheWorker.execute(() -> {
            try { library.cacheSource(source.id, channels); } catch (Exception ignored) {}
        });
        return channels.size();
    }

    /**
     * After an import the series caches are cleared, the user is taken to Dirette for the new
     * source, and its guide is loaded.
     */
    private void finishImport(Library.Source source, int count) {
        clearSeriesCatalog(); screen = "Dirette"; kind = "live"; query = ""; group = "Tutti";
        sourceFilter = source.id;
        invalidateHomeData(); saveSourceFilter(); worker.execute(() -> {
            try { WebPortal.register(this); } catch (Exception ignored) {}
        });
        render();
        toast(count + " contenuti pronti · salvataggio ottimizzato in background");
        guideWorker.execute(() -> loadGuide(source));
        // Only portal sources, whose ids start with "web:", acknowledge the pending revision. The
        // field is cleared first, so one revision is acknowledged only once.
        if (source.id.startsWith("web:") && pendingWebRevision > 0) {
            int revision = pendingWebRevision; pendingWebRevision = 0;
            worker.execute(() -> { try { WebPortal.acknowledge(this, revision, count, source.id); } catch (Exception ignored) {} });
        }
    }

    /**
     * Runs one blocking job with a loading dialog. A call made while busy is ignored without
     * queuing. On completion busy and the dialog are cleared before done runs, so done may start
     * another job.
     */
    private <T> void runJob(String message, Job<T> job, Done<T> done) {
        if (busy) return; busy = true; status.setVisibility(View.VISIBLE); status.setText(message);
        showLoading(message);
        // Errors from the job and from done both go to showJobError. If the activity was destroyed
        // meanwhile, the result and errors are dropped.
        worker.execute(() -> { try { T value = job.run(); runOnUiThread(() -> { if (!isDestroyed()) { busy = false; status.setVisibility(View.GONE); dismissLoading(); try { done.run(value); } catch (Throwable t) { showJobError(t); } } }); } catch (Throwable t) { runOnUiThread(() -> { if (isDestroyed()) return; busy = false; status.setVisibility(View.GONE); dismissLoading(); showJobError(t); }); } });
    }
    /**
     * Chooses the message: out-of-memory gets advice, an IOException with a message shows it
     * unchanged, and anything else gets a generic retry hint.
     */
    private void showJobError(Throwable t) {
        String message = t instanceof OutOfMemoryError
                ? "Il dispositivo ha terminato la memoria disponibile. Chiudi le altre app e riprova."
                : t instanceof IOException && t.getMessage() != null ? t.getMessage()
                : "Il contenuto non può essere aperto. Aggiorna la lista e riprova.";
        error(message);
    }
    private void showLoading(String message) {
        // Block touches on the window while the job runs
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        LinearLayout box = Ui.column(this); box.setPadding(d(22), d(12), d(22), d(12));
        box.addView(Ui.title(this, "Stiamo preparando la tua lista", 20)); Ui.space(box, 10);
        loadingText = Ui.text(this, message, 14, Ui.MUTED); box.addView(loadingText);
        Ui.space(box, 18); loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setMax(100); loadingBar.setIndeterminate(true); loadingBar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT)); loadingBar.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
        box.addView(loadingBar, new LinearLayout.LayoutParams(-1, d(6))); Ui.space(box, 12);
        box.addView(Ui.text(this, "Puoi attendere: la schermata è protetta durante la sincronizzazione.", 11, Ui.MUTED));
        loadingDialog = new AlertDialog.Builder(this).setView(box).create(); loadingDialog.setCancelable(false); loadingDialog.setCanceledOnTouchOutside(false); loadingDialog.show();
    }
    /**
     * Updates text and progress only while the dialog is showing. Progress never goes backwards.
     * Example: at 60, an update of 30 leaves 60. A negative percent switches back to
     * indeterminate.
     */
    private void updateLoading(String message, int percent) {
        if (loadingDialog == null || !loadingDialog.isShowing()) return; loadingText.setText(message);
        if (percent >= 0) { loadingBar.setIndeterminate(false); int clamped = Math.max(0, Math.min(100, percent)); loadingBar.setProgress(Math.max(loadingBar.getProgress(), clamped), true); }
        else loadingBar.setIndeterminate(true);
    }
    /**
     * Unblocks touches even when no dialog exists, so the window is never left untouchable.
     */
    private void dismissLoading() { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); if (loadingDialog != null) { loadingDialog.dismiss(); loadingDialog = null; loadingBar = null; loadingText = null; } }


    /**
     * Checks for a pending update install, schedules an update check, refreshes the list for
     * progress changed in the player, and restarts the web poll after 3 seconds.
     */
    @Override protected void onResume() {
        super.onResume(); FireTvUpdater.resumePendingInstall(this);
        if (Terms.accepted(this)) mainHandler.postDelayed(() -> FireTvUpdater.check(this), 2_200);
        if (!busy && recycler != null && recycler.getAdapter() != null) recycler.getAdapter().notifyDataSetChanged();
        webPollRunning = true; mainHandler.removeCallbacks(webSyncPoll); mainHandler.postDelayed(webSyncPoll, 3_000);
    }

    /**
     * Stops the web poll and hides the keyboard before the activity leaves the foreground.
     */
    @Override protected void onPause() {
        hideSearchKeyboard(); webPollRunning = false; mainHandler.removeCallbacks(webSyncPoll); super.onPause();
    }

    /**
     * Navigation shortcuts for remotes. Right from the rail goes to content. Up from the bottom
     * bar returns to the last content view. Menu, left inside the list, or holding down inside the
     * list in portrait jumps to the navigation.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (consumeKeyboardBack(event)) return true;
        int key = event.getKeyCode();
        // Swallow the key-up of a shortcut already handled on key-down
        if (event.getAction() == KeyEvent.ACTION_UP && key == consumedShortcutKey) {
            consumedShortcutKey = 0; return true;
        }
        // Shortcuts act on ACTION_DOWN and record the key, so the matching ACTION_UP is swallowed
        // above instead of reaching the newly focused view.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View focus = getCurrentFocus();
            if (useSideNavigation() && key == KeyEvent.KEYCODE_DPAD_RIGHT && isInside(focus, nav)) {
                consumedShortcutKey = key; focusMainContent(); return true;
            }
            if (!useSideNavigation() && key == KeyEvent.KEYCODE_DPAD_UP && isInside(focus, nav)
                    && contentFocusBeforeNav != null && contentFocusBeforeNav.isAttachedToWindow()) {
                consumedShortcutKey = key; contentFocusBeforeNav.requestFocus(); return true;
            }
            boolean menuKey = key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_BUTTON_START;
            boolean leftInRecycler = key == KeyEvent.KEYCODE_DPAD_LEFT && isInside(focus, recycler);
            // A repeat count of 2 or more means down is being held, not tapped, so single presses
            // still move through the list.
            boolean heldPosterReturn = !useSideNavigation() && key == KeyEvent.KEYCODE_DPAD_DOWN
                    && event.getRepeatCount() >= 2 && isInside(focus, recycler);
            if (menuKey || leftInRecycler || heldPosterReturn) {
                consumedShortcutKey = key; focusActiveNavigation(); return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Walks up the parent chain to test whether a view lies inside a group. Null arguments give
     * false.
     */
    private boolean isInside(View child, ViewGroup parent) {
        if (child == null || parent == null) return false;
        View current = child; while (current != null) { if (current == parent) return true; ViewParent p = current.getParent(); current = p instanceof View ? (View) p : null; } return false;
    }

    /**
     * Remembers the focused content view, unless it is already in the navigation, and then focuses
     * the tab for the current screen. The indexes follow the tab order Home, Dirette, Libreria,
     * Liste.
     */
    private void focusActiveNavigation() {
        if (navItems.isEmpty()) return; View from = getCurrentFocus();
        if (from != null && !isInside(from, nav)) contentFocusBeforeNav = from;
        int index = screen.equals("Dirette") ? 1 : screen.equals("Libreria") ? 2 : screen.equals("Liste") ? 3 : 0;
        View target = navItems.get(Math.min(index, navItems.size() - 1));
        target.requestFocus();
        target.announceForAccessibility("Menu " + target.getContentDescription());
    }

    /**
     * Focuses the remembered content view if it is still attached. Otherwise it focuses the first
     * focusable view in the body, and failing that the first list item after layout.
     */
    private void focusMainContent() {
        if (contentFocusBeforeNav != null && contentFocusBeforeNav.isAttachedToWindow()) { contentFocusBeforeNav.requestFocus(); return; }
        View first = firstFocusable(body);
        if (first != null) { first.requestFocus(); return; }
        if (recycler != null) recycler.post(() -> { View item = recycler.getLayoutManager() == null ? null : recycler.getLayoutManager().findViewByPosition(0); if (item != null) item.requestFocus(); });
    }

    /**
     * Depth-first search for a visible, focusable, enabled view. The body container itself is
     * never returned.
     */
    private View firstFocusable(View root) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof ViewGroup) { ViewGroup group = (ViewGroup) root; for (int i = 0; i < group.getChildCount(); i++) { View found = firstFocusable(group.getChildAt(i)); if (found != null) return found; } }
        return root != body && root.isFocusable() && root.isEnabled() ? root : null;
    }

    /**
     * Back first closes the search keyboard, and is blocked during a job. Otherwise a second press
     * within 2.5 seconds closes the app, and a first press only shows a hint.
     */
    private void handleBackPressed() {
        if (keyboardRequested) {
            hideSearchKeyboard();
            return;
        }
        if (busy) {
            Toast.makeText(this, "Sincronizzazione in corso…", Toast.LENGTH_SHORT).show();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastBackPress <= 2500L) {
            finishAffinity();
            return;
        }
        lastBackPress = now;
        Toast.makeText(this, "Premi di nuovo Indietro per uscire", Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves library state on stateWorker, so saves run one after another off the UI thread. A
     * failure is reported on the UI thread.
     */
    private void persist() {
        stateWorker.execute(() -> {
            try {
                library.saveState();
            } catch (Exception exception) {
                runOnUiThread(() -> error("Salvataggio non riuscito. Controlla lo spazio disponibile sul dispositivo."));
            }
        });
    }

    /**
     * For each source, restores a cached guide and refreshes the list rows. It downloads only when
     * nothing was cached or the cache needs a refresh.
     */
    private void loadGuides() {
        List<Library.Source> sources;
        synchronized (library) { sources = new ArrayList<>(library.sources); }
        for (Library.Source source : sources) {
            boolean cached = epg.restore(source);
            if (cached) refreshGuideRows();
            if (cached && !epg.needsRefresh(source.id)) continue;
            loadGuide(source);
        }
    }

    /**
     * Runs on guideWorker. The list is refreshed after begin and again in finally, so rows update
     * whether the load succeeds or fails.
     */
    private void loadGuide(Library.Source source) {
        epg.begin(source.id);
        refreshGuideRows();
        try {
            epg.load(source);
        } catch (Exception ignored) {
        } finally {
            refreshGuideRows();
        }
    }

    /**
     * Safe to call from any thread. The redraw is skipped when no list or adapter is on screen.
     */
    private void refreshGuideRows() {
        runOnUiThread(() -> {
            if (isDestroyed() || recycler == null || recycler.getAdapter() == null) return;
            recycler.getAdapter().notifyDataSetChanged();
        });
    }

    /**
     * Skipped while finishing or destroyed, because a dialog cannot be shown there.
     */
    private void error(String message) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle("Un momento…")
            .setMessage(message).setPositiveButton("Ho capito", null).show();
    }

    /**
     * Back while the keyboard is open hides it and marks the press as consumed, so its ACTION_UP
     * is swallowed too. Returns false for every other key.
     */
    private boolean consumeKeyboardBack(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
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

    /**
     * Resets keyboard state and bumps the generation, so pending show attempts do nothing. It also
     * hides the IME for the field and for the whole window.
     */
    private void hideSearchKeyboard() {
        keyboardRequested = false;
        keyboardGeneration++;
        EditText field = activeSearchField;
        activeSearchField = null;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (field != null) {
            // The field stops opening the keyboard on focus, so D-pad focus alone does not bring
            // it back.
            field.setShowSoftInputOnFocus(false);
            if (input != null) input.hideSoftInputFromWindow(field.getWindowToken(), 0);
            field.clearFocus();
        }
        if (input != null) input.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // The back press that closed the keyboard does not count toward the double-back exit.
        lastBackPress = 0L;
    }

    /**
     * The field takes focus without opening the keyboard. Only a click or the release of D-pad
     * center opens it, and both press and release of center are consumed.
     */
    private void prepareSearchInput(EditText field) {
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        field.setShowSoftInputOnFocus(false);
        field.setOnClickListener(view -> showKeyboard(field));
        field.setOnKeyListener((view, code, event) -> {
            if (consumeKeyboardBack(event)) return true;
            if (code != KeyEvent.KEYCODE_DPAD_CENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) showKeyboard(field);
            return true;
        });
    }

    /**
     * Asks for the keyboard after 180ms and tries once more 250ms later if showSoftInput fails.
     * Each attempt checks the generation, that the keyboard is still wanted, that the field is
     * attached and that it has focus.
     */
    private void showKeyboard(EditText field) {
        activeSearchField = field;
        keyboardRequested = true;
        int generation = ++keyboardGeneration;
        field.setShowSoftInputOnFocus(true);
        field.requestFocus();
        field.postDelayed(() -> {
            if (generation != keyboardGeneration || !keyboardRequested || !field.isAttachedToWindow() || !field.hasFocus()) return;
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input == null) return;
            input.restartInput(field);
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

    /**
     * Reads versionName, showing a dash when it is missing or the lookup throws.
     */
    private String appVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return version == null ? "—" : version;
        } catch (Exception ignored) {
            return "—";
        }
    }

    /**
     * Short helper that passes sizes through Ui.dp with this activity.
     */
    private int d(float value) {
        return Ui.dp(this, value);
    }

    /**
     * Coming back to Home forces a reload of recents and favorites, which the player may have
     * changed.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (!busy && screen.equals("Home")) {
            invalidateHomeData();
            render();
        }
    }

    /**
     * Dismisses dialogs, cancels series work and clears pending posts. worker, cacheWorker and
     * stateWorker are shut down without interrupts so queued saves can finish, while the other
     * pools are interrupted.
     */
    @Override protected void onDestroy() {
        dismissLoading();
        cancelSeriesLoad(true);
        clearSeriesCatalog();
        mainHandler.removeCallbacksAndMessages(null);
        worker.shutdown();
        cacheWorker.shutdown();
        homeWorker.shutdownNow();
        stateWorker.shutdown();
        guideWorker.shutdownNow();
        images.shutdownNow();
        seriesWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * View holder. The poster flag records whether the row was built as a grid poster card
     * (Libreria) or a list row.
     */
    private class Holder extends RecyclerView.ViewHolder {
        LinearLayout row; ImageView logo; TextView initial, name, detail; CinemaIcon fav;
        ProgressBar timeline;
        boolean poster;
        Holder(LinearLayout row, boolean poster) { super(row); this.row = row; this.poster = poster; }
    }

    /**
     * Adapter over shown. It uses poster cards on Libreria and horizontal rows elsewhere, and
     * shows a placeholder row when shown is empty.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * At least one item is reported, so the empty placeholder always has a row to bind.
         */
        @Override public int getItemCount() { return Math.max(1, shown.size()); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            boolean catalog = screen.equals("Libreria");
            int screenWidth = Math.round(getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density);
            int columns = catalogColumns();
            // Poster height is the column width times 1.25, clamped to between 180 and 300dp.
            // Example: a 1280dp TV with the rail and 5 columns gives (1280-230)/5 = 210, times
            // 1.25 = 262.5, which rounds to 263.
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
            // In the grid the favorite star sits over the poster's top-right corner. In list rows
            // it is added at the end of the row.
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
        /**
         * Binds the placeholder texts when empty. Otherwise it sets name, kind-specific detail, a
         * lock note for restricted items, progress, favorite star and logo.
         */
        @Override public void onBindViewHolder(Holder h, int position) {
            // The placeholder clears the logo tag and hides the star and timeline. Tapping it adds
            // a source only when none exist.
            if (shown.isEmpty()) {
                h.name.setText(busy ? "Prepariamo la tua libreria…" : library.sources.isEmpty() ? "Il tuo spazio è pronto" : onlyFavorites ? "I tuoi preferiti, qui" : "Nessun contenuto da mostrare");
                h.detail.setText(library.sources.isEmpty() ? "Aggiungi la tua lista M3U o Xtream per iniziare." : screen.equals("Home") ? "Apri un contenuto: lo ritroverai qui." : "Prova a cambiare ricerca o filtri.");
                h.initial.setText("＋"); h.logo.setImageDrawable(null); h.logo.setTag(null); h.timeline.setVisibility(View.GONE); h.fav.setVisibility(View.GONE);
                h.row.setOnClickListener(v -> { if (library.sources.isEmpty()) addSource(); });
                h.row.setOnLongClickListener(null); return;
            }
            Channel channel = shown.get(position); h.name.setText(channel.name);
            boolean locked = ParentalControl.enabled(MainActivity.this)
                && ParentalControl.restricted(channel);
            String detail;
            // Live rows show the current programme from the EPG, or its hint when there is none.
            // Series rows show the saved episode position.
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
            // Live rows add the lock note here, since their branch above skips it.
            if (channel.kind.equals("live") && locked) detail += "\n🔒 Richiede PIN";
            h.detail.setText(detail);
            h.initial.setText(channel.name.substring(0, Math.min(2, channel.name.length())).toUpperCase(Locale.ROOT)); h.fav.setVisibility(View.VISIBLE);
            h.fav.setGlyph(library.favorites.contains(channel.key()) ? "starFilled" : "star");
            h.fav.setContentDescription("Preferito: " + channel.name);
            // Toggling a favorite saves it, invalidates Home data and refilters. With the
            // favorites filter on, the item drops out at once.
            h.fav.setOnClickListener(v -> {
                library.toggleFavorite(channel); invalidateHomeData(); persist(); updateChannels();
            });
            h.row.setOnClickListener(v -> open(channel));
            // A long press opens the programme guide for live channels. For other items it behaves
            // like a normal click.
            h.row.setOnLongClickListener(v -> { if (channel.kind.equals("live")) guide(channel); else open(channel); return true; });
            h.row.setFocusable(true); loadLogo(channel.logo, h.logo);
        }
    }
}
