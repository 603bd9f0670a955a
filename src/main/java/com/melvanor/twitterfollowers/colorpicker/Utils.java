package com.melvanor.twitterfollowers.colorpicker;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;

import com.melvanor.twitterfollowers.R;

public class Utils {

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The widget background colours, saved by their labels in default_color_choice_string_values.
     */
    public static class ColorUtils {

        /** The colour of the first label, shown for a widget that has none saved yet. */
        private static final int INITIAL_COLOR = 0xFF0099CC;

        /**
         * Returns the colours of default_color_choice_values, parallel to the labels. The app has
         * one palette, so the flag that the screens pass does not change it.
         */
        public static Integer[] colorChoice(Context context, boolean dark) {
            TypedArray values = context.getResources().obtainTypedArray(R.array.default_color_choice_values);
            Integer[] colors = new Integer[values.length()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = values.getColor(i, INITIAL_COLOR);
            }
            values.recycle();
            return colors;
        }

        /**
         * Returns the colour of a saved label, or the initial colour for "" or an unknown label.
         */
        public static int findIntColor(Context context, String label) {
            String[] labels = context.getResources().getStringArray(R.array.default_color_choice_string_values);
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].equals(label)) {
                    return colorChoice(context, false)[i];
                }
            }
            return getInitialColor();
        }

        public static int getInitialColor() {
            return INITIAL_COLOR;
        }
    }
}
