/*
 * Lets the DND presenter read the timer screen's state (interrupted, DND required, dialog showing,
 * recently paused, relaunched) and tell it which dialog to show or when to resume.
 */
package mvp;

/**
 * The timer screen as the DND presenter sees it.
 */
public interface DndView {

    boolean isInterrupted();

    boolean isDndRequired();

    boolean isShowingDialog();

    boolean wasRecentlyPaused();

    boolean wasRelaunched();

    void setPendingResume(boolean pendingResume);

    void showResumeDialog();

    void showActiveFilterDialog();

    void showDndLostDialog();

    void onDndLostOutsideMeditation();

    void onDndRequired();

    void resumeMeditation();

    void cancelRelaunchAlarm();

    void adjustForPause();
}
