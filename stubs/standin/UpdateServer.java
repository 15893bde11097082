// Stand-in for the Fire TV update server (updates.example): serves
// downloads/fire-tv-version.json, built from the version, notes and file it is given at start
// (sha256 computed from that file), and the file itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class UpdateServer implements HttpHandler {
    private final String metadata;
    private volatile byte[] file;

    public UpdateServer(int versionCode, String versionName, String notes, byte[] apk) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b & 0xff));
        metadata = new JSONObject().put("version_code", versionCode).put("version_name", versionName).put("notes", notes)
                .put("apk_url", "https://updates.example/downloads/yuppi-du-tv-" + versionName + ".apk")
                .put("sha256", hash.toString()).toString();
        file = apk;
    }

    /** Serves other bytes under the published hash, as a damaged download would arrive. */
    public void damage(byte[] other) { file = other; }

    @Override public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/downloads/fire-tv-version.json"))
            IptvServer.send(ex, 200, "application/json", metadata.getBytes(StandardCharsets.UTF_8));
        else if (path.startsWith("/downloads/") && path.endsWith(".apk"))
            IptvServer.send(ex, 200, "application/vnd.android.package-archive", file);
        else IptvServer.send(ex, 404, "text/plain", new byte[0]);
    }
}
