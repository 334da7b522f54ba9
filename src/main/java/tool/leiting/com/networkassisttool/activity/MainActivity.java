/*
 * Serves as the app's home screen: it shows eight tappable sections, each opening its own activity
 * through the shared onClick, and on creation asks a remote version endpoint whether a newer build
 * exists. onCreate requests the custom title feature, sets the content, installs the title layout,
 * then calls initViews to wire the views and loadVersion to start the background check. The
 * version request runs on an io scheduler and its result is delivered on the main thread, where a
 * higher remote version code starts an APK download. Pressing back finishes the activity and then
 * brings up the launcher home screen.
 */
package tool.leiting.com.networkassisttool.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.api.ApiService;
import tool.leiting.com.networkassisttool.api.RetrofitClient;
import tool.leiting.com.networkassisttool.bean.VersionBean;
import tool.leiting.com.networkassisttool.utils.AppUtils;

public class MainActivity extends Activity implements View.OnClickListener {
    private FragmentTransaction fragmentTransaction;
    private TextView titleText;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 引入标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // setContentView must come after the requestWindowFeature call above, and setFeatureInt
        // after setContentView, because a window only accepts feature requests before its content
        // is set.
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_no_button);
        initViews();
        // loadVersion only starts the request; its result arrives later on the main thread.
        loadVersion();
    }


    public void initViews() {
        LinearLayout mDeviceInfo = findViewById(R.id.device_info_layout);
        LinearLayout mNetworkInfo = findViewById(R.id.network_info_layout);
        LinearLayout mProviderInfo = findViewById(R.id.provider_info_layout);
        LinearLayout mPingTest = findViewById(R.id.ping_test_layout);
        LinearLayout mRouteTest = findViewById(R.id.route_test_layout);
        LinearLayout mMoreInfo = findViewById(R.id.more_info_layout);
        LinearLayout mGameTest = findViewById(R.id.game_test_layout);
        LinearLayout mUploadData = findViewById(R.id.upload_data_layout);
        ImageView backImg = (ImageView) findViewById(R.id.back_img);
        titleText = (TextView) findViewById(R.id.title_text);
        // The home screen has no earlier screen to return to, so the shared title bar's back arrow
        // is hidden but keeps its space (INVISIBLE rather than GONE).
        backImg.setVisibility(View.INVISIBLE);
        mDeviceInfo.setOnClickListener(this);
        mNetworkInfo.setOnClickListener(this);
        mProviderInfo.setOnClickListener(this);
        mPingTest.setOnClickListener(this);
        mRouteTest.setOnClickListener(this);
        mMoreInfo.setOnClickListener(this);
        mGameTest.setOnClickListener(this);
        mUploadData.setOnClickListener(this);

        titleText.setText(getString(R.string.app_name));

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
    }

    /**
     * Fetches the server's version record and compares it with the installed version code. For
     * example, installed 3 and remote "5" starts a download, while remote "3" or "2" does nothing.
     * A null record or a null version code also does nothing.
     */
    public void loadVersion() {
        RetrofitClient.getRetrofit()
                .create(ApiService.class)
                .checkVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<VersionBean>() {
                    @Override
                    public void accept(VersionBean versionBean) throws Exception {
                        if (versionBean != null && versionBean.getVersionCode() != null) {
                            // Integer.valueOf throws on a non-numeric code, and RxJava passes an
                            // exception thrown by this consumer to the error consumer below.
                            if (AppUtils.getVersionCode(MainActivity.this) < Integer.valueOf(versionBean.getVersionCode())) {
                                // An empty or null file path falls back to a fixed default
                                // download address.
                                String url = TextUtils.isEmpty(versionBean.getFilePath()) ? "http://downloads.example/apk/app.apk" : versionBean.getFilePath();
                                AppUtils.downloadApk(MainActivity.this, url);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // No network or an unreadable version: no update is offered this time.
                        throwable.printStackTrace();
                    }
                });
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and the home intent then brings the device
        // launcher to the front; FLAG_ACTIVITY_NEW_TASK starts it as its own task.
        super.onBackPressed();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    public void onClick(View v) {
        // Each of the eight section layouts registered in initViews maps to one activity; a view
        // id not listed here does nothing.
        switch (v.getId()) {
            case R.id.device_info_layout:
                startActivity(new Intent(getApplicationContext(), DeviceInfoActivity.class));
                break;
            case R.id.network_info_layout:
                startActivity(new Intent(getApplicationContext(), NetworkInfoActivity.class));
                break;
            case R.id.provider_info_layout:
                startActivity(new Intent(getApplicationContext(), ProviderInfoActivity.class));
                break;
            case R.id.ping_test_layout:
                startActivity(new Intent(getApplicationContext(), PingActivity.class));
                break;
            case R.id.route_test_layout:
                startActivity(new Intent(getApplicationContext(), RouteActivity.class));
                break;
            case R.id.game_test_layout:
                startActivity(new Intent(getApplicationContext(), GameTestActivity.class));
                break;
            case R.id.upload_data_layout:
                startActivity(new Intent(getApplicationContext(), UploadInfoActivity.class));
                break;
            case R.id.more_info_layout:
                startActivity(new Intent(getApplicationContext(), MoreActivity.class));
                break;
        }
    }
}
