package tool.leiting.com.networkassisttool.util;

import android.util.Log;

/**
 * Writes diagnostic messages to the log.
 */
public class Reporter {

    public static void report(String tag, String message) {
        Log.d(tag, message);
    }
}
