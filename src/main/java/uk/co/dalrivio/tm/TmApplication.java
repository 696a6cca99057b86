/*
 * Holds state and helpers shared by the activities, which reach them by casting getApplication:
 * the default SharedPreferences, Firebase remote config and analytics, the keyguard manager and a
 * crash reporter. All of these are set up in onCreate, which runs before any activity is created.
 * It also keeps two in-memory flags: whether a meditation runs, and whether settings changed the
 * time. It reads the preferences behind the dial colour, the meditation time and the interruption
 * filter.
 */
package uk.co.dalrivio.tm;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Calendar;
import java.util.GregorianCalendar;

import events.CrashReporter;

import uk.co.dalrivio.tm.free.R;

public class TmApplication extends Application {

    public static final String PREF_PLAY_BEEP = "pref_play_beep";

    /**
     * This version stops running after this date.
     */
    public static final Calendar EXPIRY_DATE = new GregorianCalendar(2025, Calendar.JUNE, 30);

    public final String colourKey = "pref_colour";
    public final String muteRingerKey = "pref_mute_ringer";
    public final CrashReporter crashReporter = new CrashReporter();
    public SharedPreferences prefs;
    public FirebaseRemoteConfig remoteConfig;
    public FirebaseAnalytics analytics;
    public KeyguardManager keyguardManager;
    /**
     * Not persisted, so it is lost with the process; BaseActivity.setMeditationActive sets it and
     * stamps the change time in prefs.
     */
    public boolean started = false;
    /**
     * Set from the settings fragment and copied into SettingsActivity's result on finish.
     */
    public boolean meditationTimeChanged = false;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public void logEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }

    /**
     * Records a condition that should hold when it does not.
     */
    public void check(String message, boolean condition) {
        // A false condition only logs a warning through the crash reporter; execution goes on.
        if (!condition) {
            crashReporter.log(message);
        }
    }

    public long getRemainingTime() {
        // Returns 0 when nothing is stored.
        return prefs.getLong("pref_remaining_time", 0L);
    }

    public void setRemainingTime(long millis) {
        prefs.edit().putLong("pref_remaining_time", millis).apply();
    }

    /**
     * The default meditation time in ms; the preference holds minutes as a String.
     */
    public long getDefaultMeditationTime() {
        // Minutes may be fractional: "0.05" gives 0.05 × 60000 = 3000 ms, and the default "20"
        // gives 1200000 ms. Non-numeric text throws NumberFormatException.
        return (long) (Double.parseDouble(prefs.getString("pref_meditation_time", "20")) * 60000.0);
    }

    public void setMeditationTime(String minutes) {
        prefs.edit().putString("pref_meditation_time", minutes).apply();
    }

    public void setMeditationTimeChanged(boolean changed) {
        meditationTimeChanged = changed;
    }

    /**
     * Whether the time-entry prompt shows on the ready screen.
     */
    public void setTimeEntryShown(boolean shown) {
        prefs.edit().putBoolean("pref_show_time_entry_dialog", shown).apply();
    }

    public boolean isStarted() {
        return started;
    }

    public int getColour() {
        // Falls back to the transcend colour resource until a colour is picked.
        return prefs.getInt(colourKey, getResources().getColor(R.color.transcend));
    }

    /**
     * The interruption filter chosen in the settings, or null for none.
     */
    public Integer getChosenFilter() {
        // NONE is checked first, so with both boxes ticked the stricter filter wins.
        if (prefs.getBoolean("pref_filter_none", false)) {
            return NotificationManager.INTERRUPTION_FILTER_NONE;
        }
        if (prefs.getBoolean("pref_filter_alarms", false)) {
            return NotificationManager.INTERRUPTION_FILTER_ALARMS;
        }
        return null;
    }

    public String getFilterName() {
        Integer filter = getChosenFilter();
        if (filter == null) {
            return getString(R.string.filter_off);
        }
        // filter is an Integer compared with an int constant, so it unboxes and compares by value.
        return getString(filter == NotificationManager.INTERRUPTION_FILTER_NONE
                ? R.string.filter_none : R.string.filter_alarms);
    }

    public String getVersionName() {
        try {
            // A failed lookup is logged and returns an empty name instead of throwing.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            crashReporter.logException(e);
            return "";
        }
    }

    public boolean isScreenOn() {
        // isInteractive tells whether the device is awake for interaction.
        return ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
    }
}
