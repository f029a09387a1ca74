package v1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the partner requests write them, "yyyy-MM-dd HH:mm:ss" in local time.
 */
public class DateUtils {
    /** The date, or null for null or text in another form. */
    public static Date parseDate(String text) {
        if (text == null)
            return null;
        try {
            // A new SimpleDateFormat is built per call because the class is not thread-safe.
            // Locale.US keeps the digits ASCII. parse reads from the start only, so trailing text
            // after the seconds is ignored.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
