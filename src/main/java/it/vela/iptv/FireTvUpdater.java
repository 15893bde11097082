/*
 * Checks a remote JSON manifest for a newer version code, offers the update in a dialog, downloads
 * the APK to the app cache and hands it to the system installer. check() and download() each queue
 * their network work on one shared single-thread worker and return to the UI thread through
 * runOnUiThread for every dialog. The download is written to a ".part" file with a size cap and a
 * SHA-256 check, and is renamed only when complete. If the app may not install packages yet, the
 * APK path is saved in preferences, and a later resumePendingInstall() call starts the install
 * once permission is granted.
 */
package it.vela.iptv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Checks for Fire TV app updates, downloads the APK and starts its installation. */
final class FireTvUpdater {
    private static final String METADATA =
            "https://updates.example/downloads/fire-tv-version.json";
    /**
     * An apk_url from the manifest is accepted only when it uses https and its host equals this
     * value, compared without regard to case.
     */
    private static final String APK_HOST = "updates.example";
    /**
     * 250 MiB, which is 262,144,000 bytes. The limit is applied both to the declared
     * Content-Length and to the running byte count, because the header can be missing.
     */
    private static final long MAX_APK_BYTES = 250L * 1024L * 1024L;
    /**
     * One hour. check() skips any call made within this time of the last successful fetch.
     */
    private static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    private static final String PREFS = "fire_tv_updater";
    /**
     * Preference key holding the absolute path of a downloaded APK that is waiting for install
     * permission.
     */
    private static final String PENDING = "pending_apk";

    /**
     * Because there is one thread, a metadata check and a download never run at the same time, and
     * queued tasks run in submission order off the UI thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Lets only one check be queued or running at a time. It is cleared in check()'s finally
     * block.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean();
    /**
     * Time of the last successful fetch. Its initial 0 makes the first call pass the interval
     * test.
     */
    private static volatile long lastCheck;
    /**
     * Set when the update dialog is shown. Nothing in this class resets it, so after one prompt
     * check() returns at once, even if the user chose to be asked later.
     */
    private static volatile boolean prompted;

    private FireTvUpdater() {}

    static void check(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || prompted) return;
        // A failed fetch leaves lastCheck unchanged, so the next call after a failure is not held
        // back by the interval.
        if (System.currentTimeMillis() - lastCheck < CHECK_INTERVAL_MS) return;
        // The cheap early exits come before the compare-and-set, so throttled calls never touch
        // the flag.
        if (!CHECKING.compareAndSet(false, true)) return;

        WORKER.execute(() -> {
            try {
                Info info = fetch();
                // The time is stamped before the version comparison, so a result that is not newer
                // also waits the full hour before the next check.
                lastCheck = System.currentTimeMillis();
                // Example: a manifest version 42 against installed 41 goes on to the prompt; 41
                // against 41 returns here, and the finally block still clears CHECKING.
                if (!isNewer(info.versionCode, BuildConfig.VERSION_CODE)) return;
                activity.runOnUiThread(() -> {
                    // Checked again because the activity may have closed while the network request
                    // was running.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    prompted = true;
                    showAvailable(activity, info);
                });
            } catch (Exception ignored) {
                // Failures are ignored; lastCheck stays unchanged so a later call retries.
            } finally {
                CHECKING.set(false);
            }
        });
    }

    /**
     * Picks up an APK saved by requestInstall() after the user was sent to grant install
     * permission, for example when the activity comes back to the foreground.
     */
    static void resumePendingInstall(Activity activity) {
        // Returning while permission is still missing leaves the saved path in place for a later
        // call.
        if (activity.isFinishing() || activity.isDestroyed() || !canInstall(activity)) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        String path = prefs.getString(PENDING, "");
        if (path.isEmpty()) return;
        File file = new File(path);
        // The key is removed before the file is tested, so a stale or deleted path is tried only
        // once.
        prefs.edit().remove(PENDING).apply();
        if (file.isFile()) {
            // The install starts from a delayed post on the window's decor view, which runs it on
            // the UI thread.
            activity.getWindow().getDecorView().postDelayed(() -> install(activity, file), 500L);
        }
    }

    /**
     * Fetches and validates the manifest. A non-2xx status throws, the body is capped at 64 KiB,
     * and fields missing from the JSON come back as 0 or "" and then fail validation.
     */
    private static Info fetch() throws Exception {
        // The installed version and the current time are sent as query parameters, so every
        // request uses a distinct URL, together with the no-cache header.
        URL url = new URL(METADATA + "?installed=" + BuildConfig.VERSION_CODE
                + "&t=" + System.currentTimeMillis());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "YUPPI-DU-TV-Fire/" + BuildConfig.VERSION_NAME);
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status);
        }
        try (InputStream stream = connection.getInputStream()) {
            String body = readText(stream, 64 * 1024);
            JSONObject json = new JSONObject(body);
            Info info = new Info();
            // optInt gives 0 when the key is absent, which the versionCode <= 0 test below
            // rejects.
            info.versionCode = json.optInt("version_code");
            info.versionName = json.optString("version_name");
            info.apkUrl = json.optString("apk_url");
            info.sha256 = json.optString("sha256").toLowerCase(Locale.ROOT);
            info.notes = json.optString("notes");

            // An empty or malformed apk_url makes this constructor throw, so a missing download
            // URL also fails the fetch.
            URL apk = new URL(info.apkUrl);
            if (info.versionCode <= 0 || info.versionName.isEmpty()
                    || !apk.getProtocol().equals("https")
                    || !apk.getHost().equalsIgnoreCase(APK_HOST)) {
                throw new IOException("Metadati aggiornamento non validi");
            }
            // An empty hash passes here, and downloadFile then skips the integrity comparison.
            // Otherwise it must be exactly 64 lowercase hex characters, since it was lowercased
            // above.
            if (!info.sha256.isEmpty() && !info.sha256.matches("[0-9a-f]{64}")) {
                throw new IOException("Hash aggiornamento non valido");
            }
            return info;
        } finally {
            // Disconnects on parse and validation failures too. The non-2xx branch above
            // disconnects on its own before throwing.
            connection.disconnect();
        }
    }

    /**
     * Strictly greater, so an equal version code is never offered as an update.
     */
    static boolean isNewer(int candidateVersionCode, int installedVersionCode) {
        return candidateVersionCode > installedVersionCode;
    }

    /**
     * Only the positive button starts the download. "Più tardi" just closes the dialog, and
     * because prompted is already true, this process will not offer the update again.
     */
    private static void showAvailable(Activity activity, Info info) {
        String message = "È disponibile YUPPI DU TV " + info.versionName + " per Fire TV."
                + (info.notes.isEmpty() ? "" : "\n\n" + info.notes)
                + "\n\nL’installazione conserverà playlist, preferiti e cronologia.";
        new AlertDialog.Builder(activity)
                .setTitle("Aggiornamento disponibile")
                .setMessage(message)
                .setPositiveButton("Scarica e aggiorna", (dialog, button) -> download(activity, info))
                .setNegativeButton("Più tardi", null)
                .show();
    }

    /**
     * Builds the progress dialog on the UI thread, then queues the download on WORKER. If a check
     * is still running, the download waits behind it.
     */
    private static void download(Activity activity, Info info) {
        LinearLayout panel = Ui.column(activity);
        panel.setPadding(Ui.dp(activity, 22), Ui.dp(activity, 8), Ui.dp(activity, 22), Ui.dp(activity, 14));
        TextView status = Ui.text(activity, "Preparazione del download…", 13, Ui.TEXT);
        panel.addView(status);
        Ui.space(panel, 14);
        ProgressBar progress = new ProgressBar(activity,
                null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        // Stays indeterminate until the first progress update finds a known Content-Length.
        progress.setIndeterminate(true);
        panel.addView(progress, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 12)));
        Ui.space(panel, 8);
        TextView note = Ui.text(activity, "Non spegnere la Fire TV.", 11, Ui.MUTED);
        note.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(note);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Aggiornamento Fire TV")
                .setView(panel)
                .setCancelable(false)
                .create();
        dialog.show();

        WORKER.execute(() -> {
            File directory;
            File partial = null;
            File target = null;
            try {
                directory = new File(activity.getCacheDir(), "updates");
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("Cartella aggiornamenti non disponibile");
                }
                // Data goes to the ".part" file first, so the final name never holds a
                // half-written APK.
                partial = new File(directory, "YUPPI-DU-TV-update.apk.part");
                target = new File(directory, "YUPPI-DU-TV-update.apk");
                downloadFile(activity, info, partial, progress, status);
                // An APK left by an earlier download is deleted first, so the rename does not run
                // into it.
                if (target.exists() && !target.delete()) {
                    throw new IOException("Impossibile sostituire il download precedente");
                }
                if (!partial.renameTo(target)) {
                    throw new IOException("Impossibile completare il download");
                }
            } catch (Exception exception) {
                // Both files are deleted on any failure, including a failed hash check, so no
                // unverified APK is kept.
                if (target != null) target.delete();
                if (partial != null) partial.delete();
                activity.runOnUiThread(() -> {
                    if (dialog.isShowing()) dialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle("Aggiornamento non riuscito")
                            .setMessage("Non è stato possibile scaricare l’aggiornamento. "
                                    + "Controlla la connessione e riprova.\n\n"
                                    + exception.getMessage())
                            .setPositiveButton("Chiudi", null)
                            .show();
                });
                // Returning here keeps the success path below from running after the error dialog.
                return;
            }
            // Copied into a variable that is never reassigned so the lambda can capture it.
            File completed = target;
            activity.runOnUiThread(() -> {
                if (dialog.isShowing()) dialog.dismiss();
                requestInstall(activity, completed);
            });
        });
    }

    private static void downloadFile(
            Activity activity,
            Info info,
            File target,
            ProgressBar progress,
            TextView status
    ) throws Exception {
        // The version and a timestamp are appended to the manifest's URL.
        URL url = new URL(info.apkUrl + "?version=" + info.versionCode
                + "&t=" + System.currentTimeMillis());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        connection.setRequestProperty("User-Agent", "YUPPI-DU-TV-Fire/" + BuildConfig.VERSION_NAME);
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            throw new IOException("Server download " + responseCode);
        }
        // This is -1 when the server sends no length. The cap then rests on the running count
        // alone, and progress is shown in MB instead of percent.
        long total = connection.getContentLengthLong();
        if (total > MAX_APK_BYTES) {
            connection.disconnect();
            throw new IOException("File di aggiornamento troppo grande");
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long done = 0L;
        long lastUpdate = 0L;
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                done += read;
                // The check comes before the write, so a chunk that crosses the cap is never
                // written.
                if (done > MAX_APK_BYTES) throw new IOException("File di aggiornamento troppo grande");
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                long now = System.currentTimeMillis();
                // Throttle UI progress updates to one every 250 ms.
                if (now - lastUpdate > 250L) {
                    // Copied because done keeps changing while the posted task waits for the UI
                    // thread.
                    final long snapshot = done;
                    lastUpdate = now;
                    activity.runOnUiThread(() -> {
                        if (total > 0) {
                            progress.setIndeterminate(false);
                            // Example: 52,428,800 bytes of 209,715,200 gives 1000 × 52428800 /
                            // 209715200 = 250 on the 0 to 1000 bar and 25% in the text. Math.min
                            // holds the bar at 1000 if more arrives than was declared.
                            progress.setProgress((int) Math.min(1000L, snapshot * 1000L / total));
                            status.setText("Download  ·  " + Math.round(snapshot * 100f / total) + "%");
                        } else {
                            // The Italian locale uses a decimal comma, so 5,242,880 bytes shows as
                            // "5,0 MB".
                            status.setText("Download  ·  " + formatBytes(snapshot));
                        }
                    });
                }
            }
        } finally {
            connection.disconnect();
        }

        // The hex strings are compared with MessageDigest.isEqual, whose timing does not depend on
        // where the bytes differ.
        String actual = hex(digest.digest());
        if (!info.sha256.isEmpty() && !MessageDigest.isEqual(
                actual.getBytes(StandardCharsets.US_ASCII),
                info.sha256.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("Il file scaricato non supera il controllo di integrità");
        }
    }

    private static void requestInstall(Activity activity, File apk) {
        // When permission is missing, the path is stored before the dialog is shown, so
        // resumePendingInstall() can find it whichever button the user presses.
        if (!canInstall(activity)) {
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit()
                    .putString(PENDING, apk.getAbsolutePath())
                    .apply();
            new AlertDialog.Builder(activity)
                    .setTitle("Autorizza l’aggiornamento")
                    .setMessage("Fire TV deve consentire a YUPPI DU TV di installare "
                            + "il nuovo APK. Attiva l’autorizzazione e poi torna nell’app: "
                            + "l’installazione ripartirà automaticamente.")
                    .setPositiveButton("Apri impostazioni",
                            (dialog, button) -> openInstallSettings(activity))
                    .setNegativeButton("Più tardi", null)
                    .show();
            return;
        }
        install(activity, apk);
    }

    private static boolean canInstall(Activity activity) {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Tries the per-app unknown-sources screen, then the general security settings, and finally
     * shows a toast with manual directions if neither can be opened.
     */
    private static void openInstallSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception ignored) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            } catch (Exception nested) {
                Toast.makeText(activity,
                        "Apri Impostazioni → La mia Fire TV → Opzioni sviluppatore.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void install(Activity activity, File apk) {
        try {
            // The file is shared through a content URI under the package name plus ".updates", and
            // the read grant lets the installer open a file in this app's private cache. Any
            // exception leads to the dialog below.
            Uri uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".updates", apk);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception exception) {
            new AlertDialog.Builder(activity)
                    .setTitle("Apri l’aggiornamento")
                    .setMessage("Fire TV non ha aperto l’installazione. Verifica "
                            + "l’autorizzazione per le app sconosciute e riprova.")
                    .setPositiveButton("Impostazioni", (dialog, button) -> openInstallSettings(activity))
                    .setNegativeButton("Chiudi", null)
                    .show();
        }
    }

    /**
     * Reads the whole stream into memory and throws once the total would pass maximum. A body of
     * exactly maximum bytes is accepted. Decoding UTF-8 after the full read keeps multibyte
     * characters that span two chunks intact.
     */
    private static String readText(InputStream stream, int maximum) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = stream.read(chunk)) != -1) {
            if (buffer.size() + read > maximum) throw new IOException("Risposta aggiornamento troppo grande");
            buffer.write(chunk, 0, read);
        }
        return buffer.toString("UTF-8");
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // The & 0xff masks sign extension, so byte -1 becomes 255 and is written "ff". A 32-byte
        // SHA-256 gives the 64 characters that fetch accepts.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    private static String formatBytes(long bytes) {
        // Divides by 1,048,576, so the "MB" shown here are mebibytes.
        return String.format(Locale.ITALIAN, "%.1f MB", bytes / 1048576d);
    }

    /**
     * The fields start at zero or empty, and fetch overwrites every one of them.
     */
    private static final class Info {
        int versionCode;
        String versionName = "";
        String apkUrl = "";
        String sha256 = "";
        String notes = "";
    }
}
