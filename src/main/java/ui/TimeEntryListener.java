package ui;

/**
 * Receives the meditation time, in minutes, chosen in the TimeEntryDialogFragment; -1 asks for a
 * custom entry.
 */
public interface TimeEntryListener {

    /**
     * Called with minutes, or -1 for the custom item; 0 is not filtered out.
     */
    void onTimeSelected(Integer time);

    void setSelectedTime(Integer time);

    Integer getSelectedTime();
}
