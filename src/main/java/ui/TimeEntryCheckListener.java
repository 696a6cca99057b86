/*
 * Passes the inverse of the checkbox to setTimeEntryShown. A ticked box writes false to
 * pref_show_time_entry_dialog, so the time-entry prompt stops appearing.
 */
package ui;

import android.widget.CompoundButton;

import uk.co.dalrivio.tm.TmActivity;

/**
 * "Don't show again" on the time-entry prompt.
 */
public class TimeEntryCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final TmActivity activity;

    public TimeEntryCheckListener(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.application.setTimeEntryShown(!isChecked);
    }
}
