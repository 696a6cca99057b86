package mvp;

/**
 * The do-not-disturb, gong and resume logic behind the timer screen.
 */
public interface DndPresenter {

    /**
     * True when the meditation may start now; false when the view or a dialog takes over.
     */
    boolean enableDnd();

    void restoreDnd();

    void checkDndAccess();

    void restoreInterrupted();

    void playGong(int sound);

    boolean shouldPromptForBeta(int hour, long window, boolean choice);
}
