/*
 * Shows a full-screen consent dialog that combines a tips web page, a list of permission groups
 * and agree/disagree buttons, all bound when the CommonDialog inflates its named layout. The
 * permission list pairs the groups returned by PermissionUtils with descriptions parsed from a
 * JSON asset. STORAGE and PHONE are forced to required and checked; other groups restore their
 * saved choice from prefs. Agree stays disabled while any required entry is unchecked. When
 * pressed, it saves every choice, dismisses the dialog and notifies OnAgreeListener. Disagree
 * opens a MessageDialog confirmation whose first button closes everything and ends the process.
 */
package tool.leiting.com.networkassisttool.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import tool.leiting.com.networkassisttool.base.Callback;
import tool.leiting.com.networkassisttool.bean.PrivacyPermissionBean;
import tool.leiting.com.networkassisttool.util.PermissionUtils;
import tool.leiting.com.networkassisttool.util.PrefsUtils;
import tool.leiting.com.networkassisttool.util.ResourceNameHolder;
import tool.leiting.com.networkassisttool.util.ResourceUtils;
import tool.leiting.com.networkassisttool.view.adapter.PrivacyPermissionAdapter;

/**
 * 应用程序权限说明提示弹窗
 *
 */
public class PermissionTipsDialog {

    /**
     * These views stay null until the dialog first shows and its layout is inflated.
     */
    private LWebView webView;
    public OnAgreeListener agreeListener;
    private Context context;
    private CommonDialog dialog;

    private RecyclerView permissionList;
    private PrivacyPermissionAdapter permissionAdapter;
    private Button disagreeButton;
    private Button agreeButton;
    /**
     * Caches the parsed JSON. It is filled once by loadPermissionMap and reused afterwards.
     */
    public Map<String, PrivacyPermissionBean> permissionMap;

    /**
     * The context must be an Activity, because the bridge and the exit path cast it.
     */
    public PermissionTipsDialog(Context context) {
        this.context = context;

        // The constructor only configures the dialog. bindViews and bindListeners run later,
        // inside the dialog's onCreate on the first show().
        dialog = new CommonDialog.Builder(context)
                .withLayoutName("privacy_policy_tip_dialog", true)
                .withCancelOnOutside(false)
                .withViewListener(new CommonDialog.OnViewInflatedListener() {
                    @Override
                    public void onViewInflated(View view) {
                        bindViews(view);
                        bindListeners();
                    }
                })
                .build();
    }


    /**
     * Every id is resolved by name. permissionList is null-checked, but the web view and both
     * buttons must exist in the layout.
     */
    private void bindViews(View view){
        permissionList = view.findViewById(ResourceUtils.getResourceId(context, "id", "rl_per"));
        webView = view.findViewById(ResourceUtils.getResourceId(context, "id", "webview"));
        agreeButton = view.findViewById(ResourceUtils.getResourceId(context, "id", ResourceNameHolder.ResourceNames.btnPositiveAlt));
        disagreeButton = view.findViewById(ResourceUtils.getResourceId(context, "id", ResourceNameHolder.ResourceNames.btnNegativeAlt));

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // JavaScript is enabled so the page can call TipsJsBridge.toPrivacy through the name
            // jsObject.
            webView.addJavascriptInterface(new TipsJsBridge((Activity) context), "jsObject");     

            // The asset URL is the default. If a protocolTips.html file exists under the html
            // directory in the app's private files, that file is loaded instead.
            String url = ResourceUtils.getAssetPath(context, "html", "protocolTips.html", false);
            File webFileDir = context.getFileStreamPath("html");
             if (webFileDir != null && webFileDir.exists()){
                String dirPath = webFileDir.getAbsolutePath();
                File webFile = new File(dirPath + File.separator + "protocolTips.html");
                if (webFile.exists()){
                    url = "file://" + webFile.getAbsolutePath();
                    Log.d("com.example.net", "使用本地文件");
                }
            }
            Log.d("com.example.net", "============[PrivacyPolicyIndexDialog]-url: " + url);
            webView.loadUrl(url);

            //设置显示滚动条
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(false);

            LinearLayoutManager manager = new LinearLayoutManager(context);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            if (permissionList != null){
                permissionList.setLayoutManager(manager);
                permissionAdapter = new PrivacyPermissionAdapter(context);
                permissionList.setAdapter(permissionAdapter);

                // Each time the adapter reports a result, the button state is recomputed from all
                // entries. The first required but unchecked entry disables and greys out the agree
                // button and returns. If there is none, the button is enabled with the blue
                // background. The isEnabled checks avoid resetting the background when nothing has
                // changed.
                permissionAdapter.setPermissionCallback(new Callback() {
                    @Override
                    public void onResult(Object result) {
                        // 存在未选中的必要权限时禁用同意按钮
                        for (PrivacyPermissionBean bean : permissionAdapter.getPermissions()){
                            if (bean.isMust() && !bean.isChoose()){
                                if (agreeButton.isEnabled()) {
                                    agreeButton.setEnabled(false);
                                    agreeButton.setBackgroundResource(ResourceUtils.getResourceId(context, "drawable", "lt_btn_bg_gray_shape_c9c9c9"));
                                }
                                return;
                            }
                        }
                        if (!agreeButton.isEnabled()){
                            agreeButton.setEnabled(true);
                            agreeButton.setBackgroundResource(ResourceUtils.getResourceId(context, "drawable", "lt_btn_bg_blue_shape"));
                        }
                    }
                });
                try {
                    Map<String, PrivacyPermissionBean> groupMap = loadPermissionMap(context);
                    String groups = PermissionUtils.getPermissionGroups(context);
                    // The groups string is split on commas, and names with no entry in the JSON
                    // map are skipped. A name listed twice adds the same bean object twice.
                    String[] groupSplit = groups.split(",");
                    List<PrivacyPermissionBean> permissions = new ArrayList<>();
                    for (String s : groupSplit){
                        if (groupMap.containsKey(s)){
                            PrivacyPermissionBean bean = groupMap.get(s);
                            // The group name becomes the bean's key, which saveChoices later uses
                            // as the prefs key.
                            bean.setKey(s);
                            if (s.equalsIgnoreCase("STORAGE") || s.equalsIgnoreCase("PHONE")){
                                bean.setMust(true);
                                bean.setChoose(true);
                            }else{
                                bean.setMust(false);
                                // With no saved preference, an optional group starts unchecked.
                                bean.setChoose((Boolean) PrefsUtils.getPref(context, bean.getKey(), false));
                            }
                            permissions.add(bean);
                        }
                    }
                    Collections.sort(permissions, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            PrivacyPermissionBean bean1 = (PrivacyPermissionBean) o1;
                            PrivacyPermissionBean bean2 = (PrivacyPermissionBean) o2;
                            return bean1.isMust() ? -1 : 1;
                        }
                    });
                    permissionAdapter.replacePermissions(permissions);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
    }

    /**
     * Writes each entry's checked state under its key. Required entries are always stored as true
     * because they start checked.
     */
    private void saveChoices(){
        for (PrivacyPermissionBean bean : permissionAdapter.getPermissions()){
            PrefsUtils.putPref(context, bean.getKey(), bean.isChoose());
        }
    }

    private void bindListeners(){
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choices are saved before the dialog is dismissed and the listener is told.
                    saveChoices();
                    dialog.dismiss();
                    if (agreeListener != null) {
                        agreeListener.onAgree();
                    }
                }
            });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a confirmation before giving up consent. The first button dismisses both
                // dialogs, finishes the Activity and ends the process with System.exit(0). The
                // second button only closes the confirmation.
                final MessageDialog messageDialog = new MessageDialog(context);
                messageDialog.setTitle("提示");
                messageDialog.setCancelable(false);
                messageDialog.setContent("取消《隐私政策》的授权，您将无法使用本应用程序，请确认是否取消授权并退出应用。");
                messageDialog.setLeftText("确定取消");
                messageDialog.setRightText("我再想想");
                messageDialog.setClickListener(new MessageDialog.OnDialogButtonListener() {
                    @Override
                    public boolean onLeftClick() {
                        dialog.dismiss();
                        messageDialog.dismiss();
                        ((Activity)context).finish();
                        System.exit(0);
                        return false;
                    }

                    @Override
                    public boolean onRightClick() {
                        messageDialog.dismiss();
                        return false;
                    }
                });
                messageDialog.show();
            }
        });
    }

    public void show(){
        if (dialog != null) {
            // show() triggers onCreate, and so the view binding, on the first call. The window is
            // then stretched to full screen, overriding the size set by the theme.
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public PermissionTipsDialog setAgreeListener(OnAgreeListener listener){
        this.agreeListener = listener;
        return this;
    }

    /**
     * Only the first call parses permissions.json. Later calls return the cached map, whatever
     * context they pass.
     */
    public Map<String, PrivacyPermissionBean> loadPermissionMap(Context context){
        if (permissionMap == null) {
            String json = PermissionUtils.readAssetFile("permissions.json", context);
            Gson gson = new Gson();
            permissionMap = gson.fromJson(json, new TypeToken<Map<String, PrivacyPermissionBean>>() {
            }.getType());
        }
        return permissionMap;
    }

    public interface OnAgreeListener{
        void onAgree();
    }


    class TipsJsBridge{
        private Activity activity;
        public TipsJsBridge(Activity activity){
            this.activity = activity;
        }

        @JavascriptInterface
        public void toPrivacy(){
            if (webView != null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog((Activity) context);
                        dialog.show(false, null);
                    }
                });
            }
        }
    }
}
