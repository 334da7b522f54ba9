/*
 * Shows the app's version and two buttons: one deletes locally stored test output and the other
 * deletes the HTTP response cache, each reporting its outcome in a toast. initViews reads the
 * version name and registers this activity as the click listener for both buttons and for the
 * title bar's back arrow. onClick then dispatches to the matching clear method or finishes the
 * screen.
 */
package tool.leiting.com.networkassisttool.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import tool.leiting.com.networkassisttool.AssistApplication;
import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.utils.AppPaths;
import tool.leiting.com.networkassisttool.utils.AppUtils;
import tool.leiting.com.networkassisttool.utils.ToastUtils;

public class MoreActivity extends Activity implements View.OnClickListener {
    private String versionName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.more_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_no_button);
        initViews();
    }


    public void initViews() {
        TextView appVersion = findViewById(R.id.version_num);
        Button clear_ping_btn = findViewById(R.id.clear_ping_btn);
        Button clear_server_btn = findViewById(R.id.clear_server_btn);
        ImageView backImg = (ImageView) findViewById(R.id.back_img);
        TextView titleText = (TextView) findViewById(R.id.title_text);

        // A null version name leaves the version text view showing whatever the layout supplies.
        versionName = AppUtils.getVersionName(this);
        if (versionName != null) {
            appVersion.setText(versionName);
        }

        titleText.setText(getString(R.string.more_info));

        clear_server_btn.setOnClickListener(this);
        clear_ping_btn.setOnClickListener(this);
        backImg.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_ping_btn:
                clearPingData();
                break;
            case R.id.clear_server_btn:
                clearServerData();
                break;
            case R.id.back_img:
                finish();
                break;
        }
    }

    /**
     * Deletes four result files: the ping, game log and trace output in the test folder under
     * AppPaths.rootPath, and ip.txt in the app's private files directory. All four deletions run
     * every time. The failure toast appears only if every call returns false, so removing even one
     * file, for example only trace.txt, reports success.
     */
    public void clearPingData() {
        boolean isExistPingFile = AppUtils.deleteFile(AppPaths.rootPath + "test/ping.txt");
        boolean isExistGameLogFile = AppUtils.deleteFile(AppPaths.rootPath + "test/gamelog.txt");
        boolean isExistIPFile = AppUtils.deleteFile(getApplicationContext().getFilesDir() + "/ip.txt");
        boolean isExistTraceFile = AppUtils.deleteFile(AppPaths.rootPath + "test/trace.txt");

        if (!isExistPingFile && !isExistGameLogFile && !isExistTraceFile && !isExistIPFile ) {
            ToastUtils.show(getApplicationContext(),"清除数据失败或没有数据");
        } else {
            ToastUtils.show(getApplicationContext(),"清除数据完毕");
        }
    }

    /**
     * Deletes the HttpCache directory inside the application's cache directory, reached through
     * AssistApplication.instance, and picks the success or failure toast from the boolean that
     * deleteDirectory returns.
     */
    public void clearServerData() {
        String oldServerPath = Environment.getExternalStorageDirectory().getPath() + "/NetAssistTool/server/";
        if (AppUtils.deleteDirectory(AssistApplication.instance.getCacheDir() + "/HttpCache")) {
            ToastUtils.show(getApplicationContext(),"清除服务器数据成功");
        } else {
            ToastUtils.show(getApplicationContext(),"清除服务器数据失败或者没有数据可以清除");

        }
    }
}
