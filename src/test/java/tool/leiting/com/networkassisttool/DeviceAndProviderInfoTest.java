/*
 * Drives the device information and provider information screens from their home tiles with faked
 * phone, storage and connectivity values, then reads the label/value rows back out of their lists.
 * setUp fetches the telephony service once so each test can stub it, and every test sets its stubs
 * before opening the screen. The device screen also writes the country code and disk size into the
 * "tool" preferences. Its permission handling is checked for both kinds of refusal.
 */
package tool.leiting.com.networkassisttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import tool.leiting.com.networkassisttool.view.activity.DeviceInfoActivity;
import tool.leiting.com.networkassisttool.view.activity.ProviderInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndProviderInfoTest {
    private Application app;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void deviceInfoListsThePhonesValuesOnceReadPhoneStateIsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setSimCountryIso("cn");
        // With Robolectric's 4096-byte blocks, external storage is 1024 × 4096 = 4,194,304 bytes,
        // shown as "4.00 MB", and its 256 available blocks give 1,048,576 bytes, "1.00 MB"; the
        // data directory's 2048 blocks give the "8.00 MB" of internal storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 512, 256);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2048, 10, 10);

        DeviceInfoActivity screen = Screens.openFromHome(R.id.device_info_layout, DeviceInfoActivity.class);

        Map<String, String> basic = Screens.rows((ListView) screen.findViewById(R.id.basic_list));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, basic.get("设备型号"));
        assertTrue(basic.get("系统版本").contains(Build.VERSION.RELEASE));
        assertFalse(basic.get("CPU型号").isEmpty());
        assertEquals("8.00 MB", basic.get("内部存储"));
        // READ_PHONE_STATE is granted, yet the IMEI row still holds the fallback "无法获取" here.
        assertEquals("无法获取", basic.get("IMEI"));
        assertEquals("cn", basic.get("国家代码"));
        Map<String, String> storage = Screens.rows((ListView) screen.findViewById(R.id.storage_list));
        assertEquals("4.00 MB", storage.get("总空间"));
        assertEquals("1.00 MB", storage.get("可用空间"));
        // kept for the reports
        assertEquals("cn", app.getSharedPreferences("tool", Context.MODE_PRIVATE).getString("county_code", null));
        assertEquals("4.00 MB", app.getSharedPreferences("tool", Context.MODE_PRIVATE).getString("disk", null));
    }

    @Test
    public void refusingReadPhoneStateClosesTheScreenOrAsksForTheSetting() {
        // refused, may be asked again: the screen closes
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        DeviceInfoActivity screen = Screens.openFromHome(R.id.device_info_layout, DeviceInfoActivity.class);
        // With a rationale allowed, the denial finishes the activity before any row is filled, so
        // the list count is 0.
        refuse(screen);
        assertTrue(screen.isFinishing());
        assertEquals(0, ((ListView) screen.findViewById(R.id.basic_list)).getCount());

        // refused with "don't ask again": the screen stays and tells where to allow it
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        screen = Screens.openFromHome(R.id.device_info_layout, DeviceInfoActivity.class);
        refuse(screen);
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.open_permission_tip), Screens.toast());
    }

    /**
     * Takes the last permission request from the shadow activity, checks that phone state was the
     * first permission asked for, and feeds back a single denial through the activity's own result
     * callback, as the system would.
     */
    private static void refuse(DeviceInfoActivity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void providerInfoShowsTheMobileNetworkAndOperator() {
        shadowOf(telephony).setNetworkOperatorName("中国移动");
        // "46000" splits after its third digit: "460" becomes the mobile country code and the
        // remaining "00" the mobile network code.
        shadowOf(telephony).setNetworkOperator("46000");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected mobile network of subtype LTE is what the screen reports as "4G".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));

        ProviderInfoActivity screen = Screens.openFromHome(R.id.provider_info_layout, ProviderInfoActivity.class);

        Map<String, String> rows = Screens.rows((ListView) screen.findViewById(R.id.provider_list));
        assertEquals("4G", rows.get("网络类型"));
        assertEquals("中国移动", rows.get("运营商"));
        assertEquals("460", rows.get("移动国家代码"));
        assertEquals("00", rows.get("移动网络代码"));
    }
}
