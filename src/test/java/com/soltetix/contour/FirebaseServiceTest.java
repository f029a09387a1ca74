/*
 * Feeds data messages straight to FirebaseService.handleIntent, as the messaging library would,
 * and checks the notification it posts and the intent behind it. The first test then hands that
 * intent to a running MainActivity and expects its dialog.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    @Test
    public void aDataMessageShowsANotificationThatOpensTheAppWithItsMessage() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel the notification uses must already exist after MainActivity starts.
        assertNotNull(notifications.getNotificationChannel("nh-demo-channel-id"));
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);

        // Only create() runs; handleIntent is called directly, so no message delivery is needed.
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        // as the messaging library's receiver hands a data message to the service
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "app@fcm")
                .putExtra("title", "Time to test").putExtra("body", "Check your glucose")
                .putExtra("url", "https://example.invalid/x").putExtra("templateId", "7").putExtra("DetailId", "42"));

        // The notification is looked up under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("nh-demo-channel-id", notification.getChannelId());
        assertEquals("Time to test", shadowOf(notification).getContentTitle().toString());
        assertEquals("Check your glucose", shadowOf(notification).getContentText().toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);

        // The saved intent renames keys: templateId arrives as templateID and url as
        // NotificationURL, while DetailId keeps its name.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("templateID"));
        assertEquals("42", opened.getStringExtra("DetailId"));
        assertEquals("https://example.invalid/x", opened.getStringExtra("NotificationURL"));

        // newIntent delivers the tap to the activity already running, which shows title and body
        // in an alert dialog.
        app.newIntent(opened);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time to test", shadowOf(shown).getTitle().toString());
        assertEquals("Check your glucose", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void aMessageWithoutDataShowsNoNotification() {
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        // Only the sender extra is present, so there is no title or body to show.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "app@fcm"));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A size of zero means nothing was posted at all, not even an empty notification.
        assertEquals(0, shadowOf(notifications).size());
    }
}
