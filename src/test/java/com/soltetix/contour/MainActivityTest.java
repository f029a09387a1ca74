package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchFillsAppContextAndShowsTodayWithoutReadings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, MainActivity.mainActivity);
        assertSame(activity.getApplicationContext(), AppContext.getInstance().getContext());
        assertSame(activity, AppContext.getInstance().getServiceCallbacks());
        java.util.List<String> screen = ScreenText.of(activity.getWindow().getDecorView());
        assertTrue(screen.contains(AppContext.getInstance().getDateTitle(System.currentTimeMillis())));
        assertTrue(screen.contains(activity.getString(com.soltetix.contour.hk.R.string.comm_noreadings)));
    }

    @Test
    public void settingsWrittenThroughServiceCallbacksAreReadBackWithDefaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppContext appContext = AppContext.getInstance();
        // never written: the resource default, and 0 for a setting without one
        assertEquals(0, appContext.getIntPreference("bgunits"));
        assertEquals(0, appContext.getIntPreference("NoSuchSetting"));
        assertFalse(activity.getAppSetting("HideDelManualReadingAlert"));

        activity.setAppSetting("bgunits", "1");
        activity.setAppSetting("HideDelManualReadingAlert", "1");
        assertEquals(1, appContext.getIntPreference("bgunits"));
        assertEquals("1", activity.GetAppSetting("bgunits"));
        assertTrue(activity.getAppSetting("HideDelManualReadingAlert"));

        activity.setAppSetting("bgunits", "mmol");
        assertEquals(0, appContext.getIntPreference("bgunits"));
    }
}
