package ui;

import uk.co.dalrivio.tm.TmActivity;

/**
 * Closes an expired app whose expiry dialog was left open.
 */
public class ExpiredTask implements Runnable {

    public final TmActivity activity;

    public ExpiredTask(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The expiry test sees this finish 60 s after launch.
        activity.finish();
    }
}
