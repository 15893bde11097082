/*
 * Matches a free-text query against channel names, then against group and description text, after
 * folding accents, case and punctuation in both. Series catalogue entries and the individual
 * channels are both sorted into four buckets, which are then merged in bucket order, without
 * repeated keys, up to the limit.
 */
package it.vela.iptv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Home search with ranking precedence: exact name matches, beginning-of-name
 * matches, contained name matches, then group or description matches.
 * Series are first searched through the SeriesOrganizer catalogue.
 */
final class HomeSearch {
    private HomeSearch() {}

    static List<Channel> find(
            Collection<Channel> channels, String playlistId, String rawQuery, int limit
    ) {
        // A limit of zero or less still returns up to one result.
        int safeLimit = Math.max(1, limit);
        String query = normalize(rawQuery);
        if (query.isEmpty()) return Collections.emptyList();

        List<Channel> exact = new ArrayList<>();
        List<Channel> startsWith = new ArrayList<>();
        List<Channel> contains = new ArrayList<>();
        List<Channel> metadata = new ArrayList<>();

        // Copied once so the catalogue pass and the entry pass see the same channels. Catalogue
        // entries go into each bucket first, so they rank ahead of individual entries that matched
        // the same way.
        List<Channel> snapshot = new ArrayList<>(channels);
        List<Channel> catalogue = SeriesOrganizer.catalog(snapshot, playlistId, null);
        for (Channel entry : catalogue) {
            append(entry, playlistId, query, safeLimit,
                    exact, startsWith, contains, metadata);
        }
        // Also match the individual entries; series entries only when they are playable episodes.
        for (Channel entry : snapshot) {
            if (entry.kind.equals("series")
                    && !SeriesOrganizer.isPlayableEpisode(entry)) continue;
            append(entry, playlistId, query, safeLimit,
                    exact, startsWith, contains, metadata);
        }

        List<Channel> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        appendRanked(result, seen, exact, safeLimit);
        appendRanked(result, seen, startsWith, safeLimit);
        appendRanked(result, seen, contains, safeLimit);
        appendRanked(result, seen, metadata, safeLimit);
        return result;
    }

    private static void append(
            Channel entry,
            String playlistId,
            String query,
            int limit,
            List<Channel> exact,
            List<Channel> startsWith,
            List<Channel> contains,
            List<Channel> metadata
    ) {
        // An empty playlistId matches entries from every playlist.
        if (entry == null
                || (!playlistId.isEmpty() && !playlistId.equals(entry.playlist))) return;
        String name = normalize(entry.name);
        List<Channel> bucket;
        // Example: the query "rai" puts "Rai" in exact, "Rai 1" in startsWith, "Radio Rai" in
        // contains, and a channel with "rai" only in its description in metadata.
        if (name.equals(query)) bucket = exact;
        else if (name.startsWith(query)) bucket = startsWith;
        else if (name.contains(query)) bucket = contains;
        else if ((normalize(entry.group) + " " + normalize(entry.description))
                .contains(query)) bucket = metadata;
        else return;
        // Each bucket is capped at the limit, since no later bucket can move its entries ahead in
        // the final list.
        if (bucket.size() < limit) bucket.add(entry);
    }

    private static void appendRanked(
            List<Channel> target, Set<String> seen, List<Channel> source, int limit
    ) {
        for (Channel entry : source) {
            if (target.size() >= limit) return;
            // Deduplicates by key(), so an entry matched in both passes or in several buckets
            // appears once, at its best rank.
            if (seen.add(entry.key())) target.add(entry);
        }
    }

    /**
     * Example: "  Caffè-Latte!! " becomes "caffe latte". NFD splits è into e plus an accent mark,
     * which is dropped, each run of other characters becomes one space, and leading and trailing
     * runs are not emitted.
     */
    private static String normalize(String value) {
        String decomposed = Normalizer.normalize(
                value == null ? "" : value, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(decomposed.length());
        boolean pendingSpace = false;
        for (int index = 0; index < decomposed.length(); index++) {
            char raw = decomposed.charAt(index);
            if (Character.getType(raw) == Character.NON_SPACING_MARK) continue;
            char lower = Character.toLowerCase(raw);
            if (Character.isLetterOrDigit(lower)) {
                if (pendingSpace && out.length() > 0) out.append(' ');
                pendingSpace = false;
                out.append(lower);
            } else if (out.length() > 0) {
                pendingSpace = true;
            }
        }
        return out.toString().trim();
    }
}
