/*
 * Keeps at most one progress dialog in a static field. Showing a new dialog first dismisses and
 * drops any earlier one, and dismissing clears the field, so a second dismiss does nothing. The
 * dialog spins without end and ignores touches outside it, but back can still cancel it, which
 * calls the given listener.
 */
package tool.leiting.com.networkassisttool.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * One shared progress dialog.
 */
public class DialogUtils {

    private static ProgressDialog progressDialog;

    /**
     * Replaces any dialog still showing; cancelling it calls the listener.
     */
    public static void showProgressDialog(Context context, String title, String message, DialogInterface.OnCancelListener cancelListener) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
