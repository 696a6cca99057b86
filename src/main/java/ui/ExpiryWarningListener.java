/*
 * Handles the expiry warning's button by dismissing the dialog and nothing else, so the activity
 * keeps running.
 */
package ui;

import android.content.DialogInterface;

import uk.co.dalrivio.tm.TmActivity;

/**
 * Closes the expiry warning.
 */
public class ExpiryWarningListener implements DialogInterface.OnClickListener {

    public final TmActivity activity;

    public ExpiryWarningListener(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
