// Stand-in for the Google Cast framework (not served by any registry here): a Cast load request.
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaLoadRequestData() {}

    public static class Builder {
        public Builder setMediaInfo(MediaInfo media) { return this; }
        public Builder setAutoplay(boolean autoplay) { return this; }
        public Builder setCurrentTime(long position) { return this; }
        public MediaLoadRequestData build() { return new MediaLoadRequestData(); }
    }
}
