/*
 * Looks up a string resource in a given language and country, whatever the device locale is, by
 * copying the current Configuration, setting the locale on it and resolving the string through a
 * context built from that copy.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleResources {

    public static String getLocalizedString(Context c, int res, String language, String country) {
        Locale locale = new Locale(language, country);
        Resources standardResources = c.getResources();
        Configuration conf = standardResources.getConfiguration();
        Configuration overrideConfiguration = new Configuration(conf);
        overrideConfiguration.setLocale(locale);
        // Only the returned context sees the override, so the app's own Resources keep their
        // locale.
        Context localizedContext = c.createConfigurationContext(overrideConfiguration);
        if (localizedContext == null){
            return "";
        }
        Resources localizedResources = localizedContext.getResources();
        if (localizedResources == null){
            return "";
        }
        String descString = localizedResources.getString(res);
        if(descString == null){
            return "";
        }
        return descString;
    }
}
