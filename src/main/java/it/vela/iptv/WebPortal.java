/*
 * Talks to the web portal over JSON HTTP to register the device, check its licence, download its
 * playlist sources and report which sync revision it applied. The device identifiers are all
 * derived by SHA-256 from the Android ID: a MAC-style ID, a hex token, and a short claim code made
 * from the token. Each network call goes through request, which sends the token as a header. The
 * register and status calls also upload an inventory of the loaded library. Licence results are
 * persisted in the "yuppi_access" preferences, and cachedAccess reads them back for offline use.
 */
package it.vela.iptv;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway dell'app verso il portale web.
 *
 * <p>L'identificativo dispositivo non contiene l'Android ID reale: viene derivato
 * con un digest SHA-256.</p>
 */
public final class WebPortal {
    public static final String WEBSITE = "https://tv-portal.example/";

    /**
     * Result of fetchBundle: the filtered sources plus the portal's sync_revision, or 0 when that
     * is absent.
     */
    public static final class FetchResult {
        public final List<Library.Source> sources;
        public final int revision;

        FetchResult(List<Library.Source> sources, int revision) {
            this.sources = sources;
            this.revision = revision;
        }
    }

    /**
     * The field defaults match the fallbacks in parseAccess and cachedAccess, so an unanswered
     * check reads as not allowed and "checking".
     */
    public static final class Access {
        public boolean allowed;
        public String nickname = "";
        public String state = "checking";
        public String label = "Verifica licenza…";
        public String endsAt = "";
        public String claimCode = "";
        public String purchaseUrl = WEBSITE + "?page=pricing";
        /**
         * A value of -1 means no day count; summary treats any negative value on an active licence
         * as a licence without a countdown.
         */
        public int daysRemaining = -1;
        /**
         * Epoch milliseconds of the last portal answer; cachedAccess measures the offline grace
         * period from it.
         */
        public long checkedAt;

        /**
         * The first matching check wins, in this order: an allowed "Unlimited" label, an active
         * licence with no usable end, an allowed active countdown, an allowed trial, and finally
         * the upper-cased label. For example, an allowed active licence with an end date and 3
         * days remaining gives "● ATTIVA · 3 GIORNI", while exactly 1 day gives the singular
         * "GIORNO".
         */
        public String summary() {
            if (allowed && label.contains("Unlimited")) return "● ACCOUNT UNLIMITED";
            if (state.equals("active") && (endsAt.isEmpty() || endsAt.equalsIgnoreCase("permanent") || daysRemaining < 0)) return "● LICENZA ATTIVA";
            if (state.equals("active") && allowed)
                return "● ATTIVA · " + Math.max(1, daysRemaining) + " GIORN" + (daysRemaining == 1 ? "O" : "I");
            if (state.equals("trial") && allowed)
                return "TRIAL · " + Math.max(0, daysRemaining) + " GIORN" + (daysRemaining == 1 ? "O" : "I");
            return label.toUpperCase(java.util.Locale.ITALIAN);
        }
    }

    public static final class SyncState {
        public Access access;
        public int appliedRevision;
        public int revision;

        /**
         * True while the portal holds a newer revision than the one acknowledged, e.g. revision 5
         * against appliedRevision 3.
         */
        public boolean pending() { return revision > appliedRevision; }
    }

    private WebPortal() {}

    /**
     * Takes the first six bytes of a SHA-256 digest and prints them as upper-case hex pairs joined
     * by colons.
     */
    public static String deviceMac(Context context) {
        // MessageDigest returns a new array, so byte 0 can be edited in place. A first byte of
        // 0x41 becomes 0x43 after setting bit 1, then 0x42 after clearing bit 0.
        byte[] digest = digest("VELA-MAC:" + androidId(context));
        digest[0] = (byte) ((digest[0] | 0x02) & 0xFE); // MAC locally-administered, unicast.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) out.append(':');
            out.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xFF));
        }
        return out.toString();
    }

    /**
     * Uses a different prefix from deviceMac, so the token and the MAC are unrelated digests of
     * the same ID.
     */
    static String deviceToken(Context context) {
        return hex(digest("VELA-WEB-TOKEN:" + androidId(context)));
    }

    /**
     * Falls back to the package name when the setting is null or empty, so every such install
     * derives the same MAC, token and claim code.
     */
    private static String androidId(Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return value == null || value.isEmpty() ? context.getPackageName() : value;
    }

    /**
     * SHA-256 is a required algorithm on Java platforms, so the checked exception is rewrapped as
     * unchecked instead of being declared by every caller.
     */
    private static byte[] digest(String raw) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 0xFF makes negative bytes print as 80..ff without a sign; a 32-byte digest
        // becomes 64 characters.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return out.toString();
    }

    /**
     * Calls register first, which costs an extra round trip and refreshes the cached licence, and
     * refuses to fetch lists when access is not allowed.
     */
    public static FetchResult fetchBundle(Context context) throws Exception {
        if (!register(context).allowed) {
            throw new IOException("Il periodo di prova è terminato. Attiva YUPPI DU TV dal portale.");
        }
        String mac = deviceMac(context);
        String token = deviceToken(context);
        String body = request(WEBSITE + "?api=lists&device=" + java.net.URLEncoder.encode(mac, "UTF-8"), "GET", token, null);
        JSONObject root = new JSONObject(body);
        JSONArray lists = root.optJSONArray("lists");
        List<Library.Source> sources = new ArrayList<>();
        if (lists != null) for (int i = 0; i < lists.length(); i++) {
            JSONObject item = lists.optJSONObject(i);
            if (item == null) continue;
            // Keeps only letters, digits, underscore and hyphen, so "a b/1" becomes "ab1" and then
            // "web:ab1"; an id with nothing left is skipped.
            String id = item.optString("id").replaceAll("[^A-Za-z0-9_-]", "");
            if (id.isEmpty()) continue;
            Library.Source source = new Library.Source();
            source.id = "web:" + id;
            source.name = item.optString("name", "Lista Web").trim();
            source.type = item.optString("type", "m3u");
            source.url = Provider.validUrl(item.optString("url"));
            source.user = item.optString("user");
            source.password = item.optString("password");
            source.epg = item.optString("epg");
            String expires = item.optString("expires_at");
            // An expires_at that is not an ISO-8601 instant is ignored, and expiresAt keeps its
            // default.
            if (!expires.isEmpty()) {
                try {
                    source.expiresAt = Instant.parse(expires).toEpochMilli();
                } catch (Exception ignored) {
                }
            }
            // An xtream entry without both user and password is dropped; any other type, including
            // a differently cased "XTREAM", is normalised to m3u.
            if (source.type.equals("xtream") && (source.user.isEmpty() || source.password.isEmpty())) continue;
            if (!source.type.equals("xtream")) source.type = "m3u";
            sources.add(source);
        }
        return new FetchResult(sources, root.optInt("sync_revision", 0));
    }

    public static List<Library.Source> fetch(Context context) throws Exception {
        return fetchBundle(context).sources;
    }

    /**
     * Posts the inventory and builds SyncState from the reply.
     */
    public static SyncState status(Context context) throws Exception {
        String mac = deviceMac(context);
        String token = deviceToken(context);
        String body = request(WEBSITE + "?api=status&device=" + java.net.URLEncoder.encode(mac, "UTF-8"), "POST", token, inventory(context).toString());
        JSONObject root = new JSONObject(body);
        SyncState state = new SyncState();
        state.access = parseAccess(root);
        // Replaces any claim_code from the reply with the locally derived one before saving,
        // whereas register stores the portal's claim_code.
        state.access.claimCode = claimCode(context);
        saveAccess(context, state.access);
        state.revision = root.optInt("sync_revision", 0);
        state.appliedRevision = root.optInt("sync_applied_revision", 0);
        return state;
    }

    /**
     * A negative count is sent as 0 and a null source as an empty string. The reply body is
     * discarded, but a non-2xx status still throws inside request.
     */
    public static void acknowledge(Context context, int revision, int contentCount, String activeSource) throws Exception {
        request(WEBSITE + "?api=ack", "POST", deviceToken(context), new JSONObject()
                .put("device", deviceMac(context))
                .put("revision", revision)
                .put("content_count", Math.max(0, contentCount))
                .put("active_source", activeSource == null ? "" : activeSource)
                .toString());
    }

    /** Registra il dispositivo sul portale e restituisce lo stato della licenza. */
    public static Access register(Context context) throws Exception {
        String mac = deviceMac(context);
        String token = deviceToken(context);
        // Off a television the type is "Android"; on a television, a manufacturer name containing
        // the checked string picks the first label, otherwise "Android TV".
        String type = Ui.isTelevision(context)
                ? (Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("amazon") ? "Fire TV" : "Android TV")
                : "Android";
        JSONObject payload = new JSONObject()
                .put("device", mac)
                .put("token", token)
                .put("app_version", "0.1.73")
                .put("device_type", type)
                .put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        // Inventory keys are merged at the top level, and their app_ prefix keeps them from
        // overwriting device, token or the other payload fields.
        JSONObject inventory = inventory(context);
        Iterator<String> keys = inventory.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            payload.put(key, inventory.get(key));
        }
        JSONObject root = new JSONObject(request(WEBSITE + "?api=register", "POST", token, payload.toString()));
        Access access = parseAccess(root);
        saveAccess(context, access);
        return access;
    }

    /**
     * Rebuilds Access from what saveAccess stored, then withdraws permission if the end date has
     * passed or the last check is too old.
     */
    public static Access cachedAccess(Context context) {
        android.content.SharedPreferences preferences = context.getSharedPreferences("yuppi_access", Context.MODE_PRIVATE);
        Access access = new Access();
        access.allowed = preferences.getBoolean("allowed", false);
        access.nickname = preferences.getString("nickname", "");
        access.state = preferences.getString("state", "checking");
        access.label = preferences.getString("label", "Verifica licenza…");
        access.endsAt = preferences.getString("ends_at", "");
        access.claimCode = preferences.getString("claim_code", claimCode(context));
        access.purchaseUrl = preferences.getString("purchase_url", WEBSITE + "?page=pricing");
        access.daysRemaining = preferences.getInt("days", -1);
        access.checkedAt = preferences.getLong("checked_at", 0);
        long now = System.currentTimeMillis();
        // Only an end date that parses as an instant can revoke access; "permanent" or any other
        // text leaves allowed as stored.
        if (access.allowed && !access.endsAt.isEmpty()) {
            try {
                if (Instant.parse(access.endsAt).toEpochMilli() <= now) access.allowed = false;
            } catch (Exception ignored) {
            }
        }
        // The grace period is 7 days (604,800,000 ms) for an active licence and 2 days
        // (172,800,000 ms) for any other state.
        long maxOffline = access.state.equals("active")
                ? 7L * 24L * 60L * 60L * 1000L
                : 2L * 24L * 60L * 60L * 1000L;
        // A checkedAt of 0 means nothing was ever saved. For example, an active licence last
        // checked 8 days ago is past 7 days and is reported as needing a connection.
        if (access.allowed && (access.checkedAt <= 0 || now - access.checkedAt > maxOffline)) {
            access.allowed = false;
            access.state = "verification";
            access.label = "Connessione richiesta";
        }
        return access;
    }

    /**
     * Returns an empty object when the application is not a VelaApp or the library is not loaded
     * yet, so callers then send no app_ fields.
     */
    private static JSONObject inventory(Context context) throws JSONException {
        JSONObject out = new JSONObject();
        android.content.Context applicationContext = context.getApplicationContext();
        if (!(applicationContext instanceof VelaApp)) return out;
        VelaApp app = (VelaApp) applicationContext;
        if (!app.libraryLoaded) return out;
        JSONArray sources = new JSONArray();
        // The source list and the size of channels are both read inside one lock on the library
        // object.
        synchronized (app.library) {
            for (Library.Source source : app.library.sources) {
                sources.put(new JSONObject().put("id", source.id).put("name", source.name));
            }
            out.put("app_content_count", app.library.channels.size());
        }
        out.put("app_sources", sources);
        out.put("app_active_source", context.getSharedPreferences("vela_ui", Context.MODE_PRIVATE).getString("active_source", ""));
        return out;
    }

    public static String claimCode(Context context) {
        // The code is the first 8 hex digits, upper-cased, of a digest over the token, so it is a
        // digest of a digest of the Android ID.
        return hex(digest("YUPPI-CLAIM:" + deviceToken(context))).substring(0, 8).toUpperCase(Locale.ROOT);
    }

    /**
     * A reply without an "access" object yields allowed false plus the default state, label and
     * end date. The nickname and claim_code fields are read from the root object, and the other
     * fields from the nested "access" object.
     */
    private static Access parseAccess(JSONObject root) {
        JSONObject value = root.optJSONObject("access");
        if (value == null) value = new JSONObject();
        Access access = new Access();
        access.nickname = root.optString("device_nickname", "");
        access.allowed = value.optBoolean("allowed");
        access.state = value.optString("state", "checking");
        access.label = value.optString("label", "Verifica licenza…");
        access.endsAt = value.optString("ends_at", "");
        // An explicit JSON null maps to -1, the same as a missing key.
        access.daysRemaining = value.isNull("days_remaining") ? -1 : value.optInt("days_remaining", -1);
        access.claimCode = root.optString("claim_code", "");
        access.purchaseUrl = value.optString("purchase_url", WEBSITE + "?page=pricing");
        // Stamping the current time starts the offline grace period that cachedAccess checks.
        access.checkedAt = System.currentTimeMillis();
        return access;
    }

    private static void saveAccess(Context context, Access access) {
        // Writes exactly the keys that cachedAccess reads. The apply() call updates memory at once
        // and writes to disk asynchronously.
        context.getSharedPreferences("yuppi_access", Context.MODE_PRIVATE).edit()
                .putString("nickname", access.nickname)
                .putBoolean("allowed", access.allowed)
                .putString("state", access.state)
                .putString("label", access.label)
                .putString("ends_at", access.endsAt)
                .putString("claim_code", access.claimCode)
                .putString("purchase_url", access.purchaseUrl)
                .putInt("days", access.daysRemaining)
                .putLong("checked_at", access.checkedAt)
                .apply();
    }

    /**
     * Makes one blocking exchange and returns a 2xx body as UTF-8 text; any other status ends in
     * an IOException.
     */
    private static String request(String url, String method, String token, String jsonBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "YUPPI-DU-TV/0.1.73");
        connection.setRequestProperty("X-Yuppi-Token", token);
        if (jsonBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Non-2xx replies are read from the error stream, so the portal's error JSON is still
        // available.
        java.io.InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        String body = "";
        if (stream != null) try (java.io.InputStream input = stream;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // The size check runs after each 4096-byte chunk, so at most 1 MiB plus one chunk
                // is buffered before the read aborts.
                if (output.size() > 1024 * 1024) throw new IOException("Risposta Web troppo grande.");
            }
            body = output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
        // The IOException that carries the portal's "error" text is not a JSONException, so it
        // escapes the catch. An empty or non-JSON body, or a missing error field, falls through to
        // the generic message with the status code.
        if (code < 200 || code >= 300) {
            try {
                String message = new JSONObject(body).optString("error");
                if (!message.isEmpty()) throw new IOException(message);
            } catch (JSONException ignored) {
            }
            throw new IOException("Portale Web non disponibile (" + code + ").");
        }
        return body;
    }
}
