package tool.leiting.com.networkassisttool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tool.leiting.com.networkassisttool.view.activity.MainActivity;

/** Test helpers: open a screen the way a user does, and wait for background work. */
final class Screens {

    private Screens() {
    }

    /** Starts the home screen, taps a tile and starts the screen that the tap asked for. */
    static <T extends Activity> T openFromHome(int tileId, Class<T> screen) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(tileId).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** What the game test and upload screens ask for before they load. */
    static void grantPhoneAndStorage(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the folder holds one record whose writer has ended it with its newline. */
    static File completeRecord(File logDir, long timeoutMs) throws Exception {
        waitFor(() -> {
            File[] files = logDir.listFiles();
            return files != null && files.length == 1
                    && new String(Files.readAllBytes(files[0].toPath()), "UTF-8").endsWith("\n");
        }, timeoutMs);
        return logDir.listFiles()[0];
    }

    /** Lets background work that should change nothing run for a while. */
    static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A list of "title"/"value" rows as title to value. */
    @SuppressWarnings("unchecked")
    static Map<String, String> rows(ListView list) {
        Map<String, String> rows = new LinkedHashMap<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            HashMap<String, String> row = (HashMap<String, String>) adapter.getItem(i);
            rows.put(row.get("title"), row.get("value"));
        }
        return rows;
    }
}
