/*
 * Handles the time-entry prompt's button by calling clickTime with a null view, which opens the
 * list-mode time entry.
 */
package ui;

import android.content.DialogInterface;

import uk.co.dalrivio.tm.TmActivity;

/**
 * Opens the time entry from its prompt.
 */
public class TimeEntryPromptListener implements DialogInterface.OnClickListener {

    public final TmActivity activity;

    public TimeEntryPromptListener(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.clickTime(null);
    }
}
