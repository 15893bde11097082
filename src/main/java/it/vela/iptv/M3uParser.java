/*
 * Reads an M3U playlist line by line and turns each stream URL into a Channel in a Result,
 * together with the EPG address taken from the #EXTM3U header. The #EXTINF, #EXTGRP and #EXTVLCOPT
 * lines fill a pending Channel, and the next line that is neither empty nor a comment completes
 * it. A URL line with no header before it gets a fresh Channel. Relative URLs are resolved against
 * xtreamBase, schemes other than http and https are skipped, and a repeated URL keeps only its
 * first Channel.
 */
package it.vela.iptv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uParser {
    /**
     * Captures key="value" pairs, where the key is word characters or hyphens and the value cannot
     * contain a double quote; unquoted values are not captured.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public static Result parse(Reader reader, String xtreamBase, String playlistId) throws IOException {
        Result result = new Result();
        BufferedReader in = new BufferedReader(reader);
        String line;
        Channel pending = null;
        // URLs of accepted channels; a later line that resolves to the same URL is dropped.
        Set<String> seen = new HashSet<>();
        while ((line = in.readLine()) != null) {
            // Byte-order marks are removed before the prefix checks, so a first line of BOM plus
            // "#EXTM3U" is still recognised.
            line = line.replace("\uFEFF", "").trim();
            if (line.startsWith("#EXTM3U")) {
                Map<String, String> a = attributes(line);
                // Precedence is x-tvg-url, url-tvg, tvg-url, epg-url, then x-url-tvg; the result
                // is empty when none is present.
                result.epg = a.getOrDefault("x-tvg-url", a.getOrDefault("url-tvg", a.getOrDefault("tvg-url", a.getOrDefault("epg-url", a.getOrDefault("x-url-tvg", "")))));
                // Only the first of a comma-separated list is kept, e.g. "a.xml,b.xml" gives
                // "a.xml".
                if (result.epg.contains(",")) result.epg = result.epg.split(",")[0];
            } else if (line.startsWith("#EXTINF:")) {
                // A new header replaces a pending channel that never got a URL line, and that
                // channel is lost.
                pending = new Channel();
                Map<String, String> a = attributes(line);
                // Commas inside quoted attributes are skipped, so group-title="A, B" does not cut
                // the name.
                int comma = separator(line);
                pending.name = comma < 0 ? a.getOrDefault("tvg-name", "Canale") : line.substring(comma + 1).trim();
                if (pending.name.isEmpty()) pending.name = a.getOrDefault("tvg-name", "Canale");
                pending.logo = a.getOrDefault("tvg-logo", "");
                pending.group = a.getOrDefault("group-title", "Generali");
                pending.tvgId = a.getOrDefault("tvg-id", "");
                // A duration starting with 1-9 marks VOD: "#EXTINF:3600" matches, while
                // "#EXTINF:-1" and "#EXTINF:0" do not. The URL checks below can still set series
                // or vod.
                if (line.matches("#EXTINF:[1-9].*")) pending.kind = "vod";
            } else if (pending != null && line.startsWith("#EXTGRP:")) {
                // 8 is the length of "#EXTGRP:"; this overrides group-title.
                pending.group = line.substring(8).trim();
            } else if (pending != null && line.startsWith("#EXTVLCOPT:")) {
                // 11 is the length of "#EXTVLCOPT:". Splitting at the first '=' lets the value
                // itself contain '='.
                String[] pair = line.substring(11).split("=", 2);
                if (pair.length == 2) {
                    if (pair[0].equalsIgnoreCase("http-user-agent")) pending.headers.put("User-Agent", pair[1]);
                    if (pair[0].equalsIgnoreCase("http-referrer")) pending.headers.put("Referer", pair[1]);
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                Channel channel = pending == null ? new Channel() : pending;
                // Cleared before the URL is checked, so a rejected URL also uses up its header.
                pending = null;
                String[] split = line.split("\\|", 2);
                try {
                    // A malformed URI throws IllegalArgumentException, which the catch below
                    // swallows, so the line is skipped.
                    URI uri = URI.create(split[0]);
                    if (!uri.isAbsolute() && xtreamBase != null && !xtreamBase.isEmpty()) uri = URI.create(xtreamBase).resolve(uri);
                    // A relative URI with no base has a null scheme and is skipped here, as are
                    // schemes such as rtmp.
                    if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) continue;
                    channel.url = uri.toString();
                    // Headers may follow the URL after a '|' as url-encoded key=value pairs
                    if (split.length == 2) {
                        for (String item : split[1].split("&")) {
                            String[] value = item.split("=", 2);
                            // Items without '=' are ignored; "a=b%20c" stores header "a" with
                            // value "b c".
                            if (value.length == 2) channel.headers.put(URLDecoder.decode(value[0], StandardCharsets.UTF_8.name()), URLDecoder.decode(value[1], StandardCharsets.UTF_8.name()));
                        }
                    }
                    // Numbered by the channels accepted so far, so the third accepted channel
                    // becomes "Canale 3".
                    if (channel.name.isEmpty()) channel.name = "Canale " + (result.channels.size() + 1);
                    String url = channel.url.toLowerCase(Locale.ROOT);
                    if (url.contains("/series/")) channel.kind = "series";
                    else if (url.contains("/movie/") || channel.url.matches("(?i).*(\\.mp4|\\.mkv|\\.avi)(\\?.*)?$")) channel.kind = "vod";
                    channel.playlist = playlistId;
                    // A duplicate URL is dropped after all this work, and the first channel is
                    // kept.
                    if (seen.add(channel.url)) result.channels.add(channel);
                } catch (IllegalArgumentException ignored) { }
            }
        }
        return result;
    }

    // Index of the first comma outside double quotes, or -1
    private static int separator(String line) {
        // Toggles at each double quote, so a comma counts only at an even quote count.
        boolean quote = false;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '"') quote = !quote;
            if (line.charAt(i) == ',' && !quote) return i;
        }
        return -1;
    }

    /**
     * Keys are lowercased for the lookups above, and a repeated key keeps its last value.
     */
    private static Map<String, String> attributes(String line) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = ATTR.matcher(line);
        while (matcher.find()) values.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2));
        return values;
    }

    public static final class Result {
        public final List<Channel> channels = new ArrayList<>();
        public String epg = "";
    }
}
