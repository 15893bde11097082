// Stand-in for an IPTV provider (M3U playlist, Xtream Codes API, XMLTV guide, logos and streams)
// on 127.0.0.1. Every reply is computed from the data file it is given (stubs/data/iptv.json).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IptvServer implements AutoCloseable {
    private final HttpServer server;
    private volatile JSONObject data;
    /** Requests seen, by path, so a run can tell what the app asked for. */
    public final Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<>();
    /** The User-Agent of the last request, by path. */
    public final Map<String, String> agents = new java.util.concurrent.ConcurrentHashMap<>();

    public IptvServer(String dataFile, int port) throws Exception {
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Reads (or reads again) the data file. */
    public void load(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public String user() { return data.optString("user"); }

    public String password() { return data.optString("password"); }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        IptvServer s = new IptvServer(args.length > 0 ? args[0] : "stubs/data/iptv.json", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("IPTV stand-in on " + s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            String agent = ex.getRequestHeaders().getFirst("User-Agent");
            if (agent != null) agents.put(path, agent);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            boolean authorized = user().equals(q.get("username")) && password().equals(q.get("password"));
            if (path.equals("/player_api.php")) {
                if (!authorized) { send(ex, 200, "application/json", "{\"user_info\":{\"auth\":0}}".getBytes(StandardCharsets.UTF_8)); return; }
                send(ex, 200, "application/json", api(q.getOrDefault("action", ""), q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/get.php")) {
                if (!authorized) { send(ex, 403, "text/plain", "Accesso negato".getBytes(StandardCharsets.UTF_8)); return; }
                send(ex, 200, "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/xmltv.php")) {
                if (!authorized) { send(ex, 403, "text/plain", new byte[0]); return; }
                byte[] xml = guide().getBytes(StandardCharsets.UTF_8);
                String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
                if (accept != null && accept.contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write(xml); }
                    xml = zipped.toByteArray();
                }
                send(ex, 200, "application/xml", xml);
            } else if (path.startsWith("/logo/")) {
                // Logos need no credentials and are a solid colour derived from the path's hash,
                // not a picture of the item.
                send(ex, 200, "image/png", png(path.hashCode()));
            } else if (parts.length == 5 && (parts[1].equals("live") || parts[1].equals("movie") || parts[1].equals("series"))) {
                if (!user().equals(parts[2]) || !password().equals(parts[3])) { send(ex, 403, "text/plain", new byte[0]); return; }
                JSONObject live = find(data.optJSONArray("live"), parts[4].replaceAll("\\..*$", ""));
                if (live != null && live.optBoolean("broken")) { send(ex, 503, "text/plain", new byte[0]); return; }
                // Every live, film and episode stream, whatever its id or extension, is the same
                // 90-second mu-law WAV tone sent as audio/wav, where a provider sends that
                // channel's or film's own media.
                send(ex, 200, "audio/wav", wav(90));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String api(String action, Map<String, String> q) throws Exception {
        switch (action) {
            case "": {
                long exp = Instant.parse(data.getString("expires")).getEpochSecond();
                return new JSONObject().put("user_info", new JSONObject().put("auth", 1).put("status", "Active")
                        .put("username", user()).put("exp_date", String.valueOf(exp))).toString();
            }
            case "get_live_categories": return categories(data.optJSONArray("live")).toString();
            case "get_vod_categories": return categories(data.optJSONArray("films")).toString();
            case "get_series_categories": return categories(data.optJSONArray("series")).toString();
            case "get_live_streams": case "get_vod_streams": case "get_series": {
                String key = action.equals("get_live_streams") ? "live" : action.equals("get_vod_streams") ? "films" : "series";
                JSONArray out = new JSONArray(), items = data.optJSONArray(key);
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject o = new JSONObject().put("name", item.getString("name"))
                            .put("category_id", categoryId(item.getString("category")));
                    if (key.equals("series")) o.put("series_id", item.getInt("id")).put("cover", logo(item)).put("plot", item.optString("plot"));
                    else o.put("stream_id", item.getInt("id")).put("stream_icon", logo(item)).put("epg_channel_id", item.optString("epg"))
                            .put("container_extension", "mp4");
                    out.put(o);
                }
                return out.toString();
            }
            case "get_vod_info": {
                JSONObject film = find(data.optJSONArray("films"), q.get("vod_id"));
                if (film == null) return "{}";
                return new JSONObject().put("info", new JSONObject().put("plot", film.optString("plot"))
                        .put("youtube_trailer", film.optString("trailer")).put("movie_image", logo(film))).toString();
            }
            case "get_series_info": {
                JSONObject series = find(data.optJSONArray("series"), q.get("series_id"));
                if (series == null) return "{}";
                JSONObject episodes = new JSONObject(), seasons = series.getJSONObject("seasons");
                for (java.util.Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                    String season = it.next();
                    JSONArray titles = seasons.getJSONArray(season), list = new JSONArray();
                    for (int e = 0; e < titles.length(); e++)
                        list.put(new JSONObject().put("id", episodeId(series, season, e)).put("episode_num", e + 1)
                                .put("season", Integer.parseInt(season)).put("title", titles.getString(e))
                                .put("container_extension", "mp4").put("info", new JSONObject().put("plot", titles.getString(e) + ".")));
                    episodes.put(season, list);
                }
                return new JSONObject().put("info", new JSONObject().put("plot", series.optString("plot")).put("cover", logo(series)))
                        .put("episodes", episodes).toString();
            }
            // Any other action, get_short_epg among them, gets an empty array, where an Xtream
            // panel answers get_short_epg with listings.
            default: return "[]";
        }
    }

    private String playlist() throws Exception {
        String u = user(), p = password();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        JSONArray live = data.optJSONArray("live"), films = data.optJSONArray("films"), series = data.optJSONArray("series");
        for (int i = 0; live != null && i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            m3u.append("#EXTINF:-1 tvg-id=\"").append(c.optString("epg")).append("\" tvg-logo=\"").append(logo(c))
                    .append("\" group-title=\"").append(c.getString("category")).append("\",").append(c.getString("name")).append('\n')
                    .append(c.has("agent") ? "#EXTVLCOPT:http-user-agent=" + c.getString("agent") + "\n" : "")
                    .append(url()).append("/live/").append(u).append('/').append(p).append('/').append(c.getInt("id")).append(".ts\n");
        }
        for (int i = 0; films != null && i < films.length(); i++) {
            JSONObject f = films.getJSONObject(i);
            m3u.append("#EXTINF:-1 tvg-logo=\"").append(logo(f)).append("\" group-title=\"").append(f.getString("category"))
                    .append("\",").append(f.getString("name")).append('\n')
                    .append(url()).append("/movie/").append(u).append('/').append(p).append('/').append(f.getInt("id")).append(".mp4\n");
        }
        for (int i = 0; series != null && i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            JSONObject seasons = s.getJSONObject("seasons");
            for (java.util.Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                String season = it.next();
                JSONArray titles = seasons.getJSONArray(season);
                for (int e = 0; e < titles.length(); e++)
                    m3u.append("#EXTINF:-1 tvg-logo=\"").append(logo(s)).append("\" group-title=\"").append(s.getString("category"))
                            .append("\",").append(String.format(Locale.ROOT, "%s S%02dE%02d %s", s.getString("name"), Integer.parseInt(season), e + 1, titles.getString(e)))
                            .append('\n').append(url()).append("/series/").append(u).append('/').append(p).append('/')
                            .append(episodeId(s, season, e)).append(".mp4\n");
            }
        }
        return m3u.toString();
    }

    /** Programmes of one hour each, from the hour before now onward. */
    private String guide() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The guide is generated on each request: six one-hour slots per channel from the start of
        // the previous hour, cycling through its titles. At 14:20 UTC the slots run from 13:00 to
        // 19:00.
        long hour = 3_600_000L, start = System.currentTimeMillis() / hour * hour - hour;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        JSONArray live = data.optJSONArray("live");
        for (int i = 0; live != null && i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            xml.append("<channel id=\"").append(c.optString("epg")).append("\"><display-name>").append(esc(c.getString("name")))
                    .append("</display-name></channel>\n");
        }
        for (int i = 0; live != null && i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            JSONArray titles = c.getJSONArray("programmes");
            for (int slot = 0; slot < 6; slot++) {
                String title = titles.getString(slot % titles.length());
                long from = start + slot * hour;
                xml.append("<programme channel=\"").append(c.optString("epg")).append("\" start=\"").append(f.format(new Date(from)))
                        .append("\" stop=\"").append(f.format(new Date(from + hour))).append("\"><title>").append(esc(title))
                        .append("</title><desc>").append(esc(title + " su " + c.getString("name"))).append("</desc></programme>\n");
            }
        }
        return xml.append("</tv>\n").toString();
    }

    private JSONArray categories(JSONArray items) throws Exception {
        JSONArray out = new JSONArray();
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (int i = 0; items != null && i < items.length(); i++) seen.add(items.getJSONObject(i).getString("category"));
        for (String name : seen) out.put(new JSONObject().put("category_id", categoryId(name)).put("category_name", name));
        return out;
    }

    /**
     * Category ids come from the name's hash modulo 10000, so a name always maps to the same id,
     * where a panel assigns its own numbers.
     */
    private static String categoryId(String name) { return String.valueOf(Math.abs(name.hashCode() % 10000)); }

    private static int episodeId(JSONObject series, String season, int index) throws Exception {
        return series.getInt("id") * 1000 + Integer.parseInt(season) * 100 + index + 1;
    }

    private String logo(JSONObject item) throws Exception {
        return url() + "/logo/" + item.getInt("id") + ".png";
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        for (int i = 0; items != null && i < items.length(); i++)
            if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(id)) return items.getJSONObject(i);
        return null;
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** A solid 32x32 PNG whose colour follows the seed. */
    static byte[] png(int seed) throws IOException {
        int size = 32;
        byte[] rows = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            rows[y * (1 + size * 3)] = 0;
            for (int x = 0; x < size; x++) {
                int o = y * (1 + size * 3) + 1 + x * 3;
                rows[o] = (byte) (seed >> 16); rows[o + 1] = (byte) (seed >> 8); rows[o + 2] = (byte) seed;
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9))) { z.write(rows); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t); out.write(body);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(body);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A mono G.711 mu-law WAV tone of the given seconds. */
    static byte[] wav(int seconds) {
        int rate = 4000, samples = rate * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 7).putShort((short) 1).putInt(rate)
                .putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) b.put((byte) (i % 8 < 4 ? 0x8f : 0x0f));
        return b.array();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
