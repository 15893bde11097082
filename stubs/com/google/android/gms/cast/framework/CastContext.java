// Stand-in for the Google Cast framework (not served by any registry here): there is no Cast
// device and no Cast service, so its session manager never starts a session.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext shared;
    private final SessionManager sessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null) shared = new CastContext();
        return shared;
    }

    public SessionManager getSessionManager() { return sessionManager; }
}
