/*
 * Checks the self-update flow against an UpdateServer on the routed updates.example host. An offer
 * of 0.1.74 is prompted, downloaded, checked and handed to the installer as a content URI, while a
 * download whose bytes differ from the published file is refused. FireTvUpdater keeps lastCheck
 * and prompted in static fields, so each test resets them by reflection before MainActivity
 * starts.
 */
package it.vela.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SecureFront;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Repeats 23 bytes 4000 times, 92 000 bytes in all, the size the saved file must match.
     */
    private final byte[] apk = "PK-yuppi-0.1.74-fire-tv".repeat(4000).getBytes();
    private UpdateServer server;

    @Before public void start() throws Exception {
        Robo.app();
        server = new UpdateServer(75, "0.1.74", "Guida TV più veloce.", apk);
        SecureFront.route("updates.example", server);
        freshCheck();
    }

    /** The updater keeps its check state in static fields, which outlive one test's app. */
    private static void freshCheck() throws Exception {
        for (String name : new String[] { "lastCheck", "prompted" }) {
            Field f = FireTvUpdater.class.getDeclaredField(name);
            f.setAccessible(true);
            // prompted gets a Boolean false and lastCheck gets a Long 0.
            f.set(null, name.equals("prompted") ? (Object) false : (Object) 0L);
        }
    }

    @Test public void newerVersionIsDownloadedVerifiedAndInstalledThroughTheFileProvider() throws Exception {
        MainActivity main = Robo.ready();
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Aggiornamento disponibile"), 10_000));
        assertTrue(Robo.dialogText().contains("0.1.74"));
        Robo.tap(main, "Scarica e aggiorna");
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Autorizza l’aggiornamento"), 10_000));
        // pending_apk holds the path of the downloaded file.
        String pending = main.getSharedPreferences("fire_tv_updater", 0).getString("pending_apk", "");
        assertEquals(apk.length, new File(pending).length());

        // The install permission is granted only after the authorisation prompt; pausing and
        // resuming the activity that Robo holds then produces the install intent.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        Robo.tap(main, "Più tardi");
        Robo.controller.pause().resume();
        Robo.settle(800);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered as a FileProvider content URI with the package-archive MIME type, not
        // as a file path.
        assertEquals("content://it.vela.iptv.updates/updates/YUPPI-DU-TV-update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test public void aDownloadWhoseHashDoesNotMatchIsRefused() throws Exception {
        // The server now sends bytes other than those it publishes, so the integrity check fails
        // and pending_apk stays empty.
        server.damage("not-the-published-file".getBytes());
        MainActivity main = Robo.ready();
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Aggiornamento disponibile"), 10_000));
        Robo.tap(main, "Scarica e aggiorna");
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("controllo di integrità"), 10_000));
        assertTrue(Robo.dialogText().contains("Aggiornamento non riuscito"));
        assertEquals("", main.getSharedPreferences("fire_tv_updater", 0).getString("pending_apk", ""));
    }
}
