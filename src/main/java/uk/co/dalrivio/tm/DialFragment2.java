/*
 * Creates the dial as a plain ImageView, tints it with the application's colour and hands it to
 * TmActivity as dialView, which the rotation listener invalidates on each frame. refreshColour
 * needs onCreateView to have run first, since dial is null before that.
 */
package uk.co.dalrivio.tm;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import uk.co.dalrivio.tm.free.R;

/**
 * The dial that turns while the meditation runs, drawn in the chosen colour.
 */
public class DialFragment2 extends Fragment {

    public ImageView dial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dial = new ImageView(getActivity());
        dial.setImageResource(R.drawable.timer_a);
        refreshColour();
        ((TmActivity) getActivity()).dialView = dial;
        return dial;
    }

    public void refreshColour() {
        // setColorFilter(int) applies the colour in SRC_ATOP mode, tinting the drawable's opaque
        // pixels.
        dial.setColorFilter(((TmApplication) getActivity().getApplication()).getColour());
    }
}
