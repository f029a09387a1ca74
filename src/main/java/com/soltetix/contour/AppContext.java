package com.soltetix.contour;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltetix.contour.hk.R;

/**
 * The app's shared state: its context and its settings. Settings live in one SharedPreferences
 * store as text; a setting never written reads its default from R.array.setting_defaults
 * ("key=value" items).
 */
public class AppContext {
    private static AppContext instance;
    private Context context;

    public static synchronized AppContext getInstance() {
        if (instance == null)
            instance = new AppContext();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getStringPreference(String key) {
        String value = getPreferences().getString(key, null);
        if (value != null)
            return value;
        for (String item : context.getResources().getStringArray(R.array.setting_defaults)) {
            if (item.startsWith(key + "="))
                return item.substring(key.length() + 1);
        }
        return null;
    }

    /** The setting as a number; 0 when it is missing or not a number. */
    public int getIntPreference(String key) {
        try {
            return Integer.parseInt(getStringPreference(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
