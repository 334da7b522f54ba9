/*
 * Reads the language and country codes from the locale of the context's current resource
 * configuration, so they follow the app's configuration rather than the JVM default; the country
 * may be empty.
 */
package tool.leiting.com.networkassisttool.util;

import android.content.Context;

import java.util.Locale;

/**
 * The language and country of the app's current configuration.
 */
public class LocaleUtils {

    private static Locale currentLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String getLanguage(Context context) {
        return currentLocale(context).getLanguage();
    }

    public static String getCountry(Context context) {
        return currentLocale(context).getCountry();
    }
}
