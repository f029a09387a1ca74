/*
 * A Firebase messaging service that turns data-payload messages into high-priority notifications
 * which open MainActivity with the payload fields as extras. Messages with only a notification
 * payload are just logged. On API 26 and above, the static createNotificationChannel must have
 * created "nh-demo-channel-id" before a notification is built on that channel. Each new
 * notification uses id 1, so it replaces the previous one.
 */
package com.soltetix.contour;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseService extends FirebaseMessagingService {
    private NotificationManager notificationManager;
    static Context appContext;
    private String logTag = "FirebaseService";

    /**
     * Calling this again with the same id does not create a second channel; an existing channel
     * keeps its importance.
     */
    public static void createNotificationChannel(Context context) {
        appContext = context;
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "nh-demo-channel-id",
                    "Notification Hubs Demo Channel",
                    NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription("Notification Hubs Demo Channel");
            channel.setShowBadge(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /** Starts FirebaseApp's default app (res google_app_id), which the messaging library reads in a delivery. */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(logTag, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Only a non-empty data map produces a notification. Keys absent from the map pass null
        // into the title, text and extras.
        if (remoteMessage.getData().size() > 0) {
            Log.d(logTag, "Message data payload: " + remoteMessage.getData());

            showNotification(remoteMessage.getData().get("title"),remoteMessage.getData().get("body"),
                    remoteMessage.getData().get("url"),remoteMessage.getData().get("templateId"),
                    remoteMessage.getData().get("DetailId"));
        }
    }

    private void showNotification(String title,String body, String url,String templateId,String detailId) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("NotificationTitle", title);
        intent.putExtra("NotificationMessage", body);
        intent.putExtra("NotificationURL", url);
        intent.putExtra("templateID", templateId);
        intent.putExtra("DetailId", detailId);

        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top receives the intent in
        // onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, so its extras are those of the latest message. FLAG_IMMUTABLE is required
        // from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the one created in createNotificationChannel.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "nh-demo-channel-id")
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setAutoCancel(true)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        mBuilder.setContentIntent(pendingIntent);

        // The fixed id 1 makes each new notification replace the one before it.
        notificationManager.notify(1, mBuilder.build());
    }
}
