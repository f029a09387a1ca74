package com.soltetix.contour;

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
}
