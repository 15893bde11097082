package it.vela.iptv;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Each executor runs its tasks one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    private Library library; private LinearLayout body;
    private WebPortal.Access access; private Epg epg;
    private String screen = "Home"; private boolean tvMode = false;
    private Library.Source pendingFile;
    /**
     * The password is held here until the document picker returns with request code 43 or 44.
     */
    private String backupPassword = "";
    private final Set<String> metadataRequested = new HashSet<>();
    private final Set<String> expiryFailed = new HashSet<>();
    private Channel returnSeries; private boolean returnToSeries;
    private int returnSeriesSeason = 1;
    /**
     * This is the end of the current parental unlock window; it is reset to 0 whenever the PIN or
     * the enabled state changes.
     */
    private long parentalUnlockedUntil;


    private TextView seriesAction(String label, Runnable action) {
        TextView b = Ui.title(this, label, 13); b.setGravity(Gravity.CENTER); b.setTextColor(Ui.BG);
        b.setPadding(d(10), d(9), d(10), d(9)); Ui.focusable(b, Ui.ACCENT, 13);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, d(46)); lp.setMargins(d(3), 0, d(3), 0);
        b.setOnClickListener(v -> action.run()); return b;
    }
    private void resumeChoice(Channel series, int season, Channel episode) {
        PlaybackProgress.State st = PlaybackProgress.get(this, episode);
        LinearLayout box = Ui.column(this); box.setPadding(d(18), d(5), d(18), d(8));
        // percent() is divided by 10 before display, so a value of 455 shows as 46%.
        box.addView(Ui.text(this, "Hai guardato " + clock(st.position) + " di " + clock(st.duration) + "  ·  " + Math.round(st.percent() / 10f) + "%", 12, Ui.MUTED));
        Ui.space(box, 10); box.addView(seriesProgress(st), new LinearLayout.LayoutParams(-1, d(6)));
        new AlertDialog.Builder(this).setTitle(SeriesOrganizer.episodeLabel(episode)).setView(box)
                .setPositiveButton("Continua", (d, w) -> playSeriesEpisode(series, season, episode, false))
                .setNegativeButton("Dall’inizio", (d, w) -> playSeriesEpisode(series, season, episode, true)).show();
    }
    private void playSeriesEpisode(Channel series, int season, Channel episode, boolean restart) {
        // The season is clamped to at least 1 for the return to the series screen.
        returnSeries = series; returnSeriesSeason = Math.max(1, season); returnToSeries = true;
        play(episode, restart);
    }
    private void trailer(Channel c) {
        String source = c.trailer.trim();
        // A full http(s) link is opened as is. Any other non-empty value is treated as a YouTube
        // video id, and an empty one falls back to a YouTube search by title.
        String url = source.startsWith("http://") || source.startsWith("https://") ? source
                : !source.isEmpty() ? "https://www.youtube.com/watch?v=" + Uri.encode(source)
                : "https://www.youtube.com/results?search_query=" + Uri.encode(c.name + " trailer ufficiale");
        // ACTION_VIEW throws when no app can handle the link, hence the catch.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { error("YouTube non è disponibile su questo dispositivo."); }
    }
    private void play(Channel c) { play(c, false); }
    private void play(Channel c, boolean fromBeginning) {
        // Without a valid licence, any pending return to the series screen is dropped so the
        // blocked attempt does not reopen it.
        if (access == null || !access.allowed) { returnToSeries = false; returnSeries = null; render(); toast("Verifica o attiva la licenza per continuare."); return; }
        try {
            // Progress is cleared before the player starts so it opens at the beginning.
            if (fromBeginning) PlaybackProgress.reset(this, c);
            library.markRecent(c); invalidateHomeData(); persist();
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("channel", Library.channelJson(c).toString());
            // Request code 42 identifies the player result; 43 and 44 are used for backup create
            // and restore.
            startActivityForResult(i, 42);
        } catch (Exception e) { returnToSeries = false; returnSeries = null; error("Impossibile aprire il contenuto."); }
    }
    private void guide(Channel c) {
        List<Epg.Programme> rows = epg.programmes(c);
        StringBuilder text = new StringBuilder();
        SimpleDateFormat f = new SimpleDateFormat("EEE HH:mm", Locale.ITALIAN);
        for (Epg.Programme row : rows) {
            text.append(f.format(new Date(row.start))).append(" – ").append(row.title).append("\n");
            if (!row.description.isEmpty()) text.append(row.description).append("\n");
            text.append("\n");
            // The check runs after each programme is appended, so the text can go slightly past
            // 12000 characters.
            if (text.length() > 12000) break;
        }
        new AlertDialog.Builder(this).setTitle(c.name + " · Guida TV")
                .setMessage(text.length() == 0 ? epg.hint(c) : text.toString())
                .setPositiveButton("Guarda", (d,w)->open(c)).setNeutralButton("Aggiorna guida", (d,w)->{
                    // The guide reload runs on its own executor so it does not wait behind
                    // metadata work. Nothing happens if the channel has no matching source.
                    Library.Source s = sourceFor(c); if (s != null) guideWorker.execute(() -> loadGuide(s));
                }).setNegativeButton("Chiudi", null).show();
    }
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
            // Expired sources are drawn in red; zero (no expiry) and negative (unknown) values
            // never count as expired.
            card.addView(Ui.text(this,expirationText(src),13,src.expiresAt>0&&src.expiresAt<System.currentTimeMillis()?0xFFFF7C88:Ui.TEXT));
            Ui.space(card,4);
            card.addView(Ui.text(this,"Aggiornata "+new SimpleDateFormat("dd MMM, HH:mm",Locale.ITALIAN).format(new Date(src.updated)),12,Ui.MUTED)); Ui.space(card,10);
            LinearLayout actions=new LinearLayout(this); actions.addView(chip("Aggiorna",false,()->{
                // File sources are refreshed by picking the file again; pendingFile records which
                // source the picked file belongs to.
                if (src.type.equals("file")) { pendingFile=src; pickFile(); } else importSource(src);
            })); actions.addView(chip("Gestisci",false,()->manage(src))); card.addView(actions);
            root.addView(card); Ui.space(root,12);
            // This is called on every redraw of the list; the metadataRequested check keeps it to
            // one probe per source.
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
    private String expirationText(Library.Source s) {
        // expiresAt holds epoch millis when positive. Zero means no expiry and a negative value
        // means unknown.
        if (s.expiresAt < 0) {
            if (s.type.equals("m3u")) return expiryFailed.contains(s.id) ? "Scadenza non restituita dal server" : "Rilevamento scadenza in corso…";
            return "Scadenza non fornita dal server";
        }
        if (s.expiresAt == 0) return "Nessuna scadenza";
        String formatted = new SimpleDateFormat("dd MMMM yyyy · HH:mm", Locale.ITALIAN).format(new Date(s.expiresAt));
        // Integer division truncates. With 2.5 days left, days is 2 and the text shows 3 giorni;
        // with under a day left it shows 1. The count appears only when under 31 full days remain.
        long diff = s.expiresAt - System.currentTimeMillis(), days = diff / 86400000L;
        if (s.expiresAt < System.currentTimeMillis()) return "Scaduta il " + formatted;
        return "Scade il " + formatted + (days < 31 ? "  ·  " + Math.max(1, days + 1) + " giorni" : "");
    }
    private void refreshMissingExpiry(Library.Source src) {
        // Only m3u sources are probed, and only once per activity: Set.add returns false for an id
        // already requested, so the render this task triggers does not start another probe.
        if (!src.type.equals("m3u") || !metadataRequested.add(src.id)) return;
        worker.execute(() -> {
            String info = ""; boolean changed;
            // The channel list is read under the library lock. The first channel of this source
            // with a /live/, /movie/ or /series/ path is the probe URL; if none matches, info
            // stays empty.
            synchronized(library) {
                for (Channel c : library.channels) if (c.playlist.equals(src.id) &&
                    (c.url.contains("/live/") || c.url.contains("/movie/") || c.url.contains("/series/"))) { info = c.url; break; }
            }
            changed = Provider.inferM3uEpg(src, info);
            // An expiry that is already known counts as resolved, so refreshM3uExpiry runs only
            // while expiresAt is negative; any resolved expiry also marks the state for saving.
            boolean resolved = src.expiresAt >= 0 || Provider.refreshM3uExpiry(src, info); changed |= resolved;
            if (changed) try { library.saveState(); } catch (Exception ignored) {}
            // This switches expirationText from "in corso" to "non restituita" for this source.
            if (!resolved && src.expiresAt < 0) expiryFailed.add(src.id);
            // The list is redrawn only if the activity is still alive and the user is still on the
            // Liste screen.
            runOnUiThread(() -> { if (!isDestroyed() && screen.equals("Liste")) render(); });
        });
    }
    private void addViewingAndBackupSection(LinearLayout root) {
        LinearLayout box=Ui.column(this); box.setPadding(d(18),d(16),d(18),d(16)); box.setBackground(Ui.box(0xFF162334,d(18)));
        box.addView(Ui.title(this,"Esperienza e sicurezza",18)); Ui.space(box,6);
        box.addView(Ui.text(this,"Adatta l’interfaccia al telecomando e conserva una copia cifrata di liste, preferiti, cronologia e avanzamento.",12,Ui.MUTED)); Ui.space(box,12);
        LinearLayout mode=Ui.column(this); TextView modeTitle=Ui.title(this,"Modalità Solo TV  "+(tvMode?"ATTIVA":"DISATTIVATA"),15); modeTitle.setTextColor(tvMode?Ui.ACCENT:Ui.TEXT); mode.addView(modeTitle);
        mode.addView(Ui.text(this,"Elementi più grandi, menu laterale e apertura automatica dell’ultima sezione.",11,Ui.MUTED));
        Ui.focusable(mode,Ui.CARD,13); mode.setPadding(d(12),d(10),d(12),d(10));
        // The current screen is saved together with the mode, for reopening the last section.
        mode.setOnClickListener(v->{ tvMode=!tvMode; getSharedPreferences("vela_ui",0).edit().putBoolean("tv_mode",tvMode).putString("last_screen",screen).apply(); render(); });
        box.addView(mode,new LinearLayout.LayoutParams(-1,-2)); Ui.space(box,10);
        LinearLayout row=new LinearLayout(this); row.setWeightSum(2);
        TextView backup=Ui.button(this,"Crea backup",()->askBackupPassword(true)), restore=Ui.button(this,"Ripristina",()->askBackupPassword(false));
        LinearLayout.LayoutParams l1=new LinearLayout.LayoutParams(0,d(48),1f); l1.setMargins(0,0,d(5),0); LinearLayout.LayoutParams l2=new LinearLayout.LayoutParams(0,d(48),1f); l2.setMargins(d(5),0,0,0);
        row.addView(backup,l1); row.addView(restore,l2); box.addView(row); root.addView(box); Ui.space(root,14);
    }

    private void askBackupPassword(boolean create) {
        EditText input = input("Password del backup", true);
        LinearLayout box=Ui.column(this); box.setPadding(d(18),d(8),d(18),d(4)); box.addView(input); Ui.space(box,8);
        box.addView(Ui.text(this,create?"La password protegge credenziali, preferiti e avanzamento. Conservala: non può essere recuperata.":"Inserisci la password usata quando hai creato il backup.",12,Ui.MUTED));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(create?"Backup cifrato":"Ripristina backup").setView(box)
                .setPositiveButton(create?"Continua":"Scegli file",null).setNegativeButton("Annulla",null).create();
        // The positive button is rebound after showing so a short password keeps the dialog open;
        // the default handler would always dismiss it.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            // Backup passwords need at least 6 characters.
            String password=input.getText().toString(); if(password.length()<6){ input.setError("Almeno 6 caratteri"); return; }
            backupPassword=password; dialog.dismiss();
            Intent i=new Intent(create?Intent.ACTION_CREATE_DOCUMENT:Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/octet-stream");
            if(create) i.putExtra(Intent.EXTRA_TITLE,"YUPPI-DU-TV-backup.yuppi"); startActivityForResult(i, create?43:44);
        }));
        dialog.show();
    }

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
            // Toggling requires the current PIN and cancels any active unlock window.
            ParentalControl.setEnabled(this,!enabled); parentalUnlockedUntil=0; render(); toast(!enabled?"Controllo parentale attivato.":"Controllo parentale disattivato.");
        }))); row.addView(chip("Cambia PIN",false,this::configureParentalPin)); }
        box.addView(row); root.addView(box); Ui.space(root,18);
    }
    private void configureParentalPin() {
        if(ParentalControl.configured(this)) requestParentalPin("Verifica PIN","Inserisci il PIN attuale prima di cambiarlo.",this::showNewParentalPin);
        else showNewParentalPin();
    }
    private void showNewParentalPin() {
        // The previous state is read before setPin so that changing the PIN of a disabled control
        // leaves it disabled.
        boolean wasConfigured=ParentalControl.configured(this), wasEnabled=ParentalControl.enabled(this);
        LinearLayout box=Ui.column(this); box.setPadding(d(18),d(6),d(18),d(8));
        EditText first=pinInput("Nuovo PIN · 4-6 cifre"), second=pinInput("Ripeti il PIN"); box.addView(first); box.addView(second);
        box.addView(Ui.text(this,"Il PIN viene protetto con hash e sale e non è salvato in chiaro.",11,Ui.MUTED));
        AlertDialog d=new AlertDialog.Builder(this).setTitle("Imposta controllo parentale").setView(box)
                .setPositiveButton("Salva",null).setNegativeButton("Annulla",null).create();
        d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            String a=first.getText().toString(); if(!a.equals(second.getText().toString())){ second.setError("I PIN non coincidono."); return; }
            // Errors raised by setPin are shown on the first field, and the dialog stays open.
            try{ ParentalControl.setPin(this,a); if(wasConfigured&&!wasEnabled)ParentalControl.setEnabled(this,false); parentalUnlockedUntil=0; d.dismiss(); render(); toast(wasConfigured?"PIN aggiornato.":"Controllo parentale attivato.");}
            catch(Exception e){ first.setError(e.getMessage()); }
        })); d.show();
    }
    /**
     * Input is numeric and masked, and capped at 6 characters.
     */
    private EditText pinInput(String hint){ EditText e=input(hint,true); e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); e.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance()); e.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(6)}); e.setMaxEms(6); return e; }

}
