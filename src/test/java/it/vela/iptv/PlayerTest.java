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

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private IptvServer server;

    @Before public void start() throws Exception { Robo.app(); server = new IptvServer("stubs/data/iptv.json", 0); }

    @After public void stop() { server.close(); }

    static Player player(PlayerActivity activity) throws Exception {
        Field f = PlayerActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(activity);
    }

    private PlayerActivity open(MainActivity main, String name, ActivityController<?>[] keep) {
        Robo.tap(main, name);
        if (Robo.waitFor(() -> Robo.dialogText().contains("Riproduci"), 3_000)) Robo.tap(main, "▶  Riproduci");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        keep[0] = controller;
        return controller.get();
    }

    @Test public void filmPlaysSavesProgressOffersResumeAndAFailingLiveIsRetried() throws Exception {
        MainActivity main = Robo.ready();
        Robo.addList(main, true, "Xtream", server.url(), server.user(), server.password());
        Robo.tap(main, "Libreria");
        ActivityController<?>[] controller = new ActivityController<?>[1];
        PlayerActivity film = open(main, "Rotta a sud", controller);
        assertTrue(Robo.waitFor(() -> { try { return player(film).getPlaybackState() == Player.STATE_READY; } catch (Exception e) { return false; } }, 15_000));
        assertTrue(player(film).isPlaying());
        assertEquals(90_000, player(film).getDuration());
        Robo.waitFor(() -> { try { return player(film).getCurrentPosition() > 8_000; } catch (Exception e) { return false; } }, 20_000);
        controller[0].pause().stop().destroy();
        Robo.tap(main, "Rotta a sud");
        assertTrue(Robo.dialogText(), Robo.waitFor(() -> Robo.dialogText().contains("▶  Continua da 0:08"), 5_000));
        Robo.tap(main, "Chiudi");

        Robo.tap(main, "Dirette");
        PlayerActivity live = open(main, "Regata Live", controller);
        assertTrue(Robo.waitFor(() -> Robo.text(live).contains("Riprovo tra 2 s (1/5)"), 15_000));
        assertTrue(Robo.waitFor(() -> Robo.text(live).contains("Riprovo tra 4 s (2/5)"), 15_000));
        assertTrue(server.hits.get("/live/mario/vela2026/202.ts") >= 2);
    }
}
