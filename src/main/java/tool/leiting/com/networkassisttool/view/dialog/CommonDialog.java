/*
 * Shows a dialog whose content is a layout resource found by name when the dialog is first
 * created. The Builder gathers the context, layout name, inflation listener and cancel flag in a
 * Params holder, and build() copies them into a new dialog. On creation, onCreate inflates the
 * layout into a full-size FrameLayout. It gives the inflated view to the listener before calling
 * setContentView, so callers can find child views and wire them there. When the dialog is not
 * cancelable, a touch outside does nothing and the key listener consumes the back key.
 */
package tool.leiting.com.networkassisttool.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tool.leiting.com.networkassisttool.util.ResourceUtils;

public class CommonDialog extends Dialog {

    private String layoutName;
    private Context context;
    private OnViewInflatedListener viewListener;

    public interface OnViewInflatedListener{
        void onViewInflated(View view);
    }

    private CommonDialog(Context context) {
        // The dialog theme is looked up by its resource name through ResourceUtils, not through a
        // generated R constant.
        super(context, ResourceUtils.getResourceId(context, "style", "LtCommonDialog"));
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setLayoutName(String name, boolean needLocal) {
        this.layoutName = name;
    }

    /**
     * The flag controls both the outside-touch behaviour and the back-key handling installed
     * below.
     */
    private void setCancelOnOutside(final boolean isCancelable) {
        this.setCanceledOnTouchOutside(isCancelable);

        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the event, so when isCancelable is false the first back
                // press does not close the dialog. Repeat events and every other key return false
                // and go to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return !isCancelable;
                }else{
                    return false;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutName must already be set by the Builder, because the id is resolved here, on the
        // first show, and not at construction.
        int layoutId = ResourceUtils.getResourceId(context, "layout", layoutName);
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(lp);

        // The layout is inflated with a null parent, so the layout_ attributes of its root element
        // are not applied.
        View view = View.inflate(context, layoutId, null);
        if (view != null){
            root.addView(view);
        }

        // The listener receives the inflated view, not the FrameLayout root, and runs before
        // setContentView.
        if (viewListener != null){
            viewListener.onViewInflated(view);
        }
        setContentView(root);
    }

    private void setViewListener(OnViewInflatedListener listener){
        this.viewListener = listener;
    }

    /**
     * Each build() call creates a fresh dialog from the same Params values.
     */
    public static class Builder{
        private final Params params;

        public Builder(Context context){
            params = new Params(context);
        }

        public Builder withViewListener(OnViewInflatedListener listener){
            params.viewListener = listener;
            return this;
        }

        public Builder withLayoutName(String name, boolean needLocal){
            params.layoutName = name;
            params.needLocal = needLocal;
            return this;
        }

        public Builder withCancelOnOutside(boolean cancelable){
            params.cancelOnOutside = cancelable;
            return this;
        }

        /**
         * All fields are set here, before any show(), because onCreate reads layoutName and
         * viewListener only once, on the first show.
         */
        public CommonDialog build(){
            CommonDialog dialog = new CommonDialog(params.context);
            dialog.setLayoutName(params.layoutName, params.needLocal);
            dialog.setViewListener(params.viewListener);
            dialog.setCancelOnOutside(params.cancelOnOutside);
            return dialog;
        }
    }

    private static class Params{
        public String layoutName;
        public OnViewInflatedListener viewListener;
        public boolean cancelOnOutside;
        public boolean needLocal = false;
        public Context context;

        public Params(Context context) {
            this.context = context;
        }
    }
}
