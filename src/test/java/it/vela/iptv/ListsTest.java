/*
 * Drives MainActivity's list screens under Robolectric against an IptvServer built from
 * stubs/data/iptv.json, then checks what lands in app.library and on screen. Each test starts with
 * Robo.ready() and adds lists the way a user does: it taps labels, types into fields found by
 * their hint and answers document pickers. It then asserts on screen text, dialogs, toasts,
 * per-kind channel counts and stored files. A new server is created before each test and closed
 * after it.
 */
package it.vela.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private IptvServer server;
    private VelaApp app;

    /**
     * Robo.app() is called first so the keystore hook is installed before the application is used.
     */
    @Before public void start() throws Exception { app = Robo.app(); server = new IptvServer("stubs/data/iptv.json", 0); }

    @After public void stop() { server.close(); }

    /**
     * Builds the server's get.php playlist URL with its own credentials. It serves both as an M3U
     * link to type into the form and as the source of raw playlist bytes in
     * fileListThroughContentUri.
     */
    private String m3u() { return server.url() + "/get.php?username=" + server.user() + "&password=" + server.password() + "&type=m3u_plus"; }

    /**
     * Returns the first source. Tests call it when a single list is expected, or when the list
     * added first is the one they mean.
     */
    private Library.Source only() { return app.library.sources.get(0); }

    @Test public void m3uLinkFillsDiretteAndTheFormRefusesBadInput() {
        MainActivity main = Robo.ready();
        Robo.tap(main, "Liste");
        Robo.tap(main, "Aggiungi una lista");
        Robo.tap(main, "Link M3U / M3U8");
        Robo.type(main, "lista.m3u", m3u());
        Robo.tap(main, "Collega");
        // The first Collega ran with an empty name. Robo.type returns the name field, so its error
        // can be read here while the name is being filled in for the next attempt.
        assertEquals("Scegli un nome", Robo.type(main, "Nome della lista", "Casa").getError().toString());
        Robo.type(main, "lista.m3u", "ftp://server/lista");
        Robo.tap(main, "Collega");
        // An ftp URL must be refused with an error that mentions http. The valid link is typed
        // back in before the next Collega.
        assertTrue(Robo.type(main, "lista.m3u", m3u()).getError().toString().contains("http"));
        Robo.tap(main, "Collega");
        Robo.waitFor(() -> Robo.text(main).contains("Vela News"), 15_000);
        String screen = Robo.text(main);
        assertTrue(screen, screen.contains("Vela News") && screen.contains("Meteo Mare") && screen.contains("Vela Sport"));
        // The fixture playlist must give three entries of kind "vod" for this source.
        assertEquals(3, app.library.countKind(only().id, "vod"));
        Robo.tap(main, "Meteo Mare");
        // Robolectric does not start the next activity by itself, so PlayerActivity is built from
        // the intent that MainActivity queued.
        org.robolectric.android.controller.ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // server.agents maps each requested path to its User-Agent. This waits until the player
        // has actually requested the stream.
        Robo.waitFor(() -> server.agents.containsKey("/live/mario/vela2026/102.ts"), 10_000);
        player.pause().stop().destroy();
        // The player is destroyed before this check, so no later request can overwrite the
        // recorded agent.
        assertEquals("LagunaBox/2.1", server.agents.get("/live/mario/vela2026/102.ts"));
    }

    @Test public void xtreamAccountGivesLiveFilmsAndSeriesWithCategories() {
        MainActivity main = Robo.ready();
        Robo.addList(main, true, "Xtream", server.url(), server.user(), "sbagliata");
        // A wrong password must leave an explanatory dialog and save no source. The dialog is
        // dismissed before the retry with the correct password.
        assertTrue(Robo.dialogText(), Robo.dialogText().contains("rifiutato l'accesso"));
        assertTrue(app.library.sources.isEmpty());
        Robo.tap(main, "Ho capito");
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        String id = only().id;
        assertEquals(5, app.library.countKind(id, "live"));
        assertEquals(3, app.library.countKind(id, "vod"));
        assertEquals(1, app.library.countKind(id, "series"));
        Channel film = null;
        // Keeps the last channel with that name. If none exists, film stays null and the next line
        // fails.
        for (Channel c : app.library.channels) if (c.name.equals("Rotta a sud")) film = c;
        assertEquals("Avventura", film.group);
        // Film URLs are built under /movie/<user>/ on the account's server.
        assertTrue(film.url.startsWith(server.url() + "/movie/mario/"));
        assertTrue(only().epg.contains("/xmltv.php?username=mario"));
    }

    @Test public void fileListThroughContentUri() throws Exception {
        MainActivity main = Robo.ready();
        Uri uri = Uri.parse("content://it.vela.test/lista.m3u");
        // The playlist is fetched over HTTP here and registered with the shadow content resolver,
        // so the app's import reads it only through the content URI.
        try (InputStream in = new java.net.URL(m3u()).openStream()) {
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(in.readAllBytes()));
        }
        Robo.tap(main, "Liste");
        Robo.tap(main, "Aggiungi una lista");
        Robo.tap(main, "File M3U dal dispositivo");
        // Delivers the URI as the result of the document picker that the tap opened.
        Robo.answer(main, uri);
        assertTrue(Robo.waitFor(() -> Robo.text(main).contains("Vela News"), 15_000));
        // A picked file is stored as type "file", and its URL is the content URI itself.
        assertEquals("file", only().type);
        assertEquals(uri.toString(), only().url);
    }

    @Test public void aggiornaReloadsAChangedList() throws Exception {
        MainActivity main = Robo.ready();
        Robo.addList(main, false, "Casa", m3u(), "", "");
        // Copies the fixture, adds one live channel with id 103, writes it to the cache dir and
        // points the server at it. The list on the device is still the old one until Aggiorna is
        // tapped.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/iptv.json").toPath()), "UTF-8"));
        data.getJSONArray("live").put(new JSONObject().put("id", 103).put("name", "Vela Cultura").put("category", "Notizie")
                .put("epg", "vela.cultura").put("programmes", new org.json.JSONArray().put("Documentario")));
        File changed = new File(app.getCacheDir(), "changed.json");
        Files.write(changed.toPath(), data.toString().getBytes("UTF-8"));
        server.load(changed.getPath());
        Robo.tap(main, "Liste");
        Robo.tap(main, "Aggiorna");
        assertTrue(Robo.waitFor(() -> Robo.text(main).contains("Vela Cultura"), 15_000));
        // Live count goes from the fixture's 5 to 6 only if Aggiorna fetched the playlist again.
        assertEquals(6, app.library.countKind(only().id, "live"));
    }

    @Test public void switchingListsReopensTheSavedCacheWithTheServerStopped() {
        MainActivity main = Robo.ready();
        Robo.addList(main, false, "Casa", m3u(), "", "");
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        String casa = app.library.sources.get(0).id;
        // Waits until Casa's cache exists, because the server is closed next and switching back
        // must then be served from that cache alone.
        assertTrue(Robo.waitFor(() -> app.library.hasSourceCache(casa), 10_000));
        server.close();
        Robo.tap(main, "Home");
        // After the second addList the Xtream list is active, so the list selector shows its name.
        Robo.tap(main, "LISTA  ·  Xtream");
        Robo.tap(main, "Casa");
        assertTrue(Robo.waitFor(() -> Robo.toast().contains("Lista attiva: Casa"), 15_000));
        assertTrue(app.library.sourceLoaded(casa));
        // Only the sum of live and series entries for Casa is checked against 5 + 3.
        assertEquals(5 + 3, app.library.countKind(casa, "live") + app.library.countKind(casa, "series"));
    }

    @Test public void deletingAListRemovesItsChannelsAndFavourites() {
        MainActivity main = Robo.ready();
        Robo.addList(main, false, "Casa", m3u(), "", "");
        // The favourite toggle is found by content description and clicked, not long-clicked.
        Robo.press(main, "Preferito: Vela News", false);
        assertEquals(1, app.library.favorites.size());
        String id = only().id;
        Robo.tap(main, "Liste");
        Robo.tap(main, "Gestisci");
        Robo.tap(main, "Elimina lista");
        // The confirmation dialog has both "Elimina lista" behind it and "Elimina" in it.
        // Robo.find prefers the exact label, so the confirm button is hit.
        Robo.tap(main, "Elimina");
        assertTrue(app.library.sources.isEmpty());
        assertTrue(app.library.favorites.isEmpty());
        // Deleting must also remove the source's cache, not only the in-memory entries.
        assertFalse(app.library.hasSourceCache(id));
        assertFalse(Robo.text(main).contains("Casa"));
    }

    @Test public void xtreamExpiryShowsOnTheListeCardAndM3uListsAreProbed() throws Exception {
        MainActivity main = Robo.ready();
        Robo.addList(main, false, "Casa", m3u(), "", "");
        // A freshly added M3U link has no EPG URL yet.
        assertTrue(only().epg.isEmpty());
        Robo.tap(main, "Liste");
        // Opening Liste probes the M3U source as an account on the same server. The expiry appears
        // on its card, and its EPG URL is filled with the server's xmltv.php.
        assertTrue(Robo.waitFor(() -> Robo.text(main).contains("Scade il 30 giugno 2027"), 10_000));
        assertTrue(only().epg.startsWith(server.url() + "/xmltv.php?username=mario"));
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        Robo.tap(main, "Liste");
        // sources.get(1) is the Xtream list added second; its stored expiry must be the instant
        // the server reports.
        assertEquals(java.time.Instant.parse("2027-06-30T22:00:00Z").toEpochMilli(), app.library.sources.get(1).expiresAt);
    }

    @Test public void favouritesAndRecentsSurviveARestart() throws Exception {
        MainActivity main = Robo.ready();
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        Robo.press(main, "Preferito: Meteo Mare", false);
        Robo.tap(main, "Vela News");
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A second Library over the same app reads back what the first one persisted. read() is
        // retried inside waitFor because the writes may not have finished yet.
        Library reopened = new Library(app);
        assertTrue(Robo.waitFor(() -> {
            try { reopened.read(only().id); } catch (Exception e) { return false; }
            return reopened.favorites.size() == 1 && reopened.recent.size() == 1;
        }, 10_000));
        Channel news = null;
        for (Channel c : reopened.channels) if (c.name.equals("Vela News")) news = c;
        // news stays null if the reopened library lacks the channel, and the check then fails with
        // an exception.
        assertTrue(reopened.recent.containsKey(news.key()));
        assertEquals("Meteo Mare", reopened.favoriteChannels(only().id).get(0).name);
        assertEquals(server.password(), reopened.sources.get(0).password);
        assertTrue(reopened.sources.get(0).epg.contains("password=" + server.password()));
        // The reopened source has the password, and its EPG URL embeds it, but library.json must
        // not contain it as plain text.
        assertFalse(new String(Files.readAllBytes(new File(app.getFilesDir(), "library.json").toPath()), "UTF-8").contains(server.password()));
    }

    @Test public void backupFromListeRestoresListsAndFavouritesAndRefusesAWrongPassword() throws Exception {
        MainActivity main = Robo.ready();
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        Robo.press(main, "Preferito: Vela News", false);
        Channel film = null;
        for (Channel c : app.library.channels) if (c.kind.equals("vod")) film = c;
        // Stores a playback position of 900_000 ms for a film so the restore can prove progress
        // was included in the backup.
        PlaybackProgress.save(app, film, 900_000, 3_600_000);
        Uri file = Uri.fromFile(new File(app.getCacheDir(), "backup.yuppi"));
        Robo.tap(main, "Liste");
        Robo.tap(main, "Crea backup");
        Robo.type(main, "Password del backup", "segreta1");
        Robo.tap(main, "Continua");
        // The backup destination is chosen by answering the document request with a file URI in
        // the cache dir.
        Robo.answer(main, file);
        boolean ok = Robo.waitFor(() -> Robo.toast().contains("Backup creato"), 10_000);
        assertTrue(ok);
        Robo.tap(main, "Gestisci");
        Robo.tap(main, "Elimina lista");
        Robo.tap(main, "Elimina");
        assertTrue(app.library.sources.isEmpty() && app.library.favorites.isEmpty());

        Robo.tap(main, "Ripristina");
        // First restore uses a wrong password: it must show an error dialog and add no source.
        Robo.type(main, "Password del backup", "sbagliata");
        Robo.tap(main, "Scegli file");
        Robo.answer(main, file);
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Password errata"), 10_000));
        assertTrue(app.library.sources.isEmpty());
        Robo.tap(main, "Ho capito");

        Robo.tap(main, "Ripristina");
        Robo.type(main, "Password del backup", "segreta1");
        Robo.tap(main, "Scegli file");
        Robo.answer(main, file);
        assertTrue(Robo.waitFor(() -> Robo.toast().contains("Backup ripristinato"), 10_000));
        assertEquals("Xtream", only().name);
        assertEquals(server.password(), only().password);
        assertEquals(1, app.library.favorites.size());
        // A successful restore brings back the list with its password, the favourite and the saved
        // position.
        assertEquals(900_000, PlaybackProgress.get(app, film).position);
    }
}
