/*
 * Runs one start-up from splash to home and reports rather than asserts, so it fails only if a
 * step throws. The TMDB host is routed to TmdbServer and an IptvServer is opened before any
 * activity is built, so calls made during start-up reach them. MainActivity is built from the
 * intent SplashActivity left behind; then the screen text is printed and a composed screenshot is
 * written.
 */
package it.vela.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.IptvServer;
import standin.SecureFront;
import standin.TmdbServer;

/**
 * Starts the app under Robolectric as a launcher does (README): SplashActivity, then MainActivity
 * on the real VelaApp, with the stand-ins it talks to running; prints the screen and saves
 * target/start.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Start {
    @Test public void start() throws Exception {
        Robo.app();
        SecureFront.route("api.themoviedb.org", new TmdbServer("stubs/data/tmdb.json"));
        // Port 0 lets the system choose a free port; try-with-resources stops the server when the
        // run ends.
        try (IptvServer iptv = new IptvServer("stubs/data/iptv.json", 0)) {
            System.out.println("IPTV stand-in: " + iptv.url() + "/get.php?username=" + iptv.user() + "&password=" + iptv.password());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Robo.settle(1500);
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The waitFor result is ignored, so the text and screenshot are produced even if the
            // library does not load within 10 s.
            Robo.waitFor(() -> Robo.app().libraryLoaded, 10_000);
            Robo.settle(1000);
            System.out.println("=== MainActivity ===\n" + Robo.text(main));
            System.out.println("=== Dialog ===\n" + Robo.dialogText());
            // When a dialog is showing, its window is drawn over the main window; with no dialog
            // the two views are the same one.
            View screen = Robo.dialog() != null ? Robo.dialog().getWindow().getDecorView() : main.getWindow().getDecorView();
            View root = main.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            root.draw(canvas);
            if (screen != root) {
                // The dialog is centred by shifting it half the size difference; a 1000 px root
                // and an 800 px dialog shift it 100 px.
                canvas.translate((root.getWidth() - screen.getWidth()) / 2f, (root.getHeight() - screen.getHeight()) / 2f);
                screen.draw(canvas);
            }
            // The target folder must already exist relative to the working directory, or
            // FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screenshot: target/start.png");
        }
    }
}
