// Stand-in for the Google Cast framework (not served by any registry here): no Cast device
// exists, so media descriptions are only carried, never sent.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    private final String contentId;

    private MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }

    public static class Builder {
        private final String contentId;

        public Builder(String contentId) { this.contentId = contentId; }
        public Builder setStreamType(int type) { return this; }
        public Builder setContentType(String type) { return this; }
        public Builder setMetadata(MediaMetadata metadata) { return this; }
        public MediaInfo build() { return new MediaInfo(contentId); }
    }
}
