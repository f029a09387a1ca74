/*
 * Wraps android.util.Log with one method per level (d, i, v, w, e), plus log and write, which
 * choose the tag for the caller and always log at info level.
 */
package app.eventlist;

import android.content.Context;
import android.util.Log;

/**
 * The app's logger.
 */
public class AppLog {
    public static boolean debugEnabled = false;

    /** Logs under the tag's text: a name, or the object that logs. */
    public static void log(Object tag, String message) {
        // String.valueOf turns a null tag into "null" and an object into its toString() text.
        Log.i(String.valueOf(tag), message);
    }

    /** Logs under the context's class name. */
    public static void write(Context context, String message) {
        // A null context throws NullPointerException here.
        Log.i(context.getClass().getSimpleName(), message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
