package app.eventlist;

import android.content.Context;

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
}
