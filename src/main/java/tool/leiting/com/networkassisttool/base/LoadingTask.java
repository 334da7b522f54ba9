/*
 * AsyncTask base that hands its result map to a weakly held Callback on the main thread and can
 * show a progress dialog whose cancel cancels the task. A null result becomes an error map and
 * cancellation a cancel map, so a still-reachable callback always receives a map.
 */
package tool.leiting.com.networkassisttool.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import tool.leiting.com.networkassisttool.util.DialogUtils;

@SuppressWarnings("WeakerAccess")
public abstract class LoadingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Weak, so the task does not keep the caller alive; the caller must hold its own reference
     * until the result arrives.
     */
    private WeakReference<Callback> callback;
    private String message;

    /**
     * @param callback 回调接口
     */
    public LoadingTask(Callback callback) {
        this.callback = new WeakReference<Callback>(callback);
    }

    @Override
    protected void onPostExecute(Result o) {
        // Subclasses must return a Map or null, since the result is cast before delivery.
        deliverResult((Map) o);
    }

    @SuppressWarnings("unchecked")
    protected void deliverResult(Map result) {
        // The dialog is dismissed only when showLoading was called with a non-empty message.
        if (!TextUtils.isEmpty(message)) {
            DialogUtils.dismissProgressDialog();
        }
        Callback cb = callback.get();
        if (cb != null) {
            if (result == null) {
                result = new HashMap();
                result.put("status", "error");
                result.put("code", "lt_err_4");
            }
            cb.onResult(result);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCancelled() {
        if (!TextUtils.isEmpty(message)) {
            DialogUtils.dismissProgressDialog();
        }
        Callback cb = callback.get();
        if (cb != null) {
            Map result = new HashMap();
            result.put("status", "cancel");
            cb.onResult(result);
        }
    }

    public LoadingTask showLoading(Context context, String message) {
        this.message = message;
        DialogUtils.showProgressDialog(context, null, message, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling with interrupt routes the task to onCancelled instead of
                // onPostExecute.
                cancel(true);
            }
        });
        return this;
    }
}
