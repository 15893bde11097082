// Stand-in for the TMDB API v3 (api.themoviedb.org): search, details with credits, videos and
// external ids, answered from stubs/data/tmdb.json after checking the token or API key.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each request by first checking credentials, then splitting the path into a search or a
 * lookup by id, both served from one JSON document loaded at construction. Search results carry
 * only id and title (or name for tv), while lookups pass the stored item through details, which
 * rebuilds it into the nested TMDB shape. Any exception on the way, such as a missing key in the
 * data, turns into a 500 with the exception text, and all bodies go out through IptvServer.send.
 */
public final class TmdbServer implements HttpHandler {
    private final JSONObject data;

    /**
     * The data must hold "token", "api_key" and the arrays "movie" and "tv"; the file is read only
     * here, so later edits to it are not seen.
     */
    public TmdbServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // A request passes if the Authorization header matches exactly, or if the raw query
            // merely contains api_key=<key> anywhere in it.
            boolean allowed = ("Bearer " + data.getString("token")).equals(auth)
                    || (query != null && query.contains("api_key=" + data.getString("api_key")));
            if (!allowed) { reply(ex, 401, new JSONObject().put("status_code", 7).put("status_message", "Invalid API key")); return; }
            // "/3/search/movie" splits into "", "3", "search", "movie", so a valid path has four
            // parts; parts[1] is never checked, and a trailing slash is dropped by split.
            String[] parts = path.split("/");
            if (parts.length == 4 && parts[2].equals("search")) {
                String term = param(query, "query").toLowerCase(Locale.ROOT);
                // A search type other than movie or tv has no array in the data, so getJSONArray
                // throws and the client gets a 500.
                JSONArray results = new JSONArray(), items = data.getJSONArray(parts[3]);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String title = item.optString(parts[3].equals("tv") ? "name" : "title").toLowerCase(Locale.ROOT);
                    // Matching works both ways: the term "matrix" finds "The Matrix", and the
                    // longer term "the matrix reloaded" finds it as well; an empty or missing
                    // query finds nothing rather than everything.
                    if (!term.isEmpty() && (title.contains(term) || term.contains(title)))
                        results.put(new JSONObject().put("id", item.getInt("id")).put(parts[3].equals("tv") ? "name" : "title", item.optString(parts[3].equals("tv") ? "name" : "title")));
                }
                reply(ex, 200, new JSONObject().put("page", 1).put("results", results).put("total_results", results.length()));
            } else if (parts.length == 4 && (parts[2].equals("movie") || parts[2].equals("tv"))) {
                JSONObject item = null;
                JSONArray items = data.getJSONArray(parts[2]);
                // The ids are compared as strings and the loop never breaks, so "05" does not
                // match id 5, and with duplicate ids the last item wins.
                for (int i = 0; i < items.length(); i++) if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(parts[3])) item = items.getJSONObject(i);
                if (item == null) { reply(ex, 404, new JSONObject().put("status_code", 34)); return; }
                reply(ex, 200, details(item, parts[2].equals("tv")));
            } else {
                reply(ex, 404, new JSONObject().put("status_code", 34));
            }
        } catch (Exception e) {
            IptvServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject details(JSONObject item, boolean tv) throws Exception {
        // Copies the item through its JSON text, so the removals below leave the loaded data
        // unchanged for later requests.
        JSONObject out = new JSONObject(item.toString());
        JSONArray genres = new JSONArray(), cast = new JSONArray(), crew = new JSONArray(), videos = new JSONArray();
        for (int i = 0; i < item.getJSONArray("genres").length(); i++)
            genres.put(new JSONObject().put("id", i + 1).put("name", item.getJSONArray("genres").getString(i)));
        for (int i = 0; i < item.getJSONArray("cast").length(); i++)
            cast.put(new JSONObject().put("name", item.getJSONArray("cast").getString(i)).put("order", i));
        if (!tv) crew.put(new JSONObject().put("name", item.getString("director")).put("job", "Director"));
        // Each item gets two videos, a teaser keyed "teaser" plus the id, then the trailer, so a
        // client must pick by type rather than by position.
        videos.put(new JSONObject().put("site", "YouTube").put("type", "Teaser").put("key", "teaser" + item.getInt("id")));
        videos.put(new JSONObject().put("site", "YouTube").put("type", "Trailer").put("key", item.getString("trailer")));
        out.put("genres", genres).put("credits", new JSONObject().put("cast", cast).put("crew", crew))
                .put("videos", new JSONObject().put("results", videos))
                .put("external_ids", new JSONObject().put("imdb_id", item.optString("imdb_id")));
        if (tv) {
            JSONArray creators = new JSONArray();
            for (int i = 0; i < item.getJSONArray("created_by").length(); i++)
                creators.put(new JSONObject().put("name", item.getJSONArray("created_by").getString(i)));
            // external_ids has already been filled from item, so a tv show keeps its imdb_id there
            // and loses only the top-level copy.
            out.put("created_by", creators).remove("imdb_id");
        }
        out.remove("director"); out.remove("cast"); out.remove("trailer");
        return out;
    }

    private static String param(String query, String name) {
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            // The first pair with this name and a value wins; "query" with no '=' is skipped, and
            // URLDecoder turns '+' into a space.
            if (kv[0].equals(name) && kv.length > 1) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        IptvServer.send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
