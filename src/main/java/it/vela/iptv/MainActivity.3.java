package it.vela.iptv;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private Library library;
    private final ExecutorService homeWorker = Executors.newSingleThreadExecutor();
    private String screen = "Home";
    private String kind = "live";
    private String query = "";
    private String group = "Tutti";
    private String sourceFilter = "";
    // Small access-ordered LRU cache of organized series catalogs, keyed by source ("*" = all sources).
    private final Map<String, SeriesOrganizer.Result> seriesCatalogCache = new LinkedHashMap<String, SeriesOrganizer.Result>(2,
            0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SeriesOrganizer.Result> entry) {
            // Holds at most two catalogs; because the map is access-ordered, adding a third evicts
            // whichever was least recently read or written.
            return size() > 2;
        }
    };

    private View sideAction(String iconName, String labelText, boolean selected, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.setPadding(d(11), 0, d(11), 0);

        TextView label = Ui.title(this, labelText, 12);
        label.setTextColor(selected ? Ui.BG : Ui.TEXT);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxWidth(d(112));
        // The label starts hidden and transparent; it is shown only while the row is focused or
        // just clicked.
        label.setVisibility(View.GONE);
        label.setAlpha(0f);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        CinemaIcon icon = new CinemaIcon(this, iconName, selected ? Ui.BG : Ui.ACCENT);
        row.addView(icon, new LinearLayout.LayoutParams(d(25), d(25)));
        Ui.focusable(row, selected ? Ui.ACCENT : Ui.CARD, 17);
        row.setContentDescription(labelText);

        final int collapsed = d(50);
        // Rows expand wider when tvExperience() is true, giving the label more room.
        final int expanded = d(tvExperience() ? 178 : 154);
        // The row starts at its collapsed width; animateSideAction changes only this width.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(collapsed, d(50));
		p.gravity = Gravity.RIGHT;
		p.setMargins(0, 0, 0, d(5)); row.setLayoutParams(p);

        row.setOnFocusChangeListener((view, focused) -> {
            // Cancels any running scale animation so fast focus changes do not stack.
            view.animate().cancel();
            view.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f).setDuration(90).start();
            view.setElevation(focused ? d(8) : 0);
            animateSideAction(row, label, focused, collapsed, expanded);
        });
        row.setOnClickListener(view -> {
            animateSideAction(row, label, true, collapsed, expanded);
            // Delays the action by 150 ms so the expansion is visible first, then collapses the
            // row at 900 ms whatever the action did.
            view.postDelayed(action, 150);
            view.postDelayed(() -> animateSideAction(row, label, false, collapsed, expanded), 900);
        });
        return row;
    }

    private void animateSideAction(View row, TextView label, boolean open, int collapsed, int expanded) {
        // The label is made visible before the width grows so it fades in while the row expands.
        if (open) {
            label.setVisibility(View.VISIBLE);
            label.animate().cancel();
            label.animate().alpha(1f).setDuration(130).start();
        }

        // Starts from the current width, so reversing direction mid-animation continues from where
        // the row is instead of jumping.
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

        // The label becomes GONE only when the fade finishes normally; if an open call cancels the
        // fade first, the end action does not run and the label stays visible.
        if (!open) {
            label.animate().cancel();
            label.animate().alpha(0f).setDuration(100).withEndAction(() ->
                    label.setVisibility(View.GONE)).start();
        }
    }

    private final class SearchField extends AppCompatEditText {
        SearchField() { super(MainActivity.this); }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back key events go to consumeKeyboardBack before the IME sees them; only if it
            // returns false does the default pre-IME handling run.
            return consumeKeyboardBack(event) || super.onKeyPreIme(keyCode, event);
        }
    }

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
        // Prefills the current query and puts the caret at the end so the user can keep typing.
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
        dialog.setOnDismissListener(item -> hideSearchKeyboard());
        // Same back-key handling as the field, applied at the dialog level.
        dialog.setOnKeyListener((item, keyCode, event) -> consumeKeyboardBack(event));
        // Button listeners are installed after show, replacing the builder's, so a click does not
        // dismiss the dialog automatically and each handler decides when to dismiss.
        dialog.setOnShowListener(item -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                query = input.getText().toString().trim();
                dialog.dismiss();
                render();
            });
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
            // Dialog windows can carry these flags, which stop the EditText from receiving the
            // soft keyboard; clearing them lets showKeyboard work.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            showKeyboard(input);
        });
        dialog.show();
    }

    // Incremented on every new search or dismissal so that late background results are discarded.
    private long homeSearchRequestId;

    private void showHomeSearch() {
        // With no sources there is nothing to search, so the user is sent to add a source.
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
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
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
        dialog.setOnDismissListener(item -> {
            homeSearchRequestId++;
            hideSearchKeyboard();
        });
        dialog.setOnKeyListener((item, keyCode, event) -> consumeKeyboardBack(event));
        dialog.setOnShowListener(item -> {
            Runnable submit = () -> {
                String needle = input.getText().toString().trim();
                // Empty input marks the field and leaves the dialog open; this works only because
                // the button listener is replaced after show.
                if (needle.isEmpty()) {
                    input.setError("Inserisci un titolo o un canale");
                    return;
                }
                // Each submit takes a new id, so a result that arrives after a newer search, or
                // after the dismiss listener has bumped the counter, fails the check on the UI
                // thread and is dropped.
                long requestId = ++homeSearchRequestId;
                status.setText("Ricerca in " + sourceName(sourceFilter) + "…");
                status.setTextColor(Ui.ACCENT);
                results.removeAllViews();
                ProgressBar progress = new ProgressBar(this);
                progress.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
                results.addView(progress, new LinearLayout.LayoutParams(-1, d(42)));
                hideSearchKeyboard();

                // Captures the filter now, so a later change to sourceFilter does not affect this
                // search or its status text.
                String scope = sourceFilter;
                ArrayList<Channel> snapshot;
                // Copies the channel list under the library lock so the worker iterates a private
                // snapshot while the library may change.
                synchronized (library) {
                    snapshot = new ArrayList<>(library.channels);
                }
                // The single-thread worker runs searches one at a time in submit order; the
                // results are capped at 60.
                homeWorker.execute(() -> {
                    List<Channel> found = HomeSearch.find(snapshot, scope, needle, 60);
                    runOnUiThread(() -> {
                        // Drops stale results and results for a dialog that is no longer on
                        // screen; only the latest search may fill the list.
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
            // Any kind other than "live" or "series" is labelled as a film.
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
                // Invalidates any search still running before the dialog closes and the item
                // opens.
                homeSearchRequestId++;
                dialog.dismiss();
                open(item);
            });
            results.addView(row);
        }
    }

    private View categoryRail() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout rail = Ui.column(this); rail.setPadding(d(12), d(8), d(8), d(14)); rail.setBackgroundColor(0xff0f1927); scroll.addView(rail);
        TextView heading = Ui.text(this, "CATEGORIE", 10, Ui.ACCENT); rail.addView(heading); Ui.space(rail, 9);
        ArrayList<String> items = new ArrayList<>(); items.add("Tutti");
        // Case-insensitive set: groups that differ only in letter case collapse into one entry,
        // kept in the spelling first added, and are sorted alphabetically after the fixed "Tutti"
        // entry.
        TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (screen.equals("Libreria") && kind.equals("series")) {
            // Uses the same key convention as the cache: "*" when no source filter is active.
            String key = sourceFilter.isEmpty() ? "*" : sourceFilter;
            SeriesOrganizer.Result organized;
            // An access-ordered LinkedHashMap reorders itself on get(), so even this read changes
            // the map and needs the lock.
            synchronized (seriesCatalogCache) { organized = seriesCatalogCache.get(key); }
            // On a cache miss the rail shows only "Tutti"; it does not organize the series here.
            if (organized != null) {
                for (Channel item : organized.series) if (!item.group.isEmpty()) groups.add(item.group);
            }
        } else synchronized (library) {
            for (Channel item : library.channels) if (item.kind.equals(kind)
                    && (sourceFilter.isEmpty() || item.playlist.equals(sourceFilter))
                    && !item.group.isEmpty()) groups.add(item.group);
        }
        items.addAll(groups);
        for (String item : items) {
            // A filled dot and brighter text mark the group currently selected; "Tutti" stands for
            // no group filter.
            boolean selectedGroup = group.equals(item); TextView button = Ui.text(this, (selectedGroup ? "●  " : "○  ") + item, 12, selectedGroup ? Ui.TEXT : Ui.MUTED);
            button.setGravity(Gravity.CENTER_VERTICAL); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END); button.setPadding(d(12), 0, d(8), 0); Ui.focusable(button, selectedGroup ? 0xff26384b : 0xff0f1927, 11);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, d(44)); params.setMargins(0, 0, 0, d(5)); rail.addView(button, params);
            button.setOnClickListener(view -> { group = item; render(); });
        }
        return scroll;
    }

}
