/*
 * Checks a remote JSON description for a newer app version, downloads the APK through the system
 * DownloadManager, verifies its MD5 and starts the package installer. One shared instance holds
 * the fetched update map and the flags read by the check, the dialogs, the download receiver and
 * the installer. startDownload, verifyAndInstall and buildUpdateMessage therefore need a prior
 * checkUpgrade that found a newer version. checkUpgrade fetches in a LoadingTask and makes its
 * decisions in a callback. An APK already on disk is verified and installed; otherwise it is
 * downloaded silently for automatic checks on Wi-Fi, or after a confirmation dialog in all other
 * cases.
 */
package tool.leiting.com.networkassisttool.privacy;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import tool.leiting.com.networkassisttool.base.Callback;
import tool.leiting.com.networkassisttool.base.LoadingTask;
import tool.leiting.com.networkassisttool.util.FileMd5;
import tool.leiting.com.networkassisttool.util.HttpUtils;
import tool.leiting.com.networkassisttool.util.NetworkUtil;
import tool.leiting.com.networkassisttool.util.ResourceUtils;
import tool.leiting.com.networkassisttool.util.ToolUtils;

/**
 * 应用更新 工具类
 */
public class AppUpdater {

    /**
     * Created lazily by getInstance and kept for the life of the process, so field values from one
     * check are still present at the next.
     */
    private static AppUpdater instance;
    private Callback progressCallback;  // 进度显示需要调用的回调
    private Callback upgradeCallback;   // 检查升级完成后要调用的回调
    private Map updateInfo;             // 服务器返回的最新版本信息，通过调用返回的json初始化
    private boolean hasNewVersion = false;  // 是否有新版本发布
    private boolean forceUpgrade = false;   // 是否是强制更新
    /**
     * Id returned by DownloadManager.enqueue; DownloadReceiver ignores completion broadcasts
     * carrying any other id.
     */
    private long downloadId;
    /**
     * When true, a verified APK is offered in a confirm dialog and failure toasts are suppressed;
     * when false, installation starts at once and failures are toasted. Each checkUpgrade resets
     * it to true, and the ask-before-download path clears it so the user is not asked twice.
     */
    private boolean showInstallPrompt = true;

    private AppUpdater() {
    }

    /**
     * synchronized makes the null check and the creation atomic, so concurrent first calls still
     * share one instance.
     */
    public synchronized static AppUpdater getInstance() {
        if (instance == null) {
            instance = new AppUpdater();
        }
        return instance;
    }

    /**
     * 开始执行版本升级操作
     *
     * @param activity 来自哪个Activity
     * @param autoUpgrade 是否自动升级
     */
    public void checkUpgrade(final Activity activity, final boolean autoUpgrade) {
        // 设置检查升级完成之后的回调
        upgradeCallback = new Callback<Map>() {
            @Override
            public void onResult(Map info) {
                // Cleared first so the singleton does not keep holding the finished callback.
                upgradeCallback = null;
                // A map whose status is "cancel" only shows the cancel toast, even for automatic
                // checks, and stops there.
                if (info != null && "cancel".equals(info.get("status"))) {
                    showToast(activity, ResourceUtils.getStringResource(activity, "cancel_check_upgrade_msg"));
                    return;
                }
                File apkDir = activity.getExternalFilesDir("apk");
                // A missing map, version code or URL, or no external files directory, ends the
                // check; the "no update" toast appears only for manual checks.
                if (info == null || info.get("versionCode") == null || info.get("url") == null || apkDir == null) {
                    if (!autoUpgrade) {
                        showToast(activity, ResourceUtils.getStringResource(activity, "upgrade_none_msg"));
                    }
                    return;
                }
                // versionCode must be integer text or Integer.valueOf throws
                // NumberFormatException; "12" against an installed 11 counts as newer, while an
                // equal code does not.
                int versionCode = Integer.valueOf(info.get("versionCode").toString());
                String apkDirPath = apkDir.getAbsolutePath();
                // 如果新版本版本号大于当前app版本号，则提示更新
                if (versionCode > ResourceUtils.getVersionCode(activity)) {
                    hasNewVersion = true;
                    updateInfo = info;
                    // 是否是强制更新
                    String isForceUpgrade = "1";
                    // Only the String "1" matches, because String.equals is false for any
                    // non-String value. With forceVersion set, the update is forced when
                    // forceVersion is at least the installed code: forceVersion 11 forces an
                    // installed 11 but not an installed 12.
                    if (isForceUpgrade.equals(updateInfo.get("forceUpgrade"))) {
                        // 比较应用程序强制更新时的版本号
                        String forceVersion = updateInfo.get("forceVersion") == null ? null : updateInfo.get("forceVersion").toString();
                        if (!TextUtils.isEmpty(forceVersion)) {
                            if (Integer.valueOf(forceVersion) >= ResourceUtils.getVersionCode(activity)) {
                                forceUpgrade = true;
                            }
                        } else {    // 未指定强制更新版本号时一律强制更新
                            forceUpgrade = true;
                        }
                    }
                    if (progressCallback != null) {
                        activity.runOnUiThread(new Runnable() {     // 在UI线程中执行回调
                            @Override
                            public void run() {
                                progressCallback.onResult(updateInfo.get("versionName"));
                            }
                        });
                    }
                    String apkUrl = String.valueOf(updateInfo.get("url"));
                    // The name keeps its leading slash, so a URL ending in "/app-2.apk" gives
                    // "/app-2.apk"; new File(dir, name) still resolves it inside the apk
                    // directory.
                    String apkName = apkUrl.substring(apkUrl.lastIndexOf("/"));
                    File file = new File(apkDirPath, apkName);
                    // A file left from an earlier download skips downloading and goes straight to
                    // MD5 verification.
                    if (!file.exists()) {
                        //如果文件不存在，就添加文件名称到updateMap中
                        updateInfo.put("apkName", apkName);
                        // Automatic checks on Wi-Fi download without asking and keep
                        // showInstallPrompt true, so the user is asked before installing. Every
                        // other case asks first, then clears the flag so the finished download
                        // installs directly.
                        if (autoUpgrade && NetworkUtil.getNetworkType(activity) == ConnectivityManager.TYPE_WIFI) {
                            startDownload(activity);
                        } else {
                            showDownloadDialog(activity);
                            showInstallPrompt = false;
                        }
                    } else {
                        verifyAndInstall(activity, file);
                    }
                } else {     // 没有新版本
                    if (!autoUpgrade) {
                        showToast(activity, ResourceUtils.getStringResource(activity, "upgrade_none_msg"));
                    }
                    // 因为已经更新到新版本了，所以删掉apk文件夹
                    File apkFolder = new File(apkDirPath);
                    if (apkFolder.exists()) {
                        ToolUtils.deleteRecursively(apkFolder, true);
                    }
                }
            }
        };

        LoadingTask<String, Integer, Map> loader = new LoadingTask<String, Integer, Map>(upgradeCallback) {
            @Override
            protected Map doInBackground(String... para) {
                return fetchUpdateInfo(para);
            }

            protected Map fetchUpdateInfo(String... para) {
                return HttpUtils.fetchJson(Map.class, "https://static.vendor.example/apk/assistant/assistant_android.json", 3000);
            }
        };

        // Only manual checks show a loading indicator; automatic checks run without one.
        if (!autoUpgrade) {
            loader.showLoading(activity, ResourceUtils.getStringResource(activity, "wait_check_upgrade_msg"));
        }
        loader.execute();
        showInstallPrompt = true;
    }

    public String getVersionName() {
        // Returns null when no update map has been fetched or the map has no versionName.
        return updateInfo != null && updateInfo.get("versionName") != null ? updateInfo.get("versionName").toString() : null;
    }

    /**
     * 获取更新内容文本
     */
    private String buildUpdateMessage(Context context, String title) {
        //格式为：提示文本\n
        //   --  第一条升级说明\n
        //   --  第二条升级说明
        StringBuilder message = new StringBuilder(title.replace("XXX", getVersionName()));
        // "XXX" in the title is replaced by the version name, which must be present because
        // String.replace rejects a null replacement; forced updates append an extra notice.
        if (forceUpgrade) {
            message.append(ResourceUtils.getStringResource(context, "force_update_msg"));
        }
        String updateContent = updateInfo.get("description") == null ? "" : updateInfo.get("description").toString();
        if (!TextUtils.isEmpty(updateContent)) {
            message.append("\n");
            message.append(ResourceUtils.getStringResource(context, "update_content_text"));
            // The description is split on semicolons into one bullet line each, so "Fix A;Fix B"
            // adds the lines "    --  Fix A" and "    --  Fix B" under the header.
            String[] contents = updateContent.split(";");
            for (String c : contents) {
                message.append("\n    --  " + c);
            }
        }
        return message.toString();
    }

    /**
     * 弹框确认
     */
    private void showDownloadDialog(final Context context) {
        String updateMessage = ResourceUtils.getStringResource(context, "download_remind_msg");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(buildUpdateMessage(context, updateMessage));
        dialogBuilder.setNegativeButton(ResourceUtils.getStringResource(context, "cancle"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining a forced update ends the whole process through System.exit.
                if (forceUpgrade) {
                    System.exit(0);
                }
            }
        });
        dialogBuilder.setPositiveButton(ResourceUtils.getStringResource(context, "confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(context);
            }
        });
        // A forced dialog also cannot be dismissed with Back or an outside touch, which leaves
        // only the two buttons.
        if (forceUpgrade) {
            dialogBuilder.setCancelable(false);
        }
        dialogBuilder.create().show();
    }

    /**
     * 开始更新
     */
    public void startDownload(Context context) {
        String serverUrl = String.valueOf(updateInfo.get("url"));
        if (!TextUtils.isEmpty(serverUrl)) {
            Uri uri = Uri.parse(serverUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The target is the apk folder under external files, named with the apkName stored by
            // checkUpgrade; this is the same path checkUpgrade looks for on later checks.
            request.setDestinationInExternalFilesDir(context, "apk", String.valueOf(updateInfo.get("apkName")));
            // 设置在通知栏显示的 title
            String appName = ResourceUtils.getStringResource(context, "app_name");
            request.setTitle(appName + ResourceUtils.getStringResource(context, "download_notify_bar_title"));
            // 设置下载文件的类型
            request.setMimeType("application/vnd.android.package-archive");
            // 加入下载队列
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The id is kept so the receiver can pick this download out of all completion
            // broadcasts. Each call registers a new receiver, which unregisters itself once it has
            // handled its own download.
            downloadId = downloadManager.enqueue(request);
            //注册一个广播，可以监听下载成功事件
            context.registerReceiver(new DownloadReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * 接收结束下载的通知
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra reads as 0 and is treated as some other download.
            long downloadCompleteId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadCompleteId != downloadId) {
                if (!showInstallPrompt) {
                    showToast(context, ResourceUtils.getStringResource(context, "download_fail_msg"));
                }
                return; // 不是新的apk下载任务，不进行接下来的操作
            }
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(query);
            // An empty cursor means the download entry no longer exists, and it is handled as a
            // failure.
            if (!cursor.moveToFirst()) {
                // 下载失败
                if (!showInstallPrompt) {
                    showToast(context, ResourceUtils.getStringResource(context, "download_fail_msg"));
                }
                cursor.close();
                context.unregisterReceiver(this);
                return;
            }

            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).replace("file://", "");
                final File file = new File(uri);
                verifyAndInstall((Activity) context, file);
            } else {
                // 下载失败
                if (!showInstallPrompt) {
                    showToast(context, ResourceUtils.getStringResource(context, "download_fail_msg"));
                }
            }
            cursor.close();
            context.unregisterReceiver(this);
        }
    }

    /**
     * 校验完整性，安装apk
     */
    private void verifyAndInstall(final Activity activity, final File file) {
        // Installation goes ahead only if the file exists and its MD5 equals the server's md5
        // value; otherwise the file is deleted so the next check downloads a fresh copy.
        String realMD5 = String.valueOf(updateInfo.get("md5"));
        if (file.exists() && checkMd5(file, realMD5)) {
            // With the prompt on, the same cancel, exit and non-cancelable rules as the download
            // dialog apply before installing.
            if (showInstallPrompt) {
                String installMessage = ResourceUtils.getStringResource(activity, "install_remind_msg");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setMessage(buildUpdateMessage(activity, installMessage));
                dialogBuilder.setNegativeButton(ResourceUtils.getStringResource(activity, "cancle"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (forceUpgrade) {
                            System.exit(0);
                        }
                    }
                });
                dialogBuilder.setPositiveButton(ResourceUtils.getStringResource(activity, "confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installApk(activity, file);
                    }
                });
                if (forceUpgrade) {
                    dialogBuilder.setCancelable(false);
                }
                dialogBuilder.create().show();
            } else {
                installApk(activity, file);
            }
        } else {
            if (!showInstallPrompt) {
                showToast(activity, ResourceUtils.getStringResource(activity, "apk_verify_fail_msg"));
            }
            file.delete();
        }
    }

    /**
     * 安装apk
     */
    private void installApk(Activity activity, File file) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(activity,
                    "tool.leiting.com.networkassisttool.FileProvider", file);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // setFlags replaces the whole flag set, so each branch ends up with exactly one flag.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(installIntent);
    }

    /**
     * 检查下载文件的MD5
     */
    private boolean checkMd5(File file, String realMD5) {
        String fileMD5 = FileMd5.md5OfFile(file);
        // The comparison is exact and case-sensitive, so the server value must use the same letter
        // case as FileMd5 produces.
        if (fileMD5.equals(realMD5)) {
            return true;
        }
        return false;
    }

    private void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
