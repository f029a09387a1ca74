/*
 * Stateless helpers used across the screens: unit and locale lookups, number and glucose
 * formatting, local-time day arithmetic, screen fractions, a view snapshot and a box blur. blur
 * runs boxBlur twice, along rows into a scratch array and then along columns back into the first
 * array. Together the two passes give the average over a square window.
 */
package app.eventlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.soltetix.contour.MainActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

/**
 * Static helpers shared by the screens.
 */
public class BlurUtil {
    /** Measurement units: insulin units first, then millilitres and milligrams. */
    public static String[] getUnits() {
        return new String[]{"U", "mL", "mg"};
    }

    /** The context's locale as language and country, e.g. "de_DE". */
    public static String getLocaleCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    /** A glucose value in mg/dL as text in the units: 0 mg/dL, whole; 1 mmol/L, one decimal. */
    public static String formatGlucose(float value, int units) {
        // Values arrive in mg/dL. Units 1 divides by 18 and formats with the default locale, e.g.
        // 180 gives "10.0"; any other units rounds to a whole number, e.g. 99.6 gives "100".
        if (units == 1)
            return String.format("%.1f", value / 18.0);
        return Integer.toString(Math.round(value));
    }

    /** The value with at most that many decimals, e.g. 12.50 as "12.5". */
    public static String formatDecimal(float value, int decimals) {
        // Float.toString keeps the float's short decimal form, so 0.1f scales as 0.1 and not as
        // its binary expansion. HALF_UP then strip gives e.g. 2.345 at 2 decimals as "2.35", and
        // toPlainString turns a stripped 10 into "10" rather than "1E+1".
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /** How many calendar days lie between the two times' days, e.g. 1 from one day to the next. */
    public static int daysBetween(long from, long to) {
        // Both ends go to local midnight first. The quotient is rounded because a day with a
        // daylight-saving change lasts 23 or 25 hours: 23 hours gives 0.958, which rounds to 1.
        // The result is negative when to lies before from.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (24.0 * 60 * 60 * 1000));
    }

    /** Local midnight of the time's day. */
    public static long startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** That percent of the screen's height (or width). */
    public static float getScaledHeight(Context context, int percent, boolean ofHeight) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // e.g. 50 percent of a 1920 px height gives 960.0; dividing by 100f keeps the fraction.
        return (ofHeight ? metrics.heightPixels : metrics.widthPixels) * percent / 100f;
    }

    /** Shows the app's name in the screen's header. */
    public static void updateHeader(MainActivity activity) {
        activity.setTitle(com.soltetix.contour.hk.R.string.app_name);
    }

    /** Readings can be added except in the demo builds. */
    public static boolean canAddReading(Context context) {
        String demo = MainActivity.getAppDemoFlag();
        // Demo flag values "1" and "2" block adding readings; any other value allows it.
        return !(demo.equals("1") || demo.equals("2"));
    }

    /** A picture of the view as it is drawn now. */
    public static Bitmap capture(View view) {
        // Both sizes are at least 1 because createBitmap rejects zero sizes, which a view not yet
        // laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap blurred by averaging each pixel with its neighbours within the radius. */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        // Row pass: h lines of n = w pixels, neighbours 1 apart and lines w apart.
        boxBlur(pixels, out, w, h, radius, 1, w);
        // Column pass: the w columns become lines of h pixels spaced w apart, and the result is
        // written back into pixels, which becomes the output bitmap.
        boxBlur(out, pixels, h, w, radius, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** One pass along lines of length n, with step between pixels and lineStep between lines. */
    private static void boxBlur(int[] in, int[] out, int n, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at both ends, so edge pixels average fewer neighbours;
                // e.g. radius 2 at i = 0 uses j 0..2, so count is 3.
                for (int j = Math.max(0, i - radius); j <= Math.min(n - 1, i + radius); j++) {
                    int p = in[base + j * step];
                    // >>> keeps alpha unsigned. Each channel is summed on its own so one channel
                    // cannot carry into the next.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                // Integer division truncates each average; every channel stays within 0..255, so
                // the shifts rebuild a valid ARGB value.
                out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}
