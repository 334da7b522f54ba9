/*
 * Displays basic and storage device information in two lists once the phone-state permission is
 * granted. afterViews binds the lists and starts the permission request; only a grant leads to
 * presenter.showDeviceInfo. onDeviceInfoLoaded, the view callback for that data, builds one
 * key/value adapter per list. The other NetworkView callbacks have empty bodies here.
 */
package tool.leiting.com.networkassisttool.view.activity;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.contract.NetworkContract;
import tool.leiting.com.networkassisttool.bean.NetworkBean;
import tool.leiting.com.networkassisttool.presenter.NetworkPresenter;
import tool.leiting.com.networkassisttool.util.ToastUtils;

public class DeviceInfoActivity extends BaseActivity<NetworkPresenter> implements NetworkContract.NetworkView {
  private ListView basicListView;
  private ListView storageListView;

  @Override
  public void afterViews() {
    basicListView = findViewById(R.id.basic_list);
    storageListView = findViewById(R.id.storage_list);
    setTitleText(getString(R.string.device_info));

    // Called last so both list fields are set before a granted permission can trigger loading.
    requestPhoneStatePermission();
  }

  @Override
  public int getLayoutId() {
    return R.layout.device_info_layout;
  }

  @Override
  public void initViews() {
    presenter = new NetworkPresenter(context, this);
  }

  /**
   * Only one permission is requested, so accept runs once per request. A grant loads the info. A
   * denial while the system would still show a rationale closes the screen. A denial with no
   * rationale, as after the user chose not to be asked again, keeps the screen open and shows a
   * centered tip.
   */
  private void requestPhoneStatePermission() {
    RxPermissions rxPermissions = new RxPermissions(this);
    // requestEach is called on RxPermissions with the permission and yields a Permission result
    // that the subscriber below receives.
    rxPermissions.requestEach(Manifest.permission.READ_PHONE_STATE)
        .subscribe(new Consumer<Permission>() {
          @Override
          public void accept(Permission permission) throws Exception {
            if (permission.granted) {
              presenter.showDeviceInfo();
            } else if (permission.shouldShowRequestPermissionRationale) {
              finish();
            } else {
              ToastUtils.showCenteredText(DeviceInfoActivity.this, getString(R.string.open_permission_tip));
            }
          }
        });
  }

  /**
   * As in DetailedLogActivity, showLoading shows the dialog and hideLoading dismisses it.
   */
  @Override
  public void hideLoading() {
    progressDialog.dismiss();
  }

  @Override
  public void showLoading() {
    progressDialog.show();
  }

  @Override
  public void showError(String msg) {

  }

  @Override
  public void onUploaded(String msg) {

  }

  @Override
  public void onListLoaded(List<HashMap<String, String>> listInfo) {

  }

  /**
   * The basicInfo list goes into basicListView. Rows use the same "title"/"value" keys as the
   * other info lists.
   */
  @Override
  public void onDeviceInfoLoaded(List<HashMap<String, String>> basicInfo,
                                     List<HashMap<String, String>> storageInfo) {
    // Built with the activity as context. Both lists use the same row layout and key mapping, so a
    // change to the row layout's ids must be made in both arrays.
    basicListView.setAdapter(new SimpleAdapter(this,
        basicInfo,
        R.layout.list_info_item_layout,
        new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value}));
    storageListView.setAdapter(new SimpleAdapter(this,
        storageInfo,
        R.layout.list_info_item_layout,
        new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value}));
  }

  @Override
  public void onNetworkBeanLoaded(NetworkBean bean) {

  }
}
