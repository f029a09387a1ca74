package com.soltetix.contour.editview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.hk.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.entry.CountryInfo;
import app.entry.DiaryEntry;
import app.entry.EventRecord;
import app.entry.IntPairEntry;
import app.eventlist.BlurUtil;
import app.eventlist.OverlayPagerAdapter;

/**
 * The edit view of an event (extras "position", its id, and "code", the part tapped): its reading,
 * the meal-mark buttons, and the search list of its entries grouped by kind, under the search panel
 * (stateLayout) and an overlay shown while searching.
 */
public class AddnewActivity extends Activity {
    private static final int[] KINDS = {4, 5, 6, 7, 8, 16};
    private static final int[] KIND_NAMES = {R.string.comm_notes, R.string.comm_exercise, R.string.comm_carbs,
            R.string.comm_insulin, R.string.comm_location, R.string.comm_photo};
    private static final int[] MEAL_MARK_BUTTONS = {R.id.mealmark_before, R.id.mealmark_after, R.id.mealmark_fasting};

    View overlayView;
    StatePanel stateLayout;
    int startState = StatePanel.START;
    int openState = StatePanel.OPEN;
    int closedState = StatePanel.CLOSED;
    int currentState = startState;
    private EventRecord event;

    /** The search panel: shown at the start and while open, gone once closed. */
    public static class StatePanel extends FrameLayout {
        static final int START = 0;
        static final int OPEN = 1;
        static final int CLOSED = 2;

        public StatePanel(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void transitionBetween(int from, int to) {
            setVisibility(to == CLOSED ? GONE : VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addnew);
        overlayView = findViewById(R.id.search_overlay);
        stateLayout = findViewById(R.id.search_panel);
        event = AppContext.getInstance().getEvent(getIntent().getIntExtra("position", -1));
        if (event == null) {
            finish();
            return;
        }
        CountryInfo glucose = (CountryInfo) event.getEntry(1, 0);
        ((TextView) findViewById(R.id.addnew_title)).setText(
                DateFormat.getTimeInstance(DateFormat.SHORT, AppContext.getInstance().getLocale()).format(new Date(event.getTimestamp()))
                        + (glucose == null || event.getReadingType() == 22 ? "" : "   " + BlurUtil.formatGlucose(glucose.getValue(),
                        AppContext.getInstance().getIntPreference("bgunits"))));

        IntPairEntry mark = (IntPairEntry) event.getEntry(3, 0);
        for (int i = 0; i < MEAL_MARK_BUTTONS.length; i++) {
            final int mealType = i + 1;
            RoundedButton button = findViewById(MEAL_MARK_BUTTONS[i]);
            if (mark != null && mark.getFirst() == mealType)
                button.toggleSelected();
            button.setOnClickListener(v -> markMeal(mealType));
        }

        findViewById(R.id.search_field).setOnClickListener(v -> updateSearchState(true));
        ((SearchExpandableList) findViewById(R.id.search_list)).setAdapter(entriesByKind());
    }

    /** Sets the meal mark, or clears it when it was set: one mark at a time. */
    private void markMeal(int mealType) {
        for (int i = 0; i < MEAL_MARK_BUTTONS.length; i++) {
            RoundedButton button = findViewById(MEAL_MARK_BUTTONS[i]);
            if (i + 1 == mealType || button.selected)
                button.toggleSelected();
        }
        boolean marked = ((RoundedButton) findViewById(MEAL_MARK_BUTTONS[mealType - 1])).selected;
        AppContext.getInstance().getServiceCallbacks().writeMealMark(mealType, event.getIndex(), marked ? 0 : 1);
    }

    /** Searching shows the overlay and opens the search panel; ending it hides the overlay. */
    public void updateSearchState(boolean searching) {
        overlayView.setVisibility(searching ? View.VISIBLE : View.GONE);
        if (searching && currentState != openState) {
            stateLayout.transitionBetween(currentState, openState);
            currentState = openState;
        }
    }

    private SimpleExpandableListAdapter entriesByKind() {
        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        for (int k = 0; k < KINDS.length; k++) {
            List<Map<String, String>> entries = new ArrayList<>();
            for (DiaryEntry entry : event.getEntries()) {
                if (entry.getType() == KINDS[k])
                    entries.add(Collections.singletonMap("text", OverlayPagerAdapter.describe(this, entry)));
            }
            if (!entries.isEmpty()) {
                groups.add(Collections.singletonMap("text", getString(KIND_NAMES[k])));
                children.add(entries);
            }
        }
        String[] from = {"text"};
        int[] to = {android.R.id.text1};
        return new SimpleExpandableListAdapter(this, groups, android.R.layout.simple_expandable_list_item_1, from, to,
                children, android.R.layout.simple_list_item_1, from, to);
    }
}
