/*
 * Runs a network check against game servers chosen from a popup menu and collects the output into
 * on-screen text, two log strings and an automatic report upload. Picking an entry (onSelected)
 * sorts its addresses into hosts to trace, file URLs to download and other URLs to request, and
 * sets startMode. The start button (startTest) copies those lists into working queues and asks the
 * presenter either to trace hosts or to ping a single URL. The presenter calls back through
 * showProgress/showMessage and onTraceFinished/onPingFinished. Downloads and requests then drain
 * their queues one at a time, and the chain ends in uploadLog.
 */
package tool.leiting.com.networkassisttool.view.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tool.leiting.com.networkassisttool.AssistApplication;
import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.base.Callback;
import tool.leiting.com.networkassisttool.bean.ChannelBean;
import tool.leiting.com.networkassisttool.bean.GamesBean;
import tool.leiting.com.networkassisttool.bean.ServerBean;
import tool.leiting.com.networkassisttool.bean.UploadBackBean;
import tool.leiting.com.networkassisttool.contract.GamesContract;
import tool.leiting.com.networkassisttool.presenter.GamePresenter;
import tool.leiting.com.networkassisttool.privacy.ReportApi;
import tool.leiting.com.networkassisttool.privacy.RetrofitClient;
import tool.leiting.com.networkassisttool.util.DeviceInfo;
import tool.leiting.com.networkassisttool.util.FileMd5;
import tool.leiting.com.networkassisttool.util.StoragePaths;
import tool.leiting.com.networkassisttool.util.ToastUtils;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.rx.BaseRxObserver;
import tool.leiting.com.networkassisttool.view.menu.GameFilterPopup;
import tool.leiting.com.networkassisttool.view.menu.OnFilterSelectListener;

/**
 * Acts as the view for GamePresenter and as the listener for both the buttons and the server
 * filter popup; all the queue and log fields below are only touched on the main thread, except
 * that uploadLog reads reportText on an io thread.
 */
public class GameTestActivity extends BaseActivity<GamePresenter> implements View.OnClickListener, GamesContract.GamesView, OnFilterSelectListener {

    private ScrollView scrollView;
    private TextView traceText;
    private Button saveButton;
    private ProgressBar progressBar;
    /**
     * Filled by onSelected; null until the first selection, in which case startTest leaves
     * traceTargets empty.
     */
    private List<ServerBean> parsedHosts;  // 完整的url二次解析出来的ip、端口
    /**
     * Entries whose URL passes isFileUrl; copied into downloadQueue on each start.
     */
    private List<ServerBean> fileServers;
    /**
     * Only filled for the 摩尔庄园 branch, so for other games requestQueue stays empty.
     */
    private List<ServerBean> otherServers;
    /**
     * Game, channel and server names joined with spaces, shown in the chooser and in the progress
     * message.
     */
    private String selectionLabel;
    private int serverCount;  // 待检测IP的服务器（url二次解析后我们包含的ip）

    /**
     * Created lazily on the first showGames call and reused afterwards.
     */
    private GameFilterPopup serverMenu = null;
    /**
     * Working copy of parsedHosts handed to the presenter; showMessage reads its first entry to
     * rewrite trace output.
     */
    private List<ServerBean> traceTargets = new ArrayList<>();
    //  服务器的ip或游戏后台的url
    private ServerBean selectedServer;

    /**
     * Everything shown on screen; saved as gamelog.txt.
     */
    private String logText = "\n";
    /**
     * Same stream as logText, but trace header lines keep the raw target address instead of the
     * "目的地址已到达" replacement; this is what gets uploaded and saved as report_gamelog.txt.
     */
    private String reportText = "\n";
    /**
     * Appended to on each trace start and never cleared in startTest, so it grows across runs
     * until the activity is recreated.
     */
    private String ipText = "";
    private List<ServerBean> downloadQueue = new ArrayList<>(); // 下载进度控制
    /**
     * Working queue of non-file URLs for requestServer; consumed from the head like downloadQueue.
     */
    private List<ServerBean> requestQueue = new ArrayList<>();

    private LinearLayout resultLayout;
    private TextView serverChooseText;
    private int startMode = -1; // 0 检测，1/2 下载或请求，-1 无地址
    /**
     * Time of the last accepted save click, used to reject repeats within 2000 ms.
     */
    private long lastClickTime = 0l;
    /**
     * Downloaded files are written here before their MD5 is computed.
     */
    private final String testDir = StoragePaths.rootDir + "test/";

    @Override
    public void afterViews() {
        // Binds the views, then registers the click handlers; the save button starts out GONE.
        progressBar = findViewById(R.id.progressBarTrace);
        saveButton = findViewById(R.id.save_btn);
        traceText = findViewById(R.id.traceroute_result_text);
        serverChooseText = findViewById(R.id.server_choose_txt);
        scrollView = findViewById(R.id.scroll_text);
        resultLayout = findViewById(R.id.result_layout);
        setTitleText(getString(R.string.game_test));
        traceText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Keeps the result view scrolled to the newest line: every append triggers
        // afterTextChanged, which scrolls the enclosing ScrollView to the bottom.
        traceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);  // 将ScrollView滚动到底
            }
        });
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.GONE);
        findViewById(R.id.start_test_btn).setOnClickListener(this);
        findViewById(R.id.choose_server_ly).setOnClickListener(this);
        RxPermissions rxPermissions = new RxPermissions(this);
        // Asks for the phone-state and storage permissions together; the combined result is false
        // unless every one is granted, and then the activity closes.
        rxPermissions.request(Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (!aBoolean)
                            finish();
                    }
                });
    }

    @Override
    public int getLayoutId() {
        return R.layout.game_test_activity;
    }

    @Override
    public void initViews() {
        // The presenter gets this activity as its view, so its callbacks land in the GamesView
        // methods below.
        presenter = new GamePresenter(context, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_server_ly:
                // The dialog message is set here, and loadGames later hands the list to showGames.
                progressDialog.setMessage(getString(R.string.downloading_patch));
                presenter.loadGames();
                break;
            case R.id.save_btn:
                // A click is rejected when isTimeout returns false; lastClickTime is only updated
                // on an accepted click, so rejected taps do not extend the wait.
                if (!ToolUtils.isTimeout(lastClickTime, 2000)) {
                    ToastUtils.showText(getString(R.string.no_double_click));
                    break;
                }
                lastClickTime = System.currentTimeMillis();
                // ipText goes to internal storage, while the two logs go through the
                // permission-checked save.
                ToolUtils.writeInternalFile(getApplicationContext(), "ip.txt", ipText);
                ToolUtils.saveLogWithPermission(this, "test", "gamelog.txt", logText);
                ToolUtils.saveLogWithPermission(this, "test", "report_gamelog.txt", reportText);
                break;
            case R.id.start_test_btn:
                startTest(startMode);
                break;
            default:
                break;
        }
    }

    /**
     * Entry point of a run; mode comes from the value onSelected stored in startMode.
     */
    public void startTest(int mode) {
        // The queues are refilled from the selection lists on every start because downloads and
        // requests remove entries as they finish; without this, a second run would find them
        // empty.
        replaceTraceList(parsedHosts);
        replaceDownloadList(fileServers);
        replaceRequestList(otherServers);
        // Both logs start empty here, even though their fields start as "\n".
        logText = "";
        reportText = "";
        traceText.setText("");
        switch (mode) {
            // Mode 0 traces the hosts; onTraceFinished then decides which downloads and requests
            // follow.
            case 0:
                progressDialog.setMessage("正在检测" + selectionLabel);
                hideKeyboard(this);
                presenter.traceServers(traceTargets);
                break;
            // Modes 1 and 2 ping the single selectedServer URL, with the boolean telling the
            // presenter whether it is a file URL; onPingFinished follows in both cases.
            case 1:
                progressDialog.setMessage("正在连接服务器...");
                presenter.pingServer(selectedServer.getServerIp(), true);
                break;
            case 2:
                progressDialog.setMessage("正在连接服务器...");
                presenter.pingServer(selectedServer.getServerIp(), false);
                break;
            // startMode is -1 before any selection and when the chosen server has no address.
            default:
                ToastUtils.showText("服务器地址为空");
                break;
        }
    }

    /**
     * Replaces the contents of traceTargets with list; a null or empty list just leaves it empty.
     * The field object itself is kept, so the reference already passed to the presenter stays
     * valid.
     */
    public void replaceTraceList(List<ServerBean> list) {
        if (traceTargets != null && !traceTargets.isEmpty()) {
            traceTargets.clear();
        }
        if (null != list && !list.isEmpty()) {
            for (ServerBean item : list) {
                traceTargets.add(item);
            }
        }
    }

    /**
     * Same clear-and-copy as replaceTraceList, for the download queue.
     */
    public void replaceDownloadList(List<ServerBean> list) {
        if (downloadQueue != null && !downloadQueue.isEmpty()) {
            downloadQueue.clear();
        }
        if (null != list && !list.isEmpty()) {
            for (ServerBean item : list) {
                downloadQueue.add(item);
            }
        }
    }

    /**
     * Same clear-and-copy, for the request queue.
     */
    public void replaceRequestList(List<ServerBean> list) {
        if (requestQueue != null && !requestQueue.isEmpty()) {
            requestQueue.clear();
        }
        if (null != list && !list.isEmpty()) {
            for (ServerBean item : list) {
                requestQueue.add(item);
            }
        }
    }

    @Override
    public void onSelected(GamesBean game, ChannelBean channel, ServerBean server) {
        String url;
        selectionLabel = game.getName() + " " + channel.getChannelName() + " " + server.getServerName();
        serverChooseText.setText(selectionLabel);
        parsedHosts = new ArrayList<ServerBean>();
        fileServers = new ArrayList<ServerBean>();
        otherServers = new ArrayList<ServerBean>();
        // Platform entries are full URLs. Each one is traced by host, and file URLs are also
        // downloaded. "全部检测" expands to every server of the channel.
        if ("平台".equals(game.getName())) {
            if ("全部检测".equals(server.getServerName())) {
                for (ServerBean item : channel.getServerlist()) {  // 所有渠道服的服务器
                    url = item.getServerIp().trim();
                    // 判断URL是否是下载文件
                    if (isFileUrl(url)) {
                        fileServers.add(item);
                    }
                    try {
                        String host = new URL(url).getHost();
                        ServerBean temp = new ServerBean();
                        temp.setServerName(item.getServerName());
                        temp.setServerIp(host);
                        parsedHosts.add(temp);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                url = server.getServerIp().trim();
                // 判断URL是否是下载文件
                if (isFileUrl(url)) {
                    fileServers.add(server);
                }
                try {
                    String host = new URL(url).getHost();
                    ServerBean temp = new ServerBean();
                    temp.setServerName(server.getServerName());
                    temp.setServerIp(host);
                    parsedHosts.add(temp);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            serverCount = parsedHosts.size();
            startMode = 0;
        } else if ("摩尔庄园".equals(game.getName())) {
            if ("全部检测".equals(server.getServerName())) {
                for (ServerBean item : channel.getServerlist()) {  // 所有渠道服的服务器
                    url = item.getServerIp().trim();
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    // 判断URL是否是下载文件
                    if (isFileUrl(url)) {
                        fileServers.add(item);
                    }else{
                        otherServers.add(item);
                    }
                    try {
                        String host = new URL(url).getHost();
                        ServerBean temp = new ServerBean();
                        temp.setServerName(item.getServerName());
                        temp.setServerIp(host);
                        parsedHosts.add(temp);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                url = server.getServerIp().trim();
                // 判断URL是否是下载文件
                if (isFileUrl(url)) {
                    fileServers.add(server);
                }else {
                    otherServers.add(server);
                }
                try {
                    String host = new URL(url).getHost();
                    ServerBean temp = new ServerBean();
                    temp.setServerName(server.getServerName());
                    temp.setServerIp(host);
                    parsedHosts.add(temp);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            serverCount = parsedHosts.size();
            startMode = 0;
        } else {
            // Other games store either one URL containing "/" or a comma-separated list of
            // addresses.
            selectedServer = new ServerBean();
            url = server.getServerIp();
            if (url != null) {
                if (url.contains("/")) {
                    // 判断是否包含http头部，如果没有则补全
                    if (!url.contains("://")) {
                        url = "https://" + url;
                    }
                    // 判断URL是否是下载文件
                    if (isFileUrl(url)) {
                        startMode = 1;
                    } else {
                        startMode = 2;
                    }
                    selectedServer.setServerName(server.getServerName());
                    selectedServer.setServerIp(url);
                } else {
                    String[] serverIps = url.split(",");
                    for (int i = 0; i < serverIps.length; i++) {
                        String ip = serverIps[i];
                        if(ToolUtils.containsIp(ip)){
                            ip=ip.replace(":","/");
                        }
                        ServerBean temp = new ServerBean();
                        temp.setServerName(server.getServerName());
                        temp.setServerIp(ip.trim());
                        parsedHosts.add(temp);
                    }
                    serverCount = parsedHosts.size();
                    startMode = 0;
                }
            } else {
                startMode = -1;
            }
        }
    }

    /**
     * 判断URL是否是下载文件
     */
    public boolean isFileUrl(String url) {
        // Pure suffix match on the whole string, case-sensitive. "a/list.json" is true, but
        // "a/list.json?v=1" and "a/LIST.JSON" are false.
        if (url.endsWith(".dis") || url.endsWith(".manifest") || url.endsWith(".json") || url.endsWith(".txt")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showLoading() {
        // Guarded so repeated show/hide calls from the presenter do not reopen or double-dismiss
        // the dialog.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showError(String result) {
        // Closes the dialog before the toast so the error stays visible.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ToastUtils.showText(result);
    }

    @Override
    public void showProgress(String result) {
        // Progress text goes unchanged to the screen and to both logs.
        traceText.append(result);
        logText += result;
        reportText += result;
    }

    @Override
    public void showMessage(String result) {
        String reportLine;
        if (result.startsWith("开始 Traceroute")) {
            // Records which target a trace started for, using the ServerBean's string form.
            ipText = ipText + traceTargets.get(0) + "\r\n";
        }
        if (traceTargets.size() > 0) {
            String url = traceTargets.get(0).getServerIp();
            if (result.contains("开始 Traceroute")) {
                reportLine = result.replace("\n", " " + (url.contains("/") ? url.replace("/", ":") : url)) + "\n";
            } else {
                reportLine = result;
            }
            // Only the part before the first "/" is matched, so a port suffix does not keep the
            // destination from being recognised.
            if (url.contains("/")) {
                url = url.substring(0, url.indexOf("/"));
            }
            if (result.contains(url)) {
                result = result.replace(url, "目的地址已到达");
            }
        } else {
            reportLine = result;
        }

        traceText.append(result);
        logText += result;
        reportText += reportLine;
    }

    @Override
    public void onPingFinished() {
        downloadServerFile(selectedServer, new Callback() {
            @Override
            public void onResult(Object object) {
                uploadLog();
            }
        });
    }

    @Override
    public void onTraceFinished() {
        if (downloadQueue.isEmpty() && requestQueue.isEmpty()) {
            progressDialog.dismiss();
            uploadLog();
        } else if (requestQueue.isEmpty()) {
            downloadServerFile(downloadQueue.get(0), new Callback() {
                @Override
                public void onResult(Object object) {
                    uploadLog();
                }
            });
        } else if (downloadQueue.isEmpty()) {
            requestServer(requestQueue.get(0));
        } else {
            downloadServerFile(downloadQueue.get(0), new Callback() {
                @Override
                public void onResult(Object object) {
                    requestServer(requestQueue.get(0));
                }
            });
        }
    }

    @Override
    public void showGames(List<GamesBean> gamesList) {
        if (serverMenu == null) {
            serverMenu = new GameFilterPopup(this, gamesList);
            serverMenu.setSelectListener(this);
            showMenuDropDown();
            serverMenu.setOutsideTouchable(false);
        } else if (serverMenu != null && serverMenu.isShowing()) {
            serverMenu.dismiss();
        } else {
            showMenuDropDown();
        }
    }

    public void showMenuDropDown() {
        if (serverMenu != null && resultLayout != null) {
            // On Android N and later the popup is sized to fill from the bottom of resultLayout to
            // the bottom of the screen. For example, a 1920-pixel display with the layout ending
            // at 600 gives 1320.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) { // 弹窗高度设为布局底部到屏幕底部的距离
                Rect visibleRect = new Rect();
                resultLayout.getGlobalVisibleRect(visibleRect);
                int height = resultLayout.getResources().getDisplayMetrics().heightPixels - visibleRect.bottom;
                serverMenu.setHeight(height);
                serverMenu.showAsDropDown(resultLayout, 0, 0);
            }else{
                serverMenu.showAsDropDown(resultLayout, 0, 0);
            }
        }
    }

    /**
     * Requests the URL at the head of requestQueue, appends the outcome, pops the head and calls
     * itself for the next entry until the queue is empty, then uploads. Without a network it only
     * logs the failure, and the chain and upload stop there.
     */
    public void requestServer(ServerBean serverBean) {
        final String serverUrl = serverBean.getServerIp();
        String start = "\n开始请求:" + serverBean.getServerName() + "\n";
        traceText.append(start);
        logText += start;
        reportText += start;
        if (!DeviceInfo.isNetworkAvailable(AssistApplication.appContext)) {
            traceText.append("客户端网络异常，请求失败~");
            logText += "客户端网络异常，请求失败~";
            reportText += "客户端网络异常，请求失败~";
            progressDialog.dismiss();
        } else {
            progressDialog.setMessage("正在请求...");
            progressBar.setVisibility(View.VISIBLE);
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    try {
                        // The Retrofit call runs synchronously on the io thread. Any exception is
                        // turned into a "请求失败" item rather than an error, so the success consumer
                        // normally handles both outcomes.
                        if (RetrofitClient.getRetrofit().create(ReportApi.class).fetchUrl(serverUrl).execute().isSuccessful()) {
                            emitter.onNext("请求成功");
                        } else {
                            emitter.onNext("请求失败");
                        }
                    } catch (Exception e) {
                        emitter.onNext("请求失败");
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String str) throws Exception {
                    traceText.append(str);
                    logText += str;
                    reportText += str;
                    progressDialog.dismiss();
                    progressBar.setVisibility(View.INVISIBLE);
                    // Removing the head before looking at the queue again is what moves the chain
                    // forward; without it, the same server would be requested forever.
                    if (requestQueue.size() >= 1) {
                        requestQueue.remove(0);
                    }
                    if (requestQueue.size() != 0) {
                        requestServer(requestQueue.get(0));
                    } else {
                        uploadLog();
                    }
                }
            }, new Consumer<Throwable>() {    // 失败
                @Override
                public void accept(Throwable throwable) throws Exception {
                    progressDialog.dismiss();
                    progressBar.setVisibility(View.INVISIBLE);
                    traceText.append("请求失败");
                    logText += "请求失败";
                    reportText += "请求失败";
                    // This path does not pop the head, so the next call requests the same entry
                    // again.
                    if (requestQueue.size() != 0) {
                        requestServer(requestQueue.get(0));
                    } else {
                        uploadLog();
                    }
                }
            });
        }
    }

    /**
     * Downloads serverBean's URL into testDir, reports its size-free MD5, then moves on through
     * downloadQueue. The callback runs once the queue is empty. Both success and failure pop the
     * head, so one failed file does not stop the chain. Without a network the callback is never
     * called.
     */
    public void downloadServerFile(final ServerBean serverBean, final Callback callback) {
        final String serverUrl = serverBean.getServerIp();
        String start = "\n开始下载:" + serverBean.getServerName() + "\n";
        traceText.append(start);
        logText += start;
        reportText += start;
        if (!DeviceInfo.isNetworkAvailable(AssistApplication.appContext)) {
            traceText.append("网络异常，下载失败~");
            logText += "网络异常，下载失败~";
            reportText += "网络异常，下载失败~";
            progressDialog.dismiss();
        } else {
            progressDialog.setMessage("正在下载服务器文件...");
            progressBar.setVisibility(View.VISIBLE);
            Observable.create(new ObservableOnSubscribe<Long>() {
                @Override
                public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                    InputStream stream = null;
                    FileOutputStream output = null;
                    try {
                        File path = new File(testDir);
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        // 创建目标文件
                        File file = new File(path, new File(new URL(serverUrl).getFile()).getName());
                        URL url = new URL(serverUrl);
                        URLConnection conn = url.openConnection();
                        conn.connect();
                        conn.getContentLength();
                        stream = new BufferedInputStream(url.openStream());
                        output = new FileOutputStream(file);
                        long totalRead = 0;
                        byte[] bytes = new byte[1024];
                        int count;
                        // Copies in 1024-byte chunks and counts the bytes. The total is the only
                        // item emitted before onComplete.
                        while ((count = stream.read(bytes)) != -1) {
                            totalRead += count;
                            output.write(bytes, 0, count);
                        }
                        output.flush();
                        output.close();
                        stream.close();
                        emitter.onNext(totalRead);
                        emitter.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        emitter.onError(e);
                    } finally {
                        // The streams are closed again in finally so they are released on the
                        // error path too; closing an already-closed stream here is harmless.
                        try {
                            if (output != null) {
                                output.close();
                            }
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long result) throws Exception {
                    // The MD5 is read from the same path the download wrote to, rebuilt from the
                    // URL, and is computed on the main thread.
                    String md5 = "下载完成，包体MD5：" + FileMd5.md5OfFile(new File(new File(testDir), new File(new URL(serverUrl).getFile()).getName())) + "\n";
                    traceText.append(md5);
                    logText += md5;
                    reportText += md5;
                    progressDialog.dismiss();
                    progressBar.setVisibility(View.INVISIBLE);
                    // The file is deleted by name on a separate thread, started only after the MD5
                    // has been read.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ToolUtils.deleteFile(new File(new URL(serverUrl).getFile()).getName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // In the ping path the queue is empty, so nothing is removed and the callback
                    // runs at once.
                    if (downloadQueue.size() >= 1) {
                        downloadQueue.remove(0);
                    }
                    if (downloadQueue.size() != 0) {
                        downloadServerFile(downloadQueue.get(0), callback);
                    } else {
                        callback.onResult(null);
                    }
                }
            }, new Consumer<Throwable>() {    // 失败
                @Override
                public void accept(Throwable throwable) throws Exception {
                    progressDialog.dismiss();
                    progressBar.setVisibility(View.INVISIBLE);
                    traceText.append("下载失败");
                    logText += "下载失败";
                    reportText += "下载失败";
                    if (downloadQueue.size() >= 1) {
                        downloadQueue.remove(0);
                    }
                    if (downloadQueue.size() != 0) {
                        downloadServerFile(downloadQueue.get(0), callback);
                    } else {
                        callback.onResult(null);
                    }
                }
            });
        }
    }

    /**
     * Closes the popup and the dialog so neither window stays attached to the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serverMenu != null && serverMenu.isShowing()) {
            serverMenu.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the report from reportText under a random name and uploads it. Building, stripping
     * and the network call run on io threads, and the result is handled on the main thread. Only a
     * ret of "0" triggers a local copy through saveLog.
     */
    public void uploadLog() {
        final String reportName = ToolUtils.generateRandomCode();
        Observable.create(new ObservableOnSubscribe<String>() {  // 生成报告字符串并上传
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String report = ToolUtils.buildReport(reportName, reportText);
                // Drops the first and last character of the built report before sending, so
                // buildReport must return at least two characters.
                String json = report.substring(1, report.length() - 1);
                emitter.onNext(json);
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<UploadBackBean>>() {
            @Override
            public ObservableSource<UploadBackBean> apply(String s) throws Exception {
                return RetrofitClient.getRetrofit().create(ReportApi.class).uploadLog(s);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseRxObserver<UploadBackBean>() {
            @Override
            public void onSuccess(UploadBackBean result) {
                if ("0".equals(result.getRet())) {
                    // The same reportName is reused, so the saved file name matches the uploaded
                    // report.
                    saveLog(reportName);
                    Log.d("com.leiting.net", "自动上传成功");
                } else {
                    Log.d("com.leiting.net", "自动上传失败");
                }
            }

            @Override
            public void onFailure(String error) {
                Log.d("com.leiting.net", "自动上传失败");
            }
        });
    }

    private void saveLog(String reportName) {
        // "HH" is the 24-hour clock, so morning and evening times give different file names. The
        // colons in it also become part of the file name.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        // The report is rebuilt from the current reportText rather than reusing the uploaded
        // string. The file is written under "log" as reportName, "_", the formatted time and
        // ".txt".
        String report = ToolUtils.buildReport(reportName, reportText);
        ToolUtils.saveLogWithPermission(this, "log", reportName + "_" + date + ".txt", report);
    }
}
