/*
 * Keeps one shared helper that turns dp values into pixels and scales sizes laid out for a 360 dp
 * wide screen to this screen's width. It also holds the app's typeface, loaded from assets. The
 * first call to getInstance fixes the context, width and typeface that every later caller gets.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

/**
 * Screen sizes and the app's typefaces.
 */
public class DimensionHelper {
    private static DimensionHelper instance;
    private final Context context;
    public int screenWidth;
    public Typeface typeface;

    private DimensionHelper(Context context) {
        // Keeping the application context rather than the caller's stops the singleton from
        // holding an activity.
        this.context = context.getApplicationContext();
        // The width is read only here, so scaleSize always works from the width at creation.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf");
    }

    public static synchronized DimensionHelper getInstance(Context context) {
        if (instance == null)
            instance = new DimensionHelper(context);
        return instance;
    }

    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** A size made for a 360 dp wide screen, scaled to this screen's width. */
    public int scaleSize(int size) {
        // size * screenWidth is integer math done before the float division. For example, size 100
        // on a 1440 px screen at density 3.5 gives 144000 / 1260 = 114.3, which rounds to 114.
        return Math.round(size * screenWidth / (360 * context.getResources().getDisplayMetrics().density));
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public Typeface getBoldTypeface() {
        return Typeface.create(typeface, Typeface.BOLD);
    }
}
