// Stand-in for the Google Cast framework (not served by any registry here): title metadata of a
// Cast load request.
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_TV_SHOW = 2;
    public static final String KEY_TITLE = "title";
    private final Map<String, String> values = new HashMap<>();

    public MediaMetadata(int type) {}

    public void putString(String key, String value) { values.put(key, value); }
}
