/*
 * Shows short toasts, keeping one shared Toast in a static field so a new message replaces the
 * visible one instead of queuing behind it.
 */
package tool.leiting.com.networkassisttool.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import tool.leiting.com.networkassisttool.AssistApplication;

/**
 * 封装Toast工具类
 */
public class ToastUtils {

    /**
     * Taken from AssistApplication.appContext when the class loads, so that context must be set
     * before the first showText call.
     */
    private static Context appContext;
    public static Toast toast;

    static {
        appContext = AssistApplication.appContext;
    }

    public static void showText(CharSequence text) {
        // Cancelling the previous toast stops messages from stacking; the new toast always uses
        // the application context captured at class load.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
        toast.show();
    }


    public static void showCenteredText(Context context, String message) {
        // Reuses whatever toast the field holds, including one made by showText, so only its text
        // changes and its original context stays. The centred gravity set here is lost at the next
        // showText, which creates a fresh toast.
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
