package it.vela.iptv;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private WebPortal.Access access;
    private Library library;
    private Library.Source pendingFile;
    /**
     * worker and guideWorker are separate single-thread queues. Tasks on each run one at a time in
     * submission order, and a slow guide download never delays registration or sync jobs.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String sourceFilter = "";
    private boolean busy = true;
    private boolean termsShown = false;

    /**
     * Asks for the parental PIN and runs onUnlocked on the UI thread, only after
     * ParentalControl.verify accepts it. Cancel simply closes without calling it.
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
        // The positive button was created with a null listener and is rebound here, once the
        // dialog is shown, so that a wrong PIN keeps the dialog open. A listener passed to the
        // builder would always dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!ParentalControl.verify(this, pin.getText().toString())) {
                pin.setError("PIN non corretto.");
                // A rejected PIN clears the field so the next attempt starts empty. onUnlocked
                // never runs on this path.
                pin.setText("");
                return;
            }
            dialog.dismiss();
            // Dismiss comes first, so any dialog opened by onUnlocked is not stacked under this
            // one.
            onUnlocked.run();
        }));
        dialog.show();
    }

    // ─── Metadati TMDB ───

    private void addTmdbSection(LinearLayout parent) {
        boolean configured = Tmdb.configured(this);
        boolean bundled = Tmdb.bundled();
        LinearLayout card = Ui.column(this);
        card.setPadding(d(18), d(16), d(18), d(16));
        card.setBackground(Ui.box(-15719629, d(18)));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_tmdb);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addView(logo, new LinearLayout.LayoutParams(d(58), d(42)));
        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.title(this, "Informazioni film e serie", 17));
        // The bundled state takes precedence in the label. The colour depends only on whether a
        // token is configured.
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
            // The chip label and highlight follow the configured state. "Rimuovi" is offered only
            // when a token exists.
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
        // As with the PIN dialog, Save is rebound after show so that an invalid token keeps the
        // dialog open. The exception message appears as the field error.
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

    private void openUrl(String url) {
        try {
            // Starting the intent throws when no app can handle a view link. This is reported
            // instead of crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            error("Nessun browser disponibile su questo dispositivo.");
        }
    }

    private void copyToClipboard(String label, String value, String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clipboard service can be missing, so copying is refused with a message instead.
        if (clipboard == null) {
            error("Copia non disponibile su questo dispositivo.");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        toast(message);
    }

    // ─── Footer e termini ───

    private View footerBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(d(14), 0, d(14), 0);
        TextView terms = Ui.text(this, "Termini e condizioni", 10, Ui.MUTED);
        terms.setGravity(Gravity.CENTER);
        terms.setSingleLine();
        Ui.focusable(terms, Ui.BG, 8);
        terms.setOnClickListener(v -> showTerms(false));
        // The two footer entries split the width 38/62, with the link ellipsized at the end when
        // too long.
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
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/")));
        } catch (Exception e) {
            error("Nessun browser disponibile su questo dispositivo.");
        }
    }

    private void showTermsIfNeeded() {
        if (!Terms.accepted(this)) showTerms(true);
    }

    /** Con {@code termsShown} a true chiede l'accettazione obbligatoria, altrimenti mostra i termini accettati. */
    private void showTerms(boolean termsShown) {
        // The mandatory terms dialog is opened at most once at a time. The read-only view (false)
        // can always be opened, and it clears the flag at 191.
        if (termsShown && this.termsShown) return;
        // The parameter shadows the field. This assignment records whether a mandatory dialog is
        // now up.
        this.termsShown = termsShown;
        LinearLayout body = Ui.column(this);
        body.setPadding(d(18), d(4), d(18), d(8));
        if (!termsShown) {
            // An empty accepted version means the terms have never been accepted. The status line
            // then turns muted instead of accent.
            String version = Terms.acceptedVersion(this);
            body.addView(Ui.text(this,
                    version.isEmpty() ? "Non ancora accettati"
                            : "Accettati il " + Terms.acceptedAt(this) + "  ·  versione " + version, 12,
                    version.isEmpty() ? Ui.MUTED : Ui.ACCENT));
            Ui.space(body, 12);
        }
        TextView text = Ui.text(this, termsShown
                ? "TERMINI E CONDIZIONI D'USO DI YUPPI DU TV\n\n"
                + "Ultimo aggiornamento: 20 settembre 2026\n\n"
                + "1. Funzione dell'app\n"
                + "YUPPI DU TV è un lettore multimediale che consente di organizzare e riprodurre, sul proprio dispositivo o su dispositivi compatibili, liste M3U/M3U8, account Xtream Codes e file forniti direttamente dall'utente. L'app può mostrare metadati, guida TV, locandine, descrizioni, trailer e informazioni tecniche quando tali dati sono resi disponibili dalla sorgente scelta dall'utente.\n\n"
                + "2. Nessun contenuto distribuito\n"
                + "YUPPI DU TV, ALDERWAY STUDIO e i suoi creatori o sviluppatori non forniscono, vendono, ospitano, ritrasmettono o distribuiscono canali televisivi, film, serie, programmi, playlist, credenziali, abbonamenti o altri contenuti audiovisivi. L'app viene fornita senza liste e senza contenuti.\n\n"
                + "3. Responsabilità dell'utente\n"
                + "L'utente è l'unico responsabile delle sorgenti inserite e dell'uso dell'app. Prima di aggiungere o riprodurre un contenuto deve verificare di possedere i diritti, le autorizzazioni o un abbonamento valido e deve rispettare le leggi applicabili, il diritto d'autore e le condizioni del proprio fornitore. Non è consentito usare l'app per accedere, condividere o diffondere contenuti in modo illecito o senza autorizzazione.\n\n"
                + "4. Servizi e dati di terzi\n"
                + "Disponibilità, qualità, classificazione, scadenza, guida TV, descrizioni, trailer e funzionamento dei flussi dipendono dai server e dai dati di terzi. ALDERWAY STUDIO non controlla tali servizi e non garantisce che siano completi, corretti, continui o sempre raggiungibili. I collegamenti esterni, incluso YouTube, e le funzioni Cast, DLNA o mirroring sono soggetti ai rispettivi dispositivi e servizi.\n\n"
                + "5. Limitazione di responsabilità\n"
                + "Nei limiti consentiti dalla legge, ALDERWAY STUDIO, i suoi creatori e sviluppatori non rispondono dell'uso improprio o illecito dell'app, dei contenuti o delle sorgenti scelti dall'utente, di interruzioni dei servizi di terzi, incompatibilità, perdita di dati o altri danni derivanti dall'uso dell'app. Questa clausola non limita i diritti inderogabili riconosciuti al consumatore dalla legge applicabile.\n\n"
                + "6. Account, dispositivi e dati\n"
                + "Per offrire trial, attivazioni e gestione Web, il servizio tratta il MAC YUPPI generato dall'app, stato della licenza, playlist configurate, indirizzo email e nome forniti per l'account. Le credenziali delle playlist vengono usate soltanto per consegnarle ai dispositivi associati. L'utente deve proteggere password e codice di associazione. Cronologia, preferiti e avanzamento restano sul dispositivo.\n\n"
                + "7. Trial e licenza\n"
                + "Ogni nuova installazione idonea include un periodo di prova di 30 giorni calcolato dal server. Alla scadenza è necessaria una licenza per il singolo dispositivo. Prezzo, durata e condizioni applicabili sono mostrati nel portale prima dell'acquisto. L'acquisto abilita soltanto le funzioni del player e non comprende contenuti, canali o abbonamenti IPTV.\n\n"
                + "8. Accettazione e modifiche\n"
                + "Selezionando «Accetto e continua», l'utente dichiara di aver letto e accettato questi termini. La versione e il testo accettati restano consultabili nell'app. In caso di modifica sostanziale potrà essere richiesta una nuova accettazione. Se non si accettano i termini, non è possibile usare YUPPI DU TV.\n\n"
                + "Per informazioni: https://vendor.example/"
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
        if (termsShown) {
            builder.setPositiveButton("Accetto e continua", (d, w) -> {
                Terms.accept(this);
                // The flag is cleared before render() so that a render that calls
                // showTermsIfNeeded sees the terms as accepted and does not reopen them.
                this.termsShown = false;
                render();
                toast("Termini e condizioni accettati.");
                // A source is activated only after acceptance, and only when the current access
                // allows use.
                if (access.allowed) ensureActiveSource();
                // The update check is deferred 1200 ms so it starts after the dialog has closed
                // and the UI has re-rendered.
                mainHandler.postDelayed(() -> FireTvUpdater.check(this), 1200L);
            }).setNegativeButton("Esci", (d, w) -> finishAffinity());
        } else {
            builder.setPositiveButton("Chiudi", null)
                    .setNeutralButton("Sito ALDERWAY STUDIO", (d, w) -> openWebsite());
        }
        AlertDialog dialog = builder.create();
        // The mandatory dialog cannot be cancelled with Back. It closes only through "Accetto e
        // continua" or "Esci". Both variants ignore touches outside.
        dialog.setCancelable(!termsShown);
        dialog.setCanceledOnTouchOutside(false);
        // Any dismissal, including the accept and exit buttons, releases the guard, so
        // showTermsIfNeeded can ask again if the terms are still not accepted.
        dialog.setOnDismissListener(d -> {
            if (termsShown) this.termsShown = false;
        });
        dialog.show();
    }

    // ─── Gestione sorgenti ───

    private void manage(Library.Source source) {
        new AlertDialog.Builder(this).setTitle(source.name)
                .setItems(new String[]{"Rinomina", "Guida aggiuntiva del provider (opzionale)", "Elimina lista"},
                        (d, index) -> {
                            // Item 2 deletes after a confirmation. Items 0 (rename) and 1 (extra
                            // guide URL) share the edit dialog below.
                            if (index == 2) {
                                new AlertDialog.Builder(this).setTitle("Eliminare " + source.name + "?")
                                        .setMessage("La lista e i relativi preferiti saranno rimossi dal dispositivo.")
                                        .setPositiveButton("Elimina", (confirm, w) -> {
                                            // The removal holds the library's monitor, the same
                                            // lock that other code synchronizing on library uses.
                                            synchronized (library) { library.remove(source); }
                                            clearSeriesCatalog();
                                            // A filter pointing at the deleted source is reset
                                            // before validation, so the list does not stay
                                            // filtered on a missing id.
                                            if (sourceFilter.equals(source.id)) sourceFilter = "";
                                            validateSourceFilter();
                                            persist();
                                            render();
                                            ensureActiveSource();
                                        }).setNegativeButton("Annulla", null).show();
                                return;
                            }
                            EditText edit = input(index == 0 ? "Nome della lista" : "URL XMLTV opzionale", false);
                            edit.setText(index == 0 ? source.name : source.epg);
                            new AlertDialog.Builder(this).setTitle(index == 0 ? "Rinomina lista" : "Guida aggiuntiva")
                                    .setView(edit)
                                    .setMessage(index == 0 ? null
                                            : "Le guide italiane sono già integrate. Inserisci qui soltanto l’eventuale guida privata del provider.")
                                    .setPositiveButton("Salva", (c, w) -> {
                                        String value = edit.getText().toString().trim();
                                        // An empty name is ignored. The dialog still closes, and
                                        // nothing is saved.
                                        if (index == 0) { if (value.isEmpty()) return; source.name = value; }
                                        else {
                                            try {
                                                // An empty URL is allowed and clears the extra
                                                // guide. A non-empty URL must pass validUrl, and a
                                                // failure shows its message and saves nothing.
                                                if (!value.isEmpty()) Provider.validUrl(value);
                                                source.epg = value;
                                            } catch (Exception e) { error(e.getMessage()); return; }
                                        }
                                        persist(); render();
                                        // The guide loads on its own single thread, so it never
                                        // queues behind jobs on worker.
                                        if (index == 1) guideWorker.execute(() -> loadGuide(source));
                                    }).setNegativeButton("Annulla", null).show();
                        }).show();
    }

    private void addSource() {
        // Adding is blocked while busy. busy starts true, so the menu does nothing until it is
        // cleared.
        if (busy) return;
        new AlertDialog.Builder(this).setTitle("Aggiungi la tua lista")
                .setItems(new String[]{"Carica dal Web · MAC YUPPI", "Link M3U / M3U8", "Account Xtream Codes", "File M3U dal dispositivo"}, (d, which) -> {
                    if (which == 0) showWebPortal();
                    else if (which == 3) {
                        // The new file source is kept in pendingFile while the picker runs, with a
                        // default name and type "file".
                        pendingFile = new Library.Source();
                        pendingFile.type = "file";
                        pendingFile.name = "La mia lista";
                        pickFile();
                    } else sourceForm(which == 2);
                }).setNegativeButton("Annulla", null).show();
    }

    // ─── Portale Web YUPPI ───

    private void showWebPortal() {
        String mac = WebPortal.deviceMac(this);
        String claim = WebPortal.claimCode(this);
        // Registration runs off the UI thread, and failures are dropped silently. Its result
        // replaces access only later on the UI thread, so this dialog is built from the previous
        // value.
        worker.execute(() -> {
            try { WebPortal.Access local = WebPortal.register(this); runOnUiThread(() -> access = local); }
            catch (Exception ignored) { }
        });
        LinearLayout b = Ui.column(this); b.setPadding(d(18), d(8), d(18), d(8));
        b.addView(Ui.text(this, "Dal telefono o dal computer apri il portale. Usa MAC e codice per collegare questo dispositivo al tuo account:", 13, Ui.MUTED));
        Ui.space(b, 12);
        // access is null until some registration has succeeded. The nickname line and the summary
        // are then left out.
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
     * Builds the pairing link carrying the device MAC and claim code. Both are URI-encoded so that
     * characters such as ':' in the MAC stay inside the query values.
     */
    private String portalPairUrl(String mac, String code) {
        return "https://portal.vendor.example/?page=login&device=" + Uri.encode(mac) + "&code=" + Uri.encode(code);
    }
}
