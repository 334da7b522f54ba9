/*
 * A home screen with nine tappable layouts, each of which opens its own feature activity through
 * navigateTo. The activity itself is the single click listener for all nine, and onClick picks the
 * target by view id. It also sets the title and starts an upgrade check when afterViews runs.
 * Pressing back also launches the device home screen, so the launcher comes to the front.
 */
package tool.leiting.com.networkassisttool.view.activity;

import android.content.Intent;
import android.view.View;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.privacy.AppUpdater;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    @Override
    public void afterViews() {
        // All nine registrations pass this activity as the listener. Adding a new entry needs both
        // a registration here and a matching case in onClick.
        findViewById(R.id.device_info_layout).setOnClickListener(this);
        findViewById(R.id.network_info_layout).setOnClickListener(this);
        findViewById(R.id.provider_info_layout).setOnClickListener(this);
        findViewById(R.id.ping_test_layout).setOnClickListener(this);
        findViewById(R.id.route_test_layout).setOnClickListener(this);
        findViewById(R.id.more_info_layout).setOnClickListener(this);
        findViewById(R.id.game_test_layout).setOnClickListener(this);
        findViewById(R.id.upload_data_layout).setOnClickListener(this);
        findViewById(R.id.net_check_layout).setOnClickListener(this);
        setTitleText(getString(R.string.app_name));
        // Runs the upgrade check on every call to afterViews, not just the first launch.
        checkUpgrade();

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {

    }

    public void checkUpgrade(){
        // The instance comes from the AppUpdater singleton, and this activity is passed in as the
        // first argument.
        AppUpdater.getInstance().checkUpgrade(this, true);
    }

    @Override
    public void onBackPressed() {
        // Whatever the base class does on back happens first. The home intent is then started
        // anyway, so the user ends up on the launcher.
        super.onBackPressed();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK lets the home activity start in its own task instead of on this app's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // A click whose id matches no case does nothing.
        switch (v.getId()){
            case R.id.device_info_layout:
                navigateTo(DeviceInfoActivity.class);
                break;

            case R.id.network_info_layout:
                navigateTo(NetworkInfoActivity.class);
                break;

            case R.id.provider_info_layout:
                navigateTo(ProviderInfoActivity.class);
                break;

            case R.id.ping_test_layout:
                navigateTo(PingActivity.class);
                break;

            case R.id.route_test_layout:
                navigateTo(RouteActivity.class);
                break;

            case R.id.more_info_layout:
                navigateTo(MoreActivity.class);
                break;

            case R.id.game_test_layout:
                navigateTo(GameTestActivity.class);
                break;

            case R.id.upload_data_layout:
                navigateTo(UploadInfoActivity.class);
                break;

            case R.id.net_check_layout:
                navigateTo(NetCheckActivity.class);
                break;
        }
    }

}
