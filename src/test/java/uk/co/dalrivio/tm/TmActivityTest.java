/*
 * Drives TmActivity under Robolectric and checks what the user sees, the preferences written and
 * the system services touched. setUp resets the process-wide snackbar manager, pauses animation
 * frames, moves the expiry a month ahead and stores consent and a 3 s meditation time. tearDown
 * restores the expiry and clears the remote config property, so state does not leak between tests.
 * Time passes only through idleFor, so each countdown assertion follows a known advance.
 */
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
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
 * What the timer does, driven through TmActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class TmActivityTest {

    /**
     * One day in ms, 86400000.
     */
    static final long DAY = 24L * 60L * 60L * 1000L;

    TmApplication application;
    /**
     * Set by launch and recreate, and reused by tests that pause, resume or recreate the latest
     * activity.
     */
    ActivityController<TmActivity> controller;
    /**
     * The real expiry, saved so tearDown can put back the shared static.
     */
    long expiry;

    @Before
    public void setUp() throws Exception {
        // Material's SnackbarManager is one for the process: one left by an earlier test would queue
        // this test's snackbars behind its own.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        // Reflection is needed because the static field is private.
        manager.setAccessible(true);
        manager.set(null, null);
        application = (TmApplication) RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // animation frames wait for the clock, as ticks do
        // The expiry check stays in force: these tests move the date past now themselves.
        expiry = TmApplication.EXPIRY_DATE.getTimeInMillis();
        // Thirty days ahead keeps launches clear of both the expired dialog and the expiry
        // warning.
        TmApplication.EXPIRY_DATE.setTimeInMillis(System.currentTimeMillis() + 30L * DAY);
        // commit writes synchronously, so these values are stored before any launch reads them.
        application.prefs.edit()
                .putBoolean("pref_license", true)
                .putBoolean("pref_show_silence_dialog", false)
                .putString("pref_meditation_time", "0.05") // 3 s
                .commit();
    }

    @After
    public void tearDown() {
        // Reset in place because the Calendar is a shared static; otherwise later tests would see
        // the moved date.
        TmApplication.EXPIRY_DATE.setTimeInMillis(expiry);
        // Otherwise values served here would reach the next test's remote config.
        System.clearProperty(FirebaseRemoteConfig.SERVER_PROPERTY);
    }

    TmActivity launch() {
        return launch(new Intent(application, TmActivity.class));
    }

    TmActivity launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible; the idle then runs what those
        // steps posted.
        controller = Robolectric.buildActivity(TmActivity.class, intent).setup();
        idleFor(0);
        return controller.get();
    }

    /** Recreates the activity from its saved state, as after a configuration change. */
    TmActivity recreate() {
        Bundle state = new Bundle();
        // The old activity is torn down as the system would do it, with its state saved before
        // destroy.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Same intent and a new instance restored from the saved state.
        controller = Robolectric.buildActivity(TmActivity.class, controller.getIntent()).setup(state);
        idleFor(0);
        return controller.get();
    }

    /** Advances the clock, and a few frames more so that pending layout passes run too. */
    static void idleFor(long millis) {
        // So idleFor(0) still runs 100 ms, and idleFor(1000) moves the clock 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 100));
    }

    static String time(TmActivity activity) {
        return activity.remainingTimeView.getText().toString();
    }

    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has shown or the latest one was dismissed; earlier dialogs are not
        // looked at.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static View customView(AlertDialog dialog) {
        // The first child of the dialog's custom frame, which is the view the dialog was given.
        return ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleFor(0);
        idleFor(0); // what the button's listener posted behind the dialog's dismissal
    }

    /** Remote config values, as the remote config server would give them. */
    static void serve(String values) throws IOException {
        // The text uses properties format, e.g. "a=1\nb=2" gives two values. The file path is
        // handed over through the system property, which tearDown clears.
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(values);
        }
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, file.getPath());
    }

    static boolean logged(String tag, String text) {
        // Matches a substring of any message under the tag, e.g. "logEvent first_meditation"
        // inside a longer line.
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

    // First launch: consent
    @Test
    public void firstLaunchAsksForConsentWithLinksAndRemembersAgree() {
        // Without the license pref this launch counts as a first launch.
        application.prefs.edit().remove("pref_license").commit();
        TmActivity activity = launch();
        AlertDialog welcome = shownDialog();
        TextView text = (TextView) customView(welcome);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // The spans come in text order: the first opens the terms screen, the second the privacy
        // policy URL.
        links[0].onClick(text);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen is built from the started intent so its text can be checked.
        TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        View termsText = ((ViewGroup) termsActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(application.getString(R.string.terms_text), ((TextView) termsText).getText().toString());
        links[1].onClick(text);
        assertEquals(application.getString(R.string.privacy_policy_url),
                shadowOf(activity).getNextStartedActivity().getDataString());

        press(welcome, DialogInterface.BUTTON_POSITIVE); // Quit
        assertTrue(activity.isFinishing());
        // Quitting records no consent, so the next launch asks again.
        assertFalse(application.prefs.contains("pref_license"));

        activity = launch();
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE); // Agree
        assertTrue(application.prefs.getBoolean("pref_license", false));
        // With consent given, the ready screen shows the 3 s default as 0:03.
        assertEquals("0:03", time(activity));
        assertNull(shownDialog());
    }

    // Expiry
    @Test
    public void expiredAppFinishesOnOkOrAfterAMinute() {
        // With the saved expiry back in force, the app reports itself expired.
        TmApplication.EXPIRY_DATE.setTimeInMillis(expiry);
        TmActivity activity = launch();
        AlertDialog expired = shownDialog();
        assertEquals(application.getString(R.string.expired_message), message(expired));
        press(expired, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        activity = launch();
        // Launch plus this idle is 100 + 59100 = 59200 ms, so the activity is still open. The next
        // 1100 ms brings it to 60300 ms, past the minute.
        idleFor(59000);
        assertFalse(activity.isFinishing());
        idleFor(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiryWarningShowsRoundedUpDaysOnceADay() {
        // 2.4 days ahead is rounded up to 3 in the message.
        TmApplication.EXPIRY_DATE.setTimeInMillis(System.currentTimeMillis() + (long) (2.4 * DAY));
        launch();
        assertEquals("This version expires in 3 days.", message(shownDialog()));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // A second launch on the same day shows no warning.
        launch();
        assertNull(shownDialog());
    }

    @Test
    public void expiryFarAwayClearsTheWarningDay() {
        // A stored warning day is removed when expiry is 30 days off, and nothing shows.
        application.prefs.edit().putInt("pref_expiry_day", 1).commit();
        launch();
        assertNull(shownDialog());
        assertFalse(application.prefs.contains("pref_expiry_day"));
    }

    // The timer
    @Test
    public void timerCountsDownPausesResumesAndFinishes() {
        application.prefs.edit().putBoolean(TmApplication.PREF_PLAY_BEEP, true).commit();
        // Every media source reports a 1000 ms duration with no preparation delay, so the gong
        // player can be created and played.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        TmActivity activity = launch();
        assertEquals("0:03", time(activity));

        activity.fabButton.performClick();
        // 3000 ms less the 1100 ms advanced leaves 1900 ms, shown rounded up as 0:02.
        idleFor(1000);
        assertEquals("0:02", time(activity));
        assertTrue(activity.rotationAnimator.isRunning()); // the dial turns
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Starting shows a snackbar naming the filter, here the off text.
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(application.getString(R.string.filter_off), snackbar.getText().toString());

        activity.fabButton.performClick(); // pause
        // While paused, the time stays at 0:02 through 5100 ms.
        idleFor(5000);
        assertEquals("0:02", time(activity));
        assertEquals(View.VISIBLE, activity.resetButton.getVisibility());

        activity.fabButton.performClick(); // resume
        // 2100 ms covers the remaining 1900 ms, so the meditation finishes at 0:00.
        idleFor(2000);
        assertEquals("0:00", time(activity));
        assertEquals(application.getString(R.string.finish_meditation), activity.fabButton.getContentDescription());
        // Finishing counts the meditation, stores the finished state, logs the first-meditation
        // event and starts the gong.
        assertEquals(1, application.prefs.getInt("pref_meditation_count", 0));
        assertEquals(TmActivity.STATE_FINISHED, application.prefs.getInt("pref_starting_state", -1));
        assertTrue(logged("FirebaseAnalytics", "logEvent first_meditation"));
        assertTrue(activity.mediaPlayer.isPlaying());

        activity.fabButton.performClick(); // through INTERSTITIAL
        assertEquals("0:03", time(activity));
        assertEquals(application.getString(R.string.start_meditation), activity.fabButton.getContentDescription());
        // Null right after the click with no clock advance, so leaving the finished screen drops
        // the player before its 1000 ms complete.
        assertNull(activity.mediaPlayer);
    }

    // Reset
    @Test
    public void resetDropsAPausedMeditation() {
        TmActivity activity = launch();
        // Start, let 1100 ms pass, pause, then reset.
        activity.fabButton.performClick();
        idleFor(1000);
        activity.fabButton.performClick();
        activity.resetButton.performClick();
        assertEquals("0:03", time(activity));
        assertEquals(View.GONE, activity.resetButton.getVisibility());
        // Reset leaves no stored remaining time.
        assertEquals(0L, application.getRemainingTime());
    }

    // Meditation time
    @Test
    public void timeChosenFromTheListOrEnteredBecomesTheDefault() {
        TmActivity activity = launch();
        activity.remainingTimeView.performClick();
        idleFor(0);
        // The first list item is 5 minutes, which is shown and also becomes the default.
        shadowOf(shownDialog()).clickOnItem(0);
        idleFor(0);
        assertEquals("5:00", time(activity));
        assertEquals(5L * 60000L, application.getDefaultMeditationTime());

        activity.remainingTimeView.performClick();
        idleFor(0);
        AlertDialog list = shownDialog();
        // The last item is the custom choice; it reports -1 and opens the custom dialog.
        shadowOf(list).clickOnItem(list.getListView().getCount() - 1); // custom
        idleFor(0);
        AlertDialog custom = shownDialog();
        // OK on an empty field fails the parse: a toast shows and the time stays.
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
        // OK with "7" sets 7 minutes.
        press(custom, DialogInterface.BUTTON_POSITIVE);
        assertEquals("7:00", time(activity));
    }

    @Test
    public void timeCannotBeChosenWhileRunning() {
        TmActivity activity = launch();
        activity.fabButton.performClick();
        activity.remainingTimeView.performClick();
        idleFor(0);
        // While the timer runs, a tap on the time adds no dialog fragment.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    // Settings
    @Test
    public void settingsReportAChangedTimeBack() {
        TmActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference time = fragment.findPreference("pref_meditation_time");
        // callChangeListener first, as a real click does, so meditationTimeChanged is set before
        // the value is stored.
        if (time.callChangeListener("10")) {
            time.setValue("10");
        }
        // finish builds the result carrying med_time_changed.
        settings.finish();
        Intent result = shadowOf(settings).getResultIntent();
        // Delivered back to the timer on the ready screen, the result shows the new time at once.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("10:00", time(activity));

        // Start then pause, and deliver the same result again: the paused meditation is dropped
        // for the new time, with reset hidden and nothing remaining.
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
        // Ticks the filter, so onPreferenceChange gets TRUE while this test has granted no access.
        fragment.findPreference("pref_filter_alarms").performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(settings).getNextStartedActivity().getAction());
        // The change is kept even though access is still missing.
        assertTrue(application.prefs.getBoolean("pref_filter_alarms", false));
    }

    // Colour
    @Test
    public void chosenColourRecoloursTheDialAndTheTime() {
        TmActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_colour);
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
        picker.red.setProgress(200);
        picker.green.setProgress(100);
        picker.blue.setProgress(0);
        picker.select.performClick();
        // 200, 100 and 0 with full alpha make 0xFF, 0xC8, 0x64, 0x00, which is 0xFFC86400.
        int colour = 0xFFC86400;
        assertEquals(colour, application.prefs.getInt(application.colourKey, 0));
        assertEquals(colour, activity.remainingTimeView.getCurrentTextColor());
        DialFragment2 dial = (DialFragment2) activity.getFragmentManager().findFragmentById(R.id.dial_fragment);
        // The dial's tint equals the SRC_ATOP filter that setColorFilter(int) builds.
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), dial.dial.getColorFilter());
        assertFalse(picker.isShowing());
    }

    // Interruption and relaunch
    @Test
    public void interruptedMeditationSetsTheRelaunchAlarmAndResumesOnReturn() throws IOException {
        // With use_energizer served, pausing a running meditation schedules a relaunch alarm.
        serve("use_energizer=true");
        TmActivity activity = launch();
        activity.fabButton.performClick();
        controller.pause();
        assertEquals(application.getString(R.string.resume_meditation), activity.fabButton.getContentDescription());
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        controller.resume();
        // Coming back cancels the alarm and the meditation runs again.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertEquals(application.getString(R.string.pause_meditation), activity.fabButton.getContentDescription());
    }

    @Test
    public void relaunchBurstIsLimitedToFiveWithinTenSeconds() throws IOException {
        serve("use_energizer=true");
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        TmActivity activity = launch();
        activity.fabButton.performClick();
        // Each alarm delivers a copy of its intent, as the system does.
        for (int relaunch = 0; relaunch < 5; relaunch++) {
            controller.pause();
            // The PendingIntent's saved intent is what the alarm would deliver.
            Intent fired = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
            controller.newIntent(new Intent(fired)).resume();
            assertEquals(application.getString(R.string.pause_meditation), activity.fabButton.getContentDescription());
        }
        controller.pause();
        // After five relaunches inside the burst, the sixth pause schedules no alarm.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        controller.resume();
        // Backdating the relaunch by 11000 ms puts it outside the 10 s window, so pausing
        // schedules an alarm again.
        activity.getIntent().putExtra("RELAUNCH_TIME_EXTRA", System.currentTimeMillis() - 11000L);
        controller.pause();
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void longInterruptionAsksToResumeThenShowsTheTimeSince() {
        TmActivity activity = launch();
        activity.fabButton.performClick();
        controller.pause();
        // Backdating the interruption by 10000 ms makes it too long to resume silently, so the
        // user is asked.
        activity.timeInterrupted -= 10000L;
        controller.resume();
        AlertDialog ask = shownDialog();
        // 0:03 is left because the clock did not advance after the start.
        assertEquals("The meditation was paused with 0:03 left.", message(ask));

        // After 5100 ms the question gives way to a dialog stating how long ago the interruption
        // was.
        idleFor(5000);
        assertFalse(ask.isShowing());
        AlertDialog live = shownDialog();
        assertEquals("The meditation was interrupted 10\" ago.", message(live));
        press(live, DialogInterface.BUTTON_NEGATIVE); // Resume
        assertEquals(application.getString(R.string.pause_meditation), activity.fabButton.getContentDescription());
    }

    @Test
    public void recreationKeepsTheStateAndAFreshStartAsksToResume() {
        TmActivity activity = launch();
        activity.fabButton.performClick();
        idleFor(1000);
        // Recreated while running, the countdown and the pause label survive.
        activity = recreate();
        assertEquals("0:02", time(activity));
        assertEquals(application.getString(R.string.pause_meditation), activity.fabButton.getContentDescription());

        activity.fabButton.performClick();
        // Recreated while paused, the time and the visible reset button survive.
        activity = recreate();
        assertEquals("0:02", time(activity));
        assertEquals(View.VISIBLE, activity.resetButton.getVisibility());

        // A fresh launch without saved state finds the paused meditation and asks whether to
        // resume.
        launch();
        assertEquals(application.getString(R.string.resume_meditation_qn),
                shadowOf(shownDialog()).getTitle().toString());
    }

    // Do not disturb
    @Test
    public void activeFilterDialogStartsTheMeditationWithTheFilterSetAndRestored() {
        application.prefs.edit().putBoolean("pref_filter_alarms", true).commit();
        NotificationManager notificationManager = notificationManager();
        // With access granted and a filter chosen, starting opens the active-filter dialog.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        TmActivity activity = launch();
        activity.fabButton.performClick();
        AlertDialog filterDialog = shownDialog();
        assertEquals("Alarms only", shadowOf(filterDialog).getTitle().toString());
        assertEquals(0L, application.getRemainingTime()); // still ready: the dialog starts it
        press(filterDialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming sets the alarms-only filter.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notificationManager.getCurrentInterruptionFilter());
        idleFor(1000);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Alarms only", snackbar.getText().toString());

        activity.fabButton.performClick(); // pause
        // Pausing puts back the filter that was in force before, ALL.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        activity.fabButton.performClick(); // resume asks again, and stays paused meanwhile
        filterDialog = shownDialog();
        assertEquals(View.VISIBLE, activity.resetButton.getVisibility());
        assertEquals("0:02", time(activity));
        ((CheckBox) customView(filterDialog)).setChecked(true);
        // Ticking the dialog's box turns the dialog off for later starts.
        assertFalse(application.prefs.getBoolean("pref_show_active_filter_dialog", true));
        press(filterDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notificationManager.getCurrentInterruptionFilter());

        shadowOf(notificationManager).setNotificationPolicyAccessGranted(false);
        // Access revoked mid-meditation: returning to the screen shows the access-lost dialog.
        controller.pause().resume();
        assertEquals(application.getString(R.string.dndAccessLostMeditationDialog_title),
                shadowOf(shownDialog()).getTitle().toString());
    }

    @Test
    public void withoutDndAccessTheTimerRunsUnfilteredAndSaysSo() {
        application.prefs.edit().putBoolean("pref_filter_none", true).commit();
        TmActivity activity = launch();
        // Outside a meditation without access, the time view shows the lost-access text instead of
        // the time.
        assertEquals(application.getString(R.string.dnd_lost_outside_med), time(activity));
        activity.fabButton.performClick();
        // DND is not required here, so the start goes ahead with no dialog and no filter.
        assertNull(shownDialog());
        assertEquals(application.getString(R.string.pause_meditation), activity.fabButton.getContentDescription());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager().getCurrentInterruptionFilter());
    }

    // Prompts on the ready screen
    @Test
    public void readyScreenSuggestsSilenceThenAsksForLove() {
        // Turns back on the silence suggestion that setUp switched off.
        application.prefs.edit().putBoolean("pref_show_silence_dialog", true).commit();
        launch();
        AlertDialog silence = shownDialog();
        assertEquals(application.getString(R.string.silenceMeditationDialog_title),
                shadowOf(silence).getTitle().toString());
        ((CheckBox) customView(silence)).setChecked(true);
        press(silence, DialogInterface.BUTTON_POSITIVE);
        assertFalse(application.prefs.getBoolean("pref_show_silence_dialog", true));

        // A due time of 1 ms is long past, so the love dialog shows.
        application.prefs.edit().putLong("pref_med_ask_for_love", 1L).commit();
        TmActivity activity = launch();
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE); // Love it
        assertEquals("market://details?id=uk.co.dalrivio.tm.free",
                shadowOf(activity).getNextStartedActivity().getDataString());
        launch();
        // Love it stored Long.MAX_VALUE, so nothing asks again.
        assertNull(shownDialog());
    }

    @Test
    public void readyScreenOffersTheBetaThenPromptsForTheTime() throws IOException {
        serve("prompt_beta=true");
        TmActivity activity = launch();
        // Start, pause and reset reach the ready screen, where the served prompt_beta shows the
        // feedback button.
        activity.fabButton.performClick();
        activity.fabButton.performClick();
        activity.resetButton.performClick();
        assertEquals(View.VISIBLE, activity.feedbackButton.getVisibility());
        activity.feedbackButton.performClick();
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE); // Join
        assertEquals("https://play.google.com/apps/testing/uk.co.dalrivio.tm.free",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, activity.feedbackButton.getVisibility());
        // Joining records pref_last_prompted and hides the button.
        assertTrue(application.prefs.contains("pref_last_prompted"));

        // Turns the time-entry prompt on for the next launch.
        application.prefs.edit().putBoolean("pref_show_time_entry_dialog", true).commit();
        activity = launch();
        AlertDialog prompt = shownDialog();
        ((CheckBox) customView(prompt)).setChecked(true);
        assertFalse(application.prefs.getBoolean("pref_show_time_entry_dialog", true));
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        // The prompt's OK opens the list-mode entry, found by its tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("list time entry"));
    }

    // Beta invitation
    @Test
    public void finishedMeditationInvitesToTheBetaOnlyIfNeverPrompted() throws IOException {
        // A window of 24 admits every hour from 0 to 23, so the hour of day never blocks the
        // invitation.
        serve("prompt_for_beta=true\nprompt_for_beta_window=24");
        TmActivity activity = launch();
        activity.fabButton.performClick();
        // 3100 ms covers the 3 s meditation, so it finishes and the invitation is posted as
        // notification 1.
        idleFor(3000);
        Notification invitation = shadowOf(notificationManager()).getNotification(1);
        assertEquals(application.getString(R.string.app_name),
                invitation.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        notificationManager().cancelAll();
        // Once pref_last_prompted exists, shouldPromptForBeta is false, so the next finished
        // meditation posts nothing.
        application.prefs.edit().putLong("pref_last_prompted", 1L).commit();
        // The first click leaves the finished screen for ready; the second starts again.
        activity.fabButton.performClick();
        activity.fabButton.performClick();
        idleFor(3000);
        assertNull(shadowOf(notificationManager()).getNotification(1));
    }

    // Remote config and analytics
    @Test
    public void startActivatesRemoteConfigAndSetsUserProperties() throws IOException {
        serve("show_beta_preference=true\nbeta_version=1.0");
        launch();
        assertTrue(logged("FirebaseAnalytics", "setUserProperty days_installed=0"));
        assertTrue(logged("FirebaseAnalytics", "setUserProperty Drifter=100"));
        // A full stop and restart applies the fetched config: the beta preference is stored and
        // the user property is set.
        controller.pause().stop().restart().resume();
        assertTrue(application.prefs.getBoolean("show_beta_preference", false));
        assertTrue(logged("FirebaseAnalytics", "setUserProperty beta_tester=true"));
    }

    @Test
    public void installDateIsDerivedFromTheAdsDate() {
        long adsDate = System.currentTimeMillis() - DAY;
        application.prefs.edit().putLong("pref_ads_date", adsDate).commit();
        launch();
        // The install date is placed 7 days before the ads date: 1 day ago plus 7 gives
        // days_installed=8.
        assertEquals(adsDate - 7L * DAY, application.prefs.getLong("pref_install_date", 0L));
        assertTrue(logged("FirebaseAnalytics", "setUserProperty days_installed=8"));
    }

    // Deliberate crash
    @Test
    public void thirtyTapsOfferACrash() {
        TmActivity activity = launch();
        // 29 taps show nothing; the 30th opens the crash dialog.
        for (int i = 0; i < 29; i++) {
            activity.textViewClick(null);
        }
        assertNull(shownDialog());
        activity.textViewClick(null);
        try {
            // Confirming throws an Error with the crash message; reaching fail means no crash
            // happened.
            press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
            fail();
        } catch (Error e) {
            assertEquals("User requested a crash.", e.getMessage());
        }
    }

    // Launch extras
    @Test
    public void launchExtrasSetTheTickAnimationsAndSuddenDeath() {
        // A 500 ms tick frequency means that after 600 ms of clock at least one tick has run,
        // leaving at most 2500 ms.
        TmActivity activity = launch(new Intent(application, TmActivity.class)
                .putExtra("pref_tick_frequency", 500L)
                .putExtra("run_animations", false));
        activity.fabButton.performClick();
        idleFor(500);
        assertTrue(application.getRemainingTime() <= 2500L);
        // run_animations false leaves rotationAnimator unset.
        assertNull(activity.rotationAnimator);

        activity = launch(new Intent(application, TmActivity.class).putExtra("sudden_death", true));
        // sudden_death finishes the activity as soon as it launches.
        assertTrue(activity.isFinishing());
    }
}
