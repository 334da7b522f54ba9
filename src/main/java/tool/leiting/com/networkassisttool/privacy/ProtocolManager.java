/*
 * Checks a remote protocol config and, when its version is newer than the one stored in
 * preferences, downloads the tips and privacy pages into the app's files/html folder.
 * checkProtocol fetches and parses the JSON on a LoadingTask, the callback compares versions on
 * the main thread, and downloadFiles fetches the pages on a plain worker thread. Only after every
 * download succeeds is the new version saved and the prompt flag reset, so a failed run is retried
 * on a later check.
 */
package tool.leiting.com.networkassisttool.privacy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tool.leiting.com.networkassisttool.base.Callback;
import tool.leiting.com.networkassisttool.base.LoadingTask;
import tool.leiting.com.networkassisttool.util.HttpUtils;
import tool.leiting.com.networkassisttool.util.PrefsUtils;

/**
 * @desc: 协议版本号更新，删除弹出提示的标识，让下次启动的时候弹出不同的协议。
 */
public class ProtocolManager {

    /**
     * The tag of this class's log lines.
     */
    private static final String log_tag = "com.example.net";
    /**
     * Preference key of the last version whose pages were all downloaded; when absent the stored
     * version reads as 0.1.
     */
    private static final String version_key = "protocol_version_key";
    private static final String protocol_url = "https://cfgsdk.example/protocols/net_protocols_20200805.json";

    private Map protocolMap;
    /**
     * Strong reference to the pending callback; LoadingTask keeps only a weak one, so without this
     * field the callback could be collected before the fetch returns.
     */
    private Callback callback;

    private ProtocolManager() {
    }

    /**
     * The holder class is loaded on first call, giving one lazily created instance without
     * locking.
     */
    public static ProtocolManager getInstance() {
        return SingletonHolder.instance;
    }

    public void checkProtocol(final Activity activity) {
        callback = new Callback<Map>() {
            @Override
            public void onResult(Map result) {
                // Released once the result arrives, leaving nothing pinned to the activity.
                callback = null;
                File file = activity.getFileStreamPath("html");// /data/data/包名/files/html
                if (file != null) {
                    if (result != null && !"error".equals(result.get("status"))) {
                        // Gson maps JSON numbers to Double, so the value goes through its text to
                        // a float, e.g. 1.0 becomes 1.0f; the response must carry a version key.
                        final float server_version = Float.valueOf(result.get("version").toString());
                        float local_version = (float) PrefsUtils.getPref(activity, version_key, Float.valueOf(0.1f));
                        if (!file.exists()) {
                            if (!file.mkdir()) {
                                Log.d(log_tag, "文件创建失败");
                                return;
                            }
                        }
                        String url_dir_path = file.getAbsolutePath();
                        Log.d(log_tag, "服务器协议版本：" + server_version + "，本地协议版本：" + local_version);
                        // Strictly greater: e.g. server 1.0 against the default 0.1 downloads,
                        // while equal versions skip.
                        if (server_version > local_version) {//有新版本
                            protocolMap = result;

                            String tips_url = String.valueOf(protocolMap.get("tips_url"));
                            String privacy_url = String.valueOf(protocolMap.get("privacy_url"));
                            // The name keeps its leading slash, e.g. ".../tips.html" gives
                            // "/tips.html", which File still resolves under the html folder; each
                            // URL must contain a slash.
                            String tips_file_name = tips_url.substring(tips_url.lastIndexOf("/"));
                            String privacy_file_name = privacy_url.substring(privacy_url.lastIndexOf("/"));
                            // Keys are local paths, so two URLs ending in the same file name
                            // collapse into one download.
                            Map<String, String> map = new HashMap<>();
                            map.put(new File(url_dir_path, tips_file_name).getAbsolutePath(), tips_url);
                            map.put(new File(url_dir_path, privacy_file_name).getAbsolutePath(), privacy_url);

                            downloadFiles(activity, map, new Callback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    if (result) {
                                        // Runs on the download thread, and only when every page
                                        // was saved.
                                        PrefsUtils.putPref(activity, version_key, Float.valueOf(server_version));
                                        PrefsUtils.putPrefIn(activity, "policy_exist_file", "policy_exist_type", Boolean.valueOf(false));
                                        Log.d(log_tag, "下载完成，设置本地的协议版本标识，并删除提示弹出的标识，让下次启动再弹出协议提示");
                                    }
                                }
                            });
                        } else {
                            Log.d(log_tag, "协议版本无需更新");
                        }

                    } else {
                        Log.d(log_tag, "检查协议更新失败");
                    }
                }

            }
        };
        new LoadingTask(callback) {
            @Override
            protected Object doInBackground(Object[] objects) {
                return fetchProtocol((String[]) objects);
            }

            protected Map fetchProtocol(String... params) {
                Map result = null;
                try {
                    String text = HttpUtils.fetchText(protocol_url, 3000);
                    Log.d(log_tag, "获取服务端协议版本json：" + text);
                    Gson gson = new Gson();
                    // Any fetch or parse failure leaves result null, which LoadingTask turns into
                    // an error map that the callback logs.
                    result = gson.fromJson(text, Map.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        }.execute(new String[0]);
    }


    private void downloadFiles(final Context context, final Map<String, String> urls, final Callback<Boolean> callback) {
        // An empty or null map returns without calling the callback, so no version is saved.
        if (urls == null || urls.size() <= 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 全部下载成功才返回 true，任一失败即停止并返回 false
                boolean allDownloaded = false;
                for (Map.Entry<String, String> entry : urls.entrySet()) {
                    try {
                        // Each key is the target path and each value the source URL; entries are
                        // visited in HashMap order.
                        String path = HttpUtils.downloadFile(entry.getKey(), entry.getValue(), 5000);
                        if (path != null) {
                            Log.d(log_tag, entry.getValue() + "：下载成功");
                            // allDownloaded ends up true only if every entry reached this point;
                            // the first failure stops the loop with false.
                            allDownloaded = true;
                        } else {
                            throw new Exception("下载失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(log_tag, entry.getValue() + "：下载失败");
                        allDownloaded = false;
                        break;
                    }
                }
                if (callback != null) {
                    // Called on this worker thread, not the main thread.
                    callback.onResult(allDownloaded);
                }
            }
        }).start();

    }


    private static class SingletonHolder {
        private static final ProtocolManager instance = new ProtocolManager();

    }
}
