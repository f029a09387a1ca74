package com.soltetix.contour.editview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        return ((TextView) ((ViewGroup) button.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void thePillOpensTheEditViewWhoseMealMarkTheListShows() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        long time = System.currentTimeMillis() - 3600_000L;
        main.get().addNewItemToDB("0", time + "\n1;120.0;\n4;<<UTSTART>>walk<<UTEND>>\n6;30.0;Toast");
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) ((ViewGroup) main.get().findViewById(R.id.root)).getChildAt(0);
        View pill = list.getChildAt(0).findViewById(R.id.pill);
        long t = SystemClock.uptimeMillis();
        pill.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pill.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        AddnewActivity editView = Robolectric.buildActivity(AddnewActivity.class, edit).setup().get();

        RoundedButton before = editView.findViewById(R.id.mealmark_before);
        assertEquals("Before meal", label(before));
        assertEquals("After meal", label(editView.findViewById(R.id.mealmark_after)));
        assertEquals("Fasting", label(editView.findViewById(R.id.mealmark_fasting)));

        before.performClick();
        assertTrue(before.selected);
        assertEquals(1, ((IntPairEntry) AppContext.getInstance().getEntry(0, 3, 0)).getFirst());
        main.pause().resume();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ic_meal).getVisibility());

        editView.findViewById(R.id.mealmark_fasting).performClick();
        assertEquals(3, ((IntPairEntry) AppContext.getInstance().getEntry(0, 3, 0)).getFirst());
        assertTrue(!before.selected);
        editView.findViewById(R.id.mealmark_fasting).performClick();
        assertEquals(0, ((IntPairEntry) AppContext.getInstance().getEntry(0, 3, 0)).getFirst());
        main.pause().resume();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ic_meal).getVisibility());
    }

    @Test
    public void theSearchListGroupsTheEntriesAndATouchClosesTheOpenPanel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.addNewItemToDB("22", System.currentTimeMillis() + "\n4;<<UTSTART>>walk<<UTEND>>\n6;30.0;Toast\n6;12.0;Jam");
        AddnewActivity editView = Robolectric.buildActivity(AddnewActivity.class,
                new Intent(main, AddnewActivity.class).putExtra("position", 0).putExtra("code", 4)).setup().get();
        SearchExpandableList list = editView.findViewById(R.id.search_list);
        ExpandableListAdapter entries = list.getExpandableListAdapter();
        assertEquals(2, entries.getGroupCount());
        assertEquals(2, entries.getChildrenCount(1));
        assertEquals("Toast 30 g", ((java.util.Map<?, ?>) entries.getChild(1, 0)).get("text"));

        editView.findViewById(R.id.search_field).performClick();
        assertEquals(View.VISIBLE, editView.overlayView.getVisibility());
        assertEquals(editView.openState, editView.currentState);

        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, editView.overlayView.getVisibility());
        assertEquals(editView.closedState, editView.currentState);
        assertEquals(View.GONE, editView.findViewById(R.id.search_panel).getVisibility());
    }
}
