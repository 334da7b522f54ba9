/*
 * Boots the app under Robolectric, checks that the launcher entry is the home screen, and clicks
 * each home tile in turn to confirm which screen it starts. The two arrays are parallel: tile i
 * must open screen i, so a new tile needs its id and its activity at the same index.
 */
package tool.leiting.com.networkassisttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tool.leiting.com.networkassisttool.view.activity.DeviceInfoActivity;
import tool.leiting.com.networkassisttool.view.activity.GameTestActivity;
import tool.leiting.com.networkassisttool.view.activity.MainActivity;
import tool.leiting.com.networkassisttool.view.activity.MoreActivity;
import tool.leiting.com.networkassisttool.view.activity.NetCheckActivity;
import tool.leiting.com.networkassisttool.view.activity.NetworkInfoActivity;
import tool.leiting.com.networkassisttool.view.activity.PingActivity;
import tool.leiting.com.networkassisttool.view.activity.ProviderInfoActivity;
import tool.leiting.com.networkassisttool.view.activity.RouteActivity;
import tool.leiting.com.networkassisttool.view.activity.UploadInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsToHomeScreenWhoseTilesOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AssistApplication);
        // The application object must also be stored in the static appContext field, which other
        // code reads without being handed a Context.
        assertEquals(app, AssistApplication.appContext);

        // The launch intent comes from the manifest's launcher entry, so this check fails if that
        // entry moves to another activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("网络诊断助手", ((TextView) home.findViewById(R.id.title_text)).getText().toString());

        int[] tiles = {R.id.device_info_layout, R.id.network_info_layout, R.id.provider_info_layout,
                R.id.ping_test_layout, R.id.route_test_layout, R.id.game_test_layout,
                R.id.upload_data_layout, R.id.net_check_layout, R.id.more_info_layout};
        Class<?>[] screens = {DeviceInfoActivity.class, NetworkInfoActivity.class, ProviderInfoActivity.class,
                PingActivity.class, RouteActivity.class, GameTestActivity.class,
                UploadInfoActivity.class, NetCheckActivity.class, MoreActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            TextView tile = home.findViewById(tiles[i]);
            assertTrue(tile.getText().length() > 0);
            assertTrue(tile.performClick());
            // getNextStartedActivity removes the intent from the queue, so each pass sees only the
            // intent started by its own tile; a tile that starts nothing yields null and fails
            // here.
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
    }
}
