/*
 * Drives the chart screens of MainActivity under Robolectric with a small diary. The diary holds a
 * 150 reading from two days ago, plus today's 100 at 8:00, 104 with insulin at 8:05 and 60 with a
 * dinner note at 18:00. Each test opens the week chart by tapping the readings chart, then checks
 * the day picker, the overlay of one day's readings, the dialog opened from a point, the zoom
 * shown for overlapping points and the shape drawn for each marker. The looper is idled after each
 * change so posted work runs before the assertions.
 */
package app.eventlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.MainActivity;
import com.soltetix.contour.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartScreensTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.addNewItemToDB("0", ReadingsScreenTest.at(2, 13, 0) + "\n1;150.0;");
        // The "3;1;1" line gives this 8:00 reading meal mark 1, the one the before-meal filter
        // keeps.
        activity.addNewItemToDB("0", ReadingsScreenTest.at(0, 8, 0) + "\n1;100.0;\n3;1;1");
        activity.addNewItemToDB("1", ReadingsScreenTest.at(0, 8, 5) + "\n1;104.0;\n<<UTSTART>>Fast-acting Insulin<<UTEND>>@4.0@units@0@0.0");
        activity.addNewItemToDB("0", ReadingsScreenTest.at(0, 18, 0) + "\n1;60.0;\n4;<<UTSTART>>dinner<<UTEND>>");
        // Runs the work posted while the entries were added, before any test starts.
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Sends a down and an up 50 ms apart at one spot, which the views take as a tap. Idling
        // afterwards runs the click handlers they post.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private ChartFragment openChart() {
        ShadowLooper.idleMainLooper();
        View readingsChart = ((ViewGroup) activity.findViewById(R.id.chart_container)).getChildAt(0);
        // A tap near the top-right corner of the readings chart opens ChartFragment, which the
        // test then takes as the first fragment.
        tap(readingsChart, readingsChart.getWidth() - 5, 10);
        ChartFragment chart = (ChartFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ShadowLooper.idleMainLooper();
        return chart;
    }

    private ChartOverlay overlay(ChartFragment chart) {
        // The overlay is the second child of chart_container_root, drawn over the chart.
        return (ChartOverlay) ((ViewGroup) chart.getView().findViewById(R.id.chart_container_root)).getChildAt(1);
    }

    @Test
    public void chartShowsTheWeekAndTheSelectedDay() {
        ChartFragment chart = openChart();
        // All four readings appear in the week series, but the day list holds only today's three,
        // the at(0, ...) entries.
        assertEquals(4, chart.readingsSeries.getItemCount());
        ChartOverlay overlay = overlay(chart);
        Vector<BgReading> day = overlay.getOverlayDayList();
        assertEquals(3, day.size());
        NumberPicker picker = chart.getView().findViewById(R.id.dayPicker);
        assertEquals(6, picker.getMaxValue());
        // The picker spans seven days, 0 to 6, and starts on 6, today, whose label is today's day
        // of the month.
        assertEquals(6, picker.getValue());
        java.util.Calendar today = java.util.Calendar.getInstance();
        assertEquals(Integer.toString(today.get(java.util.Calendar.DAY_OF_MONTH)), picker.getDisplayedValues()[6]);
    }

    @Test
    public void aReadingAbove400StaysInsideTheCharts() {
        long time = ReadingsScreenTest.at(0, 12, 0);
        activity.addNewItemToDB("0", time + "\n1;480.0;");
        ShadowLooper.idleMainLooper();
        org.achartengine.c_2 readings = (org.achartengine.c_2) ((ViewGroup) activity.findViewById(R.id.chart_container)).getChildAt(0);
        // A y above zero means the 480 reading stays within the top edge. The same is checked on
        // the week chart and in the overlay.
        assertTrue(readings.b(time).y > 0);
        ChartFragment chart = openChart();
        org.achartengine.c_2 week = (org.achartengine.c_2) ((ViewGroup) chart.getView().findViewById(R.id.chart_container)).getChildAt(0);
        // The week chart is queried with noon on a calendar date whose fields are all zero, not
        // with the reading's own time.
        assertTrue(week.b(new java.util.GregorianCalendar(0, 0, 0, 12, 0, 0).getTimeInMillis()).y > 0);
        // Today is now 8:00, 8:05, 12:00 and 18:00, so index 2 is the 480 at noon, shown without
        // decimals.
        BgReading high = overlay(chart).getOverlayDayList().get(2);
        assertEquals("480", high.formatGlucose());
        assertTrue(high.getPositionY() > 0);
    }

    @Test
    public void aReadingTapOpensItsPageInTheDayPager() {
        ChartOverlay overlay = overlay(openChart());
        // Without the extra reading, index 2 is the 18:00 reading, the last of today's three.
        BgReading evening = overlay.getOverlayDayList().get(2);
        tap(overlay, evening.getPositionX(), evening.getPositionY());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewPager pager = dialog.findViewById(R.id.myviewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager has one page per reading of the day and opens on the tapped one. On the last
        // page the right arrow is hidden, and going left shows it again.
        assertEquals(2, pager.getCurrentItem());
        View page = pager.getChildAt(pager.getChildCount() - 1);
        String texts = String.valueOf(com.soltetix.contour.ScreenText.of(pager));
        assertTrue(texts, texts.contains("60 mg/dL") && texts.contains("dinner"));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.navigationRight).getVisibility());
        dialog.findViewById(R.id.navigationLeft).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.navigationRight).getVisibility());
    }

    @Test
    public void overlappingReadingsOpenTheZoomAndAPointItsPage() {
        ChartOverlay overlay = overlay(openChart());
        // The 8:00 and 8:05 markers overlap, so tapping the first opens the zoom rather than the
        // dialog.
        BgReading morning = overlay.getOverlayDayList().get(0);
        tap(overlay, morning.getPositionX(), morning.getPositionY());
        ZoomOverlayFragment zoom = (ZoomOverlayFragment) activity.getSupportFragmentManager().findFragmentByTag("zoom_dailog");
        assertNotNull(zoom);
        // Advances the main looper 500 ms so delayed work has run before the zoom views are read.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        View zoomPager = zoom.getView().findViewById(R.id.zoom_pager);
        ViewPager days = zoom.getView().findViewById(R.id.day_overlay_pager);
        assertEquals(View.VISIBLE, zoomPager.getVisibility());
        // The zoom offers two pages, one per overlapping reading.
        assertEquals(2, days.getAdapter().getCount());

        ZoomChartView spread = (ZoomChartView) ((ViewGroup) zoomPager.findViewById(R.id.chart_container)).getChildAt(0);
        // the two readings are spread over the width: the second sits at two thirds
        float x = spread.getWidth() * 2 / 3f;
        // The point's y is unknown here, so the loop taps down the column in 20 px steps until a
        // hit shows the day pager.
        for (int y = 0; y < spread.getHeight() && days.getVisibility() != View.VISIBLE; y += 20)
            tap(spread, x, y);
        assertEquals(View.VISIBLE, days.getVisibility());
        assertEquals(View.GONE, zoomPager.getVisibility());
        // Hitting the second spread point hides the zoom chart and opens the day pager on page 1.
        assertEquals(1, days.getCurrentItem());

        zoom.getView().findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("zoom_dailog"));
    }

    @Test
    public void aPointOverlappingLaterAndEarlierOnesZoomsOnAllOfThem() {
        // Adds a note at 8:07, plus a 135 at 8:10 and a 170 at 8:15. Today's list is then 8:00,
        // 8:05, the note, 8:10 and 8:15, which makes index 3 the 135.
        activity.addNewItemToDB("22", ReadingsScreenTest.at(0, 8, 7) + "\n1;0;\n4;<<UTSTART>>tea<<UTEND>>");
        activity.addNewItemToDB("0", ReadingsScreenTest.at(0, 8, 10) + "\n1;135.0;");
        activity.addNewItemToDB("0", ReadingsScreenTest.at(0, 8, 15) + "\n1;170.0;");
        ChartOverlay overlay = overlay(openChart());
        // the upper part of the 135's marker, which the 170 overlaps and the note below does not
        BgReading tapped = overlay.getOverlayDayList().get(3);
        tap(overlay, tapped.getPositionX(), tapped.getPositionY() - 10);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        ZoomOverlayFragment zoom = (ZoomOverlayFragment) activity.getSupportFragmentManager().findFragmentByTag("zoom_dailog");
        // All five entries, earlier and later ones alike, get a page in the zoom.
        assertEquals(5, ((ViewPager) zoom.getView().findViewById(R.id.day_overlay_pager)).getAdapter().getCount());

        // the note lies on the line between the readings before and after it
        ZoomChartView spread = (ZoomChartView) ((ViewGroup) zoom.getView().findViewById(R.id.chart_container)).getChildAt(0);
        // Reads the private list of drawn points by reflection, since no getter exposes it.
        Vector<BgReading> drawn = org.robolectric.util.ReflectionHelpers.getField(spread, "drawnPoints");
        float before = drawn.get(1).getPositionY(), note = drawn.get(2).getPositionY(), after = drawn.get(3).getPositionY();
        // The note at 8:07 falls (7 - 5) / (10 - 5) = 2/5 of the way from 8:05 to 8:10, so its y
        // must be 2/5 of the way from the 104 to the 135, within 1 px.
        assertEquals(before + (after - before) * 2 / 5, note, 1);
    }

    @Test
    public void daySelectionAndSettingsChangeWhatIsDrawn() {
        ChartFragment chart = openChart();
        ChartOverlay overlay = overlay(chart);
        View empty = chart.getView().findViewById(R.id.one_day_no_readings);
        NumberPicker picker = chart.getView().findViewById(R.id.dayPicker);
        // Moving the picker from 6 to 5 selects yesterday, which has no readings, so the list
        // empties and the no-readings view shows.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 6, 5);
        assertEquals(0, overlay.getOverlayDayList().size());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Day 4, two days ago, holds only the 150 reading.
        chart.selectDay(4);
        assertEquals(1, overlay.getOverlayDayList().size());
        assertEquals(View.GONE, empty.getVisibility());

        // before-meal readings only (meal mark 1)
        chart.applySettings(1, 1, false, false);
        // Only the 8:00 reading carries meal mark 1, so one point is left in the week series and
        // in today's list.
        assertEquals(1, chart.readingsSeries.getItemCount());
        chart.selectDay(6);
        assertEquals(1, overlay.getOverlayDayList().size());
    }

    @Test
    public void manualReadingsAreDiamondsOnTheWeekChart() {
        // Adds a reading at 16:00 yesterday, which the test expects to draw as a diamond. The
        // 13:00 reading from two days ago is expected to draw as a circle.
        activity.addNewItemToDB("1", ReadingsScreenTest.at(1, 16, 0) + "\n1;120.0;");
        ChartFragment chart = openChart();
        org.achartengine.c_2 view = (org.achartengine.c_2) ((ViewGroup) chart.getView().findViewById(R.id.chart_container)).getChildAt(0);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // For a marker 20 px wide, corner is 6. The pixel at (6, 6) from the center lies 8.5 px
        // away, inside a circle of radius 10. Its |dx| + |dy| = 12 exceeds a diamond's 10, so that
        // pixel stays transparent for the diamond.
        int corner = (int) (activity.getResources().getDimension(R.dimen.chart_point_size) * 0.3f);
        android.graphics.Point manual = view.b(new java.util.GregorianCalendar(0, 0, 0, 16, 0, 0).getTimeInMillis());
        android.graphics.Point meter = view.b(new java.util.GregorianCalendar(0, 0, 0, 13, 0, 0).getTimeInMillis());
        // a circle covers the corner of its square, a diamond does not
        assertTrue(bitmap.getPixel(meter.x + corner, meter.y + corner) != 0);
        assertEquals(0, bitmap.getPixel(manual.x + corner, manual.y + corner));
        // The center pixel is drawn, so the 0 at the corner comes from the diamond shape, not from
        // a missing marker.
        assertTrue(bitmap.getPixel(manual.x, manual.y) != 0);
    }
}
