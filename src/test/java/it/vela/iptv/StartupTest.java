/*
 * Drives the real activities through start-up: the splash hand-off, the terms dialog, the screen
 * shown when access was never granted, and tab navigation. Robo.grantAccess() and Terms.accept()
 * decide which of home, the terms dialog or the access screen appears. Each test therefore sets
 * only the ones its screen needs. The assertions match exact Italian UI strings, so a change of
 * wording breaks them.
 */
package it.vela.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before public void keystore() { Robo.app(); }

    @Test public void splashOpensMainOnceThenHomeRendersWhenLibraryIsReady() {
        // setup() takes the splash through create, start and resume; settling 1500 ms lets it
        // start MainActivity.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Robo.settle(1500);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A second poll finding nothing shows that MainActivity was started only once.
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());

        // Access and terms are both set before MainActivity is built; the other tests show that
        // without them the terms dialog or the access screen replaces home.
        Robo.grantAccess();
        Terms.accept(Robo.app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(Robo.waitFor(() -> Robo.text(main).contains("Benvenuto in YUPPI DU TV."), 10_000));
        // Once the welcome text is there, the loading message must be gone.
        assertFalse(Robo.text(main).contains("Caricamento in corso"));
    }

    @Test public void firstStartAsksForTermsAndAcceptingSavesThem() {
        Robo.grantAccess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Robo.waitFor(() -> Robo.dialogText().contains("Accetto e continua"), 10_000));
        // Showing the dialog records nothing; only the tap does.
        assertFalse(Terms.accepted(main));
        String shown = Robo.find(Robo.dialog().getWindow().getDecorView(), "TERMINI E CONDIZIONI").getText().toString();
        Robo.tap(main, "Accetto e continua");
        assertTrue(Terms.accepted(main));
        assertEquals(Terms.VERSION, Terms.acceptedVersion(main));
        // The exact text that was shown is stored alongside the accepted version.
        assertEquals(shown, main.getSharedPreferences("vela_terms", Context.MODE_PRIVATE).getString("accepted_text", ""));
    }

    @Test public void newInstallWithUnreachableLicenceServerShowsAccessScreen() {
        // Terms are accepted but access is never granted, so the screen shows the device MAC and
        // the purchase check instead of the first-list prompt.
        Terms.accept(Robo.app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.waitFor(() -> Robo.app().libraryLoaded, 10_000);
        Robo.settle(500);
        String screen = Robo.text(main);
        assertTrue(screen, screen.contains(WebPortal.deviceMac(main)));
        assertTrue(screen, screen.contains("Ho già acquistato · Verifica"));
        assertFalse(screen, screen.contains("Aggiungi la tua prima lista"));
    }

    @Test public void tabsRenderTheirScreenAndSoloTvIsSavedWithTheLastScreen() {
        // Only the last tab tapped is remembered: after Dirette and then Liste, last_screen is
        // "Liste".
        MainActivity main = Robo.ready();
        Robo.tap(main, "Dirette");
        assertTrue(Robo.text(main).contains("La tua TV, in diretta."));
        Robo.tap(main, "Liste");
        assertTrue(Robo.text(main).contains("Le tue liste."));
        // The toggle's label carries its state, so tapping the DISATTIVATA text flips it and the
        // label then reads ATTIVA.
        Robo.tap(main, "Modalità Solo TV  DISATTIVATA");
        assertTrue(Robo.text(main).contains("Modalità Solo TV  ATTIVA"));
        android.content.SharedPreferences ui = main.getSharedPreferences("vela_ui", Context.MODE_PRIVATE);
        assertTrue(ui.getBoolean("tv_mode", false));
        assertEquals("Liste", ui.getString("last_screen", ""));
    }
}
