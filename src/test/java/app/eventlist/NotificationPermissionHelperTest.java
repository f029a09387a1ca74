/*
 * Checks that the notification check follows the post-notification app op: it is allowed by
 * default under Robolectric and refused once that op is set to MODE_IGNORED.
 */
package app.eventlist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionHelperTest {

    @Test
    public void followsThePostNotificationOp() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(NotificationPermissionHelper.isPostNotificationAllowed(app));

        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this app's own uid and package name, so the check sees the change
        // only if it asks about this app.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_POST_NOTIFICATION,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(NotificationPermissionHelper.isPostNotificationAllowed(app));
    }
}
