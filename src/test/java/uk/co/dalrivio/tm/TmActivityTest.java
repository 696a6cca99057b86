package uk.co.dalrivio.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import uk.co.dalrivio.tm.free.R;

/**
 * Each job of the timer, driven through TmActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class TmActivityTest {

    static final long DAY = 24L * 60L * 60L * 1000L;

    TmApplication application;
    ActivityController<TmActivity> controller;
    long expiry;

    @Before
    public void setUp() throws Exception {
        // Material's SnackbarManager is one for the process: one left by an earlier test would queue
        // this test's snackbars behind its own.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
        application = (TmApplication) RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // animation frames wait for the clock, as ticks do
        // The expiry check stays in force: these tests move the date past now themselves.
        expiry = TmApplication.EXPIRY_DATE.getTimeInMillis();
        TmApplication.EXPIRY_DATE.setTimeInMillis(System.currentTimeMillis() + 30L * DAY);
        application.prefs.edit()
                .putBoolean("pref_license", true)
                .putBoolean("pref_show_silence_dialog", false)
                .putString("pref_meditation_time", "0.05") // 3 s
                .commit();
    }

    @After
    public void tearDown() {
        TmApplication.EXPIRY_DATE.setTimeInMillis(expiry);
        System.clearProperty(FirebaseRemoteConfig.SERVER_PROPERTY);
    }

    TmActivity launch() {
        return launch(new Intent(application, TmActivity.class));
    }

    TmActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(TmActivity.class, intent).setup();
        idleFor(0);
        return controller.get();
    }

    /** Advances the clock, and one frame more so that a pending layout pass runs too. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 16));
    }

    static String time(TmActivity activity) {
        return activity.remainingTimeView.getText().toString();
    }

    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static View customView(AlertDialog dialog) {
        return ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleFor(0);
    }

    /** Remote config values, as the remote config server would give them. */
    static void serve(String values) throws IOException {
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(values);
        }
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, file.getPath());
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    NotificationManager notificationManager() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Job 1
    @Test
    public void firstLaunchAsksForConsentWithLinksAndRemembersAgree() {
        application.prefs.edit().remove("pref_license").commit();
        TmActivity activity = launch();
        AlertDialog welcome = shownDialog();
        TextView text = (TextView) customView(welcome);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        View termsText = ((ViewGroup) termsActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(application.getString(R.string.terms_text), ((TextView) termsText).getText().toString());
        links[1].onClick(text);
        assertEquals(application.getString(R.string.privacy_policy_url),
                shadowOf(activity).getNextStartedActivity().getDataString());

        press(welcome, DialogInterface.BUTTON_POSITIVE); // Quit
        assertTrue(activity.isFinishing());
        assertFalse(application.prefs.contains("pref_license"));

        activity = launch();
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE); // Agree
        assertTrue(application.prefs.getBoolean("pref_license", false));
        assertEquals("0:03", time(activity));
        assertNull(shownDialog());
    }

    // Job 2
    @Test
    public void expiredAppFinishesOnOkOrAfterAMinute() {
        TmApplication.EXPIRY_DATE.setTimeInMillis(expiry);
        TmActivity activity = launch();
        AlertDialog expired = shownDialog();
        assertEquals(application.getString(R.string.expired_message), message(expired));
        press(expired, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        activity = launch();
        idleFor(59000);
        assertFalse(activity.isFinishing());
        idleFor(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiryWarningShowsRoundedUpDaysOnceADay() {
        TmApplication.EXPIRY_DATE.setTimeInMillis(System.currentTimeMillis() + (long) (2.4 * DAY));
        launch();
        assertEquals("This version expires in 3 days.", message(shownDialog()));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        launch();
        assertNull(shownDialog());
    }

    @Test
    public void expiryFarAwayClearsTheWarningDay() {
        application.prefs.edit().putInt("pref_expiry_day", 1).commit();
        launch();
        assertNull(shownDialog());
        assertFalse(application.prefs.contains("pref_expiry_day"));
    }

    // Job 3
    @Test
    public void timerCountsDownPausesResumesAndFinishes() {
        application.prefs.edit().putBoolean(TmApplication.PREF_PLAY_BEEP, true).commit();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        TmActivity activity = launch();
        assertEquals("0:03", time(activity));

        activity.fabButton.performClick();
        idleFor(1000);
        assertEquals("0:02", time(activity));
        assertTrue(activity.rotationAnimator.isRunning()); // the dial turns
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(application.getString(R.string.filter_off), snackbar.getText().toString());

        activity.fabButton.performClick(); // pause
        idleFor(5000);
        assertEquals("0:02", time(activity));
        assertEquals(View.VISIBLE, activity.resetButton.getVisibility());

        activity.fabButton.performClick(); // resume
        idleFor(2000);
        assertEquals("0:00", time(activity));
        assertEquals(application.getString(R.string.finish_meditation), activity.fabButton.getContentDescription());
        assertEquals(1, application.prefs.getInt("pref_meditation_count", 0));
        assertEquals(TmActivity.STATE_FINISHED, application.prefs.getInt("pref_starting_state", -1));
        assertTrue(logged("FirebaseAnalytics", "logEvent first_meditation"));
        assertTrue(activity.mediaPlayer.isPlaying());

        activity.fabButton.performClick(); // through INTERSTITIAL
        assertEquals("0:03", time(activity));
        assertEquals(application.getString(R.string.start_meditation), activity.fabButton.getContentDescription());
        assertNull(activity.mediaPlayer);
    }

    // Job 4
    @Test
    public void resetDropsAPausedMeditation() {
        TmActivity activity = launch();
        activity.fabButton.performClick();
        idleFor(1000);
        activity.fabButton.performClick();
        activity.resetButton.performClick();
        assertEquals("0:03", time(activity));
        assertEquals(View.GONE, activity.resetButton.getVisibility());
        assertEquals(0L, application.getRemainingTime());
    }

    // Job 5
    @Test
    public void timeChosenFromTheListOrEnteredBecomesTheDefault() {
        TmActivity activity = launch();
        activity.remainingTimeView.performClick();
        idleFor(0);
        shadowOf(shownDialog()).clickOnItem(0);
        idleFor(0);
        assertEquals("5:00", time(activity));
        assertEquals(5L * 60000L, application.getDefaultMeditationTime());

        activity.remainingTimeView.performClick();
        idleFor(0);
        AlertDialog list = shownDialog();
        shadowOf(list).clickOnItem(list.getListView().getCount() - 1); // custom
        idleFor(0);
        AlertDialog custom = shownDialog();
        press(custom, DialogInterface.BUTTON_POSITIVE);
        assertEquals(application.getString(R.string.invalid_time), ShadowToast.getTextOfLatestToast());
        assertEquals("5:00", time(activity));

        activity.remainingTimeView.performClick();
        idleFor(0);
        list = shownDialog();
        shadowOf(list).clickOnItem(list.getListView().getCount() - 1);
        idleFor(0);
        custom = shownDialog();
        ((EditText) customView(custom)).setText("7");
        press(custom, DialogInterface.BUTTON_POSITIVE);
        assertEquals("7:00", time(activity));
    }

    @Test
    public void timeCannotBeChosenWhileRunning() {
        TmActivity activity = launch();
        activity.fabButton.performClick();
        activity.remainingTimeView.performClick();
        idleFor(0);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    // Job 6
    @Test
    public void settingsReportAChangedTimeBack() {
        TmActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference time = fragment.findPreference("pref_meditation_time");
        if (time.callChangeListener("10")) {
            time.setValue("10");
        }
        settings.finish();
        Intent result = shadowOf(settings).getResultIntent();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("10:00", time(activity));

        activity.fabButton.performClick();
        activity.fabButton.performClick();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("10:00", time(activity));
        assertEquals(View.GONE, activity.resetButton.getVisibility());
        assertEquals(0L, application.getRemainingTime());
    }

    @Test
    public void tickingAFilterWithoutDndAccessOpensTheAccessScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("pref_filter_alarms").performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(application.prefs.getBoolean("pref_filter_alarms", false));
    }

    // Job 7
    @Test
    public void chosenColourRecoloursTheDialAndTheTime() {
        TmActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_colour);
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
        picker.red.setProgress(200);
        picker.green.setProgress(100);
        picker.blue.setProgress(0);
        picker.select.performClick();
        int colour = 0xFFC86400;
        assertEquals(colour, application.prefs.getInt(application.colourKey, 0));
        assertEquals(colour, activity.remainingTimeView.getCurrentTextColor());
        DialFragment2 dial = (DialFragment2) activity.getFragmentManager().findFragmentById(R.id.dial_fragment);
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), dial.dial.getColorFilter());
        assertFalse(picker.isShowing());
    }
}
