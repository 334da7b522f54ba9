/*
 * Runs the game network test screen end to end against StandIn. It picks a game, channel and
 * server in the popup, starts the test, and checks the traceroute, download and request lines
 * printed to the result view. It also checks the record file left under the log directory and the
 * report StandIn keeps. Each test starts StandIn and clears the saved ping file and the log
 * records before and after, so a record found by waitForRecord belongs to the current test.
 * Failure cases stop StandIn part way or leave the server unchosen, then check the toast, dialogs
 * and popup that follow.
 */
package tool.leiting.com.networkassisttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import tool.leiting.com.networkassisttool.bean.ChannelBean;
import tool.leiting.com.networkassisttool.bean.GamesBean;
import tool.leiting.com.networkassisttool.bean.ServerBean;
import tool.leiting.com.networkassisttool.util.FileMd5;
import tool.leiting.com.networkassisttool.util.StoragePaths;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.view.activity.GameTestActivity;

@RunWith(RobolectricTestRunner.class)
public class GameTestTest {
    private Application app;
    /**
     * Both paths hang off StoragePaths.rootDir; pingFile is the saved ping output, which
     * aRefusedUploadKeepsNoRecord fills, and logDir holds the records a finished test writes.
     */
    private final File pingFile = new File(StoragePaths.rootDir + "test/ping.txt");
    private final File logDir = new File(StoragePaths.rootDir + "log");

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Phone and storage access are granted up front so the screen opens without a permission
        // prompt; refusedPermissionsCloseTheScreen takes phone access back afterwards.
        Screens.grantPhoneAndStorage(app);
        pingFile.delete();
        deleteRecords();
    }

    @After
    public void tearDown() {
        pingFile.delete();
        deleteRecords();
    }

    private void deleteRecords() {
        ToolUtils.deleteRecursively(logDir, false);
    }

    private static void tapRow(ListView list, int position) {
        // Builds the row view for that position from the adapter and clicks it, so the list never
        // has to be laid out.
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** Taps "choose server", then the game, channel and server in the popup. */
    private void choose(GameTestActivity screen, int game, final String channel, String server) throws Exception {
        screen.findViewById(R.id.choose_server_ly).performClick();
        // The progress dialog shows while the games list loads and must be gone once the popup is
        // up.
        assertTrue(screen.progressDialog.isShowing());
        Screens.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().isShowing(), 15000);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertFalse(screen.progressDialog.isShowing());
        ListView games = popup.getContentView().findViewById(R.id.game_list);
        final ListView channels = popup.getContentView().findViewById(R.id.channel_list);
        ListView servers = popup.getContentView().findViewById(R.id.server_list);
        assertEquals(Arrays.asList("平台", "摩尔庄园", "示例游戏"), Arrays.asList(name(games, 0), name(games, 1), name(games, 2)));
        // The first game's channels load when the popup opens, so index 0 needs no tap; for any
        // other game the tap loads its channels, which the next wait covers.
        Screens.waitFor(() -> channels.getAdapter().getCount() > 0, 15000);
        if (game != 0) {
            tapRow(games, game);
        }
        Screens.waitFor(() -> channelNames(channels).contains(channel), 15000);
        tapRow(channels, channelNames(channels).indexOf(channel));
        // Every server whose name matches is tapped. The popup must then close, and the summary
        // reads game, channel and server joined by single spaces, e.g. "平台 官方服 全部检测".
        for (int i = 0; i < servers.getAdapter().getCount(); i++) {
            if (((ServerBean) servers.getAdapter().getItem(i)).getServerName().equals(server)) {
                tapRow(servers, i);
            }
        }
        assertFalse(popup.isShowing());
        assertEquals(name(games, game) + " " + channel + " " + server,
                ((TextView) screen.findViewById(R.id.server_choose_txt)).getText().toString());
    }

    private static String name(ListView games, int i) {
        return ((GamesBean) games.getAdapter().getItem(i)).getName();
    }

    private static java.util.List<String> channelNames(ListView channels) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            names.add(((ChannelBean) channels.getAdapter().getItem(i)).getChannelName());
        }
        return names;
    }

    private String md5(String dataFile) {
        // The expected MD5 is computed from the copy StandIn serves from the files folder under
        // its data directory, so it follows whatever that file holds.
        return FileMd5.md5OfFile(StandIn.DATA.resolve("files").resolve(dataFile).toFile());
    }

    private File waitForRecord() throws Exception {
        // Waits, with a limit of 60000, for a complete record to appear in logDir and returns it.
        return Screens.completeRecord(logDir, 60000);
    }

    @Test
    public void tracingAllServersDownloadsUploadsAndKeepsARecord() throws Exception {
        GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        choose(screen, 0, "官方服", "全部检测");
        screen.findViewById(R.id.start_test_btn).performClick();

        File record = waitForRecord();
        String shown = ((TextView) screen.findViewById(R.id.traceroute_result_text)).getText().toString();
        assertTrue(shown.contains("开始 Traceroute"));
        // Either the first hop is marked as reached or it shows the loopback address.
        assertTrue(shown.contains(" 1  目的地址已到达") || shown.contains(" 1  127.0.0.1"));
        assertTrue(shown.contains("开始下载:资源配置\n下载完成，包体MD5：" + md5("res_config.dis")));

        // The report id is the record's file name up to its first underscore, e.g. "abc_1" gives
        // "abc"; StandIn keeps the uploaded report as that id plus ".json", and both the report
        // and the record must carry the id.
        String reportId = record.getName().substring(0, record.getName().indexOf('_'));
        File kept = StandIn.REPORTS.resolve(reportId + ".json").toFile();
        assertTrue(kept.exists());
        String uploaded = new String(Files.readAllBytes(kept.toPath()), "UTF-8");
        assertTrue(uploaded.contains("包体MD5") && uploaded.contains(reportId));
        assertTrue(new String(Files.readAllBytes(record.toPath()), "UTF-8").contains("\"reportId\":\"" + reportId + "\""));
    }

    @Test
    public void aMissingFileIsReportedAndTheRestOfTheChainRuns() throws Exception {
        GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        choose(screen, 1, "安卓官服", "全部检测");
        screen.findViewById(R.id.start_test_btn).performClick();

        waitForRecord();
        String shown = ((TextView) screen.findViewById(R.id.traceroute_result_text)).getText().toString();
        assertTrue(shown.contains("开始下载:版本清单\n下载完成，包体MD5：" + md5("version.manifest")));
        // The missing file's failure is printed, and the login request is still expected to
        // succeed.
        assertTrue(shown.contains("开始下载:缺失文件\n下载失败"));
        assertTrue(shown.contains("开始请求:登录接口\n请求成功"));
    }

    @Test
    public void aFileUrlIsPingedDownloadedAndUploadedAndAPlainUrlOnlyPinged() throws Exception {
        final GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        final TextView shown = screen.findViewById(R.id.traceroute_result_text);
        choose(screen, 2, "电信区", "补丁文件");
        screen.findViewById(R.id.start_test_btn).performClick();
        waitForRecord();
        assertTrue(shown.getText().toString().contains("服务器Ping"));
        assertTrue(shown.getText().toString().contains("开始下载:补丁文件\n下载完成，包体MD5：" + md5("patch.json")));

        // Records from the first run are removed so that the second run's log directory can be
        // checked for emptiness.
        deleteRecords();
        choose(screen, 2, "电信区", "状态接口");
        screen.findViewById(R.id.start_test_btn).performClick();
        // With no record expected there is nothing to wait on, so the test waits for the ping line
        // and for the progress dialog to close, then settles a further 1000 before checking.
        Screens.waitFor(() -> shown.getText().toString().contains("服务器Ping") && !screen.progressDialog.isShowing(), 30000);
        Screens.settle(1000);
        // The first run printed a download line, so this check also relies on the result text
        // being replaced when a new test starts.
        assertFalse(shown.getText().toString().contains("开始下载"));
        assertEquals(0, logDir.list().length);
    }

    @Test
    public void anAddressListIsTracedHostByHost() throws Exception {
        GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        choose(screen, 2, "电信区", "多节点");
        screen.findViewById(R.id.start_test_btn).performClick();
        waitForRecord();
        String shown = ((TextView) screen.findViewById(R.id.traceroute_result_text)).getText().toString();
        // split drops trailing empty pieces, so length - 1 counts the markers as long as text
        // follows the last one; two traces are expected, one per address in the list.
        assertEquals(shown, 2, shown.split("开始 Traceroute").length - 1);
        // on screen a hop that reaches the host is marked as reached
        assertEquals(shown, 2, shown.split(" 1  目的地址已到达").length - 1);
    }

    @Test
    public void withoutAChosenServerStartSaysTheAddressIsEmpty() {
        GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        screen.findViewById(R.id.start_test_btn).performClick();
        assertEquals("服务器地址为空", Screens.toast());
    }

    @Test
    public void aRefusedUploadKeepsNoRecord() throws Exception {
        pingFile.getParentFile().mkdirs();
        // 600 × 1024 = 614,400 'x' characters go into the saved ping file before the screen opens.
        char[] big = new char[600 * 1024];
        Arrays.fill(big, 'x');
        Files.write(pingFile.toPath(), new String(big).getBytes());
        int reportsBefore = StandIn.REPORTS.toFile().list().length;
        final GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        choose(screen, 2, "电信区", "多节点");
        screen.findViewById(R.id.start_test_btn).performClick();
        final TextView shown = screen.findViewById(R.id.traceroute_result_text);
        // Three pieces means the reached marker appeared twice, once per traced host; the 3000
        // settle then gives any record or upload time to show up before both are checked.
        Screens.waitFor(() -> shown.getText().toString().split("目的地址已到达").length == 3, 30000);
        Screens.settle(3000);
        assertTrue(logDir.listFiles() == null || logDir.listFiles().length == 0);
        assertEquals(reportsBefore, StandIn.REPORTS.toFile().list().length);
    }

    @Test
    public void anUnreachableGamesListShowsTheErrorAndNoPopup() throws Exception {
        // With StandIn stopped before the tap, the games list request fails: the progress dialog
        // closes, the error toast shows and no popup is created.
        StandIn.stop();
        GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        screen.findViewById(R.id.choose_server_ly).performClick();
        Screens.waitFor(() -> !screen.progressDialog.isShowing(), 30000);
        assertEquals("网络连接失败，请检查网络", Screens.toast());
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void anUnreachableChannelListClosesItsProgressAndSaysSo() throws Exception {
        GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        screen.findViewById(R.id.choose_server_ly).performClick();
        Screens.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null, 15000);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView channels = popup.findViewById(R.id.channel_list);
        Screens.waitFor(() -> channels.getAdapter().getCount() > 0, 15000);
        // StandIn stops only after the first game's channels have arrived, so the popup exists and
        // it is the channel request for game 1 that fails.
        StandIn.stop();
        tapRow(popup.findViewById(R.id.game_list), 1);
        // Tapping the game opens a loading dialog of its own, which must close again when the
        // request fails.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Screens.waitFor(() -> !loading.isShowing(), 30000);
        assertEquals("网络连接失败，请检查网络", Screens.toast());
    }

    @Test
    public void refusedPermissionsCloseTheScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        GameTestActivity screen = Screens.openFromHome(R.id.game_test_layout, GameTestActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Every requested permission is denied, however many the screen asked for.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertTrue(screen.isFinishing());
    }
}
