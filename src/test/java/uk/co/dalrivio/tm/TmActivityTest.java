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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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
    public void setUp() {
        application = (TmApplication) RuntimeEnvironment.getApplication();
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

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
}
