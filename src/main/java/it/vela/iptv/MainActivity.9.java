package it.vela.iptv;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Library library;
    private RecyclerView recycler; private LinearLayout body, nav; private TextView status;
    private final List<View> navItems = new ArrayList<>();
    private Library.Source pendingFile;
    private AlertDialog loadingDialog; private TextView loadingText; private ProgressBar loadingBar;
    private int consumedShortcutKey = 0;
    private View contentFocusBeforeNav;
    private boolean webPollRunning;
    interface Job<T> { T run() throws Exception; }
    interface Done<T> { void run(T value); }
    private String screen = "Home", kind = "live", query = "", group = "Tutti";
    private String sourceFilter = "";
    private int pendingWebRevision;
    private boolean busy = true;
    private String backupPassword = "";
    private boolean returnToSeries;
    private Channel returnSeries; private int returnSeriesSeason = 1;

    private void addPortalQr(LinearLayout layout, String url) {
        // The QR code is only added on TV. If encoding fails, the section is left out without an
        // error.
        if (!tvExperience()) return;
        try {
            int size = d(205);
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1); hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            int[] pixels = new int[size * size];
            // The pixels are row-major with a stride of size: dark modules are opaque black and
            // the rest are white. Two colours fit in RGB_565, which uses half the memory of
            // ARGB_8888.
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
    private void syncWebPortal(boolean firstSync) {
        // The revision is kept so that finishImport can acknowledge it after the chosen list is
        // imported.
        if (busy) return; runJob(firstSync ? "Controllo delle liste online…" : "Nuove modifiche dal Web…",
                () -> WebPortal.fetchBundle(this), r -> { pendingWebRevision = r.revision; chooseWebSource(r.sources); });
    }

    private void chooseWebSource(List<Library.Source> sources) {
        if (sources.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Nessuna lista online")
                    .setMessage("Il MAC YUPPI è stato attivato. Apri tvportal.example, carica una lista e poi premi di nuovo Aggiorna dal Web.")
                    .setPositiveButton("Apri portale", (d, w) -> openUrl("https://tvportal.example/"))
                    .setNegativeButton("Chiudi", null).show();
            return;
        }
        // A single online list is imported straight away, without asking.
        if (sources.size() == 1) { importSource(sources.get(0)); return; }
        String[] names = sources.stream().map(s -> s.name).toArray(String[]::new);
        new AlertDialog.Builder(this).setTitle("Scegli la lista online")
                .setItems(names, (d, which) -> importSource(sources.get(which)))
                .setNegativeButton("Annulla", null).show();
    }

    private EditText input(String hint, boolean password) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.MUTED); e.setTextSize(15); e.setSingleLine(); e.setPadding(d(12), d(12), d(12), d(12));
        e.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT); if (password) e.setTransformationMethod(PasswordTransformationMethod.getInstance()); return e;
    }
    private void sourceForm(boolean xtream) {
        LinearLayout form = Ui.column(this); form.setPadding(d(18), d(8), d(18), d(8));
        EditText name = input("Nome della lista", false), url = input(xtream ? "Server · https://server:porta" : "https://…/lista.m3u", false), user = input("Nome utente", false), pass = input("Password", true);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(name); form.addView(url); if (xtream) { form.addView(user); form.addView(pass); }
        form.addView(Ui.text(this, "Le credenziali vengono salvate cifrate sul dispositivo.", 12, Ui.MUTED));
        AlertDialog d = new AlertDialog.Builder(this).setTitle(xtream ? "Collega Xtream" : "Collega una lista M3U").setView(form).setPositiveButton("Collega", null).setNegativeButton("Annulla", null).create();
        // Replacing the click listener after show keeps the dialog open when validation fails. The
        // default positive button would close it.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try { Library.Source s = new Library.Source(); s.name = name.getText().toString().trim(); if (s.name.isEmpty()) { name.setError("Scegli un nome"); return; }
                // If validUrl throws, its message is shown on the URL field. For M3U the user and
                // password are copied but never checked.
                s.url = Provider.validUrl(url.getText().toString()); s.type = xtream ? "xtream" : "m3u"; s.user = user.getText().toString(); s.password = pass.getText().toString();
                if (xtream && (s.user.isEmpty() || s.password.isEmpty())) { pass.setError("Inserisci utente e password"); return; }
                d.dismiss(); importSource(s);
            } catch (Exception ex) { url.setError(ex.getMessage()); }
        })); d.show();
    }

    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, 41);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Code 42 is the only result handled even when it is cancelled or has no data. The series
        // state is cleared before reloading, so a repeated result cannot reopen the hub.
        if (req == 42) {
            if (returnToSeries && returnSeries != null) {
                // With no data, the season saved before leaving is kept.
                int season = data == null ? returnSeriesSeason
                        : data.getIntExtra("episode_season", returnSeriesSeason);
                Channel parent = returnSeries; returnToSeries = false; returnSeries = null;
                Library.Source source = sourceFor(parent);
                if (source != null) loadSeriesEpisodes(source, parent, episodes -> showSeriesHub(parent, episodes, season));
            }
            return;
        }
        if (req == 41 && res == RESULT_OK && data != null && data.getData() != null) {
            // A source prepared beforehand in pendingFile is completed here. Otherwise a new one
            // is created and given a default name if its name is empty.
            Uri uri = data.getData(); Library.Source source = pendingFile == null ? new Library.Source() : pendingFile;
            source.type = "file"; source.url = uri.toString(); if (source.name.isEmpty()) source.name = "La mia lista";
            // The persistable grant keeps the document readable after a restart. If it cannot be
            // taken, the import still goes ahead with the current grant.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            runJob("Importazione del file…", () -> storeImport(source, loadSource(source)), count -> finishImport(source, count));
        }
        if ((req == 43 || req == 44) && res == RESULT_OK && data != null && data.getData() != null) {
            // The password is copied and cleared at once, so it is not left in the field after
            // this request.
            Uri uri = data.getData(); String password = backupPassword; backupPassword = "";
            runJob(req == 43 ? "Creazione del backup cifrato…" : "Ripristino del backup…", () -> {
                if (req == 43) {
                    // Mode "wt" truncates an existing file, so a shorter backup leaves no trailing
                    // bytes from the old one.
                    try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { if (out == null) throw new IOException("Impossibile creare il file."); UserBackup.exportBackup(this, library, out, password); }
                } else try (InputStream in = getContentResolver().openInputStream(uri)) { if (in == null) throw new IOException("Impossibile leggere il file."); UserBackup.importBackup(this, library, in, password); }
                return true;
            }, ok -> {
                if (req == 43) toast("Backup creato e protetto con password.");
                else { sourceFilter = getSharedPreferences("vela_ui", MODE_PRIVATE).getString("active_source", ""); validateSourceFilter(); invalidateHomeData(); render(); toast("Backup ripristinato. Le liste saranno ricaricate automaticamente."); ensureActiveSource(); }
            });
        }
    }

    private void importSource(Library.Source source) {
        runJob("Sincronizzazione della lista…", () -> storeImport(source, loadSource(source)),
                count -> finishImport(source, count));
    }

    /**
     * This runs on the worker thread, so the dialog update has to be posted to the UI thread. The
     * disk cache is written on its own executor, so the count returns without waiting for it. A
     * failed cache write is ignored because the catalog is already in use.
     */
    private int storeImport(Library.Source source, List<Channel> channels) throws Exception {
        runOnUiThread(() -> updateLoading("Catalogo pronto…", 100));
        library.useSource(source, channels);
        cacheWorker.execute(() -> {
            try { library.cacheSource(source.id, channels); } catch (Exception ignored) {}
        });
        return channels.size();
    }

    private void finishImport(Library.Source source, int count) {
        clearSeriesCatalog(); screen = "Dirette"; kind = "live"; query = ""; group = "Tutti";
        sourceFilter = source.id;
        invalidateHomeData(); saveSourceFilter(); worker.execute(() -> {
            try { WebPortal.register(this); } catch (Exception ignored) {}
        });
        render();
        toast(count + " contenuti pronti · salvataggio ottimizzato in background");
        guideWorker.execute(() -> loadGuide(source));
        // The revision is read and zeroed before the acknowledgement is queued, so each web
        // revision is acknowledged at most once. Only sources with a "web:" id are acknowledged.
        if (source.id.startsWith("web:") && pendingWebRevision > 0) {
            int revision = pendingWebRevision; pendingWebRevision = 0;
            worker.execute(() -> { try { WebPortal.acknowledge(this, revision, count, source.id); } catch (Exception ignored) {} });
        }
    }

    /**
     * Only one job runs at a time: while busy is set, any new request is dropped rather than
     * queued. Because busy starts as true, nothing runs until it has been cleared once. The job
     * runs on the worker thread, and the result is delivered on the UI thread. busy is cleared
     * before done runs, so done can start the next job itself.
     */
    private <T> void runJob(String message, Job<T> job, Done<T> done) {
        if (busy) return; busy = true; status.setVisibility(View.VISIBLE); status.setText(message);
        showLoading(message);
        // If the activity was destroyed meanwhile, the result or error is dropped and busy stays
        // set. An exception thrown inside done goes to the same error path as a failed job.
        worker.execute(() -> { try { T value = job.run(); runOnUiThread(() -> { if (!isDestroyed()) { busy = false; status.setVisibility(View.GONE); dismissLoading(); try { done.run(value); } catch (Throwable t) { showJobError(t); } } }); } catch (Throwable t) { runOnUiThread(() -> { if (isDestroyed()) return; busy = false; status.setVisibility(View.GONE); dismissLoading(); showJobError(t); }); } });
    }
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
    private void updateLoading(String message, int percent) {
        if (loadingDialog == null || !loadingDialog.isShowing()) return; loadingText.setText(message);
        // Progress never moves backwards and is clamped to 0–100. For example, at 60 a report of
        // 40 keeps 60, and a report of 150 shows 100. A negative percent switches back to
        // indeterminate.
        if (percent >= 0) { loadingBar.setIndeterminate(false); int clamped = Math.max(0, Math.min(100, percent)); loadingBar.setProgress(Math.max(loadingBar.getProgress(), clamped), true); }
        else loadingBar.setIndeterminate(true);
    }
    /**
     * This must follow every showLoading, otherwise the window stays untouchable.
     */
    private void dismissLoading() { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); if (loadingDialog != null) { loadingDialog.dismiss(); loadingDialog = null; loadingBar = null; loadingText = null; } }


    @Override protected void onResume() {
        super.onResume(); FireTvUpdater.resumePendingInstall(this);
        // The update check is delayed and only runs once the terms are accepted.
        if (Terms.accepted(this)) mainHandler.postDelayed(() -> FireTvUpdater.check(this), 2_200);
        if (!busy && recycler != null && recycler.getAdapter() != null) recycler.getAdapter().notifyDataSetChanged();
        // The poll is removed before being posted again, so repeated resumes leave only one
        // pending poll. onPause cancels it.
        webPollRunning = true; mainHandler.removeCallbacks(webSyncPoll); mainHandler.postDelayed(webSyncPoll, 3_000);
    }

    @Override protected void onPause() {
        hideSearchKeyboard(); webPollRunning = false; mainHandler.removeCallbacks(webSyncPoll); super.onPause();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (consumeKeyboardBack(event)) return true;
        int key = event.getKeyCode();
        // Swallow the key-up of a shortcut already handled on key-down
        if (event.getAction() == KeyEvent.ACTION_UP && key == consumedShortcutKey) {
            consumedShortcutKey = 0; return true;
        }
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
            // A repeat count of 2 or more means DOWN is being held rather than pressed once.
            boolean heldPosterReturn = !useSideNavigation() && key == KeyEvent.KEYCODE_DPAD_DOWN
                    && event.getRepeatCount() >= 2 && isInside(focus, recycler);
            if (menuKey || leftInRecycler || heldPosterReturn) {
                consumedShortcutKey = key; focusActiveNavigation(); return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isInside(View child, ViewGroup parent) {
        if (child == null || parent == null) return false;
        // The walk stops at the first parent that is not a View, which is the top of the window's
        // hierarchy.
        View current = child; while (current != null) { if (current == parent) return true; ViewParent p = current.getParent(); current = p instanceof View ? (View) p : null; } return false;
    }

    private void focusActiveNavigation() {
        if (navItems.isEmpty()) return; View from = getCurrentFocus();
        // Focus is only remembered when it comes from outside the menu, so moving back out of the
        // menu returns to the content.
        if (from != null && !isInside(from, nav)) contentFocusBeforeNav = from;
        // This assumes the menu items are ordered Home, Dirette, Libreria, Liste. The index is
        // capped at the last item when fewer are present.
        int index = screen.equals("Dirette") ? 1 : screen.equals("Libreria") ? 2 : screen.equals("Liste") ? 3 : 0;
        View target = navItems.get(Math.min(index, navItems.size() - 1));
        target.requestFocus();
        target.announceForAccessibility("Menu " + target.getContentDescription());
    }

    private void focusMainContent() {
        if (contentFocusBeforeNav != null && contentFocusBeforeNav.isAttachedToWindow()) { contentFocusBeforeNav.requestFocus(); return; }
        View first = firstFocusable(body);
        if (first != null) { first.requestFocus(); return; }
        // The request is posted so that the list has laid out. Before layout, position 0 has no
        // view and nothing gets focus.
        if (recycler != null) recycler.post(() -> { View item = recycler.getLayoutManager() == null ? null : recycler.getLayoutManager().findViewByPosition(0); if (item != null) item.requestFocus(); });
    }

    private View firstFocusable(View root) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        // This is a depth-first search in child order. Hidden subtrees are skipped entirely.
        if (root instanceof ViewGroup) { ViewGroup group = (ViewGroup) root; for (int i = 0; i < group.getChildCount(); i++) { View found = firstFocusable(group.getChildAt(i)); if (found != null) return found; } }
        // body itself is never returned, only a focusable, enabled view inside it.
        return root != body && root.isFocusable() && root.isEnabled() ? root : null;
    }

}
