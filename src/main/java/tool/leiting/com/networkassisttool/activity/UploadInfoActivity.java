/*
 * Collects device, storage, carrier, network and Wi-Fi details plus the ping and trace logs left
 * by other screens, shows them in five lists and two text areas, and uploads them as a report.
 * onCreate asks for READ_PHONE_STATE and only then runs loadInfo, which fills the local lists,
 * shows a progress dialog and calls fetchServerInfo. That server request runs off the main thread
 * and normally ends in showInfo, which binds every list and dismisses the dialog. The upload
 * button is throttled and gated on READ_EXTERNAL_STORAGE. It runs uploadReport, which builds JSON
 * from stored preferences and the temp files and posts it. On success it saves a local copy named
 * reportId_time.txt, the name shape RecordListActivity parses, and deletes the temp files.
 */
package tool.leiting.com.networkassisttool.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import okhttp3.ResponseBody;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.bean.UploadBackBean;
import tool.leiting.com.networkassisttool.network.ApiService;
import tool.leiting.com.networkassisttool.network.RetrofitClient;
import tool.leiting.com.networkassisttool.util.AppPaths;
import tool.leiting.com.networkassisttool.util.AppUtils;
import tool.leiting.com.networkassisttool.util.InfoListBuilder;
import tool.leiting.com.networkassisttool.util.NetworkInfoHelper;
import tool.leiting.com.networkassisttool.util.ToastUtils;
import tool.leiting.com.networkassisttool.menu.ListViewForScrollView;

public class UploadInfoActivity extends Activity implements View.OnClickListener {

    private Button mBtnSave;
    private ProgressDialog mDialog;
    private ListViewForScrollView mListBasic;
    private ListViewForScrollView mListStorage;
    private ListViewForScrollView mListNetwork;
    private ListViewForScrollView mListWIFI;
    private ListViewForScrollView mListProvider;
    private TextView mTextPing;
    private TextView mTextTransRoute;
    private NetworkInfoHelper mNetworkInfoHelper;
    /**
     * Set on the background thread inside fetchServerInfo, then read by showInfo on the main
     * thread to build the network and Wi-Fi lists.
     */
    private String  ipServerUrl;
    private InfoListBuilder mListBuilder;
    /**
     * Basic, storage and provider lists are built synchronously in loadInfo, while the network and
     * Wi-Fi lists are built only in showInfo after the server request. Each stays null until
     * built.
     */
    private List<HashMap<String, String>> mBasicInfo = null;
    private List<HashMap<String, String>> mStorageInfo = null;
    private List<HashMap<String, String>> mNetworkInfo = null;
    private List<HashMap<String, String>> mWifiInfo = null;
    private List<HashMap<String, String>> mProviderInfo = null;
    /**
     * Generated at the start of each upload, before either JSON is built, because buildReportJson
     * writes it into the object.
     */
    private String reportId;
    /**
     * reportJson is the variant sent to the server; reportJsonFull is the one saved locally by
     * saveReportLog.
     */
    private String reportJson;
    private String reportJsonFull;
    /**
     * Time of the last accepted upload click; it starts at 0 and is set only when the throttle
     * lets a click through.
     */
    private long lastClick = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.upload_info_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_titlebar_upload);
        initViews();

        RxPermissions rxPermissions = new RxPermissions(this);
        // The consumer checks permission.granted first, then
        // permission.shouldShowRequestPermissionRationale. The first runs loadInfo, the
        // second finishes the activity, and any other result only shows a tip, leaving every list
        // unfilled.
        rxPermissions.requestEach("android.permission.READ_PHONE_STATE")
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if(permission.granted){
                            loadInfo();
                        }else if(permission.shouldShowRequestPermissionRationale){
                            finish();
                        }else{
                            ToastUtils.showToast(UploadInfoActivity.this,UploadInfoActivity.this.getString(R.string.open_permission_tip));
                        }
                    }
                });
    }

    /**
     * Only finds views and wires listeners. No data is bound here, so the lists stay empty until
     * showInfo runs.
     */
    public void initViews() {
        mDialog = new ProgressDialog(this);
        mListBasic = (ListViewForScrollView) findViewById(R.id.basic_list_upload);
        mListStorage = (ListViewForScrollView) findViewById(R.id.storage_list_upload);
        mListNetwork = (ListViewForScrollView) findViewById(R.id.network_list_upload);
        mListWIFI = (ListViewForScrollView) findViewById(R.id.wifi_list_upload);
        mListProvider = (ListViewForScrollView) findViewById(R.id.provider_list_upload);
        mTextPing = (TextView) findViewById(R.id.ping_result_upload);
        mTextTransRoute = (TextView) findViewById(R.id.traceroute_result_upload);
        mBtnSave = (Button) findViewById(R.id.save_btn);
        TextView mTitleText = (TextView) findViewById(R.id.title_text);
        mTitleText.setText(this.getString(R.string.upload_info));
        mBtnSave.setText("上传");

        mTextPing.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTextTransRoute.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Both scrolling log areas share scrollTouchListener, defined below.
        mTextPing.setOnTouchListener(scrollTouchListener);
        mTextTransRoute.setOnTouchListener(scrollTouchListener);

        findViewById(R.id.back_img).setOnClickListener(this);
        findViewById(R.id.record_btn).setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
    }

    // keeps the parent from stealing scroll gestures while the text view is touched
    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            v.getParent().requestDisallowInterceptTouchEvent(true);
                                        }
                                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                            v.getParent().requestDisallowInterceptTouchEvent(true);
                                        }
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                        }
                                        // Returning false leaves the event to the TextView itself,
                                        // so its ScrollingMovementMethod still scrolls. The
                                        // listener only switches the parent's interception off on
                                        // down and move, and back on at ACTION_UP.
                                        return false;
                                    }
                                };

    public void loadInfo(){
        mNetworkInfoHelper = new NetworkInfoHelper(this);
        mListBuilder = new InfoListBuilder(this);

        // The dialog shown here is dismissed later, either in showInfo or in the observer's
        // onComplete inside fetchServerInfo.
        AppUtils.showProgressDialog(mDialog);

        mBasicInfo = mListBuilder.buildBasicInfo();
        mStorageInfo = mListBuilder.buildStorageInfo();
        mProviderInfo = mListBuilder.buildProviderInfo();

        // fetchServerInfo uses mNetworkInfoHelper and mListBuilder, so it must run after both are
        // created above.
        fetchServerInfo();
    }

    /**
     * Builds one flat JSON object from string preferences, each read with a default of "", plus
     * the temp files. JSON keys are camelCase while the preference keys are snake_case, so adding
     * a field needs both names. reportId must already be set. On JSONException the stack trace is
     * printed and the starting empty string is returned.
     */
    private String buildReportJson(boolean isFullLog){
        String jsonStr = "";
        JSONObject object = new JSONObject();
        try {
            object.put("reportId",reportId);
            object.put("phone",AppUtils.getStringPref(getApplicationContext(), "phone", ""));
            object.put("system",AppUtils.getStringPref(getApplicationContext(), "system", ""));
            object.put("cpu",AppUtils.getStringPref(getApplicationContext(), "cpu", ""));
            object.put("memory",AppUtils.getStringPref(getApplicationContext(), "memory", ""));
            object.put("countyCode",AppUtils.getStringPref(getApplicationContext(), "county_code", ""));
            object.put("identify",AppUtils.getStringPref(getApplicationContext(), "identify", ""));
            object.put("disk",AppUtils.getStringPref(getApplicationContext(), "disk", ""));
            object.put("freeDisk",AppUtils.getStringPref(getApplicationContext(), "free_disk", ""));
            object.put("currentInner",AppUtils.getStringPref(getApplicationContext(), "current_inner", ""));
            object.put("currentOuter",AppUtils.getStringPref(getApplicationContext(), "current_outer", ""));
            object.put("dns",AppUtils.getStringPref(getApplicationContext(), "dns", ""));
            object.put("gateWay",AppUtils.getStringPref(getApplicationContext(), "gate_way", ""));
            object.put("address",AppUtils.getStringPref(getApplicationContext(), "address", ""));
            object.put("wifiName",AppUtils.getStringPref(getApplicationContext(), "wifi_name", ""));
            object.put("wifiMac",AppUtils.getStringPref(getApplicationContext(), "wifi_mac", ""));
            object.put("wifiInner",AppUtils.getStringPref(getApplicationContext(), "wifi_inner", ""));
            object.put("wifiOuter",AppUtils.getStringPref(getApplicationContext(), "wifi_outer", ""));
            object.put("mask",AppUtils.getStringPref(getApplicationContext(), "mask", ""));
            object.put("netType",AppUtils.getStringPref(getApplicationContext(), "net_type", ""));
            object.put("carrier",AppUtils.getStringPref(getApplicationContext(), "carrier", ""));
            object.put("mcc",AppUtils.getStringPref(getApplicationContext(), "mcc", ""));
            object.put("mnc",AppUtils.getStringPref(getApplicationContext(), "mnc", ""));

            object.put("ping",AppUtils.readFile("test","ping.txt"));
            // isFullLog only changes where gamelog.txt is read from: readExternalFile when true,
            // readInternalFile when false. Either way it is appended after trace.txt under the key
            // traceRout.
            if(isFullLog) {
                object.put("traceRout", AppUtils.readFile("test", "trace.txt") + AppUtils.readExternalFile(getApplicationContext(), "test", "gamelog.txt"));
            }else{
                object.put("traceRout", AppUtils.readFile("test", "trace.txt") + AppUtils.readInternalFile(getApplicationContext(), "test", "gamelog.txt"));
            }

            jsonStr  = object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serverInfoRequest != null) {
            serverInfoRequest.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Written together with ipServerUrl inside the background subscribe; the observer's onError
     * shows it in place of a parsed server answer.
     */
    private String fallbackUrl;
    /**
     * The server info request, disposed in onDestroy so its callbacks never reach a destroyed
     * screen.
     */
    private Disposable serverInfoRequest;
    public void fetchServerInfo(){
        // The request uses the blocking call.execute(), which is why the whole create block is
        // subscribed on Schedulers.io() instead of the main thread. A successful body is read to a
        // string and emitted; a non-success status or any exception signals onError.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    ipServerUrl = mNetworkInfoHelper.getServerUrl();
                    fallbackUrl = mNetworkInfoHelper.getFallbackUrl();
                    Call<ResponseBody> call = RetrofitClient.getRetrofit().create(ApiService.class).getServerInfo(ipServerUrl);
                    Response<ResponseBody> result = call.execute();
                    if (result.isSuccessful()) {
                        ResponseBody body = result.body();

                        InputStream inputStream = body.byteStream();
                        String serverInfo = AppUtils.readStream(inputStream);

                        e.onNext(serverInfo);
                    } else {
                        e.onError(new Throwable());
                    }
                } catch (Exception exception) {
                    e.onError(exception);
                }
            }})
                .subscribeOn(Schedulers.io())
                .map(new Function<String, String>() {
                            @Override
                            public String apply(String response) throws Exception {
                                // parseResponse also runs on the background scheduler, because map
                                // comes before observeOn; only the observer callbacks run on the
                                // main thread.
                                return mNetworkInfoHelper.parseResponse(response);
                            }
                        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        serverInfoRequest = d;
                    }

                    @Override
                    public void onNext(Object s) {
                        handleResult((String) s);
                    }

                    // A non-success response or a failed request lands here. showInfo then builds
                    // the network list from fallbackUrl instead of a parsed answer, and dismisses
                    // the dialog itself.
                    @Override
                    public void onError(Throwable e) {
                        String string = fallbackUrl;
                        showInfo(string);
                    }

                    // Neither path calls onComplete, so showInfo closes the dialog; this one would
                    // close it too.
                    @Override
                    public void onComplete() {
                        mDialog.dismiss();
                    }

                    private void handleResult(String s) {
                        showInfo(s);
                    }
                });
    }

    /**
     * Runs on the main thread. If either builder throws, the exception is only printed and that
     * field keeps its earlier value, which is null on the first call. All five adapters map each
     * entry's "title" and "value" keys onto text_key and text_value, so the builders' maps must
     * use those keys.
     */
    public void showInfo(String ip){
        try {
            mNetworkInfo = mListBuilder.buildNetworkInfo(ipServerUrl,ip);
            mWifiInfo = mListBuilder.buildWifiInfo(ipServerUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mListNetwork.setAdapter(new SimpleAdapter(this.getApplicationContext(), mNetworkInfo, R.layout.list_info_item_layout,
                new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value}));
        mListWIFI.setAdapter(new SimpleAdapter(this.getApplicationContext(), mWifiInfo, R.layout.list_info_item_layout,
                new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value}));
        mListBasic.setAdapter(new SimpleAdapter(this.getApplicationContext(), mBasicInfo, R.layout.list_info_item_layout,
                new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value}));
        mListStorage.setAdapter(new SimpleAdapter(this.getApplicationContext(), mStorageInfo, R.layout.list_info_item_layout,
                new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value}));
        mListProvider.setAdapter(new SimpleAdapter(this.getApplicationContext(), mProviderInfo, R.layout.list_info_item_layout,
                new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value}));
        // The text areas show the temp files through readFile, including gamelog.txt. The uploaded
        // report instead reads gamelog.txt through readInternalFile or readExternalFile.
        mTextPing.setText(AppUtils.readFile("test","ping.txt"));
        mTextTransRoute.setText(AppUtils.readFile("test","trace.txt") + AppUtils.readFile("test","gamelog.txt"));

        mDialog.dismiss();
    }

    private void saveReportLog(){
        // The name is reportId, an underscore, the formatted time and ".txt". The time pattern
        // contains no dot, so RecordListActivity's split at the first dot lands on the extension.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate =  format.format(new Date(System.currentTimeMillis()));

        // Saves reportJsonFull, the variant whose game log was read with readExternalFile, not the
        // uploaded reportJson.
        AppUtils.writeFile(this,"log",reportId+"_"+strDate+".txt",reportJsonFull);
    }

    /**
     * All four deletes share one try block, so an exception from one skips the ones after it.
     * ip.txt is addressed in the app's internal files directory, the others under
     * AppPaths.rootPath.
     */
    private void  deleteTempFiles(){
        try{
            AppUtils.deleteFile(AppPaths.rootPath + "test/ping.txt");
            AppUtils.deleteFile(AppPaths.rootPath + "test/gamelog.txt");
            AppUtils.deleteFile(getApplicationContext().getFilesDir() + "/ip.txt");
            AppUtils.deleteFile(AppPaths.rootPath + "test/trace.txt");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.back_img:
                finish();
                break;
            case R.id.record_btn:
                Intent intent=new Intent(this,RecordListActivity.class);
                startActivity(intent);
                break;
            case R.id.save_btn:
                // Uploads are throttled with a 5000 ms interval. lastClick is set before the
                // permission request, so a refused permission still starts a new interval.
                boolean con = AppUtils.isIntervalElapsed(lastClick,5000);
                if (con) {
                    lastClick = System.currentTimeMillis();
                    RxPermissions rxPermissions = new RxPermissions(this);
                    // The Boolean delivered by rxPermissions.request decides the outcome: true runs
                    // uploadReport, false shows a toast and nothing is sent.
                    rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean o) throws Exception {
                                    if(o){
                                        uploadReport();
                                    }else{
                                        ToastUtils.showToast(UploadInfoActivity.this,"读取文件失败，请打开相关的权限");
                                    }
                                }
                            });
                } else {
                    ToastUtils.showToast(this, this.getString(R.string.no_double_click));
                }
                break;
        }
    }

    public void uploadReport(){
        // The button stays disabled until one of the two consumers at the end of the chain runs;
        // both enable it again.
        mBtnSave.setEnabled(false);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // A fresh id is generated for each upload before building, so the sent JSON and
                // the saved full JSON carry the same reportId.
                reportId = AppUtils.generateReportId();

                reportJson = buildReportJson(false);
                reportJsonFull = buildReportJson(true);

                // strip the outer braces of the JSON object
                String newJson = reportJson.substring(1, reportJson.length()-1);

                // For an object {"a":"1","b":"2"} the emitted text is "a":"1","b":"2", and that
                // brace-less body is what postReport receives.
                e.onNext(newJson);

                e.onComplete();
            }})
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<UploadBackBean>>() {

                    @Override
                    public ObservableSource<UploadBackBean> apply(String reportLog) throws Exception {
                        // postReport returns an Observable, so flatMap splices its result into the
                        // chain. The call is set up on the background scheduler chosen by the
                        // observeOn just before it.
                        return RetrofitClient.getRetrofit().create(ApiService.class).postReport(reportLog);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UploadBackBean>() {
                    @Override
                    public void accept(UploadBackBean bean) throws Exception {
                        // A ret of "0" is the only success case. The local copy is saved, the temp
                        // files deleted and both text areas cleared. Any other ret shows the
                        // server's message and leaves the files in place for another try.
                        if("0".equals(bean.getRet())) {
                            ToastUtils.showToast(UploadInfoActivity.this,"上传成功");
                            saveReportLog();
                            deleteTempFiles();
                            mTextPing.setText("");
                            mTextTransRoute.setText("");
                        }else{
                            ToastUtils.showToast(UploadInfoActivity.this,bean.getMsg());
                        }
                        mBtnSave.setEnabled(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error in the chain ends here, whether it comes from building the
                        // JSON or from sending it.
                        ToastUtils.showToast(UploadInfoActivity.this,"网络异常");
                        mBtnSave.setEnabled(true);
                    }
                });
    }
}
