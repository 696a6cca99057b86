/*
 * Builds the meditation-time dialog from its listOrCustom argument and reports the choice to the
 * host activity. In list mode, each item's minutes come from the parallel values array, and one
 * extra last item reports -1 so the host can open custom mode. In custom mode, a numeric field is
 * parsed on OK; text that is not an integer shows a toast and reports nothing.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import uk.co.dalrivio.tm.free.R;

/**
 * Asks for the meditation time: from the list of times (listOrCustom 0), whose last item asks for
 * a custom entry, or as a custom number of minutes (listOrCustom 1).
 */
public class TimeEntryDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must implement TimeEntryListener, or this cast throws ClassCastException.
        final TimeEntryListener listener = (TimeEntryListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.meditation_time);
        // Arguments are required: without them getArguments returns null and this line throws.
        if (getArguments().getInt("listOrCustom") == 0) {
            final String[] values = getResources().getStringArray(R.array.meditation_time_values);
            String[] entries = getResources().getStringArray(R.array.meditation_time_entries);
            // One slot longer than entries: e.g. 4 entries give 5 items, the last being the custom
            // choice.
            String[] items = Arrays.copyOf(entries, entries.length + 1);
            items[entries.length] = getString(R.string.custom_time);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Any index past the end of values maps to -1, the custom request. This relies
                    // on entries and values having the same length.
                    listener.onTimeSelected(which < values.length ? Integer.valueOf(values[which]) : -1);
                }
            });
        } else {
            final EditText input = new EditText(getActivity());
            // The number input type limits the keyboard, but an empty field still reaches the
            // parse below.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setHint(R.string.minutes);
            builder.setView(input)
                    .setPositiveButton(R.string.plat_ok_caps, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Integer.valueOf throws NumberFormatException on empty or
                                // out-of-range text, e.g. "" or "99999999999".
                                listener.onTimeSelected(Integer.valueOf(input.getText().toString()));
                            } catch (NumberFormatException e) {
                                Toast.makeText(getActivity(), R.string.invalid_time, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
        return builder.create();
    }
}
