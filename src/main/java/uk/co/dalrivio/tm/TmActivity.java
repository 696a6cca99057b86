/*
 * Runs the main meditation timer screen as a state machine over the STATE_ constants, where
 * setState updates the buttons, the ringer or Do Not Disturb setting, a CountDownTimer and a dial
 * rotation animation. onCreate either asks for consent or checks the expiry date, then
 * restoreState chooses the first state from the saved bundle or from the remaining time held by
 * the application object. Lifecycle callbacks drive the machine too: onPause and
 * onSaveInstanceState turn a running meditation into STATE_INTERRUPTED, and onPause may set an
 * alarm that relaunches the activity five seconds later. Remaining time is written to the
 * application on every tick, so it outlives the activity. Remote config values and shared
 * preferences decide which prompt dialogs appear.
 */
package uk.co.dalrivio.tm;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import events.EventLog;

import mvp.DndPresenter;
import mvp.DndView;

import ui.BaseActivity;
import ui.DialRotationListener;
import ui.DndPresenterImpl;
import ui.DontLoveListener;
import ui.ExpiredTask;
import ui.ExpiryWarningListener;
import ui.LoveItListener;
import ui.SilenceCheckListener;
import ui.SilenceDialogListener;
import ui.TimeEntryCheckListener;
import ui.TimeEntryDialogFragment;
import ui.TimeEntryListener;
import ui.TimeEntryPromptListener;

import uk.co.dalrivio.tm.free.R;

import util.Utils;

/**
 * Implements DndView so the presenter can call back into the screen (resume, dialogs, relaunch
 * checks, pause adjustment), and TimeEntryListener so the time entry dialogs report a chosen time
 * through onTimeSelected.
 */
public class TmActivity extends BaseActivity<DndPresenter> implements DndView, TimeEntryListener {

    /**
     * These ints are stored in the saved bundle under "state" and in the "pref_starting_state"
     * preference, so renumbering them changes how values that were already saved are read back.
     */
    static final int STATE_READY_TO_START = 0;
    static final int STATE_STARTED = 2;
    static final int STATE_PAUSED = 3;
    static final int STATE_FINISHED = 4;
    static final int STATE_INTERSTITIAL = 5;
    /**
     * The initial value of the state field before any setState call; setState(STATE_FINISHED)
     * skips the gong, the count and the beta prompt when the previous state was this one.
     */
    static final int STATE_NO_STATE = 6;
    /**
     * Entered from lifecycle callbacks rather than from a button; setState records the
     * interruption time in timeInterrupted for this state.
     */
    static final int STATE_INTERRUPTED = 8;

    /**
     * onActivityResult switches on this code to handle the result of the settings screen.
     */
    static final int SETTINGS_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Built in onCreate from the package name. onPause puts it as an extra on the relaunch intent,
     * and wasRelaunched checks for it and removes it. It is static, so every instance shares one
     * value.
     */
    public static String relaunchExtraKey;
    public final Context context = this;
    public final Handler handler = new Handler();
    /**
     * A single listener serves every fetch; onStart clears its lastFetchStatus before starting a
     * new one.
     */
    public final FetchListener fetchListener = new FetchListener();
    /**
     * Turned off by a false "run_animations" launch extra; when false, setState neither creates,
     * pauses nor resumes rotationAnimator.
     */
    public boolean runAnimations = true;
    public View dialView;
    /**
     * Counts taps on the time view for textViewClick; click resets it to zero.
     */
    public int clickCount = 0;
    public boolean pendingResume = false; // If set, we delay the meditation resume question
    public TextView remainingTimeView;
    public ImageView fabButton;
    public Button resetButton;
    public Button feedbackButton;
    public CountDownTimer countDownTimer;
    /**
     * Wall clock time in ms at which the meditation entered STATE_INTERRUPTED, or null. Most
     * setState branches reset it. It is saved as "time_paused" and read by adjustForPause,
     * wasRecentlyPaused, MessageCountdownTimer and showResumeDialog.
     */
    public Long timeInterrupted = null;
    /**
     * Interval in ms between MeditationCountdownTimer ticks, read from "pref_tick_frequency" with
     * a default of 1000.
     */
    public long tickFrequency;
    /**
     * The resume question currently on screen. onPause dismisses and clears it, and
     * PlayNotificationTask swaps it for a live-updating dialog.
     */
    public AlertDialog resumeDialog;
    public AudioManager audioManager;
    public FirebaseAnalytics analytics;
    public AlarmManager alarmManager;
    public boolean licensed = false;
    /**
     * Ring stream volume captured when a meditation starts on API 22 or lower;
     * stopMeditationEffects puts it back.
     */
    public int savedVolume;
    /**
     * True only while the OK handler of showActiveFilterDialog runs its setState(STATE_STARTED)
     * call; requestState reads it to decide what to do when a start fails.
     */
    public boolean showingDialog = false;
    /**
     * Wraps the activity's intent with request code 0. Because onNewIntent and onPause rebuild it
     * with the same code and FLAG_UPDATE_CURRENT, each rebuild replaces the extras of the one
     * PendingIntent that the alarm and cancelRelaunchAlarm use.
     */
    public PendingIntent relaunchIntent;
    /**
     * Created on the first animated start, paused on pause or interruption, resumed on the next
     * start, then cancelled and nulled on finish. It is also nulled on ready, so the next start
     * builds a new one from the current angle.
     */
    public ValueAnimator rotationAnimator;
    public Integer selectedTime = null;
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Set in onPause when the screen was off or locked and remote config
     * "prompt_beta_on_screen_off" is true. showResumeDialog reads it to choose its message, and
     * setState(STATE_READY_TO_START) clears it and opens the beta dialog.
     */
    public boolean showBetaPrompt = false;

    /**
     * The order matters. Saved fields come first, then intent extras, then the presenter and
     * views, then consent or expiry, and restoreState runs last. Without a licence, restoreState
     * is put off until the user taps Agree.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // onSaveInstanceState writes "time_paused" only when timeInterrupted is set, so
            // checking for the key leaves the field null otherwise.
            if (savedInstanceState.containsKey("time_paused")) {
                timeInterrupted = savedInstanceState.getLong("time_paused", -1);
            }
            if (savedInstanceState.containsKey("user_leave")) {
                userLeaving = savedInstanceState.getBoolean("user_leave", false);
            }
        }

        // Destroy the activity as soon as possible if requested.
        Intent intent = getIntent();
        // finish() only schedules the end of the activity; the rest of onCreate still runs before
        // it closes.
        if(intent.getBooleanExtra("sudden_death", false)) {
            finish();
        }

        Calendar expiryDate = TmApplication.EXPIRY_DATE;
        // The extra is committed to preferences before tickFrequency is read below, so a launch
        // extra sets the tick interval for this launch and for later ones.
        if(intent.hasExtra("pref_tick_frequency")) {
            long frequency = intent.getLongExtra("pref_tick_frequency", -1);
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putLong("pref_tick_frequency", frequency);
            editor.commit();
        }

        if(intent.hasExtra("run_animations")) {
            runAnimations = intent.getBooleanExtra("run_animations", true);
        }

        // The presenter has to exist before restoreState, which may call
        // presenter.restoreInterrupted.
        presenter = new DndPresenterImpl(this, application);

        setContentView(R.layout.content_main);
        tintTitleBar();
        getSupportActionBar().setElevation(0.0f);
        fabButton = findViewById(R.id.fab);

        resetButton = findViewById(R.id.reset_timer);
        feedbackButton = findViewById(R.id.feedback);

        tickFrequency = application.prefs.getLong("pref_tick_frequency", 1000);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        analytics = application.getAnalytics();

        application.prefs.contains("pref_license");
        licensed = application.prefs.getBoolean("pref_license", false);

        // First relaunch intent, built from the launching intent; onNewIntent and onPause rebuild
        // it later.
        relaunchIntent = PendingIntent.getActivity(this,
                0,
                getIntent(),
                getPendingIntentFlags());

        relaunchExtraKey = getApplicationContext().getPackageName() + "RELAUNCHED_EXTRA";

        // Display the terms of service and privacy policy, with links to
        // full versions, for "consent to use", and exit if necessary.
        if(!licensed) {
            AlertDialog alertDialog;
            TextView textView = new TextView(this);
            Spanned welcome = Html.fromHtml(getString(R.string.login_msg));
            SpannableStringBuilder spannable =
                    new SpannableStringBuilder(welcome);
            // The login_msg text must hold at least two links. The first is redirected to
            // TermsActivity and the second to the privacy policy page.
            URLSpan urlSpan[] = spannable.getSpans(0, welcome.length(), URLSpan.class);

            Intent termsIntent = new Intent(TmActivity.this, TermsActivity.class);
            addLinkSpan(termsIntent, spannable, urlSpan[0]);

            Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_policy_url)));
            addLinkSpan(privacyIntent, spannable, urlSpan[1]);

            textView.setText(spannable);
            // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpans.
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.welcome)
                    .setIcon(R.mipmap.ic_launcher)
                    .setNegativeButton(getString(R.string.agree), new DialogInterface.OnClickListener() {
                        // The Agree button sits in the negative slot. It stores the licence flag
                        // and then runs restoreState with the bundle captured from onCreate, so
                        // the timer state is set only after consent.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = application.prefs.edit();
                            editor.putBoolean("pref_license", true);
                            editor.commit();
                            restoreState(savedInstanceState);
                        }
                    })
                    .setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
                        // Quitting finishes without storing the licence, so the dialog appears
                        // again on the next launch.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();

            // 20dp padding around the message view
            int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f,
                    getResources().getDisplayMetrics());
            // Padding is applied on the left, top and right, with none below the message.
            alertDialog.setView(textView, dpAsPixels, dpAsPixels, dpAsPixels, 0);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else {
            // Expiry check, warning users up to a week in advance.
            if (Build.VERSION.SDK_INT >= 21) {
                GregorianCalendar cal = new GregorianCalendar();
                Calendar expiry = TmApplication.EXPIRY_DATE;
                double diff;

                diff = Utils.daysBetween(cal, expiry);
                // A negative day count means the expiry date has passed. The ExpiredTask is posted
                // to run after 60 s unless OK is tapped first, which removes it and finishes the
                // activity.
                if (diff < 0.0) {
                    final long delay = 60000L;
                    final ExpiredTask r = new ExpiredTask(TmActivity.this);
                    handler.postAtTime(r, SystemClock.uptimeMillis() + delay);

                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(TmActivity.this)
                            .setTitle(getString(R.string.expired_title))
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage(getString(R.string.expired_message))
                            .setPositiveButton(R.string.plat_ok_caps, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    handler.removeCallbacks(r);
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    diff = Utils.daysBetween(cal, expiry);
                    final double norm = Math.abs(diff);
                    // The cast truncates toward zero. For example, diff 3.7 becomes 3 and diff 0.4
                    // becomes 0. Any diff below 8 therefore falls into the warning window.
                    int numOfDays = (int) (Math.signum(diff) * Math.floor(norm));

                    if (numOfDays <= 7) {
                        // Warn at most once per day of the week.
                        int day = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
                        boolean warn;
                        // "pref_expiry_day" holds the weekday of the last warning. A second launch
                        // on the same weekday shows nothing, and a launch on a different weekday
                        // warns again and stores the new day.
                        if (application.prefs.getInt("pref_expiry_day", -1) == day) {
                            warn = false;
                        } else {
                            SharedPreferences.Editor editor = application.prefs.edit();
                            editor.putInt("pref_expiry_day", day);
                            editor.commit();
                            warn = true;
                        }
                        if (warn) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            Resources resources = getResources();
                            String title = getString(R.string.expiration_warning_title);
                            // One is added to the truncated count. With diff 3.7 the message reads
                            // 4 days, and with diff 0.4 it reads 1 day.
                            int days = numOfDays + 1;
                            String message = resources.getQuantityString(R.plurals.numberOfDaysToExpiry,
                                    days, Integer.valueOf(days));
                            builder.setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(getString(R.string.plat_ok_caps),
                                            new ExpiryWarningListener(this))
                                    .create()
                                    .show();
                        }
                    } else if(application.prefs.contains("pref_expiry_day")) {
                        SharedPreferences.Editor editor = application.prefs.edit();
                        editor.remove("pref_expiry_day");
                        editor.commit();
                    }
                }
            }

            restoreState(savedInstanceState);
        }
    }

    /**
     * Puts a ClickableSpan over the same range and with the same flags as the given URLSpan, so a
     * tap starts the given intent. The URLSpan is then removed so that it does not also open its
     * own address.
     */
    public void addLinkSpan(Intent target,
                            SpannableStringBuilder spannable,
                            URLSpan url) {
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(target);
            }
        };

        spannable
                .setSpan(clickable,
                        spannable.getSpanStart(url),
                        spannable.getSpanEnd(url),
                        spannable.getSpanFlags(url));
        spannable.removeSpan(url);
    }

    /**
     * Colours the whole action bar title with the user's chosen colour. onCreate calls it, and so
     * does the colour picker callback after a new colour is saved.
     */
    public final void tintTitleBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0.0f);

        SpannableString s = new SpannableString(actionBar.getTitle());
        s.setSpan(new ForegroundColorSpan(application.getColour()),
                0,
                s.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(s);
    }

    /**
     * With no bundle (a fresh launch), the decision rests on the remaining time held by the
     * application. With a bundle, it rests on the saved state. It also binds remainingTimeView,
     * which showRemainingTime needs, so it must run before any state change that shows the time.
     */
    public void restoreState(Bundle savedInstanceState) {
        remainingTimeView = findViewById(R.id.remaining_time_view);
        remainingTimeView.setTextColor(application.getColour());

        final boolean meditationStarted = application.isStarted();
        if (savedInstanceState == null) {
            if (application.getRemainingTime() > 0) {
                if (meditationStarted) {
                    boolean isPaused = false;
                    if (application.getRemainingTime() != 0) {
                        // A recent meditation update means the resume is still pending
                        isPaused = (application.prefs.contains("pref_meditation_update")
                                ? (System.currentTimeMillis() -
                                   application.prefs.getLong("pref_meditation_update", 0))
                                   < 3000L
                                : true);
                    }
                    if (isPaused) {
                        pendingResume = true;
                        EventLog.log(10);
                    } else {
                        showResumeDialog();
                    }
                } else {
                    showResumeDialog();
                }
            } else {
                // A remaining time of 0 means no meditation is in progress; the ready branch of
                // setState writes that value.
                setState(STATE_READY_TO_START);
            }
        } else {
            int state = savedInstanceState.getInt("state", STATE_READY_TO_START);
            // A bundle without "state" is reported through application.check, and the default of
            // STATE_READY_TO_START is used.
            application.check("No state in bundle", savedInstanceState.containsKey("state"));
            if (state == STATE_INTERRUPTED) {
                presenter.restoreInterrupted();
            } else if (state == STATE_NO_STATE) {
                int startingState = application.prefs.getInt("pref_starting_state", STATE_READY_TO_START);
                setState(startingState);
            } else {
                setState(state);
            }
        }
    }


    /**
     * setState writes this field before running its branch, so nested setState calls and timer
     * callbacks see the new value; it is rolled back if the transition fails.
     */
    public int state = STATE_NO_STATE;

    @Override
    public boolean isInterrupted() {
        return (state == STATE_INTERRUPTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls in onPause and wasRelaunched see the newest
        // intent, and relaunchIntent is rebuilt from it.
        setIntent(intent);
        relaunchIntent = PendingIntent.getActivity(this,
                0,
                getIntent(),
                getPendingIntentFlags());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The flag is cleared before the settings screen opens, so a "med_time_changed" result
            // reflects only this visit.
            application.setMeditationTimeChanged(false);
            Intent i = new Intent();
            i.setClass(this, SettingsActivity.class);
            startActivityForResult(i, SETTINGS_ACTIVITY_REQUEST_CODE);
            return true;
        }

        if (id == R.id.action_colour) {
            int color = application.getColour();
            // The picker starts fully opaque (alpha 255) with the current colour's red, green and
            // blue parts.
            ColorPicker colorPicker
                    = new ColorPicker(this, 255,
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color));
            colorPicker.show();

            colorPicker.setCallback(new ColorPickerCallback() {
                @Override
                public void onColorChosen(int color) {
                    SharedPreferences.Editor editor = application.prefs.edit();
                    // apply() updates the in-memory preferences at once, so the getColour call
                    // below already sees the new colour even though the disk write is
                    // asynchronous.
                    editor.putInt(application.colourKey, color);
                    editor.apply();
                    // The dial_fragment found through the framework fragment manager must be a
                    // DialFragment2, or the cast throws.
                    DialFragment2 fragment =
                            (DialFragment2) getFragmentManager()
                                    .findFragmentById(R.id.dial_fragment);
                    fragment.refreshColour();
                    remainingTimeView.setTextColor(application.getColour());
                    tintTitleBar();
                    colorPicker.dismiss();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        fetchListener.lastFetchStatus = null;
        // Fetch with a minimum interval of 3600 s. The result arrives asynchronously in
        // fetchListener, so the remote config reads later in this method see the values that were
        // already active.
        fetchRemoteConfig(application.remoteConfig, 3600L);

        long currentTime = System.currentTimeMillis();
        // Install date, derived from the ads date when it was not recorded yet.
        Calendar start = new GregorianCalendar();
        // When no install date is stored, it is taken from "pref_ads_date" minus 7 days, or from
        // now if that is also missing. For example, an ads date on the 20th gives an install date
        // of the 13th. It is stored either way.
        long installDate = application.prefs.getLong("pref_install_date", 0L);
        if (installDate > 0L) {
            start.setTimeInMillis(installDate);
        } else {
            SharedPreferences.Editor editor = application.prefs.edit();
            long adsDate = application.prefs.getLong("pref_ads_date", 0L);
            if (adsDate == 0L) {
                long now = System.currentTimeMillis();
                editor.putLong("pref_install_date", now);
                start.setTimeInMillis(now);
            } else {
                start.setTimeInMillis(adsDate);
                start.add(Calendar.DATE, -7);
                editor.putLong("pref_install_date", start.getTimeInMillis());
            }
            editor.commit();
        }
        final double millisInDay = 1000.0 * 60.0 * 60.0 * 24.0;
        double diff = (currentTime - start.getTimeInMillis()) / millisInDay;
        // Without "pref_last_prompted", the prompt time defaults to 100 days ago, so diffBeta is
        // about 100.
        long defaultPrompted = currentTime - 100L * 24L * 60L * 60L * 1000L;
        double diffBeta
                = (currentTime - application.prefs.getLong("pref_last_prompted", defaultPrompted)) / millisInDay;

        // The casts truncate, so 2.9 days is reported as "2".
        analytics
                .setUserProperty("days_installed", String.valueOf((int) diff));
        analytics
                .setUserProperty("Drifter", String.valueOf((int) diffBeta));

        // The remote config field was set by fetchRemoteConfig a few lines above, so it is not
        // null here.
        boolean showBetaPreference = remoteConfig.getBoolean("show_beta_preference");
        SharedPreferences.Editor editor = application.prefs.edit();
        editor.putBoolean("show_beta_preference", showBetaPreference);
        editor.commit();

        String version = application.getVersionName();
        String betaVersion = remoteConfig.getString("beta_version");
        // beta_tester is set to "true" when beta_version equals the installed version name, and to
        // "false" when it is non-empty and different. An empty beta_version leaves the property
        // unchanged.
        if (betaVersion.length() > 0 && betaVersion.equals(version)) {
            analytics.setUserProperty("beta_tester", "true");
        }
        version = application.getVersionName();
        betaVersion = remoteConfig.getString("beta_version");
        if (betaVersion.length() > 0 && !betaVersion.equals(version)) {
            analytics.setUserProperty("beta_tester", "false");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean isDndRequired() {
        return false;
    }

    /**
     * A value of -1 opens the custom entry dialog with listOrCustom 1. Any other value is posted
     * to the handler, so the time is stored and the screen reset on a later turn of the message
     * loop instead of inside the caller's callback.
     */
    @Override
    public void onTimeSelected(final Integer t) {
        application.setTimeEntryShown(false);
        int time = t.intValue();
        // -1 asks for a custom time entry
        if(time != -1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    application.setMeditationTime(t.toString());
                    setState(STATE_READY_TO_START);
                    hideResetButton();
                    EventLog.log(38);
                }
            });
        } else {
            TimeEntryDialogFragment timeEntry = new TimeEntryDialogFragment();
            Bundle args = new Bundle();
            args.putInt("listOrCustom", 1);
            timeEntry.setArguments(args);
            timeEntry.show(getSupportFragmentManager(), "list time entry");
        }
    }

    /**
     * The handler for the main button. In ready, it loads the default time into the remaining
     * time, then tries to start and falls back to ready. Started pauses. Paused tries to restart
     * and falls back to paused. Finished goes through interstitial to ready. Any other state, such
     * as interrupted, is reported and reset to ready.
     */
    public void click(View v) {
        clickCount = 0;
        switch (state) {
            case STATE_READY_TO_START:
                application.setRemainingTime(application.getDefaultMeditationTime());
                requestState(STATE_READY_TO_START);
                break;
            case STATE_STARTED:
                setState(STATE_PAUSED);
                break;
            case STATE_PAUSED:
                requestState(STATE_PAUSED);
                break;
            case STATE_FINISHED:
                setState(STATE_INTERSTITIAL);
                break;
            default:
                Thread.dumpStack();
                Exception e = new Exception("Invalid state:" + stateName(state));
                application.crashReporter.logException(e);
                setState(STATE_READY_TO_START);
        }
    }

    public void clickTime(View v) {
        FragmentManager fm = getSupportFragmentManager();
        // Time can be changed only while paused or ready to start; taps in other states do
        // nothing.
        if ((state == STATE_PAUSED) || (state == STATE_READY_TO_START)) {
            TimeEntryDialogFragment timeEntry = new TimeEntryDialogFragment();
            Bundle args = new Bundle();
            args.putInt("listOrCustom", 0);
            timeEntry.setArguments(args);
            timeEntry.show(fm, "list time entry");
        }
    }

    /**
     * Starts fetching the remote configuration.
     * @param cacheExpiration minimum fetch interval in seconds
     */
    public void fetchRemoteConfig(final FirebaseRemoteConfig firebaseRemoteConfig,
                                  final long cacheExpiration) {
        // The config object is stored in the field, because FetchListener and the rest of the
        // activity read remote values through it.
        remoteConfig = firebaseRemoteConfig;
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(fetchListener);
    }

    /*
     * Activates fetched remote configuration and checks the last fetch status.
     */
    public class FetchListener implements OnCompleteListener<Void> {
        public Integer lastFetchStatus = null;
        @Override
        public void onComplete(Task<Void> task) {
            // The status is read before the fetched values are activated, and application.check
            // reports any mismatch between the task result and that status.
            int status = remoteConfig.getInfo().getLastFetchStatus();
            lastFetchStatus = status;
            if (task.isSuccessful()) {
                // Fetched values only become visible to getBoolean, getLong and getString after
                // activation; until then, earlier values are returned.
                remoteConfig.activateFetched();
                application.check("RC expected LAST_FETCH_STATUS_SUCCESS",
                        lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS);
            } else {
                application
                        .check("RC did not LAST_FETCH_STATUS_SUCCESS",
                                (lastFetchStatus != FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS));
            }
        }

    }

    /**
     * Tries to start the meditation, otherwise moves to the given state.
     *
     * @param destinationState state to use if starting is not possible
     * @return true if the meditation was started
     */
    public boolean requestState(int destinationState) {
        // Starting can fail when presenter.enableDnd returns false, in which case setState
        // restores the previous state.
        if (setState(STATE_STARTED)) {
            if (showingDialog) {
                application.crashReporter.log("Flag should not be set");
            }
            return true;
        }
        // While showingDialog is set, a failed start reports true and leaves the state unchanged
        // instead of moving to destinationState.
        if (showingDialog) {
            return true;
        }
        setState(destinationState);
        EventLog.log(23);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch(requestCode) {
            case SETTINGS_ACTIVITY_REQUEST_CODE:
                // A changed default time refreshes the display when ready, and drops a paused
                // meditation back to ready. A finished meditation is left as it is, and any other
                // state is reported.
                if (data != null && data.getBooleanExtra("med_time_changed", false)) {
                    switch (state) {
                        case STATE_READY_TO_START:
                            showRemainingTime(application.getDefaultMeditationTime());
                            break;
                        case STATE_PAUSED:
                            hideResetButton();
                            setState(STATE_READY_TO_START);
                            break;
                        case STATE_FINISHED:
                            break;
                        default:
                            Exception e
                                    = new Exception("Unexpected state for def. med. time change: " + stateName(state));
                            application.crashReporter.logException(e);
                    }
                }
                break;
            // For request code 2, a result other than RESULT_OK is logged as an event.
            case 2:
                if(resultCode != RESULT_OK) {
                    EventLog.log(19);
                }
                break;
            default:
                Exception e = new Exception("Unknown request code: " + requestCode);
                application.crashReporter.logException(e);
                break;
        }
    }

    /**
     * Sets the state and updates the user interface for it.
     *
     * @param requestState the state to move to
     * @return true if the state transition succeeded
     */
    public boolean setState(int requestState) {
        // Every transition deletes "pref_starting_state". The finished branch writes it back. The
        // interstitial branch also writes it, but then calls setState(STATE_READY_TO_START), which
        // deletes it again, so it survives only after a transition into STATE_FINISHED.
        if (application.prefs.contains("pref_starting_state")) {
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.remove("pref_starting_state");
            editor.commit();
        }

        int oldState = state;
        state = requestState;

        boolean success = true;
        switch (requestState) {
            case STATE_STARTED: {
                timeInterrupted = null;

                boolean canStart;
                // On API 22 and below, the ring volume is saved and, unless the mute ringer
                // preference (default true) is off, set to 0; starting then always succeeds. Newer
                // releases rely on presenter.enableDnd, which may refuse.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Silence the ringer directly on older releases
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    if (application.prefs.getBoolean(application.muteRingerKey, true)) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                    }
                    canStart = true;
                } else {
                    canStart = presenter.enableDnd();
                }
                if (canStart) {
                    hideResetButton();

                    setMeditationActive(true);

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // These flags are reset so onPause and showResumeDialog judge only what
                    // happens during this run.
                    userInteraction = false;
                    userLeaving = false;

                    // A new timer is built on every start, with the application's current
                    // remaining time as its total, so a resumed meditation carries on from the
                    // last stored tick.
                    countDownTimer = new MeditationCountdownTimer(tickFrequency);
                    if (runAnimations) {
                        // Start/resume animations.
                        if (rotationAnimator == null) {
                            // The animator runs from the already-elapsed angle to 360 over the
                            // remaining time, so the dial completes its turn when the countdown
                            // ends. Example: default 600000 ms and remaining 450000 ms give an
                            // angle of 90 and a 450 s animation from 90 to 360.
                            int rotationAngle = getRotationAngle();

                            View v = dialView;
                            if (v == null) {
                                throw new Error("Cannot crate animator with null view");
                            }
                            ValueAnimator animator
                                    = ObjectAnimator.ofFloat(v,
                                    "rotation",
                                    rotationAngle, 360f);
                            animator.setDuration(application.getRemainingTime());
                            animator.setInterpolator(new LinearInterpolator());
                            animator.addUpdateListener(new DialRotationListener(this));
                            rotationAnimator = animator;
                            animator.start();
                        } else {
                            rotationAnimator.resume();
                        }
                    }
                    fabButton.setImageResource(android.R.drawable.ic_media_pause);
                    fabButton.setContentDescription(getString(R.string.pause_meditation));

                    countDownTimer.start();
                    findViewById(R.id.fab).setContentDescription(getString(R.string.pause_meditation));

                    feedbackButton.setVisibility(View.GONE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        View rootView = findViewById(R.id.dial_fragment);
                        String filterName = application.getFilterName();
                        // On API 23 and above, a short Snackbar names the active filter.
                        Snackbar.make(rootView, filterName, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    success = false;
                }
                break;
            }
            // The paused branch shows the reset button and clears timeInterrupted, then falls
            // through to share the stopping code with the interrupted branch.
            case STATE_PAUSED:
                setMeditationActive(false);
                timeInterrupted = null;
                resetButton.setVisibility(View.VISIBLE);
                resetButton.setEnabled(true);
                // Continue deliberately falling through.
            case STATE_INTERRUPTED: {
                // Only a real interruption records the time; a pause arrives here with
                // timeInterrupted already cleared.
                if(requestState == STATE_INTERRUPTED) {
                    timeInterrupted = System.currentTimeMillis();
                }

                // Cancelling loses nothing, because onTick has already stored the remaining time
                // the next start will use.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                stopMeditationEffects();

                if (runAnimations) {
                    if (rotationAnimator != null) {
                        rotationAnimator.pause();
                    }
                }

                fabButton.setImageResource(android.R.drawable.ic_media_play);
                fabButton.setContentDescription(getString(R.string.resume_meditation));

                showRemainingTime(application.getRemainingTime());
                break;
            }
            case STATE_FINISHED: {
                timeInterrupted = null;

                // The gong, the meditation count, analytics and the beta prompt are skipped when
                // the previous state was NO_STATE. That happens when a recreated activity restores
                // STATE_FINISHED, so it is not counted twice.
                if(oldState != STATE_NO_STATE) {
                    boolean playBeep = application.prefs.getBoolean(TmApplication.PREF_PLAY_BEEP, false);
                    if(playBeep) {
                        presenter.playGong(gongSound);
                    }

                    int count
                            = application.prefs.getInt("pref_meditation_count", 0);
                    // The stored count is incremented and committed, and the "first_meditation"
                    // event fires when the count reaches 1.
                    count++;

                    if(count == 1) {
                        Bundle params = new Bundle();
                        application.logEvent("first_meditation", params);
                    }

                    SharedPreferences.Editor editor = application.prefs.edit();
                    editor.putInt("pref_meditation_count", count);
                    editor.commit();

                    analytics.setUserProperty("meditation_count", Integer.toString(count));

                    EventLog.log(0);
                    GregorianCalendar gc = new GregorianCalendar();
                    final int hour = gc.get(Calendar.HOUR_OF_DAY);
                    long betaWindow = remoteConfig.getLong("prompt_for_beta_window");
                    boolean betaChoice
                            = remoteConfig.getBoolean("prompt_for_beta");
                    String betaInfo = String.format("Hour: %s RC window: %s prompt_for_beta: %s",
                            Integer.valueOf(hour),
                            Long.valueOf(betaWindow),
                            Boolean.valueOf(betaChoice));
                    // The remote config details appear as a toast only when the default meditation
                    // time is 2000 ms or less.
                    if(application.getDefaultMeditationTime() <= 2000) {
                        Toast
                                .makeText(TmActivity.this,
                                        betaInfo,
                                        Toast.LENGTH_LONG)
                                .show();
                    }

                    if(presenter.shouldPromptForBeta(hour, betaWindow, betaChoice)) {
                        EventLog.log(24);
                        String infoMsg = remoteConfig.getString("notification_text");

                        String NOTIFICATION_CHANNEL_ID = "beta_channel_id";
                        // On Android 8.0 and above, a notification must belong to a channel, so
                        // the channel is created before posting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationChannel mChannel =
                                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Beta Test", NotificationManager.IMPORTANCE_LOW);
                            mChannel.setDescription("");
                            mChannel.enableLights(true);
                            mChannel.setLightColor(Color.RED);
                            mChannel.enableVibration(false);
                            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                            mNotificationManager.createNotificationChannel(mChannel);
                        }

                        Intent intent =
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/apps/testing/uk.co.dalrivio.tm.free"));
                        // Open the testing page in a browser
                        PackageManager manager = getPackageManager();
                        // The first activity that resolves an about:blank view is used as the
                        // browser, falling back to one that resolves a web page. Pinning the
                        // package makes the link open in a browser; setPackage(null) leaves the
                        // intent unrestricted.
                        List<ResolveInfo> infoList =
                                manager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")),
                                        PackageManager.MATCH_DEFAULT_ONLY);
                        String browserPackageName = null;
                        for (ResolveInfo browserInfo : infoList) {
                            ActivityInfo aInfo = browserInfo.activityInfo;
                            if (aInfo != null && aInfo.packageName != null) {
                                browserPackageName = aInfo.packageName;
                                break;
                            }
                        }
                        if (browserPackageName == null) {
                            infoList =
                                    manager.queryIntentActivities(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://www.google.com")),
                                            PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo browserInfo : infoList) {
                                ActivityInfo aInfo = browserInfo.activityInfo;
                                if (aInfo != null && aInfo.packageName != null) {
                                    browserPackageName = aInfo.packageName;
                                    break;
                                }
                            }
                        }
                        intent.setPackage(browserPackageName);
                        PendingIntent pendingIntent =
                                PendingIntent.getActivity(this,
                                        0,
                                        intent,
                                        getPendingIntentFlags());

                        String appName = getString(R.string.app_name);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(TmActivity.this, NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.drawable.timer_a)
                                .setAutoCancel(true)
                                .setContentTitle(appName)
                                .setContentText("Beta Test Invitation: Try the latest version of " + appName)
                                .setSubText("Beta Test invitation")
                                .setColor(getResources().getColor(R.color.transcend))
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(infoMsg))
                                .addAction(new NotificationCompat.Action(R.drawable.timer_a, "Join testing program", pendingIntent));

                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // A fixed notification id of 1 means a later invitation replaces an
                        // earlier one.
                        mNotificationManager.notify(1 /* Request Code */, builder.build());
                    }
                }

                // STATE_FINISHED is stored as the starting state, so a bundle that restores
                // NO_STATE brings the screen back to finished.
                SharedPreferences.Editor editor = application.prefs.edit();
                editor.putInt("pref_starting_state", STATE_FINISHED);
                editor.commit();
                showRemainingTime(0);

                fabButton.setImageResource(R.drawable.ic_stop_white_48dp);
                fabButton.setContentDescription(getString(R.string.finish_meditation));

                // The animator is cancelled and dropped so the next start builds a fresh one.
                if (rotationAnimator != null) {
                    rotationAnimator.cancel();
                    rotationAnimator = null;
                }
                findViewById(R.id.fab).setContentDescription(getString(R.string.finish_meditation));
                break;
            }
            // A transient state. It stops the effects and stores the starting state, then moves
            // straight to ready through a nested setState. That nested call sets the state field
            // to STATE_READY_TO_START with INTERSTITIAL as its old state, and the outer call
            // returns true without changing it.
            case STATE_INTERSTITIAL: {
                timeInterrupted = null;
                setMeditationActive(false);

                stopMeditationEffects();
                SharedPreferences.Editor editor = application.prefs.edit();
                editor.putInt("pref_starting_state", STATE_FINISHED);
                editor.commit();

                EventLog.log(1);

                setState(STATE_READY_TO_START);
                break;
            }
            case STATE_READY_TO_START: {
                timeInterrupted = null;
                // A remaining time of 0 tells restoreState there is nothing to resume.
                application.setRemainingTime(0L);
                View v = dialView;
                if (v != null) {
                    v.setRotation(0.0f);
                }
                setMeditationActive(false);
                fabButton.setImageResource(android.R.drawable.ic_media_play);
                fabButton.setContentDescription(getString(R.string.start_meditation));
                showRemainingTime(application.getDefaultMeditationTime());
                rotationAnimator = null;
                findViewById(R.id.fab).setContentDescription(getString(R.string.start_meditation));

                boolean filterAlarms = application.prefs.getBoolean("pref_filter_alarms", false);
                boolean filterNone = application.prefs.getBoolean("pref_filter_none", false);
                // Without any filter, suggest silencing the phone
                if (!(filterAlarms | filterNone) && oldState != STATE_READY_TO_START) {
                    boolean showSilenceDialog = application.prefs.getBoolean("pref_show_silence_dialog", true);
                    if (showSilenceDialog) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        View checkboxView = View.inflate(this, R.layout.dont_show_again_checkbox, null);
                        AlertDialog dialog = builder.setTitle(R.string.silenceMeditationDialog_title)
                                .setIcon(R.mipmap.ic_launcher)
                                .setMessage(R.string.silenceMeditationDialog_text)
                                .setView(checkboxView)
                                .setPositiveButton(getString(R.string.plat_ok_caps),
                                        new SilenceDialogListener(this))
                                .setCancelable(false)
                                .create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        ((CheckBox) checkboxView.findViewById(R.id.show_dialog_checkbox))
                                .setOnCheckedChangeListener(new SilenceCheckListener(this));
                        break;
                    }
                }

                long currentTimeMillis = System.currentTimeMillis();
                // The fallback passed for "pref_med_ask_for_love" is now plus 172800000 ms (two
                // days), which the current time cannot exceed.
                if (shouldAskForLove() && currentTimeMillis
                        > Utils.getLong(application.prefs, "pref_med_ask_for_love",
                        System.currentTimeMillis() + 172800000L)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    AlertDialog dialog = builder.setTitle(getString(R.string.showLoveDialog_title))
                            .setMessage(R.string.showLoveDialog_text)
                            .setNegativeButton(getString(R.string.dont_love), new DontLoveListener(this))
                            .setPositiveButton(getString(R.string.love_it), new LoveItListener(this))
                            .setCancelable(false)
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else if (showBetaPrompt) {
                    showBetaPrompt = false;
                    showBetaPromptDialog(null);
                } else if (!application.prefs.contains("pref_last_prompted")
                        && remoteConfig != null && remoteConfig.getBoolean("prompt_beta")) {
                    EventLog.log(36);
                    feedbackButton.setVisibility(View.VISIBLE);
                } else {
                    boolean showTimeEntryDialog = application.prefs.getBoolean("pref_show_time_entry_dialog", false);
                    if (showTimeEntryDialog) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        View checkboxView = View.inflate(this, R.layout.dont_show_again_checkbox, null);
                        AlertDialog dialog = builder.setTitle(R.string.timeEntryPromptDialog_title)
                                .setMessage(R.string.timeEntryPromptDialog_text)
                                .setView(checkboxView)
                                .setPositiveButton(getString(R.string.plat_ok_caps),
                                        new TimeEntryPromptListener(this))
                                .setCancelable(false)
                                .create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        EventLog.log(39);
                        ((CheckBox) checkboxView.findViewById(R.id.show_dialog_checkbox))
                                .setOnCheckedChangeListener(new TimeEntryCheckListener(this));
                    }
                }
                break;
            }
            default:
                String msg = "Unknown state: " + state;
                application.crashReporter.log(msg);
                break;
        }

        // On failure the previous state comes back, but UI changes already made in the branch are
        // not undone.
        if(!success) {
            state = oldState;
        }

        return(success);
    }

    /**
     * Ends the side effects of a running meditation. It clears keep-screen-on and stops any media
     * player, calling the completion listener by hand because stop() does not trigger it. It then
     * restores the ring volume on API 22 and below, or Do Not Disturb through the presenter on
     * newer releases.
     */
    public void stopMeditationEffects() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MediaPlayer player = mediaPlayer;
        if(player != null) {
            player.stop();
            completionListener.onCompletion(mediaPlayer);
        }
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
        } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            presenter.restoreDnd();
        }
    }

    /**
     * Used only in log and exception messages; any unknown value is shown as Unknown with its
     * number.
     */
    public String stateName(int state) {
        switch(state) {
            case STATE_READY_TO_START:
                return("READY_TO_START");
            case STATE_INTERRUPTED:
                return("INTERRUPTED");
            case STATE_STARTED:
                return("STARTED");
            case STATE_PAUSED:
                return("PAUSED");
            case STATE_FINISHED:
                return("FINISHED");
            case STATE_INTERSTITIAL:
                return("INTERSTITIAL");
            case STATE_NO_STATE:
                return("NO_STATE");
            default:
                return("Unknown(" + state + ")");
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // The presenter checks Do Not Disturb access each time the fragments resume.
        presenter.checkDndAccess();
        FirebaseInstanceId.getInstance().getId();
    }

    /*
     * Interrupts a running meditation and, when the screen was turned off,
     * schedules a relaunch of the activity.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed so it is not left attached to a paused window; showResumeDialog
        // creates a new one.
        if(resumeDialog != null) {
            resumeDialog.dismiss();
            resumeDialog = null;
        }

        if(state == STATE_STARTED) {
            setState(STATE_INTERRUPTED);

            // The relaunch logic runs only when the user did not leave on purpose.
            if(!userLeaving) {
                boolean proceed;
                // When "use_screen_keyguard_check" is false, a screen that is off or locked is
                // only logged, and the relaunch still goes ahead. When it is true, that case
                // blocks the relaunch and may set showBetaPrompt instead.
                if(!remoteConfig.getBoolean("use_screen_keyguard_check")) {
                    if (!application.isScreenOn() || application.keyguardManager.isKeyguardLocked()) {
                        EventLog.log(33);
                    }
                    proceed = true;
                } else if (!application.isScreenOn() || application.keyguardManager.isKeyguardLocked()) {
                    EventLog.log(33);
                    proceed = false;
                } else {
                    proceed = true;
                }

                if(proceed) {
                    final boolean energize = remoteConfig.getBoolean("use_energizer");
                    final long targetTime = System.currentTimeMillis() + 5000L;

                    if(energize) {
                        final Intent relaunch = getIntent();

                        final long relaunchTime = System.currentTimeMillis();
                        // The first pause has no stored time, so it defaults to now and delta is
                        // 0.
                        long priorTime = relaunch.
                                getLongExtra("RELAUNCH_TIME_EXTRA", relaunchTime);
                        long delta = relaunchTime - priorTime;

                        boolean relaunchAllowed = true;

                        // Reset the relaunch count after ten seconds
                        long countResetDelay = 10000;
                        // The count is reset when more than 10 s have passed since the last
                        // relaunch. Example: a count of 4 becomes 5 and an alarm is set. Another
                        // pause within 10 s reads 5 and sets no alarm. A pause after more than 10
                        // s starts again from 0.
                        if(delta > countResetDelay) {
                            relaunch.removeExtra("RELAUNCH_COUNT_EXTRA");
                        }

                        int relaunchCount
                                = relaunch.getIntExtra("RELAUNCH_COUNT_EXTRA", 0);
                        if(relaunchCount < 5) {
                            // The extras are written into the activity's own intent, and
                            // relaunchIntent is rebuilt from it with FLAG_UPDATE_CURRENT so the
                            // alarm carries them. wasRelaunched later looks for relaunchExtraKey
                            // to tell a relaunch from a normal start.
                            relaunch.putExtra(relaunchExtraKey, true);
                            relaunch.putExtra("RELAUNCH_COUNT_EXTRA", relaunchCount + 1);
                            relaunch.putExtra("RELAUNCH_TIME_EXTRA", relaunchTime);
                            relaunchIntent = PendingIntent.getActivity(this,
                                    0,
                                    relaunch,
                                    getPendingIntentFlags());
                            EventLog.log(21);
                        } else {
                            EventLog.log(22);
                            relaunchAllowed = false;
                        }
                        if(relaunchAllowed) {
                            // The RTC_WAKEUP alarm fires at wall clock time now plus 5000 ms, even
                            // while the device sleeps; cancelRelaunchAlarm clears it.
                            alarmManager.set(AlarmManager.RTC_WAKEUP,
                                    targetTime,
                                    relaunchIntent);
                        }
                    }
                } else if(remoteConfig.getBoolean("prompt_beta_on_screen_off")) {
                    showBetaPrompt = true;
                }
            }
        } else if (state == STATE_FINISHED) {
            EventLog.log(25);
            // A finished meditation has its effects stopped on pause only when the user left or
            // interacted.
            if (userLeaving || userInteraction) {
                stopMeditationEffects();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running meditation is turned into INTERRUPTED before saving, so the restored bundle
        // leads restoreState to presenter.restoreInterrupted.
        if(state == STATE_STARTED) {
            setState(STATE_INTERRUPTED);
        }

        if(timeInterrupted != null) {
            outState.putLong("time_paused", timeInterrupted.longValue());
        }
        // onCreate reads "time_paused" and "user_leave" back, and restoreState reads "state".
        outState.putInt("state", state);
        outState.putBoolean("user_leave", userLeaving);
        outState.putBoolean("run_animations", runAnimations);
    }

    /**
     * Discards the paused meditation and returns to the default time.
     */
    public void clickResetTimer(View v) {
        hideResetButton();
        setState(STATE_READY_TO_START);
    }

    /**
     * Asks whether to resume the meditation or start a new one.
     */
    @Override
    public void showResumeDialog() {
        Resources resources = getResources();
        long millis = application.getRemainingTime();
        String formattedTime = Utils.formatTime(millis);
        // The task is created first so the dismiss listener can remove it from the handler if the
        // user answers within the five seconds.
        final PlayNotificationTask task = new PlayNotificationTask();

        AlertDialog.Builder
                builder = new AlertDialog.Builder(this)
                .setTitle(R.string.resume_meditation_qn)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.resume, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Resume tries to start again and falls back to paused; New discards the
                        // remaining time by going to ready.
                        requestState(STATE_PAUSED);
                    }
                })
                .setPositiveButton(R.string.vnew, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setState(STATE_READY_TO_START);
                    }

                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(task);
                    }
                })
                .setCancelable(false);
        // With a pending screen-off beta prompt, the message uses screen_message through a
        // TextView with HTML. The flag stays set here; setState clears it on the way to ready.
        if(showBetaPrompt) {
            EventLog.log(30);

            final String msg = getString(R.string.screen_message, formattedTime);
            final Spanned message = Html.fromHtml(msg);
            TextView text = new TextView(this);
            text.setText(new SpannableStringBuilder(message));

            resumeDialog = builder.create();
            // 20dp padding around the message view
            int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f,
                    getResources().getDisplayMetrics());
            resumeDialog.setView(text, dpAsPixels, dpAsPixels, dpAsPixels, 0);
        } else {
            final String msg = resources.getString(R.string.pause_message, formattedTime);
            builder.setMessage(msg);
            resumeDialog = builder.create();
        }
        resumeDialog.setCanceledOnTouchOutside(false);
        // The task keeps the dialog because its run method dismisses it before building the
        // replacement.
        task.dialog = resumeDialog;
        resumeDialog.show();

        // Replace the dialog after a few seconds if the meditation was interrupted
        // The follow-up task is posted only after an interruption with no user interaction. After
        // five seconds it replaces this dialog with a live-updating one.
        if((timeInterrupted != null) && !userInteraction) {
            EventLog.log(18);
            long now = SystemClock.uptimeMillis();
            handler.postAtTime(task, now + 5000);
        }
    }

    /**
     * Created once for each resume dialog; the notification ringtone is looked up when the task is
     * constructed.
     */
    public class PlayNotificationTask implements Runnable {

        public AlertDialog dialog;

        public Ringtone ringtone = RingtoneManager
                .getRingtone(getApplicationContext(),
                        RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Plays the notification if enabled and replaces the resume dialog with one
        // that shows how long ago the meditation was interrupted.
        @Override
        public void run() {
            boolean playNotification
                    = application.prefs.getBoolean("pref_play_ur_notification", false);
            if (playNotification) {
                ringtone.play();
            }
            // Dismissing fires the first dialog's listener, which removes this task from the
            // handler. Because the task is already running, that has no further effect.
            dialog.dismiss();
            resumeDialog = null;

            AlertDialog.Builder builder
                    = new AlertDialog.Builder(TmActivity.this);
            LayoutInflater inflater = LayoutInflater.from(TmActivity.this);
            View view = inflater.inflate(R.layout.play_ur_notification_checkbox, null);

            // A one-element array lets the dismiss listener, built before the timer exists, cancel
            // the timer that is stored afterwards.
            final CountDownTimer t[] = new CountDownTimer[1];
            resumeDialog = builder.setTitle(R.string.resume_meditation_qn)
                    .setIcon(R.mipmap.ic_launcher)
                    .setView(view)
                    .setCancelable(false)
                    .setNegativeButton(R.string.resume, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            requestState(STATE_PAUSED);
                        }
                    })
                    .setPositiveButton(R.string.vnew, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setState(STATE_READY_TO_START);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (t[0] != null) {
                                t[0].cancel();
                            }
                        }
                    })
                    .create();

            // The timer's constructor sets the first message and shows the dialog itself, so no
            // show() call is made here.
            CountDownTimer t0 = new MessageCountdownTimer(resumeDialog, R.string.interrupted_message_notification);
            resumeDialog.setCanceledOnTouchOutside(false);
            t0.start();
            t[0] = t0;

            CheckBox checkBox = view.findViewById(R.id.show_dialog_checkbox);
            // The checkbox starts from the stored preference, and toggling it decides whether the
            // next run plays the ringtone.
            boolean checked = application.prefs.getBoolean("pref_play_ur_notification", false);
            checkBox.setChecked(checked);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = application.prefs.edit();
                    editor.putBoolean("pref_play_ur_notification", isChecked);
                    editor.commit();
                }
            });
        }
    }

    // Counts down the remaining meditation time.
    public class MeditationCountdownTimer extends CountDownTimer {

        public MeditationCountdownTimer(long delay) {
            // The total is the application's remaining time at construction, so the timer must be
            // built after that value is final for this run.
            super(application.getRemainingTime(), delay);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are ignored unless the state is STARTED, so a late tick cannot overwrite the
            // display or the stored remaining time after a pause.
            if (state == STATE_STARTED) {
                showRemainingTime(millisUntilFinished);
                application.setRemainingTime(millisUntilFinished);
            }
        }

        @Override
        public void onFinish() {
            // The dial's rotation and the remaining time are reset before the finished state is
            // entered.
            application.setRemainingTime(0);
            dialView.setRotation(0);
            setState(STATE_FINISHED);
        }
    }

    /**
     * Keeps the dialog message up to date with the time since the interruption.
     */
    public class MessageCountdownTimer extends CountDownTimer {
        public int messageResId;
        public AlertDialog dialog;

        public MessageCountdownTimer(AlertDialog dialog,
                                     int messageResId) {
            // Runs for up to 24 hours, ticking once a second, and updates the message on each
            // tick.
            super(24 * 60 * 60 * 1000, 1000);
            this.messageResId = messageResId;
            this.dialog = dialog;
            dialog.setMessage(buildMessage());
            dialog.show();
        }

        @Override
        public void onFinish() {
            dialog.dismiss();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            final String msg = buildMessage();
            // The timer cancels itself once the dialog is no longer showing.
            if (dialog.isShowing()) {
                dialog.setMessage(msg);
            } else {
                cancel();
            }
        }

        public final String buildMessage() {
            // A null interruption time is reported and replaced by now, so the message starts at
            // zero instead of throwing.
            if (timeInterrupted == null) {
                application.crashReporter.log("timeInterrupted is null");
                timeInterrupted = System.currentTimeMillis();
            }
            long millis = System.currentTimeMillis() - timeInterrupted.longValue();
            // The elapsed time is formatted by Utils.formatDuration with " and ' as its unit
            // markers.
            return getString(messageResId, Utils.formatDuration(millis, "\"", "'"));
        }
    }

    public void textViewClick(View v) {
        clickCount++;
        // The crash dialog appears only on the thirtieth tap since the last main button click;
        // further taps do nothing until click resets the count. Choosing Yes throws an Error.
        if (clickCount == 30) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder
                    .setTitle("Crash ?")
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage("Would you like to crash the app?")
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Thread.dumpStack();
                            throw new Error("User requested a crash.");
                        }
                    })
                    .setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Needs remainingTimeView, which restoreState binds.
     */
    public void showRemainingTime(long millis) {
        String formattedTime = Utils.formatTime(millis);
        remainingTimeView.setText(formattedTime);
    }

    /**
     * Takes a View so it can act as a click handler; setState passes null. Storing
     * "pref_last_prompted" stops the ready branch from showing the feedback button again.
     */
    public void showBetaPromptDialog(View v) {
        EventLog.log(34);
        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = application.prefs.edit();
        editor.putLong("pref_last_prompted", currentTime);
        editor.commit();

        SharedPreferences.Editor editor2 = application.prefs.edit();
        // The beta preference is turned on as soon as the prompt has been seen.
        editor2.putBoolean("show_beta_preference", true);
        editor2.commit();

        AlertDialog.Builder
                builder = new AlertDialog.Builder(this);

        final String msg = getString(R.string.join_beta);
        final Spanned message = Html.fromHtml(msg);
        TextView text = new TextView(this);
        text.setText(message);

        AlertDialog betaDialog = builder.setTitle(R.string.test_meditation_timer)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.join_beta_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                feedbackButton.setVisibility(View.GONE);
                                EventLog.log(35);
                                Uri uri = Uri.parse("https://play.google.com/apps/testing/uk.co.dalrivio.tm.free");
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            }
                        })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        feedbackButton.setVisibility(View.GONE);
                    }
                })
                .setCancelable(false)
                .create();

        // 20dp padding around the message view
        int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f,
                getResources().getDisplayMetrics());
        betaDialog.setView(text, dpAsPixels, dpAsPixels, dpAsPixels, 0);
        betaDialog.setCanceledOnTouchOutside(false);
        betaDialog.show();
    }

    public int pauseCount = 0;

    public final void hideResetButton() {
        resetButton.setVisibility(View.GONE);
        resetButton.setEnabled(false);
    }

    @Override
    public boolean wasRecentlyPaused() {
        // Reports true when at most 1000 ms have passed since the interruption. Callers must call
        // it only while timeInterrupted is set, because unboxing null throws.
        long pauseDelay = System.currentTimeMillis() - timeInterrupted;
        return pauseDelay < 1001L;
    }

    @Override
    public boolean isShowingDialog() {
        return showingDialog;
    }

    @Override
    public void setPendingResume(boolean pendingResume) {
        this.pendingResume = pendingResume;
    }

    /**
     * The OK handler wraps the start in the showingDialog flag. From ready, it first copies the
     * default time into the remaining time, since the ready state holds 0.
     */
    @Override
    public void showActiveFilterDialog() {
        if (showingDialog) {
            application.crashReporter.log("Dialog flag should not be true");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.show_active_filter_checkbox, null);
        String filterName = application.getFilterName();
        AlertDialog alertDialog = builder.setTitle(filterName)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(new StringBuffer(filterName).append(' ')
                        .append(getString(R.string.filter_is_enabled)).toString())
                .setView(view)
                .setPositiveButton(getString(R.string.plat_ok_caps),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingDialog = true;
                                if (state == STATE_READY_TO_START) {
                                    application.setRemainingTime(application.getDefaultMeditationTime());
                                }
                                if (!setState(STATE_STARTED)) {
                                    application.crashReporter.log("Should have been able to start");
                                }
                                showingDialog = false;
                            }
                        })
                .setCancelable(false)
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        ((CheckBox) view.findViewById(R.id.show_filter_checkbox))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = application.prefs.edit();
                        // The preference is the inverse of the checkbox: checking it means the
                        // filter dialog should no longer be shown.
                        editor.putBoolean("pref_show_active_filter_dialog", !isChecked);
                        editor.apply();
                    }
                });
    }

    @Override
    public void showDndLostDialog() {
        AlertDialog alertDialog;
        // Losing Do Not Disturb after the meditation has finished is only logged.
        if(state == STATE_FINISHED) {
            EventLog.log(26);
            return;
        }
        EventLog.log(27);
        String msg = getString(R.string.dnd_lost_during_med);
        alertDialog
                = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dndAccessLostMeditationDialog_title))
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.plat_ok_caps),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onDndLostOutsideMeditation() {
        updateRemainingText(getString(R.string.dnd_lost_outside_med));
    }

    @Override
    public void onDndRequired() {
        updateRemainingText(getString(R.string.dnd_required_for_gong));
    }

    @Override
    public void resumeMeditation() {
        requestState(STATE_PAUSED);
    }

    @Override
    public void setSelectedTime(Integer i) {
        selectedTime = i;
    }

    @Override
    public Integer getSelectedTime() {
        return(selectedTime);
    }

    @Override
    public void cancelRelaunchAlarm() {
        // AlarmManager matches the pending intent by its intent and request code rather than by
        // its extras, so this cancels the alarm set in onPause.
        alarmManager.cancel(relaunchIntent);
    }

    @Override
    public boolean wasRelaunched() {
        final Intent relaunch = getIntent();

        // The marker is removed once found, so each relaunch is reported only once.
        if(relaunch.hasExtra(relaunchExtraKey)) {
            relaunch.removeExtra(relaunchExtraKey);
            return true;
        }

        return false;
    }

    public int getRotationAngle() {
        long total = application.getDefaultMeditationTime();
        double remaining = application.getRemainingTime();
        // Gives the elapsed fraction of the default time in degrees. Example: total 600000 and
        // remaining 150000 give (1 - 0.25) * 360 = 270.
        return (int) ((1.0 - remaining / total) * 360.0);
    }

    public final int getPendingIntentFlags() {
        // FLAG_UPDATE_CURRENT lets each rebuilt relaunch intent replace the extras of the existing
        // one; FLAG_IMMUTABLE is added on API 23 and above.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return(flags);
    }

    @Override
    public void adjustForPause() {
        // The remaining time is reduced by the time since the interruption, never going below
        // zero. Example: 300000 ms remaining and 120000 ms since the interruption leave 180000;
        // 400000 ms since the interruption leaves 0.
        if(timeInterrupted != null) {
            long pauseDelay = System.currentTimeMillis() - timeInterrupted;
            // adjust time remaining for the pause
            long remaining = Math.max(0L, application.getRemainingTime() - pauseDelay);
            application.setRemainingTime(remaining);
        }
    }
}
