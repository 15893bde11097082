/*
 * Holds the episode list of one series and returns the episode after the one that is playing; set
 * and next are synchronized, so they can be called from different threads. set copies the list,
 * and next answers only when playing.parentKey equals the stored series key.
 */
package it.vela.iptv;

import java.util.ArrayList;
import java.util.List;

final class SeriesPlaybackQueue {
    private String seriesKey = "";
    private List<Channel> episodes = new ArrayList<>();

    synchronized void set(Channel series, List<Channel> episodes) {
        seriesKey = series.key();
        this.episodes = new ArrayList<>(episodes);
    }

    synchronized Channel next(Channel playing) {
        if (playing == null || !seriesKey.equals(playing.parentKey)) return null;
        String playingKey = playing.key();
        // Stopping before the last index gives the final episode no successor, and the first
        // matching key wins.
        for (int i = 0; i < episodes.size() - 1; i++) {
            if (episodes.get(i).key().equals(playingKey)) return episodes.get(i + 1);
        }
        return null;
    }
}
