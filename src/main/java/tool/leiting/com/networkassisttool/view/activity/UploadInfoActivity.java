/*
 * Gathers device, provider, network and Wi-Fi details, plus saved ping and trace output, on one
 * screen and uploads them as a report. If the phone-state and storage permissions are granted,
 * loadData asks NetworkPresenter for each kind of data. The data comes back through
 * onDeviceInfoLoaded, onListLoaded and onNetworkBeanLoaded, and each is bound into lists with the
 * same "title"/"value" row layout. If permission is refused, the screen closes. The upload button
 * picks a random report name and calls uploadLog. onUploaded then saves a local copy under that
 * name, deletes the temporary files and clears the text views.
 */
package tool.leiting.com.networkassisttool.view.activity;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.bean.NetworkBean;
import tool.leiting.com.networkassisttool.contract.NetworkContract;
import tool.leiting.com.networkassisttool.presenter.NetworkPresenter;
import tool.leiting.com.networkassisttool.util.StoragePaths;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.util.ToastUtils;
import tool.leiting.com.networkassisttool.view.menu.ListViewForScrollView;

/**
 * 描述:上传日志集合
 */
public class UploadInfoActivity extends BaseActivity<NetworkPresenter> implements View.OnClickListener, NetworkContract.NetworkView {
    private ListViewForScrollView basic_list;
    private ListViewForScrollView storage_list;
    private ListViewForScrollView wifi_list;
    private ListViewForScrollView network_list;
    private ListViewForScrollView provider_list;
    private TextView mPingResult;
    private TextView mTraceRouteResult;
    private Button mBtn;
    private long lastClickTime = 0;
    /**
     * Shared by onClick and saveLog; it holds the name of the most recent upload.
     */
    private String mReportName;

    @Override
    public int getLayoutId() {
        return R.layout.upload_info_layout;
    }

    @Override
    public void initViews() {
        presenter = new NetworkPresenter(context,this);
    }

    @Override
    public void afterViews() {
        basic_list = findViewById(R.id.basic_list_upload);
        storage_list = findViewById(R.id.storage_list_upload);
        network_list = findViewById(R.id.network_list_upload);
        wifi_list = findViewById(R.id.wifi_list_upload);
        provider_list = findViewById(R.id.provider_list_upload);
        mPingResult = findViewById(R.id.ping_result_upload);
        mTraceRouteResult = findViewById(R.id.traceroute_result_upload);
        mBtn = findViewById(R.id.save_btn);
        setTitleText(getString(R.string.upload_info));
        // The upload button reuses the save_btn id and layout with its label replaced.
        mBtn.setText("上传");

        mPingResult.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTraceRouteResult.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Both result boxes scroll inside the page, so touchListener keeps their drags from being
        // taken by the parent.
        mPingResult.setOnTouchListener(touchListener);
        mTraceRouteResult.setOnTouchListener(touchListener);


        findViewById(R.id.record_btn).setOnClickListener(this);
        mBtn.setOnClickListener(this);
        // RxPermissions emits true only if all three permissions are granted. Any refusal calls
        // finish, so loadData never runs without them.
        new RxPermissions(this).request(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            loadData();
                        } else {
                            finish();
                        }
                    }
                });
    }

    /**
     * The three presenter requests fill the lists when their callbacks arrive, while showResults
     * reads the saved files straight away.
     */
    public void loadData() {
        presenter.showDeviceInfo();
        presenter.showProviderInfo();
        presenter.loadNetworkInfo();
        // loadData is only called from the permission callback, so after onUploaded clears the
        // views they stay empty on this screen.
        showResults();
    }

    public void showResults() {
        // Reads files that other screens write, such as trace.txt from RouteActivity's save
        // button.
        String ping = ToolUtils.readExternalFile("test", "ping.txt");
        String trace = ToolUtils.readExternalFile("test", "trace.txt");
        String game = ToolUtils.readExternalFile("test", "gamelog.txt");
        mPingResult.setText(ping);
        // The game log goes straight after the trace text in the same box.
        mTraceRouteResult.setText(trace + game);
    }

    private void saveLog() {
        // "HH" is the 24-hour clock, so morning and evening saves tell apart in the file name.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = df.format(new Date(System.currentTimeMillis()));
        // mReportName is set in onClick before the upload starts, so it is non-null whenever
        // onUploaded saves a log.
        String content = ToolUtils.buildFullReport(mReportName, true, true);
        // The report goes into the "log" folder as mReportName followed by "_", the formatted time
        // and ".txt".
        ToolUtils.saveLogWithPermission(this, "log", mReportName + "_" + date + ".txt", content);
    }

    private void deleteTempFiles() {
        // Any exception stops the remaining deletions, and it is only printed, so onUploaded still
        // goes on to clear the views.
        try {
            String pingPath = StoragePaths.rootDir + "test/ping.txt";
            String gamePath = StoragePaths.rootDir + "test/gamelog.txt";
            String reportPath = StoragePaths.rootDir + "test/report_gamelog.txt";
            // ip.txt is taken from app-private storage, unlike the other files, which live under
            // StoragePaths.rootDir.
            String ipPath = getApplicationContext().getFilesDir() + "/ip.txt";
            String tracePath = StoragePaths.rootDir + "test/trace.txt";
            ToolUtils.deleteFile(pingPath);
            ToolUtils.deleteFile(gamePath);
            ToolUtils.deleteFile(reportPath);
            // Besides the three files that showResults reads, report_gamelog.txt and ip.txt are
            // removed too.
            ToolUtils.deleteFile(ipPath);
            ToolUtils.deleteFile(tracePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_btn:
                navigateTo(RecordListActivity.class);
                break;
            case R.id.save_btn:
                // Uploads must be at least 5000 ms apart. Each accepted tap draws a new random
                // name, so every upload gets its own report name and saved file.
                if (ToolUtils.isTimeout(lastClickTime, 5000)) {
                    lastClickTime = System.currentTimeMillis();
                    mReportName=ToolUtils.generateRandomCode();
                    presenter.uploadLog(mReportName);
                } else {
                    ToastUtils.showText(getString(R.string.no_double_click));
                }
                break;
        }
    }


    @Override
    public void hideLoading() {
        // Re-enables the upload button that showLoading disabled.
        progressDialog.dismiss();
        mBtn.setEnabled(true);
    }

    @Override
    public void showLoading() {
        // Shows the dialog through the ToolUtils helper rather than calling show directly as other
        // screens do.
        ToolUtils.showLoadingDialog(progressDialog);
        mBtn.setEnabled(false);
    }

    @Override
    public void showError(String msg) {
        ToastUtils.showText(msg);
    }

    @Override
    public void onUploaded(String msg) {
        ToastUtils.showText(msg);
        // The local log is built and saved before the temporary files are deleted and the views
        // cleared.
        saveLog();
        deleteTempFiles();
        mPingResult.setText("");
        mTraceRouteResult.setText("");
    }

    @Override
    public void onDeviceInfoLoaded(List<HashMap<String, String>> basicData, List<HashMap<String, String>> storageData) {
        // Device info fills two lists from one callback, both with the same row layout and key
        // mapping.
        SimpleAdapter basicInfo = new SimpleAdapter(getApplicationContext(), basicData,
                R.layout.list_info_item_layout,
                new String[]{"title", "value"},
                new int[]{R.id.text_key, R.id.text_value});
        basic_list.setAdapter(basicInfo);

        SimpleAdapter storageInfo = new SimpleAdapter(getApplicationContext(), storageData,
                R.layout.list_info_item_layout,
                new String[]{"title", "value"},
                new int[]{R.id.text_key, R.id.text_value});
        storage_list.setAdapter(storageInfo);
    }

    @Override
    public void onListLoaded(List<HashMap<String, String>> providerData) {
        SimpleAdapter provider_info = new SimpleAdapter(getApplicationContext(), providerData,
                R.layout.list_info_item_layout,
                new String[]{"title", "value"},
                new int[]{R.id.text_key, R.id.text_value});
        provider_list.setAdapter(provider_info);
    }

    @Override
    public void onNetworkBeanLoaded(NetworkBean mNetworkBean) {
        // One NetworkBean feeds two lists: its network list and its Wi-Fi list.
        SimpleAdapter network_detail = new SimpleAdapter(getApplicationContext(), mNetworkBean.getNetworkList(),
                R.layout.list_info_item_layout,
                new String[]{"title", "value"},
                new int[]{R.id.text_key, R.id.text_value});
        network_list.setAdapter(network_detail);

        SimpleAdapter wifi_detail = new SimpleAdapter(getApplicationContext(), mNetworkBean.getWifiList(),
                R.layout.list_info_item_layout,
                new String[]{"title", "value"},
                new int[]{R.id.text_key, R.id.text_value});
        wifi_list.setAdapter(wifi_detail);
    }

    /**
     * On press and drag it asks the parent not to take the touch, and on release it hands control
     * back, so the text box keeps the scroll gesture. It returns false so the view's own scrolling
     * still runs.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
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
            return false;
        }
    };


}
