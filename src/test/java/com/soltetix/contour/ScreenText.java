/*
 * Collects the non-empty text of every visible TextView in a view tree, depth-first with each
 * parent before its children, so a test can compare what a screen shows as one ordered list.
 */
package com.soltetix.contour;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The texts a view tree shows, in drawing order. */
public class ScreenText {
    public static List<String> of(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view cuts off its whole subtree. Only the view's own flag is read, so a
        // visible root inside a hidden parent is still walked.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Any TextView subclass counts. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }
}
