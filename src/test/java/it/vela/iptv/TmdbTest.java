/*
 * Follows TMDB from token entry to the player. A malformed token is refused, and a valid one
 * configures TMDB without being written as such into the vela_tmdb preferences. A film played from
 * an Xtream list then shows details served by TmdbServer. Each test opens its own IptvServer on a
 * free port and routes the TMDB API host before any activity starts.
 */
package it.vela.iptv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.IptvServer;
import standin.SecureFront;
import standin.TmdbServer;

@RunWith(RobolectricTestRunner.class)
public class TmdbTest {
    private IptvServer server;

    @Before public void start() throws Exception {
        Robo.app();
        server = new IptvServer("stubs/data/iptv.json", 0);
        SecureFront.route("api.themoviedb.org", new TmdbServer("stubs/data/tmdb.json"));
    }

    @After public void stop() { server.close(); }

    @Test public void tokenIsSavedAndAPlayedFilmShowsItsTmdbDetails() throws Exception {
        MainActivity main = Robo.ready();
        Robo.tap(main, "Liste");
        Robo.tap(main, "Configura TMDB");
        Robo.type(main, "API Read Access Token", "non-un-token");
        Robo.tap(main, "Salva");
        // The field that type returns still shows the error from the refused save, even though it
        // now holds a well-formed token.
        assertNotNull(Robo.type(main, "API Read Access Token", "0f1e2d3c4b5a69788796a5b4c3d2e1f0").getError());
        Robo.tap(main, "Salva");
        assertTrue(Robo.text(main).contains("TMDB configurato · metadati automatici"));
        // No value in vela_tmdb contains even the token's first 12 characters.
        assertFalse(main.getSharedPreferences("vela_tmdb", 0).getAll().toString().contains("0f1e2d3c4b5a"));

        // The list uses the server's own URL and credentials, so the library is filled from the
        // same data file.
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        Robo.tap(main, "Libreria");
        Robo.tap(main, "Il faro (2019)");
        Robo.waitFor(() -> Robo.dialogText().contains("Riproduci"), 10_000);
        Robo.tap(main, "▶  Riproduci");
        // Riproduci starts PlayerActivity, and the intent it sent is reused to build the player.
        Intent play = shadowOf(main).getNextStartedActivity();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        PlayerActivity player = controller.get();
        try {
            assertTrue(Robo.text(player), Robo.waitFor(() -> Robo.text(player).contains("La luce non si spegne mai."), 15_000));
            String info = Robo.text(player);
            // The rating appears with a decimal comma, "7,4".
            assertTrue(info, info.contains("Il faro") && info.contains("7,4") && info.contains("Un guardiano del faro resta isolato"));
        } finally {
            // Media3 keeps sessions in a static registry that outlives this test's app.
            controller.pause().stop().destroy();
        }
    }
}
