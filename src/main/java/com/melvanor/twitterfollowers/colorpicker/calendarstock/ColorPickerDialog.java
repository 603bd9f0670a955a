/*
 * Shows a grid of colour swatches and reports the one tapped. newInstance stores the title,
 * colours, column count and size in the fragment's arguments Bundle, and onCreateDialog reads them
 * back to build one vertical LinearLayout holding rows of ColorPickerSwatch views. Each swatch
 * reports its tap to this dialog, which passes the colour to the listener, if one is set, and then
 * dismisses itself. The listener is not kept in the arguments, so setOnColorSelectedListener has
 * to be called on each instance.
 */
package com.melvanor.twitterfollowers.colorpicker.calendarstock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * A dialog of colour swatches in rows of the given number of columns. A tapped swatch is passed to
 * the listener and the dialog closes.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private ColorPickerSwatch.OnColorSelectedListener mListener;

    /**
     * The selected colour is accepted for the callers; no swatch is marked.
     */
    public static ColorPickerDialog newInstance(int titleResId, Integer[] colors, int selectedColor,
            int columns, int size) {
        // Bundle holds int arrays, not Integer arrays, so the colours are unboxed here; a null
        // element would throw NullPointerException.
        int[] colorValues = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            colorValues[i] = colors[i];
        }
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colorValues);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int columns = args.getInt(KEY_COLUMNS);
        // A swatch is 64dp square for SIZE_LARGE and 48dp for any other size, converted to pixels
        // and truncated. For example, SIZE_SMALL at density 2.0 gives 96 px swatches with 12 px
        // margins.
        int side = (int) ((args.getInt(KEY_SIZE) == SIZE_LARGE ? 64 : 48)
                * getResources().getDisplayMetrics().density);
        int margin = side / 8;

        LinearLayout table = new LinearLayout(getActivity());
        table.setOrientation(LinearLayout.VERTICAL);
        table.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // A new row starts every `columns` swatches, so 10 colours in 4 columns give rows of
            // 4, 4 and 2. Index 0 always opens the first row, so row is never null when a swatch
            // is added. A column count of 0 throws ArithmeticException.
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                table.addView(row);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            row.addView(new ColorPickerSwatch(getActivity(), colors[i], this), params);
        }
        // The dialog has no buttons, so a swatch tap or a cancel is the only way to close it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(table)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        // Without a listener, a tap still closes the dialog.
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        dismiss();
    }
}
