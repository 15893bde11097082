/*
 * Plays items through PlayerActivity under Robolectric against an IptvServer and reads the Media3
 * Player out of the activity by reflection. open() taps an item as a user does, confirms the play
 * dialog if one appears, then builds PlayerActivity from the intent MainActivity started. Every
 * controller created this way is kept in players, so stop() can destroy any still alive before the
 * next test. The tests cover film playback and resume, retrying a failing live stream, and sending
 * a channel to a DLNA renderer.
 */
package it.vela.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.common.Player;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DlnaRenderer;
import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private IptvServer server;

    @Before public void start() throws Exception { Robo.app(); server = new IptvServer("stubs/data/iptv.json", 0); }

    private final java.util.List<ActivityController<PlayerActivity>> players = new java.util.ArrayList<>();

    @After public void stop() {
        // Media3 keeps sessions in a static registry: each player is closed before the next test.
        for (ActivityController<PlayerActivity> c : players) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        server.close();
    }

    /**
     * Reads the private field named "player". Renaming that field in PlayerActivity breaks every
     * test that uses this.
     */
    static Player player(PlayerActivity activity) throws Exception {
        Field f = PlayerActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(activity);
    }

    /** Opens the item as a user does and starts the player on the intent MainActivity sent. */
    private ActivityController<PlayerActivity> open(MainActivity main, String name) {
        Robo.tap(main, name);
        // Items that show a play dialog are confirmed. If none appears within 3 s, the tap is
        // taken to have started playback directly.
        if (Robo.waitFor(() -> Robo.dialogText().contains("Riproduci"), 3_000)) Robo.tap(main, "▶  Riproduci");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        players.add(controller);
        return controller;
    }

    @Test public void filmPlaysSavesProgressOffersResumeAndAFailingLiveIsRetried() throws Exception {
        MainActivity main = Robo.ready();
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        Robo.tap(main, "Libreria");
        ActivityController<PlayerActivity> controller = open(main, "Rotta a sud");
        PlayerActivity film = controller.get();
        assertTrue(Robo.waitFor(() -> { try { return player(film).getPlaybackState() == Player.STATE_READY; } catch (Exception e) { return false; } }, 15_000));
        assertTrue(player(film).isPlaying());
        assertEquals(90_000, player(film).getDuration());
        assertEquals("YuppiDuTV/0.1", server.agents.get("/movie/mario/vela2026/302.mp4"));
        // The result is not asserted. The position only has to pass 8 s so that progress is saved
        // when the activity is destroyed.
        Robo.waitFor(() -> { try { return player(film).getCurrentPosition() > 8_000; } catch (Exception e) { return false; } }, 20_000);
        controller.pause().stop().destroy();
        Robo.tap(main, "Rotta a sud");
        // The resume label is in m:ss, so the position at destruction must be between 8 000 and 8
        // 999 ms to read 0:08.
        assertTrue(Robo.dialogText(), Robo.waitFor(() -> Robo.dialogText().contains("▶  Continua da 0:08"), 5_000));
        Robo.tap(main, "↺  Riproduci dall’inizio");
        ActivityController<PlayerActivity> restart = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        players.add(restart);
        // Starting from the beginning must ignore the saved progress and begin under 1 s.
        assertTrue(player(restart.get()).getCurrentPosition() < 1_000);
        restart.pause().stop().destroy();

        Robo.tap(main, "Dirette");
        PlayerActivity live = open(main, "Regata Live").get();
        // This stream fails on the server, so the player must count down 2 s, then 4 s, each time
        // out of five attempts.
        assertTrue(Robo.waitFor(() -> Robo.text(live).contains("Riprovo tra 2 s (1/5)"), 15_000));
        assertTrue(Robo.waitFor(() -> Robo.text(live).contains("Riprovo tra 4 s (2/5)"), 15_000));
        // server.hits counts requests per path, which shows that the retries really reached the
        // server.
        assertTrue(server.hits.get("/live/mario/vela2026/202.ts") >= 2);
    }

    @Test public void guardaSullaTvFindsTheRendererAndSendsTheChannel() throws Exception {
        // SSDP multicast must stay on this machine: build/test.sh runs the tests in a namespace.
        assertTrue("Run through build/test.sh (network namespace)", System.getProperty("vela.netns") != null);
        // try-with-resources closes the renderer even when an assertion fails.
        try (DlnaRenderer tv = new DlnaRenderer("Salotto")) {
            MainActivity main = Robo.ready();
            Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
            PlayerActivity live = open(main, "Vela News").get();
            Robo.tap(live, "TV");
            Robo.tap(live, "Cerca Smart TV (DLNA / UPnP)");
            assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Salotto"), 10_000));
            Robo.tap(live, "Salotto");
            // The renderer records each command it receives. The channel URL must be set first,
            // then Play sent, and nothing else.
            assertTrue(Robo.waitFor(() -> tv.received.size() == 2, 10_000));
            assertEquals("SetAVTransportURI " + server.url() + "/live/mario/vela2026/101.ts", tv.received.get(0));
            assertEquals("Play", tv.received.get(1));
            assertTrue(Robo.waitFor(() -> Robo.text(live).contains("In riproduzione su Salotto"), 5_000));
        }
    }
}
