/*
 * Handles the accept button. It pushes pref_med_ask_for_love to Long.MAX_VALUE, a time no clock
 * reaches, then opens a market: URI for this package's details.
 */
package ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import uk.co.dalrivio.tm.TmActivity;

/**
 * Opens the app's store page to rate it, and never asks again.
 */
public class LoveItListener implements DialogInterface.OnClickListener {

    public final TmActivity activity;

    public LoveItListener(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stored before startActivity, so the preference holds even if no app can handle the URI
        // and the start throws.
        activity.application.prefs.edit().putLong("pref_med_ask_for_love", Long.MAX_VALUE).apply();
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
