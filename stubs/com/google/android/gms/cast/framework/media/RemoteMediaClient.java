// Stand-in for the Google Cast framework: the media channel of a Cast session. With no receiver,
// a load request is answered as failed.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;

public class RemoteMediaClient {
    public interface Status { boolean isSuccess(); }
    public interface MediaChannelResult { Status getStatus(); }
    public interface ResultCallback { void onResult(MediaChannelResult result); }
    public interface PendingResult { void setResultCallback(ResultCallback callback); }

    public MediaInfo getMediaInfo() { return null; }

    public PendingResult load(MediaLoadRequestData request) {
        return callback -> callback.onResult(() -> () -> false);
    }
}
