/*
 * Logs each tracked event through AppLog under the tag "Analytics" as category/action/label,
 * dropping the label when it is null, so ("Meal", "Save", null) logs "Meal/Save".
 */
package app.analytics;

import android.content.Context;

import app.eventlist.AppLog;

/**
 * Stand-in for the analytics service, which is not rebuilt: it only logs each event.
 */
public class AnalyticsTracker {
    public static void trackEvent(Context context, String category, String action, String label) {
        AppLog.info("Analytics", category + "/" + action + (label == null ? "" : "/" + label));
    }
}
