/*
 * Builds a context whose configuration is a copy of the given one with only the locale changed,
 * set to the language without a country. Resources from the wrapper then resolve that language's
 * strings. Copying leaves the source context's configuration untouched.
 */
package app.eventlist;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources use a given language.
 */
public class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context context, String language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return new LocaleContextWrapper(context.createConfigurationContext(config));
    }
}
