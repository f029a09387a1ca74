package reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The reminders set for events, as alarms of the platform's alarm service: a broadcast of
 * ACTION_REMINDER with the reminder's key (the event's time, "yyyy-MM-ddTHH:mm:ss") as "key" and
 * the key's hash code as request code.
 */
public class CalendarReminder {
    public static final String ACTION_REMINDER = "com.soltetix.contour.hk.REMINDER";
    private final Context context;

    private CalendarReminder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Each call returns a new instance; nothing is shared between them.
     */
    public static CalendarReminder getInstance(Context context) {
        return new CalendarReminder(context);
    }

    public void cancelReminder(String key) {
        Intent intent = new Intent(ACTION_REMINDER).setPackage(context.getPackageName()).putExtra("key", key);
        // With FLAG_NO_CREATE, a PendingIntent matching the action, package and request code is
        // returned, or null if none exists. A key that was never scheduled is therefore a no-op.
        // Extras take no part in intent matching, so the request code from key.hashCode() is what
        // tells reminders apart.
        PendingIntent reminder = PendingIntent.getBroadcast(context, key.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (reminder != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(reminder);
            // Cancelling the PendingIntent itself as well means a later lookup with this key finds
            // nothing.
            reminder.cancel();
        }
    }
}
