package com.soltetix.partner.shealth.utils;

import java.util.Calendar;

/**
 * Time helpers of the partner code.
 */
public final class SHealthUtilityKt {
    /** Local midnight of today, in epoch milliseconds. */
    public static long getStartTimeOfToday() {
        // Calendar.getInstance starts at now in the default time zone. Clearing hour, minute,
        // second and millisecond moves it to midnight, so 14:35:12.250 becomes 00:00:00.000 of the
        // same day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }
}
