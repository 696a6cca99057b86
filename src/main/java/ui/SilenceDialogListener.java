/*
 * Handles the button by dismissing the silence suggestion. The don't-show-again choice is saved as
 * the checkbox changes, not here.
 */
package ui;

import android.content.DialogInterface;

import uk.co.dalrivio.tm.TmActivity;

/**
 * Closes the silence suggestion.
 */
public class SilenceDialogListener implements DialogInterface.OnClickListener {

    public final TmActivity activity;

    public SilenceDialogListener(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
