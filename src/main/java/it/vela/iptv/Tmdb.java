/*
 * Looks up film and series details on the TMDB v3 API with either a key compiled into the build or
 * a token the user saved, which is sealed with Library.seal in private preferences. lookup cleans
 * the item's name, searches, takes the first hit and reads details, credits, videos and external
 * ids in one request into a Metadata. For each call, get decides whether the token is a v3 key
 * sent as a query parameter or a v4 token sent as a bearer header.
 */
package it.vela.iptv;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Film and series details from the TMDB API v3, with the user's token kept encrypted. */
public final class Tmdb {
    private static final String API = "https://api.themoviedb.org/3";
    private static final String PLACEHOLDER = "YOUR_TMDB_API_KEY";
    /** A v3 API key; anything else accepted is a v4 read-access token. */
    private static final String API_KEY = "[0-9a-fA-F]{32}";

    /**
     * id and tv are what tmdbUrl builds the page link from.
     */
    public static final class Metadata {
        public String title = "", overview = "", tagline = "", director = "", cast = "", genres = "";
        public String date = "", imdbId = "", trailer = "";
        public double rating;
        public int votes, runtime, id;
        public boolean tv;

        public String tmdbUrl() { return "https://www.themoviedb.org/" + (tv ? "tv/" : "movie/") + id; }
    }

    private Tmdb() {}

    public static boolean bundled() {
        // A build key counts only when it is non-empty and differs from the PLACEHOLDER text.
        return !BuildConfig.TMDB_API_KEY.isEmpty() && !BuildConfig.TMDB_API_KEY.equals(PLACEHOLDER);
    }

    /**
     * A saved token that cannot be unsealed reads as empty, so it does not count.
     */
    public static boolean configured(Context context) { return bundled() || !token(context).isEmpty(); }

    /** Accepts a v4 read-access token or a v3 API key and stores it encrypted. */
    public static void saveToken(Context context, String value) throws Exception {
        String token = value == null ? "" : value.trim();
        // Accepts 32 hex digits, or three dot-separated base64url parts starting with "eyJ";
        // anything else throws before storing.
        if (!token.matches(API_KEY) && !token.matches("eyJ[\\w-]+\\.[\\w-]+\\.[\\w-]+"))
            throw new IllegalArgumentException("Token non valido: incolla l'API Read Access Token (v4) o l'API Key (v3)");
        // The token is sealed before it is stored, and apply writes the preferences
        // asynchronously.
        prefs(context).edit().putString("token", Library.seal(token)).apply();
    }

    public static void clearToken(Context context) { prefs(context).edit().remove("token").apply(); }

    /** Searches the item's name (series as TV), then reads its details, credits and videos. */
    public static Metadata lookup(Context context, Channel item) throws Exception {
        // A build key always wins over the user's token.
        String token = bundled() ? BuildConfig.TMDB_API_KEY : token(context);
        if (token.isEmpty()) throw new IOException("TMDB non configurato.");
        boolean tv = item.kind.equals("series");
        // Episode markers and bracketed years are stripped before searching, for example "Porto
        // Sereno S01E02 Il ritorno" becomes "Porto Sereno" and "Il faro (2019)" becomes "Il faro".
        String name = item.name.replaceAll("(?i)\\s*[-·.]?\\s*S\\d{1,2}\\s*E\\d{1,3}.*$", "")
                .replaceAll("\\(\\s*(?:19|20)\\d{2}\\s*\\)", "").trim();
        JSONArray results = get(token, "/search/" + (tv ? "tv" : "movie") + "?language=it-IT&query="
                + URLEncoder.encode(name, "UTF-8")).optJSONArray("results");
        if (results == null || results.length() == 0) throw new IOException("Nessun risultato TMDB per \u201c" + name + "\u201d.");
        // Only the first search result is used.
        int id = results.getJSONObject(0).getInt("id");
        JSONObject o = get(token, "/" + (tv ? "tv/" : "movie/") + id + "?language=it-IT&append_to_response=credits,videos,external_ids");
        Metadata m = new Metadata();
        m.id = id;
        m.tv = tv;
        m.title = o.optString(tv ? "name" : "title");
        m.overview = o.optString("overview");
        m.tagline = o.optString("tagline");
        m.rating = o.optDouble("vote_average", 0);
        m.votes = o.optInt("vote_count");
        JSONArray runTimes = o.optJSONArray("episode_run_time");
        // For series the first entry of episode_run_time is used, or 0 if there is none.
        m.runtime = tv ? (runTimes != null && runTimes.length() > 0 ? runTimes.optInt(0) : 0) : o.optInt("runtime");
        m.date = o.optString(tv ? "first_air_date" : "release_date");
        JSONObject external = o.optJSONObject("external_ids");
        // The top-level imdb_id is used first, then the one in external_ids.
        m.imdbId = o.optString("imdb_id", external == null ? "" : external.optString("imdb_id"));
        m.genres = names(o.optJSONArray("genres"), null, 4);
        JSONObject credits = o.optJSONObject("credits");
        m.cast = credits == null ? "" : names(credits.optJSONArray("cast"), null, 5);
        // Series list up to three creators; films list up to two crew members whose job is
        // Director.
        m.director = tv ? names(o.optJSONArray("created_by"), null, 3)
                : credits == null ? "" : names(credits.optJSONArray("crew"), "Director", 2);
        JSONObject videos = o.optJSONObject("videos");
        JSONArray clips = videos == null ? null : videos.optJSONArray("results");
        // The first clip that is a YouTube Trailer wins.
        for (int i = 0; clips != null && i < clips.length(); i++) {
            JSONObject clip = clips.getJSONObject(i);
            if (clip.optString("site").equals("YouTube") && clip.optString("type").equals("Trailer")) {
                m.trailer = clip.optString("key");
                break;
            }
        }
        return m;
    }

    private static String names(JSONArray array, String job, int limit) {
        List<String> out = new ArrayList<>();
        // Stops once limit names are taken; with a null job, every entry qualifies.
        for (int i = 0; array != null && i < array.length() && out.size() < limit; i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && (job == null || job.equals(o.optString("job")))) out.add(o.optString("name"));
        }
        return String.join(", ", out);
    }

    private static JSONObject get(String token, String path) throws Exception {
        boolean apiKey = token.matches(API_KEY);
        // Every path already holds a "?", so the key is appended with "&".
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path
                + (apiKey ? "&api_key=" + token : "")).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        if (!apiKey) connection.setRequestProperty("Authorization", "Bearer " + token);
        int code = connection.getResponseCode();
        // 401 gets its own message, separate from other HTTP errors.
        if (code == 401) throw new IOException("Token TMDB non valido o revocato.");
        if (code >= 400) throw new IOException("TMDB non disponibile (HTTP " + code + ").");
        return new JSONObject(Provider.text(connection.getInputStream()));
    }

    private static String token(Context context) {
        // An entry that is missing or cannot be unsealed gives "", which makes configured false
        // unless a build key exists.
        try { return Library.unseal(prefs(context).getString("token", "")); }
        catch (Exception lostKey) { return ""; }
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vela_tmdb", Context.MODE_PRIVATE);
    }
}
