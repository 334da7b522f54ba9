/*
 * Shows two lists of key/value rows, one for the network and one for Wi-Fi, both taken from a
 * NetworkBean that the presenter delivers. initViews creates the presenter, afterViews asks it to
 * load, and the presenter calls back onNetworkBeanLoaded with the data. The other result callbacks
 * are empty, so only the bean path fills the screen.
 */
package tool.leiting.com.networkassisttool.view.activity;

import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.bean.NetworkBean;
import tool.leiting.com.networkassisttool.contract.NetworkContract;
import tool.leiting.com.networkassisttool.presenter.NetworkPresenter;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.util.ToastUtils;

public class NetworkInfoActivity extends BaseActivity<NetworkPresenter> implements NetworkContract.NetworkView {
    private ListView networkList;
    private ListView wifiList;

    @Override
    public void afterViews() {
        networkList = findViewById(R.id.network_list);
        wifiList = findViewById(R.id.wifi_list);
        setTitleText(getString(R.string.network_info));
        // This relies on presenter already being assigned by initViews; otherwise this call would
        // fail.
        presenter.loadNetworkInfo();
    }

    @Override
    public int getLayoutId() {
        return R.layout.wifi_info_layout;
    }

    @Override
    public void initViews() {
        // context and progressDialog are inherited from BaseActivity, and the presenter receives
        // this activity as its view.
        presenter = new NetworkPresenter(context, this);
    }

    @Override
    public void hideLoading() {
        // Both dialog methods use the inherited progressDialog, so they rely on BaseActivity
        // having created it.
        progressDialog.dismiss();
    }

    @Override
    public void showLoading() {
        ToolUtils.showLoadingDialog(progressDialog);
    }

    @Override
    public void showError(String msg) {
        ToastUtils.showText(msg);
    }

    @Override
    public void onListLoaded(List<HashMap<String, String>> list) {
    }

    @Override
    public void onDeviceInfoLoaded(List<HashMap<String, String>> basicList, List<HashMap<String, String>> storageList) {
    }

    @Override
    public void onNetworkBeanLoaded(NetworkBean bean) {
        // SimpleAdapter copies each map's "title" and "value" entries into text_key and
        // text_value, so every row map must use exactly those keys. Missing keys leave the field
        // blank.
        SimpleAdapter networkAdapter = new SimpleAdapter(getApplicationContext(), bean.getNetworkList(),
                R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        networkList.setAdapter(networkAdapter);
        SimpleAdapter wifiAdapter = new SimpleAdapter(getApplicationContext(), bean.getWifiList(),
                R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        wifiList.setAdapter(wifiAdapter);

    }

    @Override
    public void onUploaded(String msg) {

    }
}
