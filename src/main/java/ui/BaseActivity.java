package ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.dalrivio.tm.TmApplication;
import uk.co.dalrivio.tm.free.R;

/**
 * What the timer screen keeps beside its presenter: the application, how the user left, and the
 * gong's player.
 */
public abstract class BaseActivity<P> extends AppCompatActivity {

    public P presenter;
    public TmApplication application;
    public boolean userLeaving = false; // home or back was pressed
    public boolean userInteraction = false;
    public final int gongSound = R.raw.gong;
    public MediaPlayer mediaPlayer;
    /**
     * Releases each finished gong and clears the field, so no finished player stays referenced.
     */
    public final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
            mediaPlayer = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which can restore fragments, so the application is there from
        // the first callback.
        application = (TmApplication) getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        userLeaving = true;
    }

    @Override
    public void onBackPressed() {
        // Set before super, which may finish the activity, so the flag is in place for the pause
        // that follows.
        userLeaving = true;
        super.onBackPressed();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteraction = true;
    }

    /**
     * Tells the application whether a meditation runs, and stamps the time of the change.
     */
    public void setMeditationActive(boolean active) {
        application.started = active;
        application.prefs.edit().putLong("pref_meditation_update", System.currentTimeMillis()).apply();
    }

    /**
     * False the first time, which schedules the love dialog two days on in pref_med_ask_for_love.
     */
    public boolean shouldAskForLove() {
        if (application.prefs.contains("pref_med_ask_for_love")) {
            return true;
        }
        // 172800000 ms is 2 × 24 × 3600 × 1000, two days; this is written only when the key is
        // absent.
        application.prefs.edit()
                .putLong("pref_med_ask_for_love", System.currentTimeMillis() + 172800000L).apply();
        return false;
    }

    public void updateRemainingText(String text) {
        ((TextView) findViewById(R.id.remaining_time_view)).setText(text);
    }
}
