/*
 * Robolectric tests of the swipe-to-delete rows in the main activity's list of readings. Each test
 * resets the AppSettings and DimensionHelper singletons, builds MainActivity and adds two
 * readings, 3 h and 2 h old, with codes "0" and "1". The helpers find a reading's row by its
 * timestamp and replay a down, move and up on it. Tests check the open state, a pill's size,
 * layout listener counts, and what confirming or cancelling the delete dialog leaves in the event
 * store, the alarms and the preferences.
 */
package com.soltetix.contour.editview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.entry.AppSettings;
import app.entry.EventRecord;
import reminder.CalendarReminder;

@RunWith(RobolectricTestRunner.class)
public class DeleteRowTest {
    /**
     * The controller is kept so that tests can pause and resume the activity.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * Rows are found by these timestamps, so the two must differ.
     */
    private long meterTime, manualTime;

    @Before
    public void setUp() throws Exception {
        // the row state is the process's: start each test without an open or marked row
        java.lang.reflect.Field settings = AppSettings.class.getDeclaredField("instance");
        // The field is not public. Reflection writes null into the static field.
        settings.setAccessible(true);
        settings.set(null, null);
        // and with this test's screen sizes
        java.lang.reflect.Field sizes = DimensionHelper.class.getDeclaredField("instance");
        sizes.setAccessible(true);
        sizes.set(null, null);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the list exists before any reading is added.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // Worked numbers: meterTime is now minus 10 800 000 ms (3 h), and manualTime is one hour
        // later, 2 h ago.
        meterTime = System.currentTimeMillis() - 3 * 3600_000L;
        manualTime = meterTime + 3600_000L;
        // The text is the time in ms, a newline, then the record "1;120.0;". The tests below
        // expect only the reading added with "1" to offer delete.
        activity.addNewItemToDB("0", meterTime + "\n1;120.0;");
        activity.addNewItemToDB("1", manualTime + "\n1;98.0;");
        // Runs what the additions posted, so the rows are bound and laid out before a test looks
        // for them.
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        // The list is taken as the first child of the view with id root.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0);
    }

    /** The row of the event with this time, on the screen. */
    private View row(long time) {
        ListView list = list();
        // Only attached children are searched, and child i shows the item at firstVisiblePosition
        // + i. A row scrolled off screen is therefore not found, and the helper throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // A position with no item, or an item whose getReading is null, is skipped. Any other
            // item type fails the cast.
            EventRecord event = item == null ? null : ((app.eventlist.ReadingEntry) item).getReading();
            if (event != null && event.getTimestamp() == time)
                return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + time);
    }

    private static void gesture(View view, float fromX, float toX, long duration) {
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, and the move and up are stamped duration ms
        // later. A large x change over 50 ms acts as a swipe, while 10 px over 600 ms acts as a
        // long press. y stays 10 px inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + duration, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + duration, MotionEvent.ACTION_UP, toX, 10, 0));
        // Drains what the gesture posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private DeleteTableViewRow deleteRow(long time) {
        // The swipeable row is the view with id deleteBtnTxtView inside the reading's row.
        return (DeleteTableViewRow) row(time).findViewById(R.id.deleteBtnTxtView);
    }

    @Test
    public void swipeOpensOnlyManualRowsAndARightSwipeCloses() {
        assertEquals(View.GONE, row(meterTime).findViewById(R.id.deleteBtnLayout).getVisibility());
        DeleteTableViewRow manual = deleteRow(manualTime);
        assertEquals(View.VISIBLE, row(manualTime).findViewById(R.id.deleteBtnLayout).getVisibility());

        // A 150 px left swipe in 50 ms opens the row. AppSettings then marks delete as active and
        // stores the row's list position.
        gesture(manual, 250, 100, 50);
        assertTrue(manual.isDeleteOpen());
        assertTrue(AppSettings.getInstance().isDeleteActive());
        assertEquals(list().getPositionForView(manual), AppSettings.getInstance().getOpenedRow());

        // The reverse swipe, 150 px to the right, closes the row and clears the active flag.
        gesture(manual, 100, 250, 50);
        assertFalse(manual.isDeleteOpen());
        assertFalse(AppSettings.getInstance().isDeleteActive());

        // a long press opens it too, and a touch on another row closes it
        gesture(manual, 100, 110, 600);
        assertTrue(manual.isDeleteOpen());
        View meter = row(meterTime);
        long t = SystemClock.uptimeMillis();
        // The down goes to the list, so its y is in list coordinates: 5 px below the other row's
        // top.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, meter.getTop() + 5, 0));
        assertFalse(manual.isDeleteOpen());
        assertFalse(AppSettings.getInstance().isDeleteActive());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void onADenseScreenTheRowsPillsAreAsHighAsTheirSizeInDp() {
        // The pill is reached by position: the first child of the delete row, its first child,
        // then that view's first child.
        ViewGroup rowLayout = (ViewGroup) deleteRow(manualTime).getChildAt(0);
        View pill = ((ViewGroup) rowLayout.getChildAt(0)).getChildAt(0);
        int dp = activity.getResources().getInteger(R.integer.delete_manual_list_small_pill_height);
        // At xhdpi the density is 2.0, so a resource of N dp expects round(2 × N) px. The check is
        // on the layout params, not on the measured height.
        assertEquals(Math.round(dp * activity.getResources().getDisplayMetrics().density), pill.getLayoutParams().height);
    }

    /** The global layout listeners of the list's window. */
    private int layoutListeners() {
        // Reads the observer's private listener list by reflection. A null field counts as zero
        // listeners.
        Object listeners = ReflectionHelpers.getField(list().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : ReflectionHelpers.<Integer>callInstanceMethod(listeners, "size");
    }

    @Test
    public void rebindingTheRowsLeavesNoLayoutListenerBehind() {
        // If each rebind added a global layout listener without removing it, three rebinds would
        // raise this count by at least three.
        int listeners = layoutListeners();
        for (int i = 0; i < 3; i++) {
            ((android.widget.BaseAdapter) list().getAdapter()).notifyDataSetChanged();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(listeners, layoutListeners());
    }

    @Test
    public void confirmingDeletesTheReadingAndItsReminder() {
        // Event 1 is the reading added with code "1", the one this test deletes.
        EventRecord manual = AppContext.getInstance().getEvent(1);
        Context app = activity.getApplicationContext();
        // Stores this event's id under eventID in the reminders preferences. The test expects the
        // delete to blank it.
        app.getSharedPreferences("pref_editview_reminders", Context.MODE_PRIVATE).edit()
                .putString("eventID", manual.getEventId()).putLong("COUNTER", 2).commit();
        // The key is the third @-separated part of the event id, with its space turned into T. Its
        // hashCode is the request code. The test expects no alarm afterwards, so this intent has
        // to match the one the delete cancels.
        String key = manual.getEventId().split("@")[2].replace(" ", "T");
        PendingIntent reminder = PendingIntent.getBroadcast(app, key.hashCode(),
                new Intent(CalendarReminder.ACTION_REMINDER).setPackage(app.getPackageName()).putExtra("key", key),
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm set one hour after the reading.
        alarms.set(AlarmManager.RTC, manualTime + 3600_000L, reminder);

        DeleteTableViewRow row = deleteRow(manualTime);
        gesture(row, 250, 100, 50);
        // After the swipe opens the row, a touch without movement on it brings up the confirm
        // dialog.
        gesture(row, 250, 250, 50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.firstrun_dialog_title));
        dialog.findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals(1, AppContext.getInstance().getEventCount());
        assertEquals(meterTime, AppContext.getInstance().getEvent(0).getTimestamp());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // The id is overwritten with an empty string, not removed. Had it been removed, getString
        // would return the null default.
        assertEquals("", app.getSharedPreferences("pref_editview_reminders", Context.MODE_PRIVATE).getString("eventID", null));
        assertFalse(AppSettings.getInstance().isDeleteActive());
    }

    @Test
    public void aRowExpandedBeforeTheListIsRebuiltStillSwipesOpen() {
        View manual = row(manualTime);
        int position = list().getPositionForView(manual);
        // Expands the row by an item click before the pause and resume rebuild the list.
        list().performItemClick(manual, position, position);
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        // Looked up anew after the resume, because the earlier row view need not be the one now on
        // screen.
        DeleteTableViewRow row = deleteRow(manualTime);
        gesture(row, 250, 100, 50);
        assertTrue(row.isDeleteOpen());
    }

    @Test
    public void aNoteWithoutAReadingHasARowThatDeletes() {
        long noteTime = meterTime + 60_000L;
        // A note: a reading value of 0 plus a type-4 record with the marked text "walk". It shows
        // no pill but still has a delete layout.
        activity.addNewItemToDB("22", noteTime + "\n1;0;\n4;<<UTSTART>>walk<<UTEND>>");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, row(noteTime).findViewById(R.id.pill).getVisibility());
        assertEquals(View.VISIBLE, row(noteTime).findViewById(R.id.deleteBtnLayout).getVisibility());
        DeleteTableViewRow row = deleteRow(noteTime);
        gesture(row, 250, 100, 50);
        gesture(row, 250, 250, 50);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, AppContext.getInstance().getEventCount());
        // Events run in time order: meter, note (one minute later), then manual. Deleting the note
        // moves the manual reading to index 1, leaving two events.
        assertEquals(manualTime, AppContext.getInstance().getEvent(1).getTimestamp());
    }

    @Test
    public void cancelKeepsTheReadingAndDoNotShowSkipsTheNextDialog() {
        // A third reading with code "1", one minute after the other. It is used once the
        // do-not-show option is set.
        activity.addNewItemToDB("1", (manualTime + 60_000L) + "\n1;101.0;");
        ShadowLooper.idleMainLooper();
        DeleteTableViewRow row = deleteRow(manualTime);
        gesture(row, 250, 100, 50);
        gesture(row, 250, 250, 50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling closes both the dialog and the open row and deletes nothing, so all three
        // events remain.
        dialog.findViewById(R.id.negetive).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(row.isDeleteOpen());
        assertEquals(3, AppContext.getInstance().getEventCount());

        gesture(row, 250, 100, 50);
        gesture(row, 250, 250, 50);
        // Each confirm builds a new dialog rather than reusing the old one.
        assertTrue(dialog != ShadowDialog.getLatestDialog());
        dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.do_not_show_btn)).setChecked(true);
        dialog.findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", activity.GetAppSetting("HideDelManualReadingAlert"));
        assertEquals(2, AppContext.getInstance().getEventCount());

        row = deleteRow(manualTime + 60_000L);
        gesture(row, 250, 100, 50);

        gesture(row, 250, 250, 50);
        // With that setting on, the tap deletes at once: no new dialog is shown, and one event is
        // left.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, AppContext.getInstance().getEventCount());
    }
}
