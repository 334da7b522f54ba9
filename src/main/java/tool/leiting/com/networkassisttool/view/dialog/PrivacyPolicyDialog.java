/*
 * Shows the privacy page full screen in a WebView hosted by a CommonDialog, with views bound in
 * initViews when the dialog first creates its content. show() stores the callback and the
 * back-button flag before displaying the dialog, because initViews reads that flag during
 * creation. With the back button hidden, an agree/disagree panel is shown and the choice is
 * reported through Callback as "positive" or "cancel". With it visible, the back image simply
 * closes the dialog. The page can call PrivacyJsBridge to load the full policy into the same
 * WebView.
 */
package tool.leiting.com.networkassisttool.view.dialog;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import tool.leiting.com.networkassisttool.base.Callback;
import tool.leiting.com.networkassisttool.util.ResourceUtils;

public class PrivacyPolicyDialog {

    private Activity activity;
    private LWebView webView;
    private ImageView backButton;
    private LinearLayout buttonPanel;
    private TextView titleView;
    private Callback callback;
    private CommonDialog dialog;



    /**
     * Read only in initViews, which runs once per dialog, on its first show. Later show() calls
     * that change it do not update the views.
     */
    private boolean hideBackButton = false;


    public PrivacyPolicyDialog(Activity activity){
        this.activity = activity;
        
        dialog = new CommonDialog.Builder(activity)
                .withLayoutName("privacy_policy", true)
                .withCancelOnOutside(false)
                .withViewListener(new CommonDialog.OnViewInflatedListener() {
                    @Override
                    public void onViewInflated(View view) {
                        initViews(view);
                    }
                })
                .build();
    }

    /**
     * The fields are assigned before dialog.show(), because that call runs onCreate and therefore
     * initViews, which reads hideBackButton. Reversing the order would build the views with the
     * old value.
     */
    public void show(boolean hideBackButton, Callback callback) {
        this.callback = callback;
        this.hideBackButton = hideBackButton;

        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }


    /**
     * Dismisses the dialog first, then clears the WebView's content and child views.
     */
    public void dismiss(){
        if (dialog != null){
            dialog.dismiss();
        }
        if (webView != null){
            webView.clearView();
            webView.removeAllViews();
        }
    }


    /**
     * All ids are resolved by name. Every view looked up here must exist in the layout, because
     * none is null-checked.
     */
    private void initViews(View rootView){
        int webId = ResourceUtils.getResourceId(activity, "id", "webview");
        int titleTextId = ResourceUtils.getResourceId(activity, "id", "title_text");
        int backImageId = ResourceUtils.getResourceId(activity, "id", "back_image");
        int buttonPanelId = ResourceUtils.getResourceId(activity, "id", "button_panel");
        titleView = rootView.findViewById(titleTextId);
        backButton = rootView.findViewById(backImageId);
        webView = rootView.findViewById(webId);
        buttonPanel = rootView.findViewById(buttonPanelId);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The bridge is registered before loadUrl, since an added JavaScript interface is only
        // visible to pages loaded after it is added.
        webView.addJavascriptInterface(new PrivacyJsBridge(activity), "jsObject");
        
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Prefers a privacy.html file under the private html directory over the bundled asset, in
        // the same way PermissionTipsDialog does.
        String url = ResourceUtils.getAssetPath(activity, "html", "privacy.html", false);
        File webFileDir = activity.getFileStreamPath("html");
        if (webFileDir != null && webFileDir.exists()){
            String dirPath = webFileDir.getAbsolutePath();
            File webFile = new File(dirPath + File.separator + "privacy.html");
            if (webFile.exists()){
                url = "file://" + webFile.getAbsolutePath();
                Log.d("com.example.net", "使用本地文件");
            }
        }

        webView.loadUrl(url);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        Button disAgreeButton = rootView.findViewById(ResourceUtils.getResourceId(activity, "id", "btn_negative"));
        disAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MessageDialog messageDialog = new MessageDialog(activity);
                messageDialog.setTitle("提示");
                messageDialog.setCancelable(false);
                messageDialog.setContent("取消《隐私政策》的授权，您将无法使用本应用程序，请确认是否取消授权并退出应用。");
                messageDialog.setLeftText("确定取消");
                messageDialog.setRightText("我再想想");
                messageDialog.setClickListener(new MessageDialog.OnDialogButtonListener() {
                    @Override
                    public boolean onLeftClick() {
                        if (callback != null) {
                            callback.onResult("cancel");
                        }
                        return false;
                    }

                    @Override
                    public boolean onRightClick() {
                        return false;
                    }
                });
                messageDialog.show();
            }
        });
        Button agreeButton = rootView.findViewById(ResourceUtils.getResourceId(activity, "id", "btn_positive"));
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before reporting "positive", so the callback runs with the dialog
                // already closed.
                dismiss();
                if (callback != null) {
                    callback.onResult("positive");
                }
            }
        });

        if (hideBackButton){
            // INVISIBLE keeps the back button's space in the layout, while the agree/disagree
            // panel is shown.
            backButton.setVisibility(View.INVISIBLE);
            buttonPanel.setVisibility(View.VISIBLE);
        }else{
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // GONE removes the button panel from layout, leaving the back image as the only way
            // out.
            buttonPanel.setVisibility(View.GONE);
        }
    }


    class PrivacyJsBridge{
        private Activity activity;
        public PrivacyJsBridge(Activity activity){
            this.activity = activity;
        }

        /**
         * Runs on a WebView background thread, so the title change, the new page load and the back
         * handler are posted to the UI thread. The back button is rewired to dismiss, even when it
         * was hidden.
         */
        @JavascriptInterface
        public void toPrivacyPolicy(){
            if (webView != null){
                final String url = ResourceUtils.getAssetPath(activity, "html", "privacy.html", true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText("示例应用用户隐私政策");
                        webView.loadUrl(url);
                        if (backButton != null) {
                            backButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismiss();
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
