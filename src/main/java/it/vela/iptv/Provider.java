/*
 * Downloads and decodes provider data. An M3U link is streamed into M3uParser, while an
 * Xtream-style account is queried through player_api.php for login, categories and three kinds of
 * items, each turned into a Channel tied to the list's id. details and episodes make further info
 * calls for a single film or series. inferM3uEpg and refreshM3uExpiry recognise Xtream-style
 * stream URLs inside M3U lists to derive a guide address or an expiry. Every request goes through
 * open, which follows redirects by hand and unpacks gzip, and URLs are built from base, which is
 * the list link without trailing slashes or player_api.php.
 */
package it.vela.iptv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the provider's lists: M3U links and Xtream Codes accounts, their details, episodes,
 * expiry and guide address.
 */
public final class Provider {
    /** Stream URLs of Xtream-style servers: base/live|movie|series/user/password/id.ext. */
    private static final Pattern XTREAM_STREAM =
            Pattern.compile("^(https?://[^/]+)(?:/.*)?/(?:live|movie|series)/([^/]+)/([^/]+)/[^/]+$");

    /**
     * percent is normally a 0 to 100 value, but load passes -1 for the M3U download step.
     */
    public interface Progress { void update(String message, int percent); }

    private Provider() {}

    /** Returns the trimmed http(s) URL, or throws with a message for the field. */
    public static String validUrl(String value) {
        String url = value == null ? "" : value.trim();
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) return url;
        } catch (Exception ignored) { }
        throw new IllegalArgumentException("Inserisci un indirizzo http:// o https:// valido");
    }

    /** GET with timeouts and redirects; a gzip body is unpacked. */
    public static InputStream open(String url) throws IOException {
        HttpURLConnection connection = null;
        // Redirects are disabled and followed here, so hops between http and https, which
        // HttpURLConnection will not follow by itself, also work; at most five responses are
        // fetched.
        for (int redirects = 0; redirects < 5; redirects++) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "YUPPI DU TV/" + BuildConfig.VERSION_NAME);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            }
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("Il server ha risposto con errore HTTP " + code);
            }
            InputStream body = new BufferedInputStream(connection.getInputStream());
            // Marking two bytes and reading them checks for the gzip magic 0x1f 0x8b, and reset
            // rewinds so the caller reads from the first byte; an empty body reads -1 and is
            // returned as it is.
            body.mark(2);
            int first = body.read(), second = body.read();
            body.reset();
            // The connection stays open until the caller closes the returned stream.
            return first == 0x1f && second == 0x8b ? new GZIPInputStream(body) : body;
        }
        throw new IOException("Troppi reindirizzamenti");
    }

    public static List<Channel> load(Library.Source source, Progress progress) throws Exception {
        // Any type other than "xtream" is read as M3U.
        if (source.type.equals("xtream")) return loadXtream(source, progress);
        progress.update("Download della lista…", -1);
        M3uParser.Result parsed;
        try (InputStream stream = open(source.url)) {
            parsed = M3uParser.parse(new InputStreamReader(stream, StandardCharsets.UTF_8), source.url, source.id);
        }
        // A list that parses to no channels is rejected instead of being stored empty.
        if (parsed.channels.isEmpty()) throw new IOException("La lista non contiene canali HTTP/HTTPS.");
        // The guide from the M3U header is used only when the user left epg empty.
        if (source.epg.isEmpty()) source.epg = parsed.epg;
        progress.update("Lista letta: " + parsed.channels.size() + " contenuti", 90);
        return parsed.channels;
    }

    private static List<Channel> loadXtream(Library.Source source, Progress progress) throws Exception {
        progress.update("Verifica dell'account…", 5);
        // An empty query makes the account call that returns user_info.
        JSONObject account = new JSONObject(text(api(source, "")));
        JSONObject user = account.optJSONObject("user_info");
        // Login counts as accepted only when auth equals 1; the server's message, or a default,
        // explains a refusal.
        if (user == null || user.optInt("auth", 0) != 1)
            throw new IOException("Il server ha rifiutato l'accesso: " + (user == null ? "risposta non valida" : user.optString("message", "utente o password errati")));
        // The expiry is set on the caller's Source, which keeps it once that source is saved.
        source.expiresAt = expiry(user);
        List<Channel> channels = new ArrayList<>();
        // Each row gives the kind, its category action and its item action; the progress percent
        // is 20, 45 and 70 for the three rows.
        String[][] kinds = { { "live", "get_live_categories", "get_live_streams" },
                { "vod", "get_vod_categories", "get_vod_streams" },
                { "series", "get_series_categories", "get_series" } };
        for (int k = 0; k < kinds.length; k++) {
            String kind = kinds[k][0];
            progress.update(kind.equals("live") ? "Canali in diretta…" : kind.equals("vod") ? "Film…" : "Serie…", 20 + k * 25);
            Map<String, String> categories = new HashMap<>();
            JSONArray cats = array(api(source, "&action=" + kinds[k][1]));
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                categories.put(c.optString("category_id"), c.optString("category_name"));
            }
            JSONArray items = array(api(source, "&action=" + kinds[k][2]));
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                Channel ch = new Channel();
                ch.kind = kind;
                ch.playlist = source.id;
                // Items without a name get a 1-based label, for example "Canale 3" for index 2.
                ch.name = o.optString("name", "Canale " + (i + 1));
                String group = categories.get(o.optString("category_id"));
                // An unknown or empty category leaves Channel's default group.
                if (group != null && !group.isEmpty()) ch.group = group;
                if (kind.equals("series")) {
                    // A series has no stream of its own, so url repeats the id, for example
                    // "series:12"; playable URLs come from episodes.
                    ch.id = "series:" + o.optString("series_id");
                    ch.url = ch.id;
                    ch.logo = o.optString("cover");
                    ch.description = o.optString("plot");
                } else {
                    String id = o.optString("stream_id");
                    ch.id = kind + ":" + id;
                    ch.logo = o.optString("stream_icon");
                    ch.tvgId = o.optString("epg_channel_id");
                    // Live streams always use ts, while films take container_extension (default
                    // mp4) and go under the "movie" path.
                    String extension = kind.equals("live") ? "ts" : o.optString("container_extension", "mp4");
                    ch.url = stream(source, kind.equals("live") ? "live" : "movie", id, extension);
                }
                channels.add(ch);
            }
        }
        // With no guide set, the account's xmltv.php is used, with URL-encoded credentials.
        if (source.epg.isEmpty()) source.epg = base(source) + "/xmltv.php?username=" + enc(source.user) + "&password=" + enc(source.password);
        progress.update("Catalogo ricevuto: " + channels.size() + " contenuti", 95);
        return channels;
    }

    /** Fills plot, trailer and cover of a film or series from the Xtream info call. */
    public static void details(Library.Source source, Channel item) throws Exception {
        boolean series = item.kind.equals("series");
        // The server id is the part after the first colon, so "vod:42" yields "42".
        String id = item.id.substring(item.id.indexOf(':') + 1);
        JSONObject root = new JSONObject(text(api(source, series ? "&action=get_series_info&series_id=" + enc(id)
                : "&action=get_vod_info&vod_id=" + enc(id))));
        JSONObject info = root.optJSONObject("info");
        if (info == null) return;
        // Falls back to description when plot is missing; an empty result leaves the item's
        // description unchanged.
        String plot = info.optString("plot", info.optString("description"));
        if (!plot.isEmpty()) item.description = plot;
        String trailer = info.optString("youtube_trailer");
        if (!trailer.isEmpty()) item.trailer = trailer;
        String cover = info.optString(series ? "cover" : "movie_image");
        // The cover only fills a missing logo and never replaces one.
        if (item.logo.isEmpty() && !cover.isEmpty()) item.logo = cover;
    }

    /** Episodes of an Xtream series, named "Serie S01E02 Titolo". */
    public static List<Channel> episodes(Library.Source source, Channel series) throws Exception {
        String id = series.id.substring(series.id.indexOf(':') + 1);
        JSONObject root = new JSONObject(text(api(source, "&action=get_series_info&series_id=" + enc(id))));
        List<Channel> out = new ArrayList<>();
        // episodes is an object whose values are arrays of one season's episodes.
        JSONObject seasons = root.optJSONObject("episodes");
        if (seasons == null) return out;
        for (java.util.Iterator<String> it = seasons.keys(); it.hasNext(); ) {
            JSONArray list = seasons.optJSONArray(it.next());
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                Channel ch = new Channel();
                ch.kind = "series";
                ch.playlist = source.id;
                ch.group = series.group;
                ch.logo = series.logo;
                ch.id = "episode:" + e.optString("id");
                String title = e.optString("title");
                // Example: series "Porto", season 1, episode_num 2, title "X" gives "Porto S01E02
                // X"; a missing episode number is the 1-based position in that season's array.
                ch.name = String.format(Locale.ROOT, "%s S%02dE%02d%s", series.name, e.optInt("season", 1),
                        e.optInt("episode_num", i + 1), title.isEmpty() ? "" : " " + title);
                JSONObject info = e.optJSONObject("info");
                if (info != null) ch.description = info.optString("plot");
                // Episode streams use the "series" path with the episode id.
                ch.url = stream(source, "series", e.optString("id"), e.optString("container_extension", "mp4"));
                out.add(ch);
            }
        }
        return out;
    }

    /** Sets the guide of an M3U list from one of its Xtream-style stream URLs; true if changed. */
    public static boolean inferM3uEpg(Library.Source source, String streamUrl) {
        Matcher m = XTREAM_STREAM.matcher(streamUrl == null ? "" : streamUrl);
        // An existing guide is never overwritten, and URLs that do not match leave it empty.
        if (!source.epg.isEmpty() || !m.matches()) return false;
        source.epg = m.group(1) + "/xmltv.php?username=" + m.group(2) + "&password=" + m.group(3);
        return true;
    }

    /** Reads the expiry of an M3U list from its Xtream-style server; true when it was resolved. */
    public static boolean refreshM3uExpiry(Library.Source source, String streamUrl) {
        Matcher m = XTREAM_STREAM.matcher(streamUrl == null ? "" : streamUrl);
        if (!m.matches()) return false;
        // Calls the account endpoint with the credentials taken from the stream URL.
        try (InputStream in = open(m.group(1) + "/player_api.php?username=" + m.group(2) + "&password=" + m.group(3))) {
            JSONObject user = new JSONObject(text(in)).optJSONObject("user_info");
            // A refused login, a network error or bad JSON leaves expiresAt unchanged and returns
            // false.
            if (user == null || user.optInt("auth", 0) != 1) return false;
            source.expiresAt = expiry(user);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static long expiry(JSONObject user) {
        String value = user.optString("exp_date", "");
        // Follows the Source.expiresAt convention: "" or "null" gives 0 (no expiry), "12" seconds
        // gives 12000 ms, and unparseable text gives -1 (unknown).
        if (value.isEmpty() || value.equals("null")) return 0;
        try { return Long.parseLong(value) * 1000L; } catch (NumberFormatException e) { return -1; }
    }

    private static String base(Library.Source source) {
        String url = source.url.replaceAll("/+$", "");
        return url.endsWith("/player_api.php") ? url.substring(0, url.length() - 15) : url;
    }

    private static InputStream api(Library.Source source, String query) throws IOException {
        // query must begin with "&", because it follows the credentials.
        return open(base(source) + "/player_api.php?username=" + enc(source.user) + "&password=" + enc(source.password) + query);
    }

    private static String stream(Library.Source source, String path, String id, String extension) {
        return base(source) + "/" + path + "/" + enc(source.user) + "/" + enc(source.password) + "/" + id + "." + extension;
    }

    private static JSONArray array(InputStream in) throws Exception {
        String body = text(in).trim();
        // A body that is not an array, such as an error object, gives an empty array instead of an
        // exception.
        return body.startsWith("[") ? new JSONArray(body) : new JSONArray();
    }

    /** Reads the whole body as UTF-8 and closes it. */
    static String text(InputStream in) throws IOException {
        // The stream passed in is closed even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String enc(String value) {
        // URLEncoder turns spaces into "+"; if encoding fails, the raw value is used.
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return value; }
    }
}
