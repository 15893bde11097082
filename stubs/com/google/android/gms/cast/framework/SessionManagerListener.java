// Stand-in for the Google Cast framework: the session callbacks PlayerActivity implements.
package com.google.android.gms.cast.framework;

/**
 * Unlike the Cast framework's interface, which bounds T by Session and also declares
 * onSessionStarting, this one bounds T by CastSession and has no onSessionStarting.
 */
public interface SessionManagerListener<T extends CastSession> {
    void onSessionStarted(T session, String sessionId);
    void onSessionResumed(T session, boolean wasSuspended);
    void onSessionEnded(T session, int error);
    void onSessionStartFailed(T session, int error);
    void onSessionSuspended(T session, int reason);
    void onSessionEnding(T session);
    void onSessionResuming(T session, String sessionId);
    void onSessionResumeFailed(T session, int error);
}
