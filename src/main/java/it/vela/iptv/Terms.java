/*
 * Holds the terms text and its version, and records in private shared preferences which version
 * the user accepted, when they accepted it, and the exact text they were shown. accepted()
 * compares only the stored version with VERSION, so raising VERSION invalidates every earlier
 * acceptance while the old stored text stays readable through acceptedText(). Until accept() has
 * run, the three getters return only their empty-state defaults.
 */
package it.vela.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Terms are stored together with the exact accepted text of that app version. */
public final class Terms {
    /**
     * Preference file name; every accessor goes through prefs(), so all keys live in this one
     * file.
     */
    private static final String PREFS = "vela_terms";
    /**
     * Compared by exact string equality, so any change to this value counts as a new version that
     * needs a fresh acceptance.
     */
    public static final String VERSION = "1.2";
    public static final String WEBSITE = "https://vendor.example/";

    /**
     * WEBSITE is concatenated when the class loads, so the text saved by accept() includes it as
     * it was at that moment.
     */
    public static final String TEXT =
        "TERMINI E CONDIZIONI D'USO DI YUPPI DU TV\n\n" +
        "Ultimo aggiornamento: 20 settembre 2026\n\n" +
        "1. Funzione dell'app\n" +
        "YUPPI DU TV è un lettore multimediale che consente di organizzare e riprodurre, sul proprio dispositivo o su dispositivi compatibili, liste M3U/M3U8, account Xtream Codes e file forniti direttamente dall'utente. L'app può mostrare metadati, guida TV, locandine, descrizioni, trailer e informazioni tecniche quando tali dati sono resi disponibili dalla sorgente scelta dall'utente.\n\n" +
        "2. Nessun contenuto distribuito\n" +
        "YUPPI DU TV, ALDERWAY STUDIO e i suoi creatori o sviluppatori non forniscono, vendono, ospitano, ritrasmettono o distribuiscono canali televisivi, film, serie, programmi, playlist, credenziali, abbonamenti o altri contenuti audiovisivi. L'app viene fornita senza liste e senza contenuti.\n\n" +
        "3. Responsabilità dell'utente\n" +
        "L'utente è l'unico responsabile delle sorgenti inserite e dell'uso dell'app. Prima di aggiungere o riprodurre un contenuto deve verificare di possedere i diritti, le autorizzazioni o un abbonamento valido e deve rispettare le leggi applicabili, il diritto d'autore e le condizioni del proprio fornitore. Non è consentito usare l'app per accedere, condividere o diffondere contenuti in modo illecito o senza autorizzazione.\n\n" +
        "4. Servizi e dati di terzi\n" +
        "Disponibilità, qualità, classificazione, scadenza, guida TV, descrizioni, trailer e funzionamento dei flussi dipendono dai server e dai dati di terzi. ALDERWAY STUDIO non controlla tali servizi e non garantisce che siano completi, corretti, continui o sempre raggiungibili. I collegamenti esterni, incluso YouTube, e le funzioni Cast, DLNA o mirroring sono soggetti ai rispettivi dispositivi e servizi.\n\n" +
        "5. Limitazione di responsabilità\n" +
        "Nei limiti consentiti dalla legge, ALDERWAY STUDIO, i suoi creatori e sviluppatori non rispondono dell'uso improprio o illecito dell'app, dei contenuti o delle sorgenti scelti dall'utente, di interruzioni dei servizi di terzi, incompatibilità, perdita di dati o altri danni derivanti dall'uso dell'app. Questa clausola non limita i diritti inderogabili riconosciuti al consumatore dalla legge applicabile.\n\n" +
        "6. Account, dispositivi e dati\n" +
        "Per offrire trial, attivazioni e gestione Web, il servizio tratta il MAC YUPPI generato dall'app, stato della licenza, playlist configurate, indirizzo email e nome forniti per l'account. Le credenziali delle playlist vengono usate soltanto per consegnarle ai dispositivi associati. L'utente deve proteggere password e codice di associazione. Cronologia, preferiti e avanzamento restano sul dispositivo.\n\n" +
        "7. Trial e licenza\n" +
        "Ogni nuova installazione idonea include un periodo di prova di 30 giorni calcolato dal server. Alla scadenza è necessaria una licenza per il singolo dispositivo. Prezzo, durata e condizioni applicabili sono mostrati nel portale prima dell'acquisto. L'acquisto abilita soltanto le funzioni del player e non comprende contenuti, canali o abbonamenti IPTV.\n\n" +
        "8. Accettazione e modifiche\n" +
        "Selezionando «Accetto e continua», l'utente dichiara di aver letto e accettato questi termini. La versione e il testo accettati restano consultabili nell'app. In caso di modifica sostanziale potrà essere richiesta una nuova accettazione. Se non si accettano i termini, non è possibile usare YUPPI DU TV.\n\n" +
        "Per informazioni: " + WEBSITE;

    private Terms(){}
    /**
     * A missing key yields the default, which differs from VERSION, so a fresh install returns
     * false.
     */
    public static boolean accepted(Context c){ return VERSION.equals(prefs(c).getString("version", "")); }
    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so an
     * accepted() call right afterwards in the same process already returns true.
     */
    public static void accept(Context c){ prefs(c).edit().putString("version", VERSION).putLong("accepted_at", System.currentTimeMillis()).putString("accepted_text", TEXT).apply(); }
    /**
     * Returns an empty string until accept() has run.
     */
    public static String acceptedVersion(Context c){ return prefs(c).getString("version", ""); }
    /**
     * Falls back to the current TEXT when nothing is stored, so a screen showing the accepted
     * terms always has text, even before acceptance.
     */
    public static String acceptedText(Context c){ String stored = prefs(c).getString("accepted_text", ""); return stored.isEmpty() ? TEXT : stored; }
    /**
     * Zero is the missing-key default and means the terms were never accepted; otherwise the epoch
     * milliseconds are formatted with Italian month names in the device time zone, as day, full
     * month, year, then hour and minute.
     */
    public static String acceptedAt(Context c){ long ts=prefs(c).getLong("accepted_at",0); if(ts==0) return "Non ancora accettati"; return new SimpleDateFormat("dd MMMM yyyy · HH:mm", Locale.ITALIAN).format(new Date(ts)); }
    /**
     * Looked up on each call through the given Context rather than cached in a field.
     */
    private static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
}
