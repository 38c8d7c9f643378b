/*
 * Stores a language code in its own preferences file and switches the default locale and the app's
 * resource configuration to it. changeLang saves before switching, so getLanguage reports the
 * choice at once and on later launches.
 */
package com.libraries.lang;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Saves the language the user chose and applies it as the app's locale.
 */
public class LanguageHelper {
    private static final String PREFS = "language";
    private static final String KEY = "lang";
    private final Context context;
    private final SharedPreferences prefs;

    public LanguageHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void changeLang(String code) {
        prefs.edit().putString(KEY, code).apply();
        // The code is used as a bare language tag with no country.
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        // Resources read after this use the new locale; views already on screen keep their current
        // text.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The saved code, or "" before any choice.
     */
    public String getLanguage() {
        return prefs.getString(KEY, "");
    }
}
