/*
 * Holds the user's lists, the channels of one loaded list and the favourite and recent keys in
 * memory, and persists them in two places. Lists, favourites and recents go to a JSON file written
 * whole through AtomicFile, with every link and credential sealed by AES-GCM under a keystore key;
 * channels and activity are mirrored in CatalogStore. read rebuilds everything and loads the
 * active list's saved channels, while useSource and activateCachedSource swap the in-memory
 * channels and set loadedSource, which save and cacheLoadedSource use to know whose channels they
 * hold. Per-list recent and favourite views are cached in two indexes that each activity change
 * drops, and most instance methods synchronize on the instance.
 */
package it.vela.iptv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's lists, the channels of the active list, favourites and recents. Lists are kept in a
 * JSON state file whose links and credentials are sealed with an Android Keystore key; channels, favourites
 * and recents are kept in CatalogStore.
 */
public class Library {
    /**
     * Keystore alias behind seal and unseal, so it guards both these lists' fields and the TMDB
     * token that Tmdb seals through Library.
     */
    private static final String KEY_ALIAS = "vela-library-credentials";

    /**
     * id starts as a fresh random UUID and read overwrites it from the file; Provider.load treats
     * type "xtream" as an account and any other value as M3U, and useSource stamps updated with
     * epoch milliseconds.
     */
    public static class Source {
        public String id = UUID.randomUUID().toString();
        public String name = "", type = "m3u", url = "", user = "", password = "", epg = "";
        public long updated;
        /** -1 unknown, 0 no expiry, otherwise epoch milliseconds. */
        public long expiresAt = -1;
    }

    public final List<Source> sources = new ArrayList<>();
    /**
     * Holds only the channels of the list named by loadedSource; when loadedSource is empty no
     * list is loaded.
     */
    public final List<Channel> channels = new ArrayList<>();
    /**
     * Keys come from Channel.key(); remove treats keys that begin with a list id and a colon as
     * belonging to that list.
     */
    public final Set<String> favorites = new HashSet<>();
    /**
     * Maps a channel key to the epoch milliseconds of its latest markRecent.
     */
    public final Map<String, Long> recent = new HashMap<>();
    private final CatalogStore store;
    private final AtomicFile stateFile;
    /**
     * Filled by completeActivityIndex; a missing entry makes recentChannels and favoriteChannels
     * fall back to the store's 200 items filtered by list.
     */
    private final Map<String, List<Channel>> recentIndex = new HashMap<>();
    private final Map<String, List<Channel>> favoriteIndex = new HashMap<>();
    private String loadedSource = "";
    /**
     * One-shot flags set by read and cleared by the consume methods.
     */
    private boolean legacyLoaded, recoveredSources;

    public Library(Context context) {
        store = new CatalogStore(context);
        // AtomicFile lets saveState replace library.json whole or not at all.
        stateFile = new AtomicFile(new File(context.getFilesDir(), "library.json"));
    }

    /**
     * Reads the lists, favourites and recents, and the saved channels of the active list. When the
     * catalog has no activity but the state file has, the state file's copy is restored; when the
     * active list has no saved channels, it is reported as recovered.
     */
    public synchronized void read(String activeSource) throws Exception {
        // Clearing first makes repeated reads start from nothing, and resetting loadedSource
        // leaves no list marked as loaded if activation below finds no channels.
        sources.clear(); channels.clear(); favorites.clear(); recent.clear(); loadedSource = "";
        // The file's favourites and recents are gathered aside and used only when the catalog has
        // none.
        Set<String> savedFavorites = new HashSet<>();
        Map<String, Long> savedRecent = new HashMap<>();
        if (stateFile.getBaseFile().exists()) {
            JSONObject root = new JSONObject(new String(stateFile.readFully(), StandardCharsets.UTF_8));
            JSONArray list = root.optJSONArray("sources");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Source s = new Source();
                // A missing id keeps the fresh UUID, a missing type becomes m3u and a missing
                // expires_at becomes -1, unknown.
                s.id = o.optString("id", s.id); s.name = o.optString("name"); s.type = o.optString("type", "m3u");
                s.updated = o.optLong("updated"); s.expiresAt = o.optLong("expires_at", -1);
                // Links carry credentials too, so they are sealed like user and password.
                try {
                    // If any of the four fields fails to unseal, for example once the keystore key
                    // is gone, all four are blanked together; the entry is still added with its
                    // name.
                    s.url = unseal(o.optString("url")); s.epg = unseal(o.optString("epg"));
                    s.user = unseal(o.optString("user")); s.password = unseal(o.optString("password"));
                } catch (Exception lostKey) { s.url = ""; s.epg = ""; s.user = ""; s.password = ""; }
                sources.add(s);
            }
            JSONArray fav = root.optJSONArray("favorites");
            for (int i = 0; fav != null && i < fav.length(); i++) savedFavorites.add(fav.getString(i));
            JSONObject rec = root.optJSONObject("recent");
            if (rec != null) for (Iterator<String> keys = rec.keys(); keys.hasNext(); ) {
                String key = keys.next();
                savedRecent.put(key, rec.getLong(key));
            }
        }
        // The catalog's activity takes precedence over the copy in the state file.
        store.loadActivity(favorites, recent);
        // Example: catalog empty and file holding two favourites, so both are copied and
        // legacyLoaded is raised for consumeLegacyLoaded.
        if (favorites.isEmpty() && recent.isEmpty() && (!savedFavorites.isEmpty() || !savedRecent.isEmpty())) {
            favorites.addAll(savedFavorites); recent.putAll(savedRecent); legacyLoaded = true;
        }
        // With no lists, channels stay empty and no recovery is reported.
        if (sources.isEmpty()) return;
        String active = sources.get(0).id;
        // The requested list is used if it still exists, otherwise the first one; an id of a
        // removed list falls back to sources[0].
        for (Source s : sources) if (s.id.equals(activeSource)) active = s.id;
        // An active list with no saved channels is reported once through consumeRecoveredSources.
        if (activateCachedSource(active) == 0) recoveredSources = true;
    }

    /**
     * Returns the flag and clears it, so only the first call after read sees true.
     */
    public synchronized boolean consumeLegacyLoaded() { boolean out = legacyLoaded; legacyLoaded = false; return out; }

    public synchronized boolean consumeRecoveredSources() { boolean out = recoveredSources; recoveredSources = false; return out; }

    /** Saves the state and the channels of the loaded list. */
    public synchronized void save() throws Exception {
        saveState();
        // Channels are written only when a list is loaded, and a copy is handed over so the store
        // gets a snapshot.
        if (!loadedSource.isEmpty()) store.replaceSource(loadedSource, new ArrayList<>(channels));
    }

    /** Saves lists, favourites and recents. */
    public synchronized void saveState() throws Exception {
        JSONObject root = new JSONObject();
        JSONArray list = new JSONArray();
        // Fields are sealed again on each save; GCM draws a fresh IV each time, so the stored text
        // changes even when the values do not.
        for (Source s : sources) list.put(new JSONObject().put("id", s.id).put("name", s.name).put("type", s.type)
                .put("url", seal(s.url)).put("user", seal(s.user)).put("password", seal(s.password)).put("epg", seal(s.epg))
                .put("updated", s.updated).put("expires_at", s.expiresAt));
        JSONObject rec = new JSONObject();
        for (Map.Entry<String, Long> e : recent.entrySet()) rec.put(e.getKey(), e.getValue());
        root.put("sources", list).put("favorites", new JSONArray(favorites)).put("recent", rec);
        FileOutputStream out = stateFile.startWrite();
        try {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            // On any failure failWrite discards the partial write and leaves the old file, and the
            // rethrow skips syncActivity below.
            stateFile.finishWrite(out);
        } catch (Exception e) {
            stateFile.failWrite(out);
            throw e;
        }
        // The store's activity is updated only after the file write has succeeded.
        store.syncActivity(favorites, recent);
    }

    /** Makes a freshly loaded list the active one in memory and keeps the list. */
    public synchronized void useSource(Source source, List<Channel> loaded) throws Exception {
        boolean known = false;
        // A list with the same id is replaced in place and keeps its position; otherwise the list
        // is appended.
        for (int i = 0; i < sources.size(); i++) if (sources.get(i).id.equals(source.id)) { sources.set(i, source); known = true; }
        if (!known) sources.add(source);
        source.updated = System.currentTimeMillis();
        channels.clear(); channels.addAll(loaded); loadedSource = source.id;
        invalidate(source.id);
        // Only the state is written here; the channels reach the store through save or
        // cacheLoadedSource.
        saveState();
    }

    /**
     * Writes to the store only; channels and loadedSource are left as they are.
     */
    public void cacheSource(String sourceId, List<Channel> loaded) throws Exception { store.replaceSource(sourceId, loaded); }

    public void cacheLoadedSource(String sourceId) throws Exception {
        List<Channel> copy;
        // The channels are copied under the lock and written outside it, so the store write does
        // not hold the monitor; the call returns silently if another list has been loaded
        // meanwhile.
        synchronized (this) {
            if (!loadedSource.equals(sourceId)) return;
            copy = new ArrayList<>(channels);
        }
        store.replaceSource(sourceId, copy);
    }

    public boolean hasSourceCache(String sourceId) { return store.countSource(sourceId) > 0; }

    /** Loads a list's saved channels; returns how many, 0 when nothing was saved. */
    public synchronized int activateCachedSource(String sourceId) {
        List<Channel> cached = store.loadSource(sourceId);
        // An empty cache leaves the current channels and loadedSource untouched.
        if (cached.isEmpty()) return 0;
        channels.clear(); channels.addAll(cached); loadedSource = sourceId;
        invalidate(sourceId);
        return cached.size();
    }

    public synchronized boolean sourceLoaded(String sourceId) { return loadedSource.equals(sourceId); }

    public synchronized int countKind(String sourceId, String kind) {
        int count = 0;
        // Counts only the in-memory channels, so the result is 0 for a list that is not loaded.
        for (Channel c : channels) if (c.playlist.equals(sourceId) && c.kind.equals(kind)) count++;
        return count;
    }

    public synchronized int countSource(String sourceId) {
        // An unloaded list is counted in the store, and the loaded one in memory, which can
        // include channels from useSource not yet cached.
        if (!loadedSource.equals(sourceId)) return store.countSource(sourceId);
        int count = 0;
        for (Channel c : channels) if (c.playlist.equals(sourceId)) count++;
        return count;
    }

    /** Removes a list with its saved channels, favourites and recents. */
    public synchronized void remove(Source source) {
        sources.removeIf(s -> s.id.equals(source.id));
        // Channels are cleared only if they belong to this list.
        if (loadedSource.equals(source.id)) { channels.clear(); loadedSource = ""; }
        String prefix = source.id + ":";
        // Because the match is on the id plus a colon, removing list "a1" drops "a1:…" keys but
        // keeps "a10:…".
        favorites.removeIf(key -> key.startsWith(prefix));
        recent.keySet().removeIf(key -> key.startsWith(prefix));
        invalidate(source.id);
        // The state file still names the list until saveState runs.
        store.removeSource(source.id);
    }

    public synchronized void toggleFavorite(Channel channel) {
        String key = channel.key();
        // add returns false for a key already present, which turns the call into a toggle.
        boolean favorite = favorites.add(key);
        if (!favorite) favorites.remove(key);
        invalidate(channel.playlist);
    }

    public synchronized void markRecent(Channel channel) {
        // Marking again overwrites the time, so a channel appears in recent only once.
        recent.put(channel.key(), System.currentTimeMillis());
        invalidate(channel.playlist);
    }

    public synchronized List<Channel> recentChannels(String sourceId) {
        List<Channel> indexed = recentIndex.get(sourceId);
        // An indexed list is returned as a copy, so callers cannot change the index.
        return indexed != null ? new ArrayList<>(indexed) : ofSource(store.recent(200), sourceId);
    }

    public synchronized List<Channel> favoriteChannels(String sourceId) {
        List<Channel> indexed = favoriteIndex.get(sourceId);
        return indexed != null ? new ArrayList<>(indexed) : ofSource(store.favorites(200), sourceId);
    }

    /**
     * Only the recent index is checked, because completeActivityIndex always fills both indexes
     * together.
     */
    public synchronized boolean activityIndexComplete(String sourceId) { return recentIndex.containsKey(sourceId); }

    public synchronized void completeActivityIndex(String sourceId, List<Channel> recentItems, List<Channel> favoriteItems) {
        recentIndex.put(sourceId, new ArrayList<>(recentItems));
        favoriteIndex.put(sourceId, new ArrayList<>(favoriteItems));
    }

    /** Replaces lists, favourites and recents with a backup's; lists are reloaded later. */
    public synchronized void restorePortable(List<Source> restored, Set<String> favoriteKeys, Map<String, Long> recentItems) throws Exception {
        sources.clear(); sources.addAll(restored);
        favorites.clear(); favorites.addAll(favoriteKeys);
        recent.clear(); recent.putAll(recentItems);
        // No list is loaded after a restore, so channels stay empty until a list is activated or
        // loaded.
        channels.clear(); loadedSource = "";
        recentIndex.clear(); favoriteIndex.clear();
        saveState();
    }

    /**
     * Written as JSON for channelFromJson to read back, with the headers map turned into a nested
     * object.
     */
    public static JSONObject channelJson(Channel c) throws JSONException {
        return new JSONObject().put("id", c.id).put("name", c.name).put("url", c.url).put("logo", c.logo)
                .put("group", c.group).put("tvg_id", c.tvgId).put("kind", c.kind).put("playlist", c.playlist)
                .put("description", c.description).put("trailer", c.trailer).put("parent_key", c.parentKey)
                .put("headers", new JSONObject(c.headers));
    }

    public static Channel channelFromJson(JSONObject o) throws JSONException {
        Channel c = new Channel();
        c.id = o.optString("id"); c.name = o.optString("name"); c.url = o.optString("url"); c.logo = o.optString("logo");
        // A missing group or kind keeps the default set by Channel itself.
        c.group = o.optString("group", c.group); c.tvgId = o.optString("tvg_id"); c.kind = o.optString("kind", c.kind);
        c.playlist = o.optString("playlist"); c.description = o.optString("description");
        c.trailer = o.optString("trailer"); c.parentKey = o.optString("parent_key");
        JSONObject headers = o.optJSONObject("headers");
        if (headers != null) for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            c.headers.put(key, headers.getString(key));
        }
        return c;
    }

    /** Encrypts a credential with the device key; an empty value stays empty. */
    static String seal(String plain) throws Exception {
        // An empty value stays empty, so unset fields never need the key.
        if (plain == null || plain.isEmpty()) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey());
        byte[] iv = cipher.getIV(), data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The output is Base64 of the IV followed by the ciphertext with its GCM tag; unseal
        // splits it the same way.
        byte[] out = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.getEncoder().encodeToString(out);
    }

    static String unseal(String sealed) throws Exception {
        if (sealed == null || sealed.isEmpty()) return "";
        // Text that is not Base64 throws here; read and Tmdb.token catch the exception.
        byte[] in = Base64.getDecoder().decode(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are taken as the IV with a 128-bit tag, and the rest is ciphertext
        // plus tag.
        cipher.init(Cipher.DECRYPT_MODE, deviceKey(), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * The static lock serializes key lookups for every caller of seal and unseal.
     */
    private static synchronized SecretKey deviceKey() throws Exception {
        return CatalogStore.keystoreKey(KEY_ALIAS);
    }

    /**
     * Called after each change to a list's channels or activity, so its cached views are rebuilt
     * on demand.
     */
    private void invalidate(String sourceId) { recentIndex.remove(sourceId); favoriteIndex.remove(sourceId); }

    private static List<Channel> ofSource(List<Channel> items, String sourceId) {
        List<Channel> out = new ArrayList<>();
        for (Channel c : items) if (c.playlist.equals(sourceId)) out.add(c);
        return out;
    }
}
