/*
 * Tests the upload screen, the record list and the record detail screen against the local server
 * from StandIn. Saved results in the test folder under StoragePaths.rootDir feed the upload
 * screen. A successful upload clears those results and writes one record into the log folder,
 * whose name begins with the report id; the server keeps the report as that id's JSON under
 * StandIn.REPORTS. The record list reads the log folder, and tapping a row opens the detail screen
 * for that id. Both folders are emptied before and after each test, so no record or result carries
 * over.
 */
package tool.leiting.com.networkassisttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tool.leiting.com.networkassisttool.util.StoragePaths;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.view.activity.DetailedLogActivity;
import tool.leiting.com.networkassisttool.view.activity.RecordListActivity;
import tool.leiting.com.networkassisttool.view.activity.UploadInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadAndRecordsTest {
    private Application app;
    private final File testDir = new File(StoragePaths.rootDir + "test");
    private final File logDir = new File(StoragePaths.rootDir + "log");

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        Screens.grantPhoneAndStorage(app);
        ToolUtils.deleteRecursively(testDir, true);
        ToolUtils.deleteRecursively(logDir, true);
        // Only the test folder is recreated; the log folder stays absent until an upload writes a
        // record.
        testDir.mkdirs();
    }

    @After
    public void tearDown() {
        ToolUtils.deleteRecursively(testDir, true);
        ToolUtils.deleteRecursively(logDir, true);
    }

    /**
     * Writes a UTF-8 file into the test folder, as the game test would leave it.
     */
    private void saved(String name, String text) throws Exception {
        Files.write(new File(testDir, name).toPath(), text.getBytes("UTF-8"));
    }

    private UploadInfoActivity openUpload() throws Exception {
        final UploadInfoActivity screen = Screens.openFromHome(R.id.upload_data_layout, UploadInfoActivity.class);
        // The Wi-Fi list's adapter is set once the screen has loaded its data.
        Screens.waitFor(() -> ((ListView) screen.findViewById(R.id.wifi_list_upload)).getAdapter() != null, 15000);
        return screen;
    }

    @Test
    public void anUploadIsKeptAndItsRecordHeadsTheListWithTheUploadedValues() throws Exception {
        saved("ping.txt", "64 bytes from 127.0.0.1: icmp_seq=1\n服务器Ping成功");
        saved("trace.txt", "开始 Traceroute... 127.0.0.1\n 1  127.0.0.1  0.05 ms");
        saved("gamelog.txt", "开始下载:资源配置");
        // the game test's report log, and the hosts it traced in turn
        saved("report_gamelog.txt", "开始 Traceroute 一\n 1  127.0.0.1\n开始 Traceroute 二\n");
        Files.write(new File(app.getFilesDir(), "ip.txt").toPath(), "127.0.0.1\n127.0.0.2\n".getBytes());
        final UploadInfoActivity screen = openUpload();
        final TextView ping = screen.findViewById(R.id.ping_result_upload);
        TextView trace = screen.findViewById(R.id.traceroute_result_upload);
        Button upload = screen.findViewById(R.id.save_btn);

        assertEquals("上传", upload.getText().toString());
        assertTrue(ping.getText().toString().startsWith("64 bytes from 127.0.0.1"));
        // The trace box shows trace.txt followed by gamelog.txt on the next line.
        assertTrue(trace.getText().toString().contains(" 1  127.0.0.1  0.05 ms\n开始下载:资源配置"));
        Map<String, String> network = Screens.rows((ListView) screen.findViewById(R.id.network_list_upload));
        assertEquals("127.0.0.1", network.get("外网IP"));
        String model = Screens.rows((ListView) screen.findViewById(R.id.basic_list_upload)).get("设备型号");
        assertTrue(Screens.rows((ListView) screen.findViewById(R.id.provider_list_upload)).containsKey("运营商"));
        assertTrue(Screens.rows((ListView) screen.findViewById(R.id.storage_list_upload)).containsKey("总空间"));

        upload.performClick();
        Screens.waitFor(() -> "上传成功".equals(Screens.toast()), 15000);
        // A successful upload empties both result boxes and deletes the saved files.
        assertEquals("", ping.getText().toString());
        assertEquals("", trace.getText().toString());
        assertFalse(new File(testDir, "ping.txt").exists());
        assertFalse(screen.progressDialog.isShowing());
        // A second click right after an upload is refused with the no-double-click toast.
        upload.performClick();
        assertEquals(app.getString(R.string.no_double_click), Screens.toast());
        // The first 8 characters of the record's name are the report id, which also names the
        // report the server kept.
        String reportId = Screens.completeRecord(logDir, 10000).getName().substring(0, 8);
        String kept = new String(Files.readAllBytes(StandIn.REPORTS.resolve(reportId + ".json")), "UTF-8");
        assertTrue(kept.contains("服务器Ping成功") && kept.contains(model));
        // In the stored JSON the newlines are escaped, so the test looks for a literal backslash-n
        // after each appended address.
        assertTrue(kept, kept.contains("开始 Traceroute 一 127.0.0.1\\n") && kept.contains("开始 Traceroute 二 127.0.0.2\\n"));

        // an older record, so the new one must come first
        File older = new File(logDir, "OLDREC01_2020-01-01 01:00:00.txt");
        Files.write(older.toPath(), "{\"phone\":\"old\"}".getBytes());
        // The older record is earlier both by its modification time and by the date in its name,
        // so the new record must head the list either way.
        older.setLastModified(System.currentTimeMillis() - 86400000L);

        screen.findViewById(R.id.record_btn).performClick();
        Intent toList = shadowOf(screen).getNextStartedActivity();
        final RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class, toList).setup().get();
        final ListView records = list.findViewById(R.id.record_list);
        // Records load in the background; the wait ends once both rows are in the adapter.
        Screens.waitFor(() -> records.getAdapter().getCount() == 2, 10000);
        assertFalse(list.progressDialog.isShowing());
        @SuppressWarnings("unchecked")
        HashMap<String, String> top = (HashMap<String, String>) records.getAdapter().getItem(0);
        assertEquals(reportId, top.get("Id"));
        assertEquals("OLDREC01", ((HashMap<?, ?>) records.getAdapter().getItem(1)).get("Id"));

        // A row click opens the detail screen, with the row's id passed as the "id" extra.
        records.performItemClick(records.getAdapter().getView(0, null, records), 0, 0);
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        assertEquals(reportId, toDetail.getStringExtra("id"));
        final DetailedLogActivity detail = Robolectric.buildActivity(DetailedLogActivity.class, toDetail).setup().get();
        Screens.waitFor(() -> ((ListView) detail.findViewById(R.id.basic_list_upload)).getAdapter() != null, 10000);
        Map<String, String> basic = Screens.rows((ListView) detail.findViewById(R.id.basic_list_upload));
        assertEquals(reportId, basic.get("报告编号"));
        assertEquals(model, basic.get("设备型号"));
        assertEquals("127.0.0.1", Screens.rows((ListView) detail.findViewById(R.id.network_list_upload)).get("外网IP"));
        assertTrue(Screens.rows((ListView) detail.findViewById(R.id.provider_list_upload)).containsKey("运营商"));
        assertTrue(((TextView) detail.findViewById(R.id.ping_result_upload)).getText().toString().contains("服务器Ping成功"));
        assertTrue(((TextView) detail.findViewById(R.id.traceroute_result_upload)).getText().toString().contains("开始下载:资源配置"));
        // The detail screen reuses the upload layout but hides its upload and record buttons.
        assertEquals(View.GONE, detail.findViewById(R.id.save_btn).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.record_btn).getVisibility());
        assertFalse(detail.progressDialog.isShowing());
    }

    @Test
    public void aRecordsDetailIsItsOwnFileNotOneWhoseNameHoldsItsId() throws Exception {
        logDir.mkdirs();
        // Each of these ids ends in "01", the id of the real record, so the detail must be chosen
        // by an exact id rather than a name that merely contains it.
        for (String other : new String[]{"OLDREC01_2020-01-01 01:00:00", "A01_2020-01-02 01:00:00", "B01_2020-01-03 01:00:00"}) {
            Files.write(new File(logDir, other + ".txt").toPath(), "{\"phone\":\"other\"}".getBytes());
        }
        Files.write(new File(logDir, "01_2021-02-02 02:00:00.txt").toPath(), "{\"phone\":\"own\"}".getBytes());
        final RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        final ListView records = list.findViewById(R.id.record_list);
        Screens.waitFor(() -> records.getAdapter().getCount() == 4, 10000);
        int own = 0;
        // Finds the row by its id instead of assuming a position in the list's order.
        while (!"01".equals(((HashMap<?, ?>) records.getAdapter().getItem(own)).get("Id"))) {
            own++;
        }
        records.performItemClick(records.getAdapter().getView(own, null, records), own, 0);
        final DetailedLogActivity detail = Robolectric.buildActivity(DetailedLogActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Screens.waitFor(() -> ((ListView) detail.findViewById(R.id.basic_list_upload)).getAdapter() != null, 10000);
        // The file's phone value appears as the model row, so "own" proves the detail read the
        // record whose id is exactly "01".
        assertEquals("own", Screens.rows((ListView) detail.findViewById(R.id.basic_list_upload)).get("设备型号"));
    }

    @Test
    public void aRefusedUploadShowsTheServersMessageAndKeepsTheResults() throws Exception {
        // 600 KiB of text makes a report that the server refuses; the toast shows the message the
        // server sent back.
        char[] big = new char[600 * 1024];
        Arrays.fill(big, 'x');
        saved("ping.txt", new String(big));
        UploadInfoActivity screen = openUpload();
        screen.findViewById(R.id.save_btn).performClick();
        Screens.waitFor(() -> "报告过大，上传失败".equals(Screens.toast()), 15000);
        // After a refusal the saved file and the shown results stay, and the button is enabled
        // again.
        assertTrue(new File(testDir, "ping.txt").exists());
        assertTrue(((TextView) screen.findViewById(R.id.ping_result_upload)).getText().length() > 0);
        assertTrue(screen.findViewById(R.id.save_btn).isEnabled());
    }

    @Test
    public void anEmptyRecordFolderSaysThereIsNoData() throws Exception {
        final RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        // With no records the list toasts, dismisses its progress dialog, stays open and shows an
        // empty adapter.
        Screens.waitFor(() -> "没有数据".equals(Screens.toast()), 10000);
        assertFalse(list.progressDialog.isShowing());
        assertFalse(list.isFinishing());
        assertEquals(0, ((ListView) list.findViewById(R.id.record_list)).getAdapter().getCount());
    }
}
