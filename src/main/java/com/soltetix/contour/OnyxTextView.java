package com.soltetix.contour;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view.
 */
public class OnyxTextView extends TextView {
    public OnyxTextView(Context context) {
        super(context);
    }

    public OnyxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
