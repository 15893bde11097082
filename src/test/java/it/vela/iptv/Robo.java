/*
 * Static helpers that drive the app as a user would under Robolectric. Views are found by walking
 * the window's view tree. tap and type search the topmost showing dialog first and fall back to
 * the activity. waitFor pumps the main looper in 20 ms virtual steps against a wall-clock
 * deadline, so work posted to the main thread runs while background threads progress in real time.
 * ready() prepares the licence and the terms, starts MainActivity and stores its controller.
 */
package it.vela.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KeystoreStandIn;

/** Shared test steps: the host's keystore, a granted licence, waiting, reading and tapping. */
final class Robo {
    /** The controller of the last MainActivity that ready() started. */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    private Robo() {}

    static VelaApp app() {
        // The keystore hook is installed on every call before the application is handed back.
        KeystoreStandIn.install();
        return (VelaApp) RuntimeEnvironment.getApplication();
    }

    /** Seeds the cached licence that WebPortal.cachedAccess reads (test code only). */
    static void grantAccess() {
        // commit() writes synchronously, so the values are in place before MainActivity reads
        // them. checked_at is the current time.
        app().getSharedPreferences("yuppi_access", Context.MODE_PRIVATE).edit().putBoolean("allowed", true)
                .putString("state", "active").putLong("checked_at", System.currentTimeMillis()).commit();
    }

    /** Licence granted, terms accepted, MainActivity started and its library loaded. */
    static MainActivity ready() {
        grantAccess();
        Terms.accept(app());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The result is ignored. If loading takes longer than 10 s, ready() still returns, and the
        // later steps fail instead.
        waitFor(() -> app().libraryLoaded && !text(main).contains("Caricamento in corso"), 10_000);
        return main;
    }

    /**
     * Each pass advances the main looper's clock by 20 ms, checks the condition, then sleeps 5 ms
     * of real time. Virtual time can therefore run up to four times faster than the wall clock: 10
     * s of waiting may advance it by up to 40 s. The condition is checked once more after the
     * deadline. An interrupt returns false.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }

    /**
     * The condition is never true, so the looper is pumped for the whole duration.
     */
    static void settle(long millis) { waitFor(() -> false, millis); }

    static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

    /**
     * Every TextView in depth-first order, one per line. Buttons and EditTexts are TextViews, so
     * their text is included too.
     */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView t : views(view, TextView.class)) out.append(t.getText()).append('\n');
        return out.toString();
    }

    /**
     * Pre-order recursion that includes root itself when it matches.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the last one shown, so the topmost dialog still on screen wins over older,
        // dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static String dialogText() {
        Dialog d = dialog();
        // Returns "" rather than null, so contains() checks simply fail while no dialog is
        // showing.
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    /**
     * This is the latest toast ever shown, not necessarily one still visible. It is "" only when
     * no toast has appeared.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString(); }

    /** Clicks the first view whose text contains the label, in the open dialog or else the activity. */
    static void tap(Activity activity, String label) {
        Dialog d = dialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
        TextView target = find(root, label);
        // A label missing from the dialog is looked for again in the activity behind it.
        if (target == null && root != activity.getWindow().getDecorView()) target = find(activity.getWindow().getDecorView(), label);
        if (target == null) throw new AssertionError("Nessuna voce \"" + label + "\" in:\n" + text(root));
        View clickable = target;
        // Climbs to the first clickable ancestor. Rows inside a list are handled by the list's
        // item click instead, because their click goes through the list rather than the row view.
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            if (clickable.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) clickable.getParent();
                int position = list.getPositionForView(clickable);
                list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
                // The pause lets the click's posted work run before the next step.
                settle(50);
                return;
            }
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        settle(50);
    }

    /** Types into the field of the open dialog (or activity) whose hint contains the given text. */
    static EditText type(Activity activity, String hint, String value) {
        Dialog d = dialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
        for (EditText e : views(root, EditText.class))
            if (e.getHint() != null && e.getHint().toString().contains(hint)) { e.setText(value); return e; }
        throw new AssertionError("Nessun campo \"" + hint + "\"");
    }

    /** Adds an M3U link or Xtream account through Liste, as a user does, and waits for the import. */
    static void addList(MainActivity main, boolean xtream, String name, String url, String user, String password) {
        tap(main, "Liste");
        tap(main, "Aggiungi una lista");
        tap(main, xtream ? "Account Xtream Codes" : "Link M3U / M3U8");
        type(main, "Nome della lista", name);
        type(main, xtream ? "Server" : "lista.m3u", url);
        if (xtream) { type(main, "Nome utente", user); type(main, "Password", password); }
        tap(main, "Collega");
        // On a failed login the error dialog stays open, so this waits the full 15 s and returns,
        // leaving the dialog for the caller to read.
        waitFor(() -> main.getWindow().getDecorView() != null && !text(main).contains("Caricamento") && (dialog() == null || !dialog().isShowing()), 15_000);
        settle(200);
    }

    /** Clicks (or long-clicks) the view of the activity with this content description. */
    static void press(Activity activity, String description, boolean longPress) {
        for (View v : views(activity.getWindow().getDecorView(), View.class))
            if (v.getContentDescription() != null && v.getContentDescription().toString().equals(description)) {
                if (longPress) v.performLongClick(); else v.performClick();
                settle(50);
                return;
            }
        throw new AssertionError("Nessuna vista \"" + description + "\"");
    }

    /** Long-clicks the row that shows this text. */
    static void longTap(Activity activity, String label) {
        View v = find(activity.getWindow().getDecorView(), label);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        settle(50);
    }

    /** Answers the activity's last started request with a document URI. */
    static void answer(Activity activity, android.net.Uri uri) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        // Takes the pending startActivityForResult request and answers it with RESULT_OK and the
        // URI as data.
        android.content.Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, new android.content.Intent().setData(uri));
        settle(50);
    }

    /**
     * Exact trimmed matches win over substrings. Given "Elimina lista" and "Elimina", the label
     * "Elimina" picks the second, while "Liste" can still hit a longer text when no exact match
     * exists.
     */
    static TextView find(View root, String label) {
        List<TextView> all = views(root, TextView.class);
        for (TextView t : all) if (t.getText().toString().trim().equals(label)) return t;
        for (TextView t : all) if (t.getText().toString().contains(label)) return t;
        return null;
    }
}
