/*
 * Opens the terms screen the way the menu does and checks its dialog: the accept button stays off
 * until the document viewer returns, a spinner covers the reading, and acceptance is stored in
 * MainActivity's settings. Each test makes a fresh MainActivity, and the chosen menu entry sets
 * the code in AppContext that picks the licence or the privacy text.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltetix.contour.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProgressDialog;


@RunWith(RobolectricTestRunner.class)
public class EulaPPActivityTest {
    /**
     * Set by fromMenu and read afterwards for the settings the terms screen writes.
     */
    private MainActivity main;

    /** Chooses the menu entry and starts the terms screen it asks for. */
    private ActivityController<EulaPPActivity> fromMenu(int entry) throws Exception {
        // FileProvider keeps the files directory of the first test that used it
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it must be opened by reflection before clearing.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openSlidingMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(entry);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EulaPPActivity.class.getName(), started.getComponent().getClassName());
        // Building from the started intent keeps the extras the menu put there; setup() then shows
        // the dialog.
        return Robolectric.buildActivity(EulaPPActivity.class, started).setup();
    }

    private static String firstLine(String path) throws Exception {
        // Throws when the file is empty, since get(0) has nothing to return.
        return java.nio.file.Files.readAllLines(java.nio.file.Paths.get(path)).get(0);
    }

    private Button accept(Dialog dialog) {
        // The button is looked up in the dialog, not in the activity, because the terms layout
        // lives in the dialog.
        return dialog.findViewById(R.id.eulapp_accept);
    }

    @Test
    public void acceptIsEnabledOnceTheDocumentWasReadAndRecordsTheAcceptance() throws Exception {
        EulaPPActivity eula = fromMenu(0).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Menu entry 0 leaves code 1 in AppContext.
        assertEquals(1, AppContext.getInstance().getEulaPPCode());
        assertFalse(accept(dialog).isEnabled());

        dialog.findViewById(R.id.eulapp_read).performClick();
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        Intent reading = shadowOf(eula).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, reading.getAction());
        assertEquals("content://com.soltetix.contour.hk.provider/documents/eula.txt", reading.getData().toString());
        // The file handed to the viewer is the one at the path saved as EulaPPFile; its first line
        // tells which text it holds.
        assertTrue(firstLine(main.GetAppSetting("EulaPPFile")).contains("LICENCE"));

        // A RESULT_OK from the viewer both hides the spinner and enables accept, which turns to
        // its ready colour.
        shadowOf(eula).receiveResult(reading, Activity.RESULT_OK, null);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertTrue(accept(dialog).isEnabled());
        assertEquals(eula.getColor(R.color.eulapp_button_ready_color), ((ColorDrawable) accept(dialog).getBackground()).getColor());

        accept(dialog).performClick();
        assertTrue(eula.isFinishing());
        assertEquals("1", main.GetAppSetting("EulaAccepted"));
        // Accepting the licence leaves the privacy setting unset.
        assertNull(main.GetAppSetting("PrivacyPolicyAccepted"));
    }

    @Test
    public void thePrivacyPolicyShowsItsOwnDocumentAndTheSpinnerEndsOnBroadcast() throws Exception {
        EulaPPActivity eula = fromMenu(1).get();
        assertEquals(2, AppContext.getInstance().getEulaPPCode());
        ShadowDialog.getLatestDialog().findViewById(R.id.eulapp_read).performClick();
        Intent reading = shadowOf(eula).getNextStartedActivityForResult().intent;
        assertEquals("privacy.txt", reading.getData().getLastPathSegment());
        assertTrue(firstLine(main.GetAppSetting("EulaPPFile")).contains("PRIVACY"));
        // The spinner can also end by this local broadcast; idling the main looper delivers it.
        LocalBroadcastManager.getInstance(eula).sendBroadcast(new Intent("finishspinner"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutTheExtraOrWhenRecreatedNoDialogShows() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog before = ShadowDialog.getLatestDialog();
        // Clearing the log makes the first EULAPP entry the one this start writes.
        ShadowLog.clear();
        Robolectric.buildActivity(EulaPPActivity.class).setup();
        assertEquals("Bundle extras are null", ShadowLog.getLogsForTag("EULAPP").get(0).msg);
        // The latest dialog is still MainActivity's, so no terms dialog appeared.
        assertSame(before, ShadowDialog.getLatestDialog());

        ActivityController<EulaPPActivity> eula = Robolectric.buildActivity(EulaPPActivity.class,
                new Intent().putExtra("eulaPPcode", 1)).setup();
        Dialog shown = ShadowDialog.getLatestDialog();
        // On recreation the code is reset to -1 and the activity finishes without showing a second
        // dialog.
        eula.recreate();
        assertEquals(-1, AppContext.getInstance().getEulaPPCode());
        assertTrue(eula.get().isFinishing());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
