/*
 * Groups channels of kind "series" into series and their episodes by parsing names such as "Show
 * S01E02 Pilot". organize builds series entries and sorted episode lists together. catalog yields
 * only the series list and reports batches through CatalogProgress, and episodesFor scans again
 * for one series. A series is keyed by playlist plus the slug of its parsed name, and its built
 * Channel gets id "m3u-series:" plus the slug. Items whose URL is not http or https are used as
 * series entries themselves. Each scan stops when the thread is interrupted.
 */
package it.vela.iptv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SeriesOrganizer {
    /**
     * Tried in order. Examples: "Show S01E02 Pilot", "Show 1x02 Pilot", "Show - Stagione 1 -
     * Episodio 2" and "Show Ep 5". Group 1 is the series and the others are season, episode and
     * title, except in the last pattern, which has no season.
     */
    private static final Pattern[] EPISODE_PATTERNS = {
            Pattern.compile("(?i)^(.*?)(?:[\\s._·-]+)?S(\\d{1,2})[\\s._·-]*E(\\d{1,3})(?:[\\s._·-]+(.*))?$"),
            Pattern.compile("(?i)^(.*?)[\\s._·-]+(\\d{1,2})x(\\d{1,3})(?:[\\s._·-]+(.*))?$"),
            Pattern.compile("(?i)^(.*?)(?:\\s*-\\s*|\\s+)(?:stagione|season)\\s*(\\d{1,2})(?:\\s*-\\s*|\\s+)(?:episodio|episode|ep)\\s*(\\d{1,3})(?:[\\s._·-]+(.*))?$"),
            Pattern.compile("(?i)^(.*?)[\\s._·-]+(?:episodio|episode|ep)[\\s._·-]*(\\d{1,3})(?:[\\s._·-]+(.*))?$")
    };

    static final class Result {
        final List<Channel> series = new ArrayList<>();
        final Map<String, List<Channel>> episodes = new HashMap<>();
    }

    static Result organize(Collection<Channel> source) {
        Result result = new Result();
        Map<String, Channel> seriesBySlug = new LinkedHashMap<>();
        Map<String, List<Channel>> episodesBySlug = new LinkedHashMap<>();
        for (Channel item : source) {
            // An interrupt returns a partial result holding only the non-playable entries added so
            // far.
            if (Thread.currentThread().isInterrupted()) return result;
            if (!item.kind.equals("series")) continue;
            // Non-playable items become series entries as they are, with no episode list.
            if (!isPlayableEpisode(item)) {
                result.series.add(item);
                continue;
            }
            Info info = parse(item.name);
            String slug = normalize(info.series);
            // The newline separator keeps the same title in two playlists apart, but the id below
            // carries only the slug.
            String key = item.playlist + "\n" + slug;
            Channel series = seriesBySlug.get(key);
            if (series == null) {
                series = new Channel();
                series.id = "m3u-series:" + slug;
                series.name = info.series;
                series.kind = "series";
                series.playlist = item.playlist;
                // Metadata comes from the first episode seen; later episodes only fill blanks.
                series.logo = item.logo;
                series.group = item.group;
                series.description = item.description;
                series.trailer = item.trailer;
                seriesBySlug.put(key, series);
                episodesBySlug.put(key, new ArrayList<>());
            } else {
                if (series.logo.isEmpty() && !item.logo.isEmpty()) series.logo = item.logo;
                if (series.description.isEmpty() && !item.description.isEmpty()) series.description = item.description;
                if (series.trailer.isEmpty() && !item.trailer.isEmpty()) series.trailer = item.trailer;
            }
            episodesBySlug.get(key).add(item);
        }
        for (Map.Entry<String, Channel> entry : seriesBySlug.entrySet()) {
            List<Channel> episodes = episodesBySlug.get(entry.getKey());
            episodes.sort(SeriesOrganizer::compareEpisodes);
            result.series.add(entry.getValue());
            // Episode lists are keyed by the built series Channel's key(), so lookups must use
            // that Channel.
            result.episodes.put(entry.getValue().key(), episodes);
        }
        // Sorts the whole list, non-playable entries included, by name ignoring case.
        result.series.sort((left, right) -> left.name.compareToIgnoreCase(right.name));
        return result;
    }

    static List<Channel> catalog(Collection<Channel> source, String playlistId, CatalogProgress progress) {
        Map<String, Channel> seriesBySlug = new LinkedHashMap<>();
        List<Channel> found = new ArrayList<>();
        int done = 0, total = source.size();
        for (Channel item : source) {
            // Unlike organize, an interrupt gives an empty list.
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            done++;
            if (!item.kind.equals("series") || (!playlistId.isEmpty() && !item.playlist.equals(playlistId))) {
                // Skipped items still report progress every 5,000 processed, so the counts keep
                // moving.
                if (done % 5_000 == 0) flush(found, progress, done, total);
                continue;
            }
            String key;
            Channel catalogItem;
            if (!isPlayableEpisode(item)) {
                // normalize only outputs [a-z0-9-], so a key with "xtream:" never equals an
                // episode slug key.
                key = item.playlist + "\nxtream:" + (item.id.isEmpty() ? item.url : item.id);
                catalogItem = item;
            } else {
                Info info = parse(item.name);
                String slug = normalize(info.series);
                key = item.playlist + "\n" + slug;
                catalogItem = new Channel();
                catalogItem.id = "m3u-series:" + slug;
                catalogItem.name = info.series;
                catalogItem.kind = "series";
                catalogItem.playlist = item.playlist;
                catalogItem.logo = item.logo;
                catalogItem.group = item.group;
                catalogItem.description = item.description;
                catalogItem.trailer = item.trailer;
            }
            // The first item per key wins; later ones are neither reported nor merged.
            if (!seriesBySlug.containsKey(key)) {
                seriesBySlug.put(key, catalogItem);
                found.add(catalogItem);
            }
            // Flushes once 250 new series are waiting or every 5,000 items processed.
            if (found.size() >= 250 || done % 5_000 == 0) flush(found, progress, done, total);
        }
        // The final call reports processed equal to total, with possibly an empty batch.
        flush(found, progress, done, total);
        List<Channel> result = new ArrayList<>(seriesBySlug.values());
        result.sort((left, right) -> left.name.compareToIgnoreCase(right.name));
        return result;
    }

    private static void flush(List<Channel> found, CatalogProgress progress, int done, int total) {
        // A copy is passed because the list is cleared right after the callback.
        if (progress != null) progress.update(found.isEmpty() ? Collections.emptyList() : new ArrayList<>(found), done, total);
        found.clear();
    }

    static int season(Channel item) {
        return parse(item.name).season;
    }

    static int episode(Channel item) {
        return parse(item.name).episode;
    }

    static boolean isEpisode(Channel item) {
        // Decided by parentKey alone, not by the name.
        return item != null && !item.parentKey.isEmpty();
    }

    static List<Channel> episodesFor(Collection<Channel> source, Channel series) {
        // Built series store their slug in the id; for others the slug comes from the name. The
        // playlist is compared separately below.
        String key = series.id.startsWith("m3u-series:")
                ? series.id.substring("m3u-series:".length())
                : normalize(series.name);
        List<Channel> episodes = new ArrayList<>();
        for (Channel item : source) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            if (item.playlist.equals(series.playlist)
                    && item.kind.equals("series")
                    && isPlayableEpisode(item)
                    && normalize(parse(item.name).series).equals(key)) {
                episodes.add(item);
            }
        }
        episodes.sort(SeriesOrganizer::compareEpisodes);
        return episodes;
    }

    static String episodeLabel(Channel item) {
        Info info = parse(item.name);
        // Episode 0 means no pattern matched, so the raw name is shown; "Show S01E02 Pilot" gives
        // "Episodio 2  ·  Pilot".
        if (info.episode <= 0) return item.name;
        String label = "Episodio " + info.episode;
        if (!info.title.isEmpty()) label += "  ·  " + info.title;
        return label;
    }

    static boolean isPlayableEpisode(Channel item) {
        // Case-sensitive prefix check.
        return item != null && (item.url.startsWith("http://") || item.url.startsWith("https://"));
    }

    private static int compareEpisodes(Channel left, Channel right) {
        // Names are parsed again on every comparison.
        int season = Integer.compare(season(left), season(right));
        if (season != 0) return season;
        int episode = Integer.compare(episode(left), episode(right));
        if (episode != 0) return episode;
        return left.name.compareToIgnoreCase(right.name);
    }

    private static Info parse(String input) {
        String clean = clean(input);
        Info info = new Info();
        // With no match, the whole cleaned name is the series, season 1 and episode 0.
        info.series = clean;
        for (int i = 0; i < EPISODE_PATTERNS.length; i++) {
            Matcher match = EPISODE_PATTERNS[i].matcher(clean);
            if (!match.matches()) continue;
            info = new Info();
            info.series = clean(match.group(1));
            // The last pattern has no season group
            if (i == 3) {
                info.season = 1;
                info.episode = number(match.group(2), 0);
                info.title = clean(match.group(3));
            } else {
                info.season = number(match.group(2), 1);
                info.episode = number(match.group(3), 0);
                info.title = clean(match.group(4));
            }
            // A name like "S01E02" leaves group 1 empty, so the full cleaned name is used instead.
            if (info.series.isEmpty()) info.series = clean;
            return info;
        }
        return info;
    }

    private static int number(String value, int fallback) {
        // An absent or unparsable group gives the fallback.
        try { return Integer.parseInt(value); }
        catch (Exception ignored) { return fallback; }
    }

    private static String clean(String value) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder out = new StringBuilder(value.length());
        boolean pendingSpace = false;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            // Runs of underscores and whitespace become one space; leading ones add nothing
            // because out is still empty, and trailing ones are never appended.
            if (current == '_' || Character.isWhitespace(current)) {
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) { out.append(' '); pendingSpace = false; }
            out.append(current);
        }
        // Then dots, middle dots, hyphens and spaces are cut from both ends: " My_Show. -" gives
        // "My Show".
        int start = 0;
        int end = out.length();
        while (start < end && edge(out.charAt(start))) start++;
        while (end > start && edge(out.charAt(end - 1))) end--;
        return out.substring(start, end);
    }

    private static boolean edge(char value) {
        return Character.isWhitespace(value) || value == '.' || value == '·' || value == '-';
    }

    private static String normalize(String value) {
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(decomposed.length());
        boolean pendingDash = false;
        for (int i = 0; i < decomposed.length(); i++) {
            char raw = decomposed.charAt(i);
            // Combining marks split off by NFD are dropped, so "è" becomes "e".
            if (Character.getType(raw) == Character.NON_SPACING_MARK) continue;
            char current = Character.toLowerCase(raw);
            // Any other character becomes a single separating hyphen, never at the start or end:
            // "L'Amica Geniale!" gives "l-amica-geniale".
            if ((current >= 'a' && current <= 'z') || (current >= '0' && current <= '9')) {
                if (pendingDash && out.length() > 0) out.append('-');
                out.append(current);
                pendingDash = false;
            } else {
                pendingDash = out.length() > 0;
            }
        }
        // Names with no ASCII letter or digit all share the slug "serie".
        return out.length() == 0 ? "serie" : out.toString();
    }

    private SeriesOrganizer() {}

    private static final class Info {
        String series = "";
        String title = "";
        int season = 1;
        int episode = 0;
    }

    interface CatalogProgress {
        void update(List<Channel> series, int processed, int total);
    }
}
