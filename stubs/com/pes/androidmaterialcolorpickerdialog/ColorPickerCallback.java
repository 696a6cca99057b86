/*
 * Part of the stand-in for the colour picker dialog (see ColorPicker).
 */
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
