/*
 * Handles the decline button by setting pref_med_ask_for_love to now plus 172800000 ms, two days.
 * This is the same deferral BaseActivity.shouldAskForLove writes on first use.
 */
package ui;

import android.content.DialogInterface;

import uk.co.dalrivio.tm.TmActivity;

/**
 * Asks for love again in two days.
 */
public class DontLoveListener implements DialogInterface.OnClickListener {

    public final TmActivity activity;

    public DontLoveListener(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.application.prefs.edit()
                .putLong("pref_med_ask_for_love", System.currentTimeMillis() + 172800000L).apply();
    }
}
