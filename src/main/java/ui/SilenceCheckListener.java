/*
 * Keeps pref_show_silence_dialog the inverse of the checkbox. Ticking it stores false, so the
 * silence suggestion stops showing; unticking stores true again.
 */
package ui;

import android.widget.CompoundButton;

import uk.co.dalrivio.tm.TmActivity;

/**
 * "Don't show again" on the silence suggestion.
 */
public class SilenceCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final TmActivity activity;

    public SilenceCheckListener(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.application.prefs.edit().putBoolean("pref_show_silence_dialog", !isChecked).apply();
    }
}
