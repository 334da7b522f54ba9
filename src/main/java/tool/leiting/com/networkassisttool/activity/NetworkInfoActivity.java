/*
 * Displays two lists about the current connection: network details combined with an IP lookup
 * result, and Wi-Fi details. onCreate calls initViews, which creates the helper objects and shows
 * a progress dialog, and then loadInfo. loadInfo runs the lookup request and parses the reply on
 * an io thread, then hands the text to showInfo on the main thread. The background task writes
 * requestUrl and fallbackInfo into fields, which showInfo and the error path read later. Every
 * outcome that reaches the observer dismisses the dialog.
 */
package tool.leiting.com.networkassisttool.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.api.ApiService;
import tool.leiting.com.networkassisttool.api.RetrofitClient;
import tool.leiting.com.networkassisttool.utils.AppUtils;
import tool.leiting.com.networkassisttool.utils.InfoListBuilder;
import tool.leiting.com.networkassisttool.utils.NetworkInfoHelper;

public class NetworkInfoActivity extends Activity {
    private static String TAG = "NetworkInfoActivity";
    private ListView networkList, wifiList;
    /**
     * Row data for the two adapters; each map holds a "title" and a "value" entry. Both stay null
     * until showInfo builds them.
     */
    private List<HashMap<String, String>> networkItems = null, wifiItems = null;
    /**
     * Set on the background thread in loadInfo and reused by showInfo when it builds both lists.
     */
    private String requestUrl;
    /**
     * Text shown in place of the parsed lookup when the request fails.
     */
    private String fallbackInfo;
    private NetworkInfoHelper infoProvider;
    private InfoListBuilder providerInfo;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 引入标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.wifi_info_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_no_button);

        initViews();
        loadInfo();
    }


    public void initViews() {
        infoProvider = new NetworkInfoHelper(getApplicationContext());
        providerInfo = new InfoListBuilder(getApplicationContext());
        networkList = findViewById(R.id.network_list);
        wifiList = findViewById(R.id.wifi_list);
        ImageView backImg = (ImageView) findViewById(R.id.back_img);
        TextView title = (TextView) findViewById(R.id.title_text);

        progressDialog = new ProgressDialog(this);
        // The dialog is shown before loadInfo starts, and the observer in loadInfo dismisses it.
        AppUtils.showProgressDialog(progressDialog);

        title.setText(getString(R.string.network_info));
        // getActionBar returns null when the window has no action bar; when one exists, its up
        // button is handled in onOptionsItemSelected.
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void loadInfo() {

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    // Both values are read here, on the io thread, before the request is made; if
                    // either call throws, fallbackInfo may still be null when onError shows it.
                    requestUrl = infoProvider.getRequestUrl();
                    fallbackInfo = infoProvider.getFallbackInfo();

                    // execute() blocks this io thread until the response arrives.
                    Response<ResponseBody> response = RetrofitClient.getRetrofit().create(ApiService.class).getIpInfo(requestUrl).execute();

                    if (response.isSuccessful()) {
                        String result = AppUtils.readStream(response.body().byteStream());
                        e.onNext(result);
                    } else {
                        // A non-2xx response is reported with an empty Throwable; the observer
                        // ignores it and shows fallbackInfo.
                        e.onError(new Throwable());
                    }
                } catch (Exception err) {
                    e.onError(err);
                    Log.d(TAG, err.toString());
                }
            }
        })
                .subscribeOn(Schedulers.io()).map(new Function<String, String>() {
            @Override
            public String apply(String s) throws Exception {
                String ret;
                ret = infoProvider.parseIpInfo(s);
                return ret;
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object value) {
                        showResult((String) value);
                    }

                    public void showResult(String result) {
                        showInfo(result);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showInfo(fallbackInfo);
                        progressDialog.dismiss();

                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                    }

                });
    }

    /**
     * Builds both row lists from requestUrl and the given info text, then binds each list to its
     * ListView, mapping the title and value keys onto the item layout's two text views. If either
     * builder call throws, the lists keep their previous values (null on the first call) and are
     * still passed to the adapters.
     */
    public void showInfo(String ipInfo) {
        try {
            networkItems = providerInfo.getNetworkList(requestUrl, ipInfo);
            wifiItems = providerInfo.getWifiList(requestUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
//      适配器
        SimpleAdapter networkAdapter = new SimpleAdapter(getApplicationContext(), networkItems, R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        networkList.setAdapter(networkAdapter);

        SimpleAdapter wifiAdapter = new SimpleAdapter(getApplicationContext(), wifiItems, R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        wifiList.setAdapter(wifiAdapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the action bar's up button; it closes the screen just as the title
        // bar back arrow does.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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

    }
}
