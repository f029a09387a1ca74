/*
 * Robolectric tests of AddnewActivity, opened with a list position and a code over readings added
 * through MainActivity. One test clicks the meal-mark buttons, then checks the stored entry and
 * the meal icon on the list's row after a pause and resume. The other checks how the search list
 * groups a note's records, and how touches open and close the search panel.
 */
package com.soltetix.contour.editview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.entry.IntPairEntry;

@RunWith(RobolectricTestRunner.class)
public class EditViewTest {

    private static String label(RoundedButton button) {
        // The label is the second child of the button's first child.
        return ((TextView) ((ViewGroup) button.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void theMealMarkButtonsSetTheMarkThatTheListShows() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A single reading an hour old, so it is event 0: the position passed to the edit screen.
        main.get().addNewItemToDB("0", (System.currentTimeMillis() - 3600_000L) + "\n1;120.0;");
        ListView list = (ListView) ((ViewGroup) main.get().findViewById(R.id.root)).getChildAt(0);
        AddnewActivity editView = Robolectric.buildActivity(AddnewActivity.class,
                new Intent(main.get(), AddnewActivity.class).putExtra("position", 0).putExtra("code", 1)).setup().get();

        RoundedButton before = editView.findViewById(R.id.mealmark_before);
        assertEquals("Before meal", label(before));
        assertEquals("After meal", label(editView.findViewById(R.id.mealmark_after)));
        assertEquals("Fasting", label(editView.findViewById(R.id.mealmark_fasting)));

        before.performClick();
        // selected is a field of RoundedButton, read directly.
        assertTrue(before.selected);
        // The entry's first value holds the mark. Before meal stores 1, fasting stores 3, and
        // clicking the selected fasting button again stores 0.
        assertEquals(1, ((IntPairEntry) AppContext.getInstance().getEntry(0, 3, 0)).getFirst());
        // Pause and resume refresh the main list. The row is then built anew by getView with no
        // view to reuse, so it shows the stored mark.
        main.pause().resume();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ic_meal).getVisibility());

        editView.findViewById(R.id.mealmark_fasting).performClick();
        assertEquals(3, ((IntPairEntry) AppContext.getInstance().getEntry(0, 3, 0)).getFirst());
        // Choosing fasting unselects the before-meal button.
        assertTrue(!before.selected);
        editView.findViewById(R.id.mealmark_fasting).performClick();
        assertEquals(0, ((IntPairEntry) AppContext.getInstance().getEntry(0, 3, 0)).getFirst());
        main.pause().resume();
        row = list.getAdapter().getView(0, null, list);
        // INVISIBLE rather than GONE, so the icon keeps its space in the row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ic_meal).getVisibility());
    }

    @Test
    public void theSearchListGroupsTheEntriesAndATouchClosesTheOpenPanel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A note with value 0, a type-4 text "walk" and two type-6 records, each a number and a
        // name.
        main.addNewItemToDB("22", System.currentTimeMillis() + "\n1;0;\n4;<<UTSTART>>walk<<UTEND>>\n6;30.0;Toast\n6;12.0;Jam");
        AddnewActivity editView = Robolectric.buildActivity(AddnewActivity.class,
                new Intent(main, AddnewActivity.class).putExtra("position", 0).putExtra("code", 4)).setup().get();
        SearchExpandableList list = editView.findViewById(R.id.search_list);
        ExpandableListAdapter entries = list.getExpandableListAdapter();
        assertEquals(2, entries.getGroupCount());
        assertEquals(2, entries.getChildrenCount(1));
        // Group 1 holds the two type-6 records. Each child's text is the name followed by the
        // number without decimals and "g", so "30.0;Toast" becomes "Toast 30 g".
        assertEquals("Toast 30 g", ((java.util.Map<?, ?>) entries.getChild(1, 0)).get("text"));

        // the field and the list are on the screen, under the meal-mark buttons
        View field = editView.findViewById(R.id.search_field);
        View window = editView.getWindow().getDecorView();
        int[] at = new int[2];
        // Fills at with the field's x and y in the window.
        field.getLocationInWindow(at);
        assertTrue(field.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        // A tap 5 px inside the field's top-left corner, sent to the decor view so that it goes
        // through the window's normal hit testing.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, editView.overlayView.getVisibility());
        // The tap opens the panel: the overlay is shown and currentState is the openState object.
        assertEquals(editView.openState, editView.currentState);

        list.getLocationInWindow(at);
        // The list must lie fully inside the window for a touch on it to reach it.
        assertTrue(list.getHeight() > 0 && at[1] + list.getHeight() <= window.getHeight());
        // A down alone is enough to close the panel: the overlay goes, the state becomes
        // closedState and the panel is GONE.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        assertEquals(View.GONE, editView.overlayView.getVisibility());
        assertEquals(editView.closedState, editView.currentState);
        assertEquals(View.GONE, editView.findViewById(R.id.search_panel).getVisibility());
    }
}
