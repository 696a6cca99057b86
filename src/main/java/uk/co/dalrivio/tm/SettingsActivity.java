/*
 * Hosts the preference screen and reports back whether the meditation time was edited. The
 * fragment flags a changed time on the application, and finish copies that flag into the result.
 * Ticking a filter preference while DND access is missing opens the system access screen, but the
 * change is still accepted.
 */
package uk.co.dalrivio.tm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import uk.co.dalrivio.tm.free.R;

/**
 * The settings screen. Its result tells whether the meditation time changed (med_time_changed).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment, and replacing it again would build a second one needlessly.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Because finish itself is overridden, the result is set whether the screen closes by back or
     * by code, before super.finish delivers it.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("med_time_changed", ((TmApplication) getApplication()).meditationTimeChanged);
        setResult(RESULT_OK, data);
        super.finish();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // Only these three preferences report changes here; other settings are saved without a
            // callback.
            findPreference("pref_meditation_time").setOnPreferenceChangeListener(this);
            findPreference("pref_filter_alarms").setOnPreferenceChangeListener(this);
            findPreference("pref_filter_none").setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Any other key here is one of the two filters. Only ticking one (TRUE) needs access,
            // and unticking does nothing.
            if ("pref_meditation_time".equals(preference.getKey())) {
                ((TmApplication) getActivity().getApplication()).setMeditationTimeChanged(true);
            } else if (Boolean.TRUE.equals(newValue)) {
                // A filter needs DND access: without it, open the system's access screen.
                NotificationManager notificationManager = (NotificationManager)
                        getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                }
            }
            // Always true, so the new value is stored even while access is still missing.
            return true;
        }
    }
}
