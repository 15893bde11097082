// Stand-in for the Google Cast framework: the MediaRouteButton stays the real mediarouter one,
// with no Cast route selector to attach.
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {}

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {}
}
