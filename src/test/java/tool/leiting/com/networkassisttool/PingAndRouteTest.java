/*
 * Exercises the ping and traceroute screens with real addresses. It covers the input checks, the
 * disabled controls and progress bar during a run, the output added to the result view, and saving
 * that output to the test folder. Each run is awaited by polling until the start button is enabled
 * again, which marks the end of the run. setUp deletes both saved files so a save check sees only
 * the current test's output.
 */
package tool.leiting.com.networkassisttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tool.leiting.com.networkassisttool.util.StoragePaths;
import tool.leiting.com.networkassisttool.view.activity.PingActivity;
import tool.leiting.com.networkassisttool.view.activity.RouteActivity;

@RunWith(RobolectricTestRunner.class)
public class PingAndRouteTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saving writes under StoragePaths.rootDir, which needs external storage write access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(StoragePaths.rootDir + "test/ping.txt").delete();
        new File(StoragePaths.rootDir + "test/trace.txt").delete();
    }

    /**
     * The text is set before the click because the screen reads the input when start is pressed.
     */
    private static void start(View screenButton, EditText input, String text) {
        input.setText(text);
        screenButton.performClick();
    }

    @Test
    public void pingStreamsItsOutputRestoresTheScreenAndSaves() throws Exception {
        final PingActivity screen = Screens.openFromHome(R.id.ping_test_layout, PingActivity.class);
        final View startButton = screen.findViewById(R.id.start_test_btn);
        EditText input = screen.findViewById(R.id.ping_test_input);
        final TextView result = screen.findViewById(R.id.ping_result_text);
        View progress = screen.findViewById(R.id.progressBarPing);

        start(startButton, input, "127.0.0.1");
        assertFalse(startButton.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The test waits for the button to come back, then expects a reply line from the address
        // and the success line ending in \r\n.
        Screens.waitFor(() -> startButton.isEnabled(), 20000);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(result.getText().toString().contains("from 127.0.0.1"));
        assertTrue(result.getText().toString().endsWith("服务器Ping成功\r\n"));

        // a second ping can start once the first has ended
        start(startButton, input, "127.0.0.2");
        Screens.waitFor(() -> startButton.isEnabled(), 20000);
        // The second ping's output is added after the first, so the saved file must hold both.
        assertTrue(result.getText().toString().contains("from 127.0.0.2"));

        screen.findViewById(R.id.save_btn).performClick();
        final File saved = new File(StoragePaths.rootDir + "test/ping.txt");
        Screens.waitFor(() -> "保存数据成功".equals(Screens.toast()), 5000);
        String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(text.contains("from 127.0.0.1") && text.contains("from 127.0.0.2"));
        // A second save pressed straight away is answered with the no_double_click toast.
        screen.findViewById(R.id.save_btn).performClick();
        assertEquals(app.getString(R.string.no_double_click), Screens.toast());
    }

    @Test
    public void pingRefusesEmptyAndInvalidInputAndReportsAnUnreachableAddress() throws Exception {
        PingActivity screen = Screens.openFromHome(R.id.ping_test_layout, PingActivity.class);
        final View startButton = screen.findViewById(R.id.start_test_btn);
        EditText input = screen.findViewById(R.id.ping_test_input);
        TextView result = screen.findViewById(R.id.ping_result_text);

        // Whitespace only counts as empty, and text that is not an address is refused; in both
        // cases no run starts, so the button stays enabled and the result stays empty.
        start(startButton, input, "  ");
        assertEquals(app.getString(R.string.name_cannot_null), Screens.toast());
        start(startButton, input, "not an address");
        assertEquals(app.getString(R.string.write_right_name), Screens.toast());
        assertTrue(startButton.isEnabled());
        assertEquals("", result.getText().toString());

        // A name that does not resolve still runs to the end, and its output ends with the failure
        // line.
        start(startButton, input, "unreachable.test");
        Screens.waitFor(() -> startButton.isEnabled(), 20000);
        assertTrue(result.getText().toString().endsWith("服务器Ping失败\r\n"));
    }

    @Test
    public void routeTraceAppendsEachHopAndSavesAllOutput() throws Exception {
        RouteActivity screen = Screens.openFromHome(R.id.route_test_layout, RouteActivity.class);
        final View startButton = screen.findViewById(R.id.start_btn);
        EditText input = screen.findViewById(R.id.route_test_input);
        TextView result = screen.findViewById(R.id.traceroute_result_text);

        start(startButton, input, "127.0.0.1");
        // While a trace runs, start, input and save are all disabled; they come back when it ends,
        // and the progress bar is hidden.
        assertFalse(startButton.isEnabled());
        assertFalse(input.isEnabled());
        assertFalse(screen.findViewById(R.id.save_btn).isEnabled());
        Screens.waitFor(() -> startButton.isEnabled(), 30000);
        assertTrue(input.isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBarTrace).getVisibility());
        assertTrue(result.getText().toString().contains("开始 Traceroute"));
        assertTrue(result.getText().toString().contains(" 1  127.0.0.1"));

        // text holding ip:port traces the ip
        start(startButton, input, "127.0.0.2:8080");
        Screens.waitFor(() -> startButton.isEnabled(), 30000);
        assertTrue(result.getText().toString().contains(" 1  127.0.0.2"));

        screen.findViewById(R.id.save_btn).performClick();
        Screens.waitFor(() -> "保存数据成功".equals(Screens.toast()), 5000);
        String saved = new String(Files.readAllBytes(new File(StoragePaths.rootDir + "test/trace.txt").toPath()), "UTF-8");
        assertTrue(saved.contains(" 1  127.0.0.1") && saved.contains(" 1  127.0.0.2"));
    }

    @Test
    public void routeTraceRefusesBadInputAndRestoresTheScreenWhenTheTraceFails() throws Exception {
        RouteActivity screen = Screens.openFromHome(R.id.route_test_layout, RouteActivity.class);
        final View startButton = screen.findViewById(R.id.start_btn);
        EditText input = screen.findViewById(R.id.route_test_input);

        start(startButton, input, "");
        assertEquals(app.getString(R.string.name_cannot_null), Screens.toast());
        // "no-dot" is refused with write_right_name and starts no trace.
        start(startButton, input, "no-dot");
        assertEquals(app.getString(R.string.write_right_name), Screens.toast());

        start(startButton, input, "unknown.test");
        // A host that cannot be traced gives the failure toast and enables the input and the start
        // button again.
        Screens.waitFor(() -> startButton.isEnabled(), 10000);
        assertEquals("Trace Route服务器失败", Screens.toast());
        assertTrue(input.isEnabled());
    }
}
