/*
 * Starts MainActivity once and checks the shared state it leaves in AppContext, the texts on
 * today's empty screen, and that its speech engine is shut down with it.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchFillsAppContextAndShowsTodayWithoutReadings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertSame(activity, MainActivity.mainActivity);
        assertSame(activity.getApplicationContext(), AppContext.getInstance().getContext());
        // The activity itself is registered as AppContext's service callbacks, so it must be the
        // same instance that setup() returned.
        assertSame(activity, AppContext.getInstance().getServiceCallbacks());
        java.util.List<String> screen = ScreenText.of(activity.getWindow().getDecorView());
        // The date title is computed for the current time, matching the day the activity shows on
        // launch.
        assertTrue(screen.contains(AppContext.getInstance().getDateTitle(System.currentTimeMillis())));
        assertTrue(screen.contains(activity.getString(com.soltetix.contour.hk.R.string.comm_noreadings)));
        // the list's speech engine goes with the screen
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.destroy();
        assertTrue(shadowOf(speech).isShutdown());
    }
}
