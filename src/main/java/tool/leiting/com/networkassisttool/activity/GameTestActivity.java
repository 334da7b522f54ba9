/*
 * Runs network checks against game servers picked from a list fetched from a remote service:
 * traceroute diagnosis of hosts, a shell ping of a URL's host, and file downloads. All output goes
 * to an on-screen log that can be saved. Choosing the server area fetches, decrypts and parses the
 * game list into a popup, and onServerSelected then fills hostList and serverIps and sets
 * startMode. Starting a test queues those into pendingIps and pendingUrls. Diagnosis works through
 * pendingIps one host at a time via the listener callbacks, then hands over to a chain of
 * DownloadTask runs over pendingUrls, with resultText and logText receiving the same output lines.
 */
package tool.leiting.com.networkassisttool.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.netease.LDNetDiagnoService.LDNetDiagnoListener;
import com.netease.LDNetDiagnoService.LDNetDiagnoService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import retrofit2.Response;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.network.ApiService;
import tool.leiting.com.networkassisttool.network.RetrofitClient;
import tool.leiting.com.networkassisttool.bean.ChannelBean;
import tool.leiting.com.networkassisttool.bean.ChannelBean.ServerBean;
import tool.leiting.com.networkassisttool.bean.GamesBean;
import tool.leiting.com.networkassisttool.utils.AppPaths;
import tool.leiting.com.networkassisttool.utils.AppUtils;
import tool.leiting.com.networkassisttool.utils.StringUtils;
import tool.leiting.com.networkassisttool.utils.ToastUtils;
import tool.leiting.com.networkassisttool.menu.ServerPopupWindow;
import tool.leiting.com.networkassisttool.menu.ServerSelectListener;

public class GameTestActivity extends Activity implements View.OnClickListener, LDNetDiagnoListener, ServerSelectListener {

    private TextView serverText;
    private TextView resultText;
    private TextView titleText;
    private Button saveButton;
    /**
     * Parameters of the diagnosis in progress; onLogUpdated reads its "address" entry to record
     * which host a traceroute belongs to.
     */
    private HashMap<String, String> params;
    private String serverUrl;
    private ServerPopupWindow serverPopup = null;
    private ProgressDialog progressDialog;
    private LinearLayout resultLayout;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private LDNetDiagnoService diagnoService;
    /**
     * Label of the current selection, passed as "server" to each diagnosis and printed when a
     * download starts; "所有服务器" when a whole channel is checked.
     */
    private String serverName;
    /**
     * Downloadable addresses from the last platform selection, queued into pendingUrls by
     * startTest; a non-platform selection leaves it empty.
     */
    private List<String> serverIps;
    /**
     * Total used in the "n /total" progress text, fixed when a server is selected.
     */
    private int serverCount;
    /**
     * Hosts still to diagnose; the head is the one in progress and is removed only once its
     * diagnosis succeeds.
     */
    private List<String> pendingIps = new ArrayList<>();
    /**
     * Receives every line appended to resultText, so the saved gamelog.txt matches the screen.
     */
    private String logText = "\n"; //网络诊断日志
    /**
     * One traced address per line, added in onLogUpdated and saved as ip.txt.
     */
    private String ipLog = "";//ip日志
    /**
     * Addresses still to download; the head is the one in progress and onDownloadFinished removes
     * it before starting the next.
     */
    private List<String> pendingUrls = new ArrayList<>();
    /**
     * Stays -1 until a selection yields something to test, and startTest then only shows the
     * empty-address toast.
     */
    private int startMode = -1;//0diagnose 1:downloadable ping 2:unDownloaded ping
    /**
     * Time of the last accepted save, used to reject a second save within two seconds.
     */
    private long lastClickTime = 0;
    /**
     * The server list and ping subscriptions, released in onDestroy so no callback reaches a
     * destroyed screen.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView adds the content; its layout
        // can only be set after that.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.game_test_activity);
        // 设置标题栏
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_save);
        initViews();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBarTrace);
        saveButton = (Button) findViewById(R.id.save_btn);
        resultText = (TextView) findViewById(R.id.traceroute_result_text);
        titleText = (TextView) findViewById(R.id.title_text);
        serverText = (TextView) findViewById(R.id.server_choose_txt);
        scrollView = (ScrollView) findViewById(R.id.scroll_text);
        resultLayout = (LinearLayout) findViewById(R.id.result_layout);
        // Not cancelable by touch or back, so the dialog closes only when a test step ends or the
        // screen is destroyed.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        titleText.setText(getString(R.string.game_test));
        resultText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Keeps the newest output in view: every change to resultText scrolls the enclosing
        // ScrollView to its bottom.
        resultText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        saveButton.setOnClickListener(this);
        findViewById(R.id.back_img).setOnClickListener(this);
        findViewById(R.id.start_test_btn).setOnClickListener(this);
        findViewById(R.id.choose_server_ly).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.start_test_btn:
                startTest(startMode);
                break;
            case R.id.save_btn:
                // lastClickTime is updated only when a save goes through, so the two seconds count
                // from the last accepted save, not the last tap.
                if (AppUtils.isClickIntervalPassed(lastClickTime, 2000)) {
                    lastClickTime = System.currentTimeMillis();
                    AppUtils.saveToInternalFile(getApplicationContext(), "ip.txt", ipLog);
                    AppUtils.saveLogFile(this, "test", "gamelog.txt", logText);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_double_click), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.choose_server_ly:
                // Each tap fetches the list again; the result either opens the popup or toggles
                // it.
                loadServerList();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the server list on the io scheduler, turns it into GamesBean objects, and shows or
     * toggles the popup on the main thread. The request, decryption or parsing failing all end in
     * the same error toast.
     */
    private void loadServerList() {
        subscriptions.add(Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        try {
                            ApiService apiService = RetrofitClient.getRetrofit().create(ApiService.class);
                            // A blocking execute() is usable here because subscribeOn moves this
                            // work off the main thread.
                            Response<ResponseBody> response = apiService.fetch("https://update.example/tool/assistant_init.dis").execute();
                            if (response.isSuccessful()) {
                                emitter.onNext(new String(response.body().bytes()));
                            } else {
                                // A non-success reply carries no message, so only the error toast
                                // shows it.
                                emitter.onError(new Throwable());
                            }
                        } catch (Exception e) {
                            emitter.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .map(new Function<String, List<GamesBean>>() {
                    @Override
                    public List<GamesBean> apply(String s) throws Exception {
                        List<GamesBean> gamesBeans = new ArrayList<>();
                        // The trimmed body is decrypted with a fixed key before it can be read as
                        // a JSON array; each element is converted to a GamesBean on its own.
                        String jsonStr = StringUtils.decrypt(s.trim(), "#assistantapp#");
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            GamesBean gamesBean = new Gson().fromJson(jsonArray.get(i).toString(), GamesBean.class);
                            gamesBeans.add(gamesBean);
                        }
                        return gamesBeans;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GamesBean>>() {
                    @Override
                    public void accept(List<GamesBean> gamesBeans) throws Exception {
                        // The popup is built once with the list from the first fetch; later
                        // fetches only close it if it is showing, or show it again.
                        if (serverPopup == null) {
                            serverPopup = new ServerPopupWindow(GameTestActivity.this, gamesBeans);
                            serverPopup.setServerSelectListener(GameTestActivity.this);
                            serverPopup.showAsDropDown(resultLayout, 0, 0);
                            serverPopup.setOutsideTouchable(false);
                        } else if (serverPopup != null && serverPopup.isShowing()) {
                            serverPopup.dismiss();
                        } else {
                            serverPopup.showAsDropDown(resultLayout, 0, 0);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.show(GameTestActivity.this, "服务器列表获取失败");
                    }
                }));
    }

    /**
     * Diagnoses the head of pendingIps, so the queue must not be empty. The service reports back
     * through onLogUpdated, onDataSuccessfully and onDataFailed, which decide whether another host
     * follows.
     */
    private void startDiagnosis() {
        // With serverCount 3 and 3 hosts pending this reads 1 /3; after one succeeds and is
        // removed, 2 /3.
        progressDialog.setMessage("正在检测第" + (serverCount - pendingIps.size() + 1) + " /" + serverCount + "个服务器\r\n");

        AppUtils.prepareDiagnosis(this);

        // Disabled while a host is traced and enabled again by either result callback, so a save
        // can't catch half a run.
        saveButton.setEnabled(false);
        params = new HashMap<>();
        params.put("server", serverName);
        params.put("address", pendingIps.get(0));
        // A new service is built for each host because the params carry that host's address.
        diagnoService = new LDNetDiagnoService(getApplicationContext(), params);
        diagnoService.setIfUseJNICTrace(true);
        diagnoService.execute();
        diagnoService.setNetDiagnolistener(GameTestActivity.this);
    }

    //执行并获取PING的结果
    public void runPing(final String urlStr, final boolean isDownloadable) {
        // Pings the host part of urlStr on the io scheduler and streams the output to the log on
        // the main thread. Success may chain a download of urlStr; any error closes the dialog and
        // shows the message.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                DataOutputStream os = null;
                BufferedReader reader = null;
                BufferedReader br = null;
                Process process = null;
                try {
                    URL url = new URL(urlStr);
                    // Four echo requests with a five-second overall deadline, so one host cannot
                    // hold the run for long.
                    String cmd = "ping -c 4 -w 5 " + url.getHost();
                    process = Runtime.getRuntime().exec(cmd);
                    InputStream in = process.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    String log;
                    while ((log = reader.readLine()) != null) {
                        // Each output line is emitted as it is read, so the log grows while ping
                        // is still running.
                        e.onNext(log + "\r\n");
                    }
                    // The exit status, not the printed lines, decides between the failure and
                    // success messages.
                    int status = process.waitFor();
                    if (status != 0) {
                        e.onNext("服务器Ping失败\r\n");
                    } else {
                        e.onNext("服务器Ping成功\r\n");
                    }
                    e.onComplete();
                } catch (MalformedURLException e1) {
                    e.onError(new Throwable(e1.getMessage()));
                } catch (IOException e2) {
                    e.onError(new Throwable(e2.getMessage()));
                } catch (InterruptedException e3) {
                    e.onError(new Throwable(e3.getMessage()));
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                    // The process is destroyed even after an error so no ping is left running.
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Registered with subscriptions so onDestroy stops output from reaching a closed
                // screen.
                subscriptions.add(d);
            }

            @Override
            public void onNext(String s) {
                appendLog(s);
            }

            public void appendLog(String s) {
                resultText.append(s);
                logText += s;
            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                ToastUtils.show(GameTestActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {
                // Only a downloadable URL in mode 1 goes on to a download, and that task closes
                // the dialog when it finishes.
                if (isDownloadable) {
                    new DownloadTask(urlStr, AppPaths.BASE_PATH + "test/").execute(new String[]{urlStr});
                } else {
                    progressDialog.dismiss(); //不可下载就关闭进度框按钮
                }
                saveButton.setEnabled(true);
            }
        });
    }

    /**
     * Queues the hosts and URLs of the current selection, then starts the mode chosen in
     * onServerSelected. Mode 0 runs diagnosis first and downloads afterwards; modes 1 and 2 ping
     * serverUrl directly.
     */
    public void startTest(int mode) {
        // Appends rather than replaces, so whatever a previous run left queued is still ahead of
        // the new entries.
        addPendingIps(hostList);
        addPendingUrls(serverIps);//将每个区服IP放置到列表容器
        switch (mode) {
            case 0:
                progressDialog.show();
                startDiagnosis();
                break;
            case 1:
                progressDialog.setMessage("正在连接服务器...");
                progressDialog.show();
                runPing(serverUrl, true);
                break;
            case 2:
                progressDialog.setMessage("正在连接服务器...");
                progressDialog.show();
                runPing(serverUrl, false);
                break;
            default:
                ToastUtils.show(this, "服务器地址为空");
        }
    }

    /**
     * 进行服务器Trace
     */
    public List<String> hostList;

    /**
     * 添加每次服务器对应的IP
     *
     * @param pendingIps
     */
    public void addPendingIps(List<String> pendingIps) {
        // A null or empty list adds nothing, which happens before any server is selected.
        if (pendingIps == null || pendingIps.isEmpty()) {
            return;
        }
        for (String ip : pendingIps) {
            this.pendingIps.add(ip);
        }
    }

    /**
     * 添加每次服务器对应的URL
     *
     * @param urls
     */
    public void addPendingUrls(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        for (String url : urls) {
            this.pendingUrls.add(url);
        }
    }

    //平台平台,全部检测
    @Override
    public void onServerSelected(GamesBean game, ChannelBean channelBean, ServerBean serverBean) {
        // Rebuilds hostList and serverIps and sets serverName, serverCount and startMode for the
        // next start; nothing runs until the start button is pressed.
        serverText.setText(game.getName() + " " + channelBean.getChannelName() + " " + serverBean.getServerName());
        hostList = new ArrayList<>();
        serverIps = new ArrayList<>();
        // The "平台" game is treated as a list of full URLs: every host is traced, and those ending
        // in a downloadable suffix are downloaded too.
        if ("平台".equals(game.getName())) {
            if ("全部检测".equals(serverBean.getServerName())) {
                // "全部检测" selects every server of the channel, so the run covers the whole list.
                for (ServerBean bean : channelBean.getServerlist()) {
                    String url = bean.getServerIp().trim();
                    if (isDownloadable(url)) {
                        serverIps.add(url);
                    }
                    try {
                        URL hostUrl = new URL(url);
                        String host = hostUrl.getHost();
                        // A URL without a scheme throws here and is skipped for tracing, but may
                        // still have been queued for download above.
                        hostList.add(host);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                serverName = "所有服务器";
            } else {
                String url = serverBean.getServerIp().trim();
                if (isDownloadable(url)) {
                    serverIps.add(url);
                }

                try {
                    URL host = new URL(url);
                    String serverHost = host.getHost();
                    hostList.add(serverHost);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                serverName = serverBean.getServerName();
            }
            // Fixed here and used as the total in the "n /total" progress text. With no host to
            // trace (an address without a scheme), start reports the address as empty.
            serverCount = hostList.size();
            startMode = hostList.isEmpty() ? -1 : 0;
        } else {
            // Other games give either an address with a path, which is pinged, or comma-separated
            // hosts, which are traced.
            serverUrl = serverBean.getServerIp();
            serverName = serverBean.getServerName();
            if (serverUrl != null) {
                if (serverUrl.contains("/")) {
                    if (!serverUrl.contains("://")) {
                        serverUrl = "https://" + serverUrl;
                    }
                    if (isDownloadable(serverUrl)) {
                        startMode = 1;
                    } else {
                        startMode = 2;
                    }
                } else {
                    // Two comma-separated entries give two hosts and serverCount 2; each is
                    // converted first when AppUtils says it needs it, then trimmed.
                    String[] ips = serverUrl.split(",");
                    for (int i = 0; i < ips.length; i++) {
                        String ip = ips[i];
                        if (AppUtils.needsConversion(ip)) {
                            ip = AppUtils.convertAddress(ip);
                        }
                        hostList.add(ip.trim());
                    }
                    serverCount = hostList.size();
                    startMode = 0;
                }
            } else {
                startMode = -1;
            }
        }
    }

    //判断地址是否为可下载的文件
    public boolean isDownloadable(String url) {
        // Matched case-sensitively against the end of the whole string, so a URL with a query
        // string after the file name does not count.
        return url.endsWith(".dis") || url.endsWith(".manifest") || url.endsWith(".json") || url.endsWith(".txt");
    }

    /**
     * Raw AsyncTask that downloads one URL into the test folder, logs the outcome, and starts the
     * next queued download if one remains.
     */
    class DownloadTask extends AsyncTask {

        private String downloadUrl = null;
        private String savePath = null;
        private FileDescriptor fileDescriptor;

        public DownloadTask(String downloadUrl, String savePath) {
            this.downloadUrl = downloadUrl;
            this.savePath = savePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download, so the start line reaches both the
            // screen and logText.
            String msg = "开始下载:" + serverName + "\n";
            resultText.append(msg);
            logText += msg;
            progressDialog.setMessage("正在下载服务器文件...");
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Progress values are only passed up; nothing on screen reflects the percentage.
            String[] progresses = (String[]) values;
            super.onProgressUpdate(progresses);
        }

        //复写成功方法，下载成功后，调用
        @Override
        protected void onPostExecute(Object o) {
            onDownloadFinished((Long) o);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute receives a String[] as its varargs array, so the cast back to String[]
            // holds.
            return downloadFile((String[]) objects);
        }

        /**
         * Handles a finished download on the main thread: writes the outcome, hides the progress
         * UI, advances the pendingUrls queue, and deletes a file by name off the main thread.
         */
        protected void onDownloadFinished(Long result) {
            super.onPostExecute(result);

            // downloadFile gives null for a failed download.
            String outcome = result == null ? "下载服务器补丁包失败\n" : "下载服务器补丁包完成\n";
            resultText.append(outcome);
            logText += outcome;

            progressDialog.dismiss();
            progressBar.setVisibility(View.INVISIBLE);
            // The finished URL is the head, since every task is started with pendingUrls.get(0),
            // except the one from runPing, which runs with an empty queue.
            if (pendingUrls.size() >= 1) {
                pendingUrls.remove(0);
            }

            // Starting the next task here keeps downloads strictly one after another.
            if (pendingUrls.size() != 0) {
                new DownloadTask(pendingUrls.get(0), AppPaths.BASE_PATH + "test/").execute(new String[]{pendingUrls.get(0)});
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the bare file name taken from the URL path is passed to the delete
                        // call.
                        AppUtils.deleteFile(new File(new URL(downloadUrl).getFile()).getName());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        protected void onProgressUpdated(String... text) {
            super.onProgressUpdate(text);
        }

        //下载文件
        protected Long downloadFile(String... url) {
            File file = null;
            InputStream is = null;
            FileOutputStream os = null;
            //try catch 捕捉错误
            try {
                //指定下载文件存储的位置
                File dir = new File(savePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The local name is the last segment of the URL path, so two URLs ending in the
                // same name share one file.
                file = new File(dir, new File(new URL(downloadUrl).getFile()).getName());
                // An existing file is not downloaded again and its size is not counted.
                if (!file.exists()) {
                    //开始下载
                    URL downloadurl = new URL(url[0]);
                    URLConnection conn = downloadurl.openConnection();
                    conn.connect();
                    int fileLength = conn.getContentLength();
                    is = new BufferedInputStream(downloadurl.openStream());
                    long total = 0;
                    os = new FileOutputStream(file);
                    fileDescriptor = os.getFD();
                    byte data[] = new byte[1024];
                    int count;
                    while (true) {
                        count = is.read(data);
                        if (count == -1) {
                            break;
                        }
                        total += count;
                        // Percent is computed from bytes read so far: 512 of 2048 bytes gives 25.
                        publishProgress(new String[]{"" + (int) ((total * 100) / fileLength)});
                        os.write(data, 0, count);
                    }
                    os.flush();
                    os.close();
                    is.close();
                    return total;
                }
            } catch (Exception e) { //捕捉错误日志
                e.printStackTrace();
                // A partial file would count as already downloaded next time.
                if (os != null) {
                    file.delete();
                }
                // null tells onDownloadFinished the download failed.
                return null;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the file already exists, so a result of 0 means no bytes were written.
            return Long.valueOf(0);
        }
    }

    @Override
    public void onDataSuccessfully(String data) {
        progressBar.setVisibility(View.INVISIBLE);
        saveButton.setEnabled(true);

        // The host just finished is the head, so removing index 0 advances the queue.
        if (pendingIps.size() >= 1) {
            pendingIps.remove(0); //每次完成一个IP,移除已完成的IP
        }

        // Downloads start only once every host is traced, and only the first one is started here;
        // onDownloadFinished chains the rest.
        if (pendingIps.size() != 0) {
            startDiagnosis();
        } else {
            if (!pendingUrls.isEmpty()) {
                new DownloadTask(pendingUrls.get(0), AppPaths.BASE_PATH + "test/").execute(new String[]{pendingUrls.get(0)});
            } else {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onDataFailed() {
        progressBar.setVisibility(View.INVISIBLE);
        progressDialog.dismiss();
        // The run ends here: what it left queued is dropped, so the next start has only its own.
        pendingIps.clear();
        pendingUrls.clear();
        saveButton.setEnabled(true);
        ToastUtils.show(GameTestActivity.this, "Trace Route服务器失败");
    }

    @Override
    public void onLogUpdated(String log) {
        //记录每一轮IP的检测日志
        if (log.startsWith("开始 Traceroute")) {
            ipLog += params.get("address") + "\r\n";
            // pendingIps still contains the current host at this point, hence the + 1.
            log += "正在检测第" + (serverCount - pendingIps.size() + 1) + " /" + serverCount + "个服务器\r\n";
        }
        resultText.append(log);
        logText += log;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog and popup here avoids leaking their windows from a finished
        // activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (serverPopup != null && serverPopup.isShowing()) {
            serverPopup.dismiss();
        }
        // Ends the list fetch and any ping still running, so their callbacks never touch the views
        // afterwards.
        subscriptions.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The action-bar home button closes the screen like the back image; other items go to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
