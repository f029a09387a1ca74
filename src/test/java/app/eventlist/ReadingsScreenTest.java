/*
 * Exercises the readings screen of MainActivity end to end under Robolectric. setUp stores four
 * events spread over the last four days through addNewItemToDB, then idles the main looper so the
 * list, chart and week block are built from them. Helpers find the list as the first child of the
 * root view, render rows either straight from the adapter or after scrolling them on screen, and
 * send synthetic taps. Timestamps all come from at, so every expected row, colour and edit-view
 * intent is relative to the current day.
 */
package app.eventlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingsScreenTest {
    private MainActivity activity;

    /**
     * Today minus daysAgo at hour:minute in local time, with seconds and milliseconds cleared, so
     * the same call in setUp and in an assertion gives the same value; e.g. at(1, 19, 45) is
     * yesterday at 7:45 PM.
     */
    static long at(int daysAgo, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each event is a timestamp, a newline, then lines of type;value;extra: a 55 reading, a
        // 110 reading with the HK mark, a 250 reading with Pasta carbs and insulin, and today's 98
        // reading with a meal mark and a note.
        activity.addNewItemToDB("0", at(3, 8, 5) + "\n1;55.0;");
        activity.addNewItemToDB("0", at(1, 12, 30) + "\n1;110.0;HK");
        activity.addNewItemToDB("0", at(1, 19, 45) + "\n1;250.0;\n6;45.0;Pasta\n<<UTSTART>>Fast-acting Insulin<<UTEND>>@4.0@units@0@0.0");
        activity.addNewItemToDB("1", at(0, 9, 15) + "\n1;98.0;\n3;1;1\n4;<<UTSTART>>after a walk<<UTEND>>");
        // Idling runs the posted UI work, so the list and chart reflect the new events before any
        // test looks.
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        return (ListView) ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0);
    }

    private View row(int position) {
        // Builds a fresh row view without a recycled one; it is not attached to the list, so it
        // suits checks on content but not on clicks.
        return list().getAdapter().getView(position, null, list());
    }

    /** The row at that position, scrolled onto the screen. */
    private View shown(int position) {
        // After scrolling the position to the top and idling, the list has laid out, so the child
        // index is the position minus the first visible position.
        list().setSelectionFromTop(position, 0);
        ShadowLooper.idleMainLooper();
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsDaysReadingsAndWeek() {
        EventListAdapter adapter = (EventListAdapter) list().getAdapter();
        // first reading, header and empty row for the day without readings, header, two readings,
        // header, the newest reading (big), the week block
        int[] types = {0, 1, 4, 1, 0, 0, 1, 3, 2};
        assertEquals(types.length, adapter.getCount());
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], adapter.getItem(i).getType());

        View low = row(0);
        // The default time format pads the hour to five characters and shows AM; setting
        // TimeFormat to 1 hides the meridiem.
        assertEquals(" 8:05", text(low, R.id.time));
        assertEquals("AM", text(low, R.id.meridiem));
        assertEquals("55", text(low, R.id.reading));
        assertEquals("mg", text(low, R.id.unit_part1));
        // Only the 110 reading carries the HK mark, so the partner icon is hidden on row 0 and
        // shown on row 4; the delete button shows only on the newest row.
        assertEquals(View.INVISIBLE, low.findViewById(R.id.ic_partner).getVisibility());
        assertEquals(View.GONE, low.findViewById(R.id.deleteBtnLayout).getVisibility());
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.ic_partner).getVisibility());
        assertEquals("PM", text(row(5), R.id.meridiem));
        assertEquals(View.VISIBLE, row(5).findViewById(R.id.ic_carbs).getVisibility());

        View newest = row(7);
        assertEquals(R.id.line1, ((View) newest.findViewById(R.id.pill).getParent()).getId());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.ic_meal).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.deleteBtnLayout).getVisibility());

        View week = row(8);
        // 55 counts as low, 110 and 98 in range, 250 high, and the average (55 + 110 + 250 + 98) /
        // 4 = 128.25 shows as 128 over 4 readings.
        assertEquals("1", text(week, R.id.lowPercentage));
        assertEquals("2", text(week, R.id.inrangePercentage));
        assertEquals("1", text(week, R.id.highPercentage));
        assertEquals("128", text(week, R.id.avg_value));
        assertEquals("4", text(week, R.id.num_reading));
        assertEquals("Past 7 days", text(week, R.id.past7days));

        // New settings take effect on the next getView: 55 mg/dL is 55 / 18 ≈ 3.06 mmol/L, shown
        // as 3.1.
        activity.setAppSetting("bgunits", "1");
        activity.setAppSetting("TimeFormat", "1");
        assertEquals("3.1", text(row(0), R.id.reading));
        assertEquals("mmol", text(row(0), R.id.unit_part1));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.meridiem).getVisibility());
    }

    @Test
    public void chartColoursPointsByRange() {
        org.achartengine.c_2 chart = chart();
        // The chart is drawn into a real bitmap, so the colour at each point b returns can be
        // compared with the range colours.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        Point inRange = chart.b(at(1, 12, 30));
        Point high = chart.b(at(1, 19, 45));
        assertEquals(activity.getColor(R.color.inrange), bitmap.getPixel(inRange.x, inRange.y));
        assertEquals(activity.getColor(R.color.high), bitmap.getPixel(high.x, high.y));
        // The higher value lies nearer the top, so 250 has a smaller y than 110.
        assertTrue(high.y < inRange.y);

        // a note without a reading before them has no point: deleting a row takes its own point
        activity.addNewItemToDB("22", at(2, 7, 0) + "\n1;0;\n4;<<UTSTART>>note<<UTEND>>");
        MyReadingPortView screen = (MyReadingPortView) activity.findViewById(R.id.parentLayout).getParent();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            ReadingEntry entry = (ReadingEntry) list().getAdapter().getItem(i);
            // The row is found by its reading's timestamp, so the check does not depend on where
            // the note landed in the list.
            if (entry.getReading() != null && entry.getReading().getTimestamp() == at(1, 19, 45))
                screen.deleteListItem(i);
        }
        assertEquals(null, chart().b(at(1, 19, 45)));
        assertNotNull(chart().b(at(1, 12, 30)));
    }

    /** The edit view was opened for the event at that position and the part tapped. */
    private void assertEditView(int position, int code) {
        // Each call consumes one started intent. position is the event's index in time order and
        // code the entry type tapped; e.g. the 110 reading is event 1 and a reading pill is code
        // 1.
        android.content.Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.soltetix.contour.editview.AddnewActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(position, edit.getIntExtra("position", -1));
        assertEquals(code, edit.getIntExtra("code", -1));
    }

    private static void tap(View view) {
        // Sends a down and an up at (5, 5) 50 ms apart straight to the view, so whatever handles
        // its touches sees a short tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void rowTapExpandsAndPillOrDetailTapOpensTheEditView() {
        ListView list = list();
        View row = shown(4);
        // The click expands the row: details show, the icon list hides, and the entry reports
        // isFlagged.
        assertTrue(list.performItemClick(row, 4, 4));
        assertEquals(View.VISIBLE, row.findViewById(R.id.details).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.icon_list).getVisibility());
        assertTrue(((ReadingEntry) list.getAdapter().getItem(4)).isFlagged());

        tap(row.findViewById(R.id.pill));
        assertEditView(1, 1);

        // Row 5 is the 250 reading of event 2, so its carb and insulin details open the edit view
        // with codes 6 and 7.
        row = shown(5);
        list.performItemClick(row, 5, 5);
        tap(row.findViewById(R.id.l_d_carb0));
        // Only the last five characters of the label are compared, so any text before the name
        // does not matter.
        assertEquals("Pasta", text(row, R.id.d_carb_label0).substring(text(row, R.id.d_carb_label0).length() - 5));
        assertEditView(2, 6);
        tap(row.findViewById(R.id.l_d_insulin));
        assertEditView(2, 7);
    }

    @Test
    public void anExpandedRowDrawsItsPhoto() throws Exception {
        // The photo must sit in the app's photo directory under the name given on the event's 16
        // line.
        java.io.File photo = new java.io.File(AppContext.getInstance().getPhotoDirectory(), "p1.png");
        photo.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // At 7:00 today this event sorts before the 9:15 reading, so it takes position 7, right
        // after today's header.
        activity.addNewItemToDB("0", at(0, 7, 0) + "\n1;101.0;\n16;p1.png");
        View row = shown(7);
        list().performItemClick(row, 7, 7);
        assertEquals(View.VISIBLE, row.findViewById(R.id.l_d_photo).getVisibility());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.d_photo)).getDrawable());
    }

    private org.achartengine.c_2 chart() {
        return (org.achartengine.c_2) ((ViewGroup) activity.findViewById(R.id.chart_container)).getChildAt(0);
    }

    @Test
    public void scrollingPansTheChartMovesThePillAndSpeaks() {
        // Touch exploration is switched on so that scrolling is announced through text-to-speech,
        // which is checked at the end.
        AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        EventListView list = (EventListView) list();
        long oldest = at(3, 8, 5);
        assertTrue(chart().b(oldest).x < 0);

        // The scroll state is reported first; the day card and the pill are then read as the last
        // two children of parentLayout.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        ViewGroup screen = activity.findViewById(R.id.parentLayout);
        TextView card = (TextView) screen.getChildAt(screen.getChildCount() - 1);
        View pill = screen.getChildAt(screen.getChildCount() - 2);
        java.util.Set<String> cards = new java.util.HashSet<>();
        float grown = 0;
        // Scrolls up 20 pixels at a time until the first row is fully at the top, stopping after
        // 500 steps at most; card text and pill scale are sampled only while each view is on
        // screen.
        for (int i = 0; i < 500 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            list.scrollListBy(-20);
            if (card.getY() >= 0)
                cards.add(card.getText().toString());
            if (pill.getY() >= 0)
                grown = Math.max(grown, pill.getScaleY());
        }
        // the pill grew from the chart point toward its row as the list moved
        assertTrue("pill scale " + grown, grown > 0.5f);
        // the day card showed the empty day before yesterday as it scrolled by
        assertTrue(cards.toString(), cards.contains(AppContext.getInstance().getDateTitle(at(2, 0, 0))));
        assertEquals(activity.getString(R.string.COMM_scrollingvoice),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // By the end of the scroll the oldest reading's point is inside the chart width, and the
        // pill shows that reading.
        Point point = chart().b(oldest);
        assertTrue(point.x > 0 && point.x < chart().getWidth());
        assertEquals("55", ((TextView) pill.findViewById(R.id.reading)).getText().toString());
    }

    private void dragChartOneWindowBack() {
        org.achartengine.c_2 chart = chart();
        long t = SystemClock.uptimeMillis();
        float w = chart.getWidth();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A drag of one full chart width to the right, passing through a third of it, which the
        // test below expects to move the chart three days back.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10 + w / 3, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10 + w, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10 + w, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.listTitle)).getText().toString();
    }

    @Test
    public void draggingTheChartSelectsTheReadingOfTheDayShownAndTheWeekBlockGoesBack() {
        // The week row is fetched first so that its stats view can still be clicked after the list
        // has scrolled away from it.
        View week = shown(8);
        // the chart dragged three days back: the reading of the day at its right edge is selected
        dragChartOneWindowBack();
        assertEquals(AppContext.getInstance().getDateTitle(at(3, 0, 0)), title());
        // The list is back at its top with the 55 reading, and today's reading lies past the
        // chart's right edge.
        assertEquals(0, list().getFirstVisiblePosition());
        assertTrue(chart().b(at(0, 9, 15)).x > chart().getWidth());

        week.findViewById(R.id.stats).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppContext.getInstance().getDateTitle(at(0, 0, 0)), title());
        assertTrue(chart().b(at(0, 9, 15)).x < chart().getWidth());
    }

    @Test
    public void aBackDatedManualReadingIsSelectedUntilAnotherEventIsAdded() {
        // A "1" event dated two days ago, a day with no readings, becomes the selected day, and
        // its row is on screen.
        activity.addNewItemToDB("1", at(2, 10, 0) + "\n1;130.0;");
        ShadowLooper.idleMainLooper();
        assertEquals(AppContext.getInstance().getDateTitle(at(2, 0, 0)), title());
        int shown = -1;
        for (int i = list().getFirstVisiblePosition(); i <= list().getLastVisiblePosition(); i++) {
            ReadingEntry entry = (ReadingEntry) list().getItemAtPosition(i);
            if (entry.getReading() != null && entry.getReading().getTimestamp() == at(2, 10, 0))
                shown = i;
        }
        assertTrue(shown >= 0);

        // Adding any newer event moves the selection back to today.
        activity.addNewItemToDB("0", at(0, 11, 0) + "\n1;140.0;");
        ShadowLooper.idleMainLooper();
        assertEquals(AppContext.getInstance().getDateTitle(at(0, 0, 0)), title());
    }

    @Test
    public void introTourShowsOnceAndItsEditStepOpensTheEditView() {
        // setup shows the tour on first start; its positive button opens the edit view for event 0
        // with code 11.
        AlertDialog tour = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tour.isShowing());
        assertEquals(1, tours());
        tour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEditView(0, 11);

        // A second start does not show the tour again, so the count stays at 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, tours());
    }

    /** How many intro tours were shown. */
    private int tours() {
        int tours = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs whose title is the tour title are counted, so other dialogs are
            // ignored.
            if (dialog instanceof AlertDialog && activity.getString(R.string.comm_introtourtitle)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                tours++;
        }
        return tours;
    }

    @Test
    public void storedReadingsComeBackAfterARestart() {
        // A new activity reads the stored events back: the same nine rows, 98 on the newest row,
        // four events, and the Pasta carb entry at event 2, type 6, index 0.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(9, list().getAdapter().getCount());
        assertEquals("98", text(row(7), R.id.reading));
        assertEquals(4, AppContext.getInstance().getEventCount());
        assertEquals("Pasta", ((app.entry.CarbRecord) AppContext.getInstance().getEntry(2, 6, 0)).getName());
    }
}
