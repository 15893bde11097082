/*
 * Saves a resume position and duration for items that are not live, plus the item as JSON, in
 * SharedPreferences under the item's key with ":position", ":duration" and ":item" suffixes. When
 * parentKey is set, the same values are copied under it so the parent entry reflects the latest
 * episode. get reads them back into a State, whose methods decide whether to show progress or
 * offer a resume. reset deletes both sets of entries and also the player activity's own saved
 * entry.
 */
package it.vela.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class PlaybackProgress {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vela_playback_progress", Context.MODE_PRIVATE);
    }

    public static State get(Context context, Channel item) {
        return get(context, item.key());
    }

    public static State get(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        // Missing entries read as 0, so State.hasStarted is false for items that were never saved.
        long position = prefs.getLong(key + ":position", 0);
        long duration = prefs.getLong(key + ":duration", 0);
        Channel item = null;
        String itemJson = prefs.getString(key + ":item", "");
        if (!itemJson.isEmpty()) {
            // Empty or unparsable JSON leaves item null.
            try { item = Library.channelFromJson(new JSONObject(itemJson)); }
            catch (Exception ignored) {}
        }
        return new State(position, duration, item);
    }

    public static void save(Context context, Channel item, long position, long duration) {
        // Live items and durations of zero or less are never written, so any stored duration is
        // positive.
        if (item == null || item.kind.equals("live") || duration <= 0) return;
        String json = "";
        // If serialisation fails, an empty string is stored and get later returns a null item.
        try { json = Library.channelJson(item).toString(); } catch (Exception ignored) {}
        SharedPreferences.Editor editor = prefs(context).edit()
                .putLong(item.key() + ":position", Math.max(0, position))
                .putLong(item.key() + ":duration", duration)
                .putString(item.key() + ":item", json);
        // Each save of any episode overwrites the parent's entries, so they hold whichever episode
        // was saved last.
        if (!item.parentKey.isEmpty()) {
            editor.putLong(item.parentKey + ":position", Math.max(0, position))
                    .putLong(item.parentKey + ":duration", duration)
                    .putString(item.parentKey + ":item", json);
        }
        editor.apply();
    }

    public static void reset(Context context, Channel item) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove(item.key() + ":position")
                .remove(item.key() + ":duration")
                .remove(item.key() + ":item");
        if (!item.parentKey.isEmpty()) {
            editor.remove(item.parentKey + ":position")
                    .remove(item.parentKey + ":duration")
                    .remove(item.parentKey + ":item");
        }
        editor.apply();
        // The player keeps its own last position (its activity preferences): it is cleared too.
        context.getSharedPreferences(PlayerActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit().remove(item.key()).apply();
    }

    private PlaybackProgress() {}

    public static final class State {
        public final long position;
        public final long duration;
        public final Channel item;

        State(long position, long duration, Channel item) {
            this.position = position;
            this.duration = duration;
            this.item = item;
        }

        public boolean hasStarted() {
            return duration > 0;
        }

        public boolean hasProgress() {
            // Needs more than 5,000 of position before counting as progress.
            return hasStarted() && position > 5_000;
        }

        public boolean canResume() {
            // The last 30,000 before the end are excluded: with duration 600,000, position 580,000
            // cannot resume.
            return hasProgress() && position < duration - 30_000;
        }

        public int percent() {
            // Per-mille clamped to 0..1000; position 150,000 of 600,000 gives 250.
            return duration <= 0 ? 0 : (int) Math.max(0, Math.min(1000, position * 1000 / duration));
        }
    }
}
