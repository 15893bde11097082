/*
 * Each test feeds fixed inputs to the app's static helpers and pins their exact outputs, often
 * with values on both sides of a boundary. The channel helper puts every Channel in playlist "p",
 * so the playlist filter in the search test and the keys in the JSON test depend on that value.
 * Only the resume, PIN and token checks take the application from Robo.app(), because they read
 * back saved state; the other checks pass no context.
 */
package it.vela.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: parsing, ranking, retry, resume, validation. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Sets only name, group, kind and url; playlist is always "p", the value the search and key
     * tests rely on.
     */
    private static Channel channel(String name, String group, String kind, String url) {
        Channel c = new Channel();
        c.name = name; c.group = group; c.kind = kind; c.url = url; c.playlist = "p";
        return c;
    }

    @Test public void m3uParserReadsHeaderAttributesHeadersKindsAndDropsBadEntries() throws Exception {
        // Six entries go in. A byte-order mark precedes #EXTM3U, and the first entry carries a VLC
        // option and a pipe suffix. The last three entries are a repeated URL, a relative URL with
        // an empty base and an ftp URL, and the parser is expected to drop all three, leaving
        // three channels.
        String m3u = "\uFEFF#EXTM3U x-tvg-url=\"http://g/a.xml,http://g/b.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"http://l/1.png\" group-title=\"Notizie, Italia\",Uno\n"
                + "#EXTVLCOPT:http-user-agent=Vela/1\n"
                + "http://s/live/1.ts|Referer=http%3A%2F%2Fr%2F\n"
                + "#EXTINF:5400,Film\nhttp://s/f.m3u8\n"
                + "#EXTINF:-1,Episodio\nhttp://s/series/u/p/9.mp4\n"
                + "#EXTINF:-1,Doppio\nhttp://s/live/1.ts\n"
                + "#EXTINF:-1,Relativo\nrel/2.ts\n"
                + "#EXTINF:-1,Ftp\nftp://s/3.ts\n";
        M3uParser.Result r = M3uParser.parse(new StringReader(m3u), "", "p");
        // Of the two comma-separated x-tvg-url guides, only the first becomes epg.
        assertEquals("http://g/a.xml", r.epg);
        assertEquals(3, r.channels.size());
        Channel one = r.channels.get(0);
        assertEquals("Uno", one.name);
        // The comma inside the quoted group-title stays in the group; the name is taken from after
        // the comma that ends the attributes.
        assertEquals("Notizie, Italia", one.group);
        assertEquals("n1", one.tvgId);
        // The #EXTVLCOPT http-user-agent line before the URL becomes that channel's User-Agent
        // header.
        assertEquals("Vela/1", one.headers.get("User-Agent"));
        // The |Referer=... suffix is percent-decoded into a header and cut from the URL, which
        // keeps only the part before the pipe.
        assertEquals("http://r/", one.headers.get("Referer"));
        assertEquals("http://s/live/1.ts", one.url);
        // Expected kinds: the /live/ .ts entry is live, the 5400-second .m3u8 is vod and the
        // /series/ .mp4 is series.
        assertEquals(Arrays.asList("live", "vod", "series"), Arrays.asList(one.kind, r.channels.get(1).kind, r.channels.get(2).kind));
        assertEquals("http://b/rel/2.ts", M3uParser.parse(new StringReader("#EXTINF:-1,R\nrel/2.ts\n"), "http://b/", "p").channels.get(0).url);
    }

    @Test public void liveRecoveryRetriesOnlyTransientFailuresWithGrowingDelays() {
        // HTTP 503 and 429 are retried whatever the error code, even null, while 404 is refused
        // even with a connection-failure code.
        assertTrue(LiveRecoveryPolicy.canRetry("ERROR_CODE_IO_BAD_HTTP_STATUS", 503));
        assertTrue(LiveRecoveryPolicy.canRetry(null, 429));
        assertFalse(LiveRecoveryPolicy.canRetry("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", 404));
        // With status 0 the error code alone decides: a connection failure and falling behind the
        // live window are retried, a decoding failure is not.
        assertTrue(LiveRecoveryPolicy.canRetry("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", 0));
        assertTrue(LiveRecoveryPolicy.canRetry("ERROR_CODE_BEHIND_LIVE_WINDOW", 0));
        assertFalse(LiveRecoveryPolicy.canRetry("ERROR_CODE_DECODING_FAILED", 0));
        // Delays by attempt index: 0 gives 2000 ms, 3 gives 8000 ms, and an index four past
        // maxAttempts() is held at 30000 ms.
        assertEquals(2000, LiveRecoveryPolicy.delayMs(0));
        assertEquals(8000, LiveRecoveryPolicy.delayMs(3));
        assertEquals(30000, LiveRecoveryPolicy.delayMs(LiveRecoveryPolicy.maxAttempts() + 4));
    }

    @Test public void seriesNamesGiveSeasonEpisodeAndLabel() {
        // S02E05 gives season 2 and episode 5; the label keeps only the text after the code, "Il
        // faro".
        Channel a = channel("Porto S02E05 Il faro", "", "series", "http://s/1.mp4");
        assertEquals(2, SeriesOrganizer.season(a));
        assertEquals(5, SeriesOrganizer.episode(a));
        assertEquals("Episodio 5  ·  Il faro", SeriesOrganizer.episodeLabel(a));
        // Other forms: 1x03 gives episode 3, "Stagione 3" gives season 3, and a name with only an
        // episode number falls back to season 1.
        assertEquals(3, SeriesOrganizer.episode(channel("Porto 1x03", "", "series", "")));
        assertEquals(3, SeriesOrganizer.season(channel("Porto - Stagione 3 Episodio 4", "", "series", "")));
        assertEquals(1, SeriesOrganizer.season(channel("Porto Episodio 7", "", "series", "")));
        Channel series = channel("Porto", "", "series", "");
        // The input is out of order and mixed with another show; the result must start with
        // Porto's E01 and then E02.
        List<Channel> eps = SeriesOrganizer.episodesFor(Arrays.asList(
                channel("Porto S01E02 B", "", "series", "http://s/2"), channel("Porto S01E01 A", "", "series", "http://s/1"),
                channel("Altro S01E01", "", "series", "http://s/3")), series);
        assertEquals(Arrays.asList("Porto S01E01 A", "Porto S01E02 B"), Arrays.asList(eps.get(0).name, eps.get(1).name));
    }

    @Test public void resumeIsOfferedOnlyBetweenFiveSecondsAndTheLastHalfMinute() {
        VelaApp app = Robo.app();
        Channel film = channel("Film", "", "vod", "http://s/f.mp4");
        // At 5 s of 100 s nothing counts as progress yet.
        PlaybackProgress.save(app, film, 5_000, 100_000);
        assertFalse(PlaybackProgress.get(app, film).hasProgress());
        // With a 100 s duration the last half minute starts at 70 000 ms, so 69 999 can still
        // resume and 70 000 cannot.
        PlaybackProgress.save(app, film, 69_999, 100_000);
        assertTrue(PlaybackProgress.get(app, film).canResume());
        PlaybackProgress.save(app, film, 70_000, 100_000);
        assertFalse(PlaybackProgress.get(app, film).canResume());
        Channel live = channel("Live", "", "live", "http://s/l.ts");
        // A live channel shows no progress whatever position is saved for it.
        PlaybackProgress.save(app, live, 50_000, 100_000);
        assertFalse(PlaybackProgress.get(app, live).hasStarted());
    }

    @Test public void homeSearchRanksExactThenPrefixThenContainedThenMetadata() {
        List<Channel> all = Arrays.asList(channel("Notizie 24", "Sport", "live", "http://s/1"), channel("Mondo Sport", "x", "live", "http://s/2"),
                channel("Sport Extra", "x", "live", "http://s/3"), channel("Sport", "x", "live", "http://s/4"));
        // The query is trimmed and matched without regard to case. The order is the exact name,
        // then the prefix match, then the contained match, then "Notizie 24", which matches only
        // through its group "Sport".
        List<Channel> found = HomeSearch.find(all, "p", "  SPORT ", 10);
        assertEquals(Arrays.asList("Sport", "Sport Extra", "Mondo Sport", "Notizie 24"),
                Arrays.asList(found.get(0).name, found.get(1).name, found.get(2).name, found.get(3).name));
        // The second argument selects a playlist; every helper channel is in "p", so "altra" finds
        // nothing.
        assertTrue(HomeSearch.find(all, "altra", "sport", 10).isEmpty());
    }

    @Test public void urlsPinsAndTokensAreValidatedWhereTheyAreTyped() {
        // Surrounding spaces are trimmed, and scheme, port and path are kept. An ftp scheme, or
        // http with no host, throws.
        assertEquals("https://s:8080/x", Provider.validUrl("  https://s:8080/x "));
        assertThrows(IllegalArgumentException.class, () -> Provider.validUrl("ftp://s/x"));
        assertThrows(IllegalArgumentException.class, () -> Provider.validUrl("http://"));
        VelaApp app = Robo.app();
        // PINs of 3 digits and of 7 digits are both refused.
        assertThrows(IllegalArgumentException.class, () -> ParentalControl.setPin(app, "123"));
        assertThrows(IllegalArgumentException.class, () -> ParentalControl.setPin(app, "1234567"));
        // A malformed token is refused when it is saved and leaves TMDB unconfigured.
        assertThrows(IllegalArgumentException.class, () -> Tmdb.saveToken(app, "abc"));
        assertFalse(Tmdb.configured(app));
        // Restriction follows the group here: "XXX Adulti" is restricted and "Documentari" is not.
        assertTrue(ParentalControl.restricted(channel("Notte", "XXX Adulti", "vod", "")));
        assertFalse(ParentalControl.restricted(channel("Il faro", "Documentari", "vod", "")));
    }

    @Test public void m3uGuideIsInferredFromXtreamStyleUrlsOnlyWhenMissing() {
        Library.Source s = new Library.Source();
        // A path without the user and password segments of an Xtream stream sets nothing.
        assertFalse(Provider.inferM3uEpg(s, "http://s/lista/1.ts"));
        // From /live/mario/pw/1.ts, the guide URL keeps host and port "s:81" and takes the user
        // and password from the path.
        assertTrue(Provider.inferM3uEpg(s, "http://s:81/live/mario/pw/1.ts"));
        assertEquals("http://s:81/xmltv.php?username=mario&password=pw", s.epg);
        // Once epg is set, a later Xtream-style URL from another host leaves it alone and returns
        // false.
        assertFalse(Provider.inferM3uEpg(s, "http://altro/movie/a/b/2.mp4"));
        assertNotEquals(new Library.Source().id, s.id);
    }

    @Test public void channelJsonKeepsEveryFieldAndTheKeyFollowsPlaylistAndId() throws Exception {
        Channel c = channel("Uno", "G", "vod", "http://s/1");
        c.id = "vod:1"; c.logo = "l"; c.tvgId = "t"; c.description = "d"; c.trailer = "tr"; c.parentKey = "p:k";
        c.headers.put("Referer", "http://r/");
        // Serialising the parsed copy must give identical JSON text, so every field, headers
        // included, survives the round trip.
        Channel back = Library.channelFromJson(Library.channelJson(c));
        assertEquals(Library.channelJson(c).toString(), Library.channelJson(back).toString());
        assertEquals(c.key(), back.key());
        // The key depends on playlist: changing it on the copy changes the key.
        back.playlist = "q";
        assertNotEquals(c.key(), back.key());
        Channel byUrl = channel("Due", "G", "live", "http://s/2");
        // A channel with no id gets a key of "p:" followed by 64 characters.
        assertTrue(byUrl.key().startsWith("p:") && byUrl.key().length() == 2 + 64);
    }
}
