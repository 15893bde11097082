/*
 * Robolectric tests that drive MainActivity through the Robo helper against an IptvServer built
 * from the iptv.json fixture, after adding either an Xtream account or an M3U link from it. They
 * check the home, live, library, search, details, series, guide, parental PIN and web portal
 * screens mostly by the visible text. start gives every test a fresh app and server, and stop
 * closes the server. app.library is read directly to find channels and check the stored lists, and
 * steps that wait on the server use Robo.waitFor with timeouts.
 */
package it.vela.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IptvServer;

/** The catalogue jobs on a list loaded from the IPTV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private IptvServer server;
    private VelaApp app;

    @Before public void start() throws Exception { app = Robo.app(); server = new IptvServer("stubs/data/iptv.json", 0); }

    @After public void stop() { server.close(); }

    /**
     * true selects the account form, filled with the server's own URL and credentials.
     */
    private MainActivity withXtream() {
        MainActivity main = Robo.ready();
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        return main;
    }

    /**
     * Adds the M3U link with the credentials in its query, while the form's user and password stay
     * empty.
     */
    private MainActivity withM3u() {
        MainActivity main = Robo.ready();
        Robo.addList(main, false, "Casa", server.url() + "/get.php?username=mario&password=vela2026", "", "");
        return main;
    }

    /**
     * Searches only the channels of the loaded list and fails with the missing name.
     */
    private Channel named(String name) {
        for (Channel c : app.library.channels) if (c.name.equals(name)) return c;
        throw new AssertionError(name);
    }

    /**
     * Marks a favourite, opens a live channel, plays a film and records 20 of 90 seconds, then
     * expects the home screen to show favourites, continue watching, the channel and the film
     * count.
     */
    @Test public void homeShowsCountsRecentsFavouritesAndContinueWatching() {
        MainActivity main = withXtream();
        Robo.press(main, "Preferito: Meteo Mare", false);
        Robo.tap(main, "Vela Sport");
        Robo.tap(main, "Libreria");
        Robo.tap(main, "Rotta a sud");
        Robo.waitFor(() -> Robo.dialogText().contains("Riproduci"), 10_000);
        Robo.tap(main, "▶  Riproduci");
        PlaybackProgress.save(main, named("Rotta a sud"), 20_000, 90_000);
        Robo.tap(main, "Home");
        assertTrue(Robo.waitFor(() -> Robo.text(main).contains("I tuoi preferiti") && Robo.text(main).contains("Meteo Mare"), 10_000));
        String home = Robo.text(main);
        assertTrue(home, home.contains("CONTINUA A GUARDARE") && home.contains("Rotta a sud"));
        assertTrue(home, home.contains("Vela Sport"));
        assertTrue(home, home.contains("3 titoli") && home.contains("Film"));
    }

    @Test public void diretteFiltersByCategoryFavouritesAndSearch() {
        MainActivity main = withXtream();
        Robo.tap(main, "Categorie ⌄");
        Robo.tap(main, "Sport");
        String sport = Robo.text(main);
        assertTrue(sport, sport.contains("Vela Sport") && !sport.contains("Meteo Mare"));
        // Tapping the category again and choosing "Tutti" clears the filter before favourites are
        // tested.
        Robo.tap(main, "Sport");
        Robo.tap(main, "Tutti");
        Robo.press(main, "Preferito: Meteo Mare", false);
        Robo.tap(main, "☆  Preferiti");
        String favourites = Robo.text(main);
        assertTrue(favourites, favourites.contains("Meteo Mare") && !favourites.contains("Vela News"));
        // Turns the favourites filter off so the search runs over all live channels.
        Robo.tap(main, "☆  Preferiti");
        Robo.type(main, "Cerca un titolo o un canale", "news");
        Robo.settle(200);
        String found = Robo.text(main);
        assertTrue(found, found.contains("Vela News") && !found.contains("Vela Sport"));
    }

    /**
     * Uses the M3U list: films are shown in a grid, and the series view lists series without their
     * episodes.
     */
    @Test public void libreriaShowsAFilmGridAndTheSeriesCatalogueByCategory() {
        MainActivity main = withM3u();
        Robo.tap(main, "Libreria");
        Robo.tap(main, "Film");
        RecyclerView grid = Robo.views(main.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(Robo.text(main).contains("Il faro (2019)"));
        Robo.tap(main, "Serie");
        assertTrue(Robo.waitFor(() -> Robo.text(main).contains("Porto Sereno"), 10_000));
        // Episode names are not expected in the series catalogue.
        assertFalse(Robo.text(main).contains("S01E01"));
        Robo.tap(main, "Categorie ⌄");
        Robo.tap(main, "Drammi");
        assertTrue(Robo.waitFor(() -> Robo.text(main).contains("Porto Sereno"), 10_000));
        Robo.tap(main, "Film");
        Robo.tap(main, "Categorie ⌄");
        // Switching back to films keeps category filtering; the adventure category excludes the
        // other film.
        Robo.tap(main, "Avventura");
        String films = Robo.text(main);
        assertTrue(films, films.contains("Rotta a sud") && !films.contains("Il faro (2019)"));
    }

    /**
     * An empty query shows an error on the field, and results put the exact name "Sport" on its
     * own line before "Vela Sport".
     */
    @Test public void homeSearchRanksExactNamesFirstAndRefusesEmptyInput() {
        MainActivity main = withXtream();
        Robo.tap(main, "Home");
        Robo.tap(main, "Cerca dirette, film, serie o episodi");
        Robo.tap(main, "Cerca");
        assertEquals("Inserisci un titolo o un canale", Robo.type(main, "Titolo, canale o episodio", "sport").getError().toString());
        Robo.tap(main, "Cerca");
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("risultati nella lista"), 10_000));
        String results = Robo.dialogText();
        assertTrue(results, results.indexOf("\nSport\n") >= 0 && results.indexOf("\nSport\n") < results.indexOf("Vela Sport"));
    }

    @Test public void catalogueSearchDialogFiltersAndAzzeraClears() {
        // The tv_mode preference is committed before the activity starts, so the catalogue search
        // is opened through a dialog.
        app.getSharedPreferences("vela_ui", Context.MODE_PRIVATE).edit().putBoolean("tv_mode", true).commit();
        MainActivity main = withXtream();
        Robo.press(main, "Cerca", false);
        Robo.type(main, "Titolo o canale", "meteo");
        Robo.tap(main, "Cerca");
        String found = Robo.text(main);
        assertTrue(found, found.contains("Meteo Mare") && !found.contains("Vela News"));
        Robo.press(main, "Cerca", false);
        Robo.tap(main, "Azzera");
        assertTrue(Robo.text(main).contains("Vela News"));
    }

    /**
     * The film's plot comes from the server's info call, and the trailer button starts an activity
     * for the YouTube link built from the trailer key.
     */
    @Test public void filmDetailsComeFromTheServerWithTheTrailer() {
        MainActivity main = withXtream();
        Robo.tap(main, "Libreria");
        Robo.tap(main, "Rotta a sud");
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Tre amici attraversano il Mediterraneo"), 10_000));
        Robo.tap(main, "▶  Trailer su YouTube");
        assertEquals("https://www.youtube.com/watch?v=rottasud", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    /**
     * Opens a series with two seasons and three episodes and plays one from the second season.
     */
    @Test public void seriesSeasonsAndEpisodesFromTheServerAndOneIsPlayed() throws Exception {
        MainActivity main = withXtream();
        Robo.tap(main, "Libreria");
        Robo.tap(main, "Serie");
        Robo.tap(main, "Porto Sereno");
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("2 stagioni  ·  3 episodi"), 10_000));
        assertTrue(Robo.dialogText().contains("La tempesta"));
        Robo.tap(main, "Stagione 2");
        Robo.tap(main, "Il ritorno");
        Intent play = shadowOf(main).getNextStartedActivity();
        Channel episode = Library.channelFromJson(new org.json.JSONObject(play.getStringExtra("channel")));
        // The episode URL is built from the server URL, the series path, the account credentials
        // and the episode id with mp4.
        assertEquals(server.url() + "/series/mario/vela2026/401201.mp4", episode.url);
        // The episode keeps its series' key as parentKey, which lets progress on the episode
        // surface the series under continue watching.
        assertEquals(named("Porto Sereno").key(), episode.parentKey);
        PlaybackProgress.save(main, episode, 10_000, 90_000);
        Robo.tap(main, "Home");
        assertTrue(Robo.text(main), Robo.waitFor(() -> Robo.text(main).contains("CONTINUA A GUARDARE") && Robo.text(main).contains("Porto Sereno"), 10_000));
    }

    /**
     * Waits for the guide to load before the long press shows the now and next programmes.
     */
    @Test public void guideGivesLiveRowsNowAndNextAndLongPressShowsIt() {
        MainActivity main = withXtream();
        assertTrue(Robo.waitFor(() -> Robo.text(main).contains("Linea diretta"), 15_000));
        Robo.longTap(main, "Vela News");
        String guide = Robo.dialogText();
        assertTrue(guide, guide.contains("Vela News · Guida TV") && guide.contains("Telegiornale") && guide.contains("Rassegna stampa"));
    }

    /**
     * Saving fails first on mismatched PINs, then on a PIN that is too short, and only the
     * matching four-digit pair enables control.
     */
    @Test public void parentalPinProtectsRestrictedContent() {
        MainActivity main = withXtream();
        Robo.tap(main, "Liste");
        Robo.tap(main, "Configura PIN");
        Robo.type(main, "Nuovo PIN", "1234");
        Robo.type(main, "Ripeti il PIN", "4321");
        Robo.tap(main, "Salva");
        assertEquals("I PIN non coincidono.", Robo.type(main, "Ripeti il PIN", "123").getError().toString());
        Robo.type(main, "Nuovo PIN", "123");
        Robo.tap(main, "Salva");
        assertTrue(Robo.type(main, "Nuovo PIN", "1234").getError() != null);
        assertFalse(ParentalControl.configured(main));
        Robo.type(main, "Ripeti il PIN", "1234");
        Robo.tap(main, "Salva");
        assertTrue(ParentalControl.enabled(main));

        Robo.tap(main, "Libreria");
        Robo.tap(main, "Notte fonda");
        assertTrue(Robo.dialogText().contains("Contenuto protetto"));
        Robo.type(main, "PIN", "9999");
        Robo.tap(main, "Sblocca");
        // A wrong PIN leaves an error on the field; the right one unlocks the protected film's
        // details.
        assertEquals("PIN non corretto.", ((TextView) Robo.type(main, "PIN", "1234")).getError().toString());
        Robo.tap(main, "Sblocca");
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Un thriller notturno."), 10_000));
        Robo.tap(main, "Chiudi");

        Robo.tap(main, "Liste");
        // Disabling asks for the PIN, and control stays on until it is entered.
        Robo.tap(main, "Disattiva");
        assertTrue(ParentalControl.enabled(main));
        Robo.type(main, "PIN", "1234");
        Robo.tap(main, "Sblocca");
        assertFalse(ParentalControl.enabled(main));
    }

    /**
     * The portal dialog shows the device MAC and claim code, and the MAC is copied to the
     * clipboard.
     */
    @Test public void webPortalShowsAndCopiesTheCodesAndAnUnreachablePortalChangesNoList() {
        MainActivity main = withXtream();
        Robo.tap(main, "Liste");
        Robo.tap(main, "Aggiungi una lista");
        Robo.tap(main, "Carica dal Web · MAC YUPPI");
        String mac = WebPortal.deviceMac(main);
        assertTrue(Robo.dialogText().contains(mac) && Robo.dialogText().contains("CODICE  " + WebPortal.claimCode(main)));
        Robo.tap(main, "Copia MAC");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mac, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Robo.tap(main, "Chiudi");
        Robo.tap(main, "Aggiorna dal Web");
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Un momento…"), 15_000));
        // Refreshing from a portal that cannot be reached must leave the single Xtream list in
        // place.
        assertEquals(1, app.library.sources.size());
        assertEquals("Xtream", app.library.sources.get(0).name);
    }
}
