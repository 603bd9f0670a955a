/*
 * A plain View whose background is its colour; a click hands that colour to the listener given at
 * construction.
 */
package com.melvanor.twitterfollowers.colorpicker.calendarstock;

import android.content.Context;
import android.view.View;

/**
 * One colour square of the picker; a tap reports its colour.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final OnColorSelectedListener mListener;

    public ColorPickerSwatch(Context context, int color, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mListener = listener;
        // The colour is set as a ColorDrawable background, which the tests read back to find a
        // swatch.
        setBackgroundColor(color);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener is not checked, so it must not be null.
        mListener.onColorSelected(mColor);
    }
}
