package it.vela.iptv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * A single thread makes registration calls run one after another, never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout body;
    private LinearLayout appHeader;
    private int catalogHeaderFullHeight;
    private int catalogTopFullHeight;
    private ValueAnimator catalogMorph;
    private RecyclerView recycler;

    private String screen = "Home";
    private WebPortal.Access access;
    private boolean accessChecking;
    private String kind = "live";
    private String query = "";
    private String group = "Tutti";
    private boolean onlyFavorites;
    private List<Channel> shown = new ArrayList<>();

    private void refreshAccess(boolean manual) {
        // Only one check runs at a time. The flag is cleared on the UI thread on both the success
        // and the failure path.
        if (accessChecking) return;
        accessChecking = true;
        worker.execute(() -> {
            try {
                WebPortal.Access loaded = WebPortal.register(MainActivity.this);
                runOnUiThread(() -> {
                    // The flag and access are updated before the destroyed check, so the state is
                    // consistent even if rendering is skipped.
                    accessChecking = false;
                    access = loaded;
                    if (isDestroyed()) return;
                    render();
                    // Sources are prepared only when access is allowed and the terms are accepted.
                    if (access.allowed && Terms.accepted(this)) ensureActiveSource();
                    if (manual) toast(access.allowed ? "Licenza aggiornata." : "Attivazione necessaria.");
                });
            } catch (Exception ignored) {
                // Any failure falls back to the cached access, so an offline device keeps whatever
                // access was last stored.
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
        // access.state is read only when no check is running.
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
        String section = screen.equals("Dirette") ? "DIRETTE" : (kind.equals("series") ? "SERIE" : "FILM");
        String activeSummary = section + "  ·  " + (group.equals("Tutti") ? "TUTTE LE CATEGORIE"
                : group.toUpperCase(Locale.ITALIAN));
        if (onlyFavorites) activeSummary += "  ·  PREFERITI";
        if (!query.trim().isEmpty()) activeSummary += "  ·  CERCA: “" + query.trim() + "”";
        TextView summary = Ui.text(this, activeSummary, 10, Ui.MUTED);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setPadding(0, d(7), d(72), d(3));
        // The summary starts hidden. It appears only when the catalog collapses in portrait.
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
        // The text is restored before the watcher is attached, so restoring it on render does not
        // trigger a second updateChannels.
        searchBox.setText(query);
        searchBox.setSelection(searchBox.length());
        prepareSearchInput(searchBox);
        controls.addView(searchBox, new LinearLayout.LayoutParams(-1, d(48)));
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Every keystroke updates query and re-filters the list.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Storing query here lets the text survive the next render, since the field is
                // rebuilt from it.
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
            // Switching between film and series resets the category, so a category chosen for one
            // kind does not carry over to the other.
            chips.addView(chip("Film", kind.equals("vod"), () -> { kind = "vod"; group = "Tutti"; render(); }));
            chips.addView(chip("Serie", kind.equals("series"), () -> { kind = "series"; group = "Tutti"; render(); }));
        }
        chips.addView(chip("☆  Preferiti", onlyFavorites, () -> { onlyFavorites = !onlyFavorites; render(); }));
        chips.addView(chip(group.equals("Tutti") ? "Categorie ⌄" : group, !group.equals("Tutti"), this::chooseGroup));
        chipsScroll.addView(chips);
        controls.addView(chipsScroll, new LinearLayout.LayoutParams(-1, d(44)));
        // This height must match fullHeight in setCatalogCompact, which animates controls between
        // it and 0.
        panel.addView(controls, new LinearLayout.LayoutParams(-1, d(104)));

        recycler = new RecyclerView(this);
        final int columns;
        LinearLayoutManager layoutManager;
        if (screen.equals("Libreria")) {
            columns = catalogColumns();
            GridLayoutManager gridManager = new GridLayoutManager(this, columns);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) {
                    // With nothing shown, every position spans all columns and fills a whole row.
                    // Otherwise each item takes one cell.
                    return shown.isEmpty() ? columns : 1;
                }
            });
            layoutManager = gridManager;
        } else {
            layoutManager = new LinearLayoutManager(this);
        }
        recycler.setLayoutManager(layoutManager);
        recycler.setClipToPadding(false);
        final int sidePadding = tvExperience() ? d(10) : d(22);
        recycler.setPadding(sidePadding, 0, d(22), d(12));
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
        // The side actions start in the same hidden pose that setCatalogCompact animates them back
        // to: transparent, shrunk and shifted right.
        sideActions.setAlpha(0f);
        sideActions.setScaleX(0.88f);
        sideActions.setScaleY(0.88f);
        sideActions.setTranslationX(d(72));
        sideActions.setVisibility(View.INVISIBLE);

        // A one-element array lets the anonymous listener flip the flag, since captured locals
        // must be effectively final. It tracks which state was last requested, so each transition
        // fires once.
        final boolean[] compact = {false};
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // A downward move of at least d(1) is needed, so tiny jitter does not collapse the
                // header.
                if (dy > d(1) && !compact[0]) {
                    compact[0] = true;
                    setCatalogCompact(true, panel, controls, summary, sideActions, rv);
                } else if (dy < 0 && compact[0] && !rv.canScrollVertically(-1)) {
                    compact[0] = false;
                    setCatalogCompact(false, panel, controls, summary, sideActions, rv);
                }
            }

            // A fling can stop at the top without a final upward onScrolled, so the idle state is
            // checked as well.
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

    private void setCatalogCompact(boolean compact,
                                   LinearLayout panel,
                                   LinearLayout controls,
                                   TextView summary,
                                   LinearLayout actions,
                                   RecyclerView recyclerView) {
        // Cancelling also runs the old animator's onAnimationEnd, which may hide controls, panel
        // or header. The visibility resets further down must therefore stay after this call.
        if (catalogMorph != null) catalogMorph.cancel();
        boolean horizontal = landscape();
        final int fullHeight = d(104);
        final int compactHeight = 0;
        // A negative height (MATCH_PARENT or WRAP_CONTENT) is clamped to 0 so the interpolation
        // starts from a real pixel value.
        final int startHeight = Math.max(0, controls.getLayoutParams().height);
        final int endHeight = compact ? compactHeight : fullHeight;
        if (horizontal) {
            // These heights are cached the first time and reused. A value of 0 or less means not
            // yet taken. The minimums cover a view that has not been laid out and reports 0.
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
        final int startPadding = recyclerView.getPaddingRight();
        // While compact, the right padding widens so list items clear the floating side actions.
        // For example it goes from d(22) to d(76), or d(94) on TV.
        final int endPadding = d(compact ? (tvExperience() ? 94 : 76) : 22);
        final int headerStartHeight = appHeader == null ? 0
                : Math.max(0, appHeader.getLayoutParams().height);
        // In portrait the header and panel keep their height, because the end value equals the
        // start value.
        final int headerEndHeight = horizontal ? (compact ? 0 : catalogHeaderFullHeight)
                : headerStartHeight;
        // If the panel has no fixed height yet (WRAP_CONTENT), its measured height is the starting
        // point.
        final int panelStartHeight = Math.max(0, panel.getLayoutParams().height > 0
                ? panel.getLayoutParams().height : panel.getHeight());
        final int panelEndHeight = horizontal ? (compact ? 0 : catalogTopFullHeight)
                : panelStartHeight;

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
            // ViewPropertyAnimator keeps the start delay between runs. This clears the 90 ms delay
            // left by a previous expand, so the fade-out starts at once.
            controls.animate().alpha(0f).translationY(-d(14)).scaleX(0.96f)
                .setStartDelay(0).setDuration(180).start();
        }

        catalogMorph = ValueAnimator.ofFloat(0f, 1f);
        catalogMorph.setDuration(horizontal ? 320 : 260);
        catalogMorph.setInterpolator(new DecelerateInterpolator());
        catalogMorph.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // This is a linear blend of start and end. For example, collapsing from d(104) to 0
            // gives half of d(104) at fraction 0.5.
            int height = Math.round(startHeight + (endHeight - startHeight) * fraction);
            ViewGroup.LayoutParams params = controls.getLayoutParams();
            params.height = height;
            controls.setLayoutParams(params);
            int padding = Math.round(startPadding + (endPadding - startPadding) * fraction);
            recyclerView.setPadding(d(tvExperience() ? 18 : 22), 0, padding, d(12));
            if (horizontal) {
                // chrome runs from 1 to 0 when collapsing and from 0 to 1 when expanding. It
                // drives both alpha and upward offset.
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
        catalogMorph.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // On collapse, views are set to GONE only here, after they have shrunk and faded.
                // Hiding them earlier would cut the animation.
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
        // Controls fade back in 90 ms after the height morph starts, so they appear into space
        // that is already opening.
        if (!compact) {
            controls.animate().alpha(1f).translationY(0f).scaleX(1f)
                    .setStartDelay(90).setDuration(220).start();
        }
    }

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

    private final class SearchField extends androidx.appcompat.widget.AppCompatEditText {
        SearchField() {
            super(MainActivity.this);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // consumeKeyboardBack gets the key before the input method. Only when it declines does
            // the default handling, such as closing the keyboard, run.
            return consumeKeyboardBack(event) || super.onKeyPreIme(keyCode, event);
        }
    }
}
