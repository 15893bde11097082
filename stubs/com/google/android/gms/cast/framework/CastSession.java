// Stand-in for the Google Cast framework: a Cast session; none is ever created here.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient client = new RemoteMediaClient();

    public boolean isConnected() { return false; }

    public RemoteMediaClient getRemoteMediaClient() { return client; }
}
