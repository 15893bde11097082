/*
 * Keeps a fixed backoff table and classifies errors by HTTP status first, then by error-code name.
 */
package it.vela.iptv;

// Decides whether a failed live stream is retried and how long to wait between attempts.
final class LiveRecoveryPolicy {
    private static final long[] DELAYS_MS = {2000L, 4000L, 8000L, 15000L, 30000L};

    private LiveRecoveryPolicy() {}

    static int maxAttempts() {
        return DELAYS_MS.length;
    }

    /**
     * Attempts count from 1 and are clamped: attempt 1 gives 2000 ms, 0 or less also 2000, and 7
     * gives 30000.
     */
    static long delayMs(int attempt) {
        int index = Math.max(0, Math.min(DELAYS_MS.length - 1, attempt - 1));
        return DELAYS_MS[index];
    }

    static boolean canRetry(String errorCodeName, int httpStatus) {
        // Any positive status decides on its own, so 404 is not retried even with a network error
        // name.
        if (httpStatus > 0) {
            return httpStatus == 408 || httpStatus == 429
                    || (httpStatus >= 500 && httpStatus <= 599);
        }
        if (errorCodeName == null) return false;
        return errorCodeName.contains("NETWORK")
                || errorCodeName.contains("TIMEOUT")
                || errorCodeName.contains("BEHIND_LIVE_WINDOW")
                || errorCodeName.equals("ERROR_CODE_IO_UNSPECIFIED");
    }
}
