/*
 * Sets the chosen interruption filter when a meditation starts and puts back the filter it
 * replaced. On return to the screen it checks DND access and decides whether to resume at once or
 * ask. It also plays the gong. savedFilter is shared state: enableDnd records it and restoreDnd
 * consumes it. All screen effects go through the DndView, which playGong also casts to
 * BaseActivity to keep the player.
 */
package ui;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import mvp.DndPresenter;
import mvp.DndView;

import uk.co.dalrivio.tm.TmApplication;

public class DndPresenterImpl implements DndPresenter {

    public final DndView view;
    public final TmApplication application;
    public final NotificationManager notificationManager;
    /**
     * Null means nothing to restore: no filter was set, or the last one was already put back.
     */
    public Integer savedFilter = null; // the filter in force before the meditation set its own

    public DndPresenterImpl(DndView view, TmApplication application) {
        this.view = view;
        this.application = application;
        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns whether the meditation may start now. It starts unfiltered when no filter is chosen,
     * or when access is missing and DND is not required. It is blocked when access is missing and
     * DND is required, and while the active-filter dialog is shown.
     */
    @Override
    public boolean enableDnd() {
        Integer filter = application.getChosenFilter();
        if (filter == null) {
            return true;
        }
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            if (view.isDndRequired()) {
                view.onDndRequired();
                return false;
            }
            return true;
        }
        // The dialog starts the meditation itself when it is confirmed.
        if (application.prefs.getBoolean("pref_show_active_filter_dialog", true) && !view.isShowingDialog()) {
            view.showActiveFilterDialog();
            return false;
        }
        // Saved before the change, so restoreDnd can put back whatever was in force, e.g.
        // INTERRUPTION_FILTER_ALL.
        savedFilter = notificationManager.getCurrentInterruptionFilter();
        notificationManager.setInterruptionFilter(filter);
        return true;
    }

    @Override
    public void restoreDnd() {
        // Restoring needs policy access, so a revoked access skips it. savedFilter is cleared
        // either way, so a second call does nothing.
        if (savedFilter != null && notificationManager.isNotificationPolicyAccessGranted()) {
            notificationManager.setInterruptionFilter(savedFilter);
        }
        savedFilter = null;
    }

    /**
     * A chosen filter that lost its access is reported one way inside a meditation and another way
     * outside it. After that, an interrupted meditation is resumed or offered.
     */
    @Override
    public void checkDndAccess() {
        if (application.getChosenFilter() != null && !notificationManager.isNotificationPolicyAccessGranted()) {
            if (application.isStarted()) {
                view.showDndLostDialog();
            } else {
                view.onDndLostOutsideMeditation();
            }
        }
        if (view.isInterrupted()) {
            restoreInterrupted();
        }
    }

    @Override
    public void restoreInterrupted() {
        view.setPendingResume(false);
        boolean relaunched = view.wasRelaunched();
        // A relaunch by alarm cancels the pending alarm and resumes directly, as does a short
        // pause. Any other interruption asks the user first.
        if (relaunched) {
            view.cancelRelaunchAlarm();
        }
        if (relaunched || view.wasRecentlyPaused()) {
            view.adjustForPause();
            view.resumeMeditation();
        } else {
            view.showResumeDialog();
        }
    }

    @Override
    public void playGong(int sound) {
        // The cast requires the view to be a BaseActivity. The player is stored there so
        // completionListener can release it and clear the field.
        BaseActivity<?> activity = (BaseActivity<?>) view;
        MediaPlayer player = MediaPlayer.create(activity, sound);
        // MediaPlayer.create returns null when the sound cannot be prepared, and then nothing
        // plays.
        if (player != null) {
            player.setOnCompletionListener(activity.completionListener);
            activity.mediaPlayer = player;
            player.start();
        }
    }

    /**
     * Prompts when remote config's prompt_for_beta is on, the hour of day is before the
     * prompt_for_beta_window hour, and the user was never prompted (no pref_last_prompted).
     */
    @Override
    public boolean shouldPromptForBeta(int hour, long window, boolean choice) {
        // window is compared as an hour: with window 24, every hour from 0 to 23 qualifies.
        return choice && hour < window && !application.prefs.contains("pref_last_prompted");
    }
}
