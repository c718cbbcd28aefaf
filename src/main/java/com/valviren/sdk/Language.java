/*
 * Reads string resources through the application context and fills numbered placeholders in them.
 * The overloads without a Context use TouchSdk.applicationContext, so that field must be set
 * first. setSystemLanguage changes the JVM default Locale and the configuration of the
 * application's resources.
 */
package com.valviren.sdk;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class Language {

    public static String show(int resID) {
        return show(TouchSdk.applicationContext, resID);
    }

    public static String show(Context context, int resID) {
        return show(context, resID, new String[0]);
    }

    public static String show(int resID, String[] inserts) {
        return show(TouchSdk.applicationContext, resID, inserts);
    }

    public static String show(Context context, int resourceID, String[] inserts) {
        String resource = context.getApplicationContext().getString(resourceID);
        for (int i = 0; i < inserts.length; i++) {
            // Placeholders are 1-based: inserts {"5", "3"} turn "##$1## of ##$2##" into "5 of 3".
            // Every occurrence is replaced, and placeholders with no matching insert stay as
            // written.
            resource = resource.replace("##$" + (i + 1) + "##", inserts[i]);
        }
        return resource;
    }

    public static void setSystemLanguage(String languageCode) {
        Log.v("Language setSystemLanguage");
        // Only the language changes; the current country is kept, so "fr" on a default of en_US
        // gives fr_US.
        String country = Locale.getDefault().getCountry();
        Configuration config = TouchSdk.applicationContext.getResources().getConfiguration();
        Locale locale = new Locale(languageCode, country);
        Locale.setDefault(locale);
        config.locale = locale;
        TouchSdk.applicationContext.getResources().updateConfiguration(config, TouchSdk.applicationContext.getResources().getDisplayMetrics());
    }

}
