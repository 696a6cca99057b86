/*
 * Stand-in for the colour picker dialog of com.pes.androidmaterialcolorpickerdialog, which no
 * registry here serves: red, green and blue sliders and a Select button that hands the colour,
 * with the alpha given at construction, to the callback.
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPicker extends Dialog {

    public final int alpha;
    public final SeekBar red;
    public final SeekBar green;
    public final SeekBar blue;
    public final Button select;
    public ColorPickerCallback callback;

    public ColorPicker(Activity activity, int a, int r, int g, int b) {
        super(activity);
        // No alpha slider here, unlike the library's ARGB picker; alpha stays as given.
        alpha = a;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        red = addSlider(layout, r);
        green = addSlider(layout, g);
        blue = addSlider(layout, b);
        select = new Button(activity);
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onColorChosen(Color.argb(alpha,
                            red.getProgress(), green.getProgress(), blue.getProgress()));
                }
            }
        });
        layout.addView(select);
        setContentView(layout);
    }

    private SeekBar addSlider(LinearLayout layout, int value) {
        SeekBar slider = new SeekBar(getContext());
        slider.setMax(255);
        slider.setProgress(value);
        layout.addView(slider);
        return slider;
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }
}
