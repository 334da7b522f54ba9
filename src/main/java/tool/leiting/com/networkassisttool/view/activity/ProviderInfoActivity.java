/*
 * Shows service-provider details as a two-column list. afterViews finds the list view, sets the
 * title and asks NetworkPresenter.showProviderInfo for the data. onListLoaded then binds each
 * map's "title" and "value" entries into one row. The other NetworkView callbacks do nothing here.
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

/**
 * 描述:服务提供商页面
 */

public class ProviderInfoActivity extends BaseActivity<NetworkPresenter> implements NetworkContract.NetworkView {

    /**
     * Assigned only in afterViews, so onListLoaded needs afterViews to have run first or it hits a
     * null list.
     */
    private ListView provider_list;

    @Override
    public void hideLoading() {
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void showError(String msg) {
    }

    @Override
    public void onUploaded(String msg) {

    }

    @Override
    public void onDeviceInfoLoaded(List<HashMap<String, String>> basicData, List<HashMap<String, String>> storageData) {
    }

    @Override
    public void onListLoaded(List<HashMap<String, String>> providerData) {
        // The "title" and "value" keys must match the map keys. If a map lacks one, SimpleAdapter
        // leaves that text view empty.
        SimpleAdapter provider_info = new SimpleAdapter(this, providerData, R.layout.list_info_item_layout,
                new String[]{"title", "value"},
                new int[]{R.id.text_key, R.id.text_value});
        // Each call builds a new adapter, so a second load replaces the rows rather than adding to
        // them.
        provider_list.setAdapter(provider_info);
    }

    @Override
    public void onNetworkBeanLoaded(NetworkBean mNetworkBean) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.provider_info_layout;
    }

    @Override
    public void initViews() {
        presenter = new NetworkPresenter(context,this);
    }

    @Override
    public void afterViews() {
        provider_list = findViewById(R.id.provider_list);
        setTitleText(getString(R.string.provider_info));
        presenter.showProviderInfo();
    }
}
