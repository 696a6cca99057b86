package events;

import android.util.Log;

/**
 * Reports conditions that should not happen, and unexpected exceptions, to the log.
 */
public class CrashReporter {

    public static final String TAG = "CrashReporter";

    public void log(String message) {
        Log.w(TAG, message);
    }

    /**
     * A null exception message is logged as the text "null", followed by the stack trace.
     */
    public void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
