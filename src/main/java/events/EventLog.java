package events;

import android.util.Log;

/**
 * Records the app's numbered events in the log.
 */
public class EventLog {

    public static final String TAG = "EventLog";

    /**
     * Logs at info level; the event is a bare number with no name attached.
     */
    public static void log(int event) {
        Log.i(TAG, "Event " + event);
    }
}
