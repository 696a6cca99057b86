package uk.co.dalrivio.tm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, as a phone would: TmActivity from the manifest with the
 * real TmApplication, and prints its first screen. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // setup runs create, start, post-create, resume and visible, as a launch does.
        TmActivity activity = Robolectric.buildActivity(TmActivity.class).setup().get();
        // Runs what the activity posted, so a first dialog is already showing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getApplication().getClass().getName() + " started "
                + activity.getLocalClassName() + ": " + activity.getTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            // Assumes the welcome dialog's shape, a TextView as the custom view and both buttons,
            // or it throws.
            TextView text = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            System.out.println("[" + shadowOf(dialog).getTitle() + "] " + text.getText()
                    + " [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
                    + "] [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        }
    }
}
