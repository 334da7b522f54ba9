/*
 * Drives the app's screens under Robolectric against the local server that StandIn runs, so
 * lookups, the update check and the protocol download make real HTTP(S) requests. Connectivity,
 * Wi-Fi and DHCP state are faked through shadows before a screen opens, because the screens read
 * them while loading. Background results are awaited through Screens, which idles the main looper
 * between checks. The update tests play the download service themselves: they fetch the queued
 * request and broadcast its completion to the app's receivers. Tests that edit the server's data
 * restore it in a finally block, because that data lasts as long as the server process does.
 */
package tool.leiting.com.networkassisttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWebView;

import tool.leiting.com.networkassisttool.privacy.ProtocolManager;
import tool.leiting.com.networkassisttool.util.PrefsUtils;
import tool.leiting.com.networkassisttool.view.activity.MainActivity;
import tool.leiting.com.networkassisttool.view.activity.MoreActivity;
import tool.leiting.com.networkassisttool.view.activity.NetCheckActivity;
import tool.leiting.com.networkassisttool.view.activity.NetworkInfoActivity;

/** Jobs that reach the stand-in servers: network info, net check, update check, protocol check. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Path under StandIn.DATA of the version record that the update tests read and one test
     * rewrites.
     */
    private static final String VERSION_RECORD = "apk/assistant_android.json";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Returns at once while the child process is alive, so one server and its data copy serve
        // every test in this JVM; a fresh copy of the data appears only after a test has stopped
        // it.
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reports a connected network of the given type (LTE subtype, marked available), which decides
     * whether an update asks first or downloads at once.
     */
    private void onNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Adds Wi-Fi connection and DHCP details on top of a Wi-Fi network; the network info screen
     * reads these back into its rows.
     */
    private void onWifi() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set with surrounding quotes, as the platform reports it, but the row is
        // expected without them, so the screen strips them.
        shadowOf(info).setSSID("\"office\"");
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x0101A8C0;      // 192.168.1.1, first byte lowest
        dhcp.gateway = 0xFE01A8C0;   // 192.168.1.254
        dhcp.netmask = 0x00FFFFFF;   // 255.255.255.0
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @Test
    public void networkInfoShowsThePublicAddressAndWhereItBelongs() throws Exception {
        onWifi();
        final NetworkInfoActivity screen = Screens.openFromHome(R.id.network_info_layout, NetworkInfoActivity.class);
        final ListView network = screen.findViewById(R.id.network_list);
        // The adapter is only set once the background lookup returns, so its appearance marks the
        // end of loading.
        Screens.waitFor(() -> network.getAdapter() != null, 15000);

        Map<String, String> rows = Screens.rows(network);
        assertEquals("192.168.1.23", rows.get("内网IP"));
        // The public address is loopback because the lookup request is answered by the local
        // server.
        assertEquals("127.0.0.1", rows.get("外网IP"));
        assertEquals("192.168.1.1", rows.get("DNS"));
        assertEquals("192.168.1.254", rows.get("网关"));
        assertEquals("本机 回环网络", rows.get("IP归属地"));
        Map<String, String> wifi = Screens.rows((ListView) screen.findViewById(R.id.wifi_list));
        assertEquals("office", wifi.get("WiFi名称"));
        assertEquals("02:00:00:aa:bb:cc", wifi.get("MAC地址"));
        assertEquals("127.0.0.1", wifi.get("外网IP"));
        assertEquals("255.255.255.0", wifi.get("子网掩码"));
        // The progress dialog must be dismissed once the rows are filled.
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void networkInfoWithTheLookupUnreachableShowsNoAddress() throws Exception {
        onWifi();
        // With the server stopped the lookup fails to connect, so the wait below allows 30 s
        // instead of 15 s.
        StandIn.stop();
        NetworkInfoActivity screen = Screens.openFromHome(R.id.network_info_layout, NetworkInfoActivity.class);
        final ListView network = screen.findViewById(R.id.network_list);
        Screens.waitFor(() -> network.getAdapter() != null, 30000);

        Map<String, String> rows = Screens.rows(network);
        assertEquals("无法获取", rows.get("外网IP"));
        assertEquals("无法获取", rows.get("IP归属地"));
        assertEquals("192.168.1.23", rows.get("内网IP"));
        // When the lookup fails, the Wi-Fi list gets no public-address row at all, not a
        // placeholder row.
        assertNull(Screens.rows((ListView) screen.findViewById(R.id.wifi_list)).get("外网IP"));
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void netCheckReportsEachHostThenCopiesAndClears() throws Exception {
        NetCheckActivity screen = Screens.openFromHome(R.id.net_check_layout, NetCheckActivity.class);
        final Button check = screen.findViewById(R.id.bt_check);
        EditText input = screen.findViewById(R.id.ed_text);
        TextView result = screen.findViewById(R.id.ed_resp);

        // An empty input only toasts; no check starts.
        check.performClick();
        assertEquals("内容不能为空", Screens.toast());

        // Five inputs, one result line each, in input order: a full URL (the scheme and path are
        // dropped), a host with a port, a line with spaces, an unknown host, and a host whose
        // second label starts with a suffix-like prefix.
        input.setText("https://www.ip138.com/ic.asp\napi.weibo.com:8080\nno suffix here\nnowhere-host.com\nhubble.netease.com");
        check.performClick();
        // The button stays disabled for the whole run, so its re-enabling marks the end of every
        // host.
        assertFalse(check.isEnabled());
        Screens.waitFor(() -> check.isEnabled(), 30000);
        String[] lines = result.getText().toString().trim().split("\n");
        assertEquals(5, lines.length);
        assertEquals("www.ip138.com:  127.0.0.1:  本机 回环网络:  本地网络: ", lines[0]);
        // Only some hosts get the trailing whitelist tag; the first host gets none.
        assertEquals("api.weibo.com:  127.0.0.1:  本机 回环网络:  本地网络: [白名单]", lines[1]);
        assertEquals("no suffix here:  解析失败，请检查格式", lines[2]);
        assertEquals("nowhere-host.com:  无法识别该域名", lines[3]);
        // a label that begins like a suffix (".net...") is not where the domain ends
        assertEquals("hubble.netease.com:  127.0.0.1:  本机 回环网络:  本地网络: [白名单]", lines[4]);

        // When finished, the button's label changes, and its next click copies the trimmed result
        // rather than starting a new run.
        assertEquals("检测完成，复制内容", check.getText().toString());
        check.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(result.getText().toString().trim(), clipboard.getText().toString());

        // The right-hand title action clears both fields and resets the button label.
        screen.findViewById(R.id.right_tv).performClick();
        assertEquals("", result.getText().toString());
        assertEquals("", input.getText().toString());
        assertEquals("开始测试", check.getText().toString());

        // cleared while running, then started again: only the new run reports, and it ends the check
        input.setText("www.ip138.com\nwww.ip138.com\nwww.ip138.com");
        check.performClick();
        screen.findViewById(R.id.right_tv).performClick();
        input.setText("api.weibo.com");
        check.performClick();
        Screens.waitFor(() -> check.isEnabled(), 30000);
        // Gives any late reports from the cleared run 3.5 s to arrive; the result must still hold
        // only the new host's line.
        Screens.settle(3500);
        assertEquals("api.weibo.com:  127.0.0.1:  本机 回环网络:  本地网络: [白名单]", result.getText().toString().trim());
        assertEquals("检测完成，复制内容", check.getText().toString());
    }

    private AlertDialog waitForUpdateDialog() throws Exception {
        // The update check runs in the background after MainActivity starts, so the test polls
        // until the latest dialog is a showing AlertDialog.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Plays the phone's download service: fetches the request's url to its destination and reports it done. */
    private void downloadCompletes(MainActivity home, boolean corrupt) throws Exception {
        // Lets the confirmed click enqueue its request before the count is checked.
        Screens.settle(100);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request must be queued; this also guarantees that the id scan below finds
        // it.
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The shadow picks the request's id, so the scan starts at 0 and stops at the first id
        // that holds a request.
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        File destination = new File(shadowOf(request).getDestination().getPath());
        destination.getParentFile().mkdirs();
        // Downloads from the request's own URL, which points at the local server, into the
        // destination the app chose.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (corrupt) {
            // Overwriting the content makes the file's MD5 differ from the one in the version
            // record.
            Files.write(destination.toPath(), "broken".getBytes());
        }
        // The app's status query must see success before it verifies and installs the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The phone hands a receiver registered through an Activity that Activity as its context.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Delivers the completion only to receivers registered for this action, passing the
        // Activity as their context.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(done)) {
            receiver.onReceive(home, done);
        }
        // Gives verification and the install or delete step time to finish on the main looper.
        Screens.settle(200);
    }

    @Test
    public void newerVersionOnMobileAsksThenDownloadsAndInstallsAVerifiedPackage() throws Exception {
        // On mobile data the update asks first, so a dialog must appear before any download
        // starts.
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = waitForUpdateDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message starts with the new version name and lists each change, prefixed with
        // dashes.
        assertTrue(message.startsWith("发现新版本1.1"));
        assertTrue(message.contains("--  路由追踪支持IP加端口") && message.contains("--  游戏检测自动上传报告"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        downloadCompletes(home, false);
        // Installation is an ACTION_VIEW of the package MIME type, with a content URI from the
        // app's FileProvider authority.
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("tool.leiting.com.networkassisttool.FileProvider", install.getData().getAuthority());
    }

    @Test
    public void aDownloadWhoseMd5DiffersIsDeleted() throws Exception {
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = waitForUpdateDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        downloadCompletes(home, true);
        // A failed MD5 check starts no install, deletes the downloaded file and toasts the
        // verify-failure string.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(new File(home.getExternalFilesDir("apk"), "assistant_android.apk").exists());
        assertEquals(app.getString(R.string.apk_verify_fail_msg), Screens.toast());
    }

    @Test
    public void onWifiTheDownloadStartsWithoutAsking() throws Exception {
        onWifi();
        Robolectric.buildActivity(MainActivity.class).setup();
        final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // On Wi-Fi the request is enqueued without a dialog; the wait ends when the shadow holds
        // one request.
        Screens.waitFor(() -> shadowOf(dm).getRequestCount() == 1, 15000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anEqualVersionShowsNothingAndRemovesTheApkFolder() throws Exception {
        String record = new String(Files.readAllBytes(StandIn.DATA.resolve(VERSION_RECORD)), "UTF-8");
        // Changes versionCode from 2 to 1 in the record; the finally block below restores the
        // original for later tests on the same server.
        StandIn.writeData(VERSION_RECORD, record.replace("\"versionCode\":\"2\"", "\"versionCode\":\"1\""));
        try {
            onNetwork(ConnectivityManager.TYPE_MOBILE);
            final File apkDir = app.getExternalFilesDir("apk");
            // Creating a file guarantees that the apk folder exists, so its removal can be
            // observed.
            new File(apkDir, "old.apk").createNewFile();
            Robolectric.buildActivity(MainActivity.class).setup();
            Screens.waitFor(() -> !apkDir.exists(), 15000);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            StandIn.writeData(VERSION_RECORD, record);
        }
    }

    @Test
    public void protocolCheckDownloadsANewerVersionsPagesOnceAndThePrivacyDialogShowsThem() throws Exception {
        // Sets the prompt flag to true first, so that the download thread clearing it can be seen.
        PrefsUtils.putPrefIn(app, "policy_exist_file", "policy_exist_type", Boolean.TRUE);
        Activity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        final File privacy = new File(app.getFilesDir(), "html/privacy.html");
        final File tips = new File(app.getFilesDir(), "html/protocolTips.html");

        ProtocolManager.getInstance().checkProtocol(activity);
        // the download thread saves the version first and clears the prompt flag after it
        Screens.waitFor(() -> Boolean.FALSE.equals(PrefsUtils.getPrefIn(app, "policy_exist_file", "policy_exist_type", true)), 15000);
        // The saved protocol version is read as a Float, with a default of 0f.
        assertEquals(1.0f, (Float) PrefsUtils.getPref(app, "protocol_version_key", 0f), 0f);
        assertTrue(new String(Files.readAllBytes(privacy.toPath()), "UTF-8").contains("2020年8月5日版"));
        assertTrue(tips.exists());

        // Tapping the privacy row opens a dialog whose WebView loads the saved local file, not a
        // remote page.
        activity.findViewById(R.id.rl_xieyi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowWebView web = shadowOf((android.webkit.WebView) dialog.findViewById(R.id.webview));
        assertEquals("file://" + privacy.getAbsolutePath(), web.getLastLoadedUrl());

        // the same version again downloads nothing
        Files.write(privacy.toPath(), "kept".getBytes());
        ProtocolManager.getInstance().checkProtocol(activity);
        Screens.settle(1500);
        assertEquals("kept", new String(Files.readAllBytes(privacy.toPath()), "UTF-8"));
    }
}
