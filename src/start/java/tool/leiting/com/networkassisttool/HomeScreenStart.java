package tool.leiting.com.networkassisttool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tool.leiting.com.networkassisttool.view.activity.MainActivity;

/**
 * The start command (see README): runs the app as the phone would under Robolectric, the host,
 * with the stand-in servers (stubs/server) running. The Application comes from the manifest, the launcher activity from its launch intent; the main
 * looper settles, then the home screen's title and tiles are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The home screen's update check runs in the background; let its answer arrive.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView title = home.findViewById(R.id.title_text);
        System.out.println("== " + app.getString(R.string.app_name) + " home screen");
        System.out.println("title: " + title.getText());
        printTiles(home.findViewById(android.R.id.content));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("== update dialog");
            for (String line : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().split("\n")) {
                System.out.println("dialog: " + line);
            }
        }
    }

    private static void printTiles(View view) {
        if (view instanceof TextView && view.isClickable()) {
            System.out.println("tile:  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTiles(group.getChildAt(i));
            }
        }
    }
}
