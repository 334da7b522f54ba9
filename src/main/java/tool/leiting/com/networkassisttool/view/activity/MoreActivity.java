/*
 * A secondary screen that shows the app version and offers two data-clearing actions and a
 * privacy-policy dialog. Each clearing action deletes files on an RxJava io thread and sends one
 * message string to the main thread, where it appears as a toast. Each subscription emits exactly
 * one message and then completes. File locations come from StoragePaths.rootDir and the
 * application's files and cache directories.
 */
package tool.leiting.com.networkassisttool.view.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.view.View;
import android.widget.TextView;

import tool.leiting.com.networkassisttool.AssistApplication;
import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.util.StoragePaths;
import tool.leiting.com.networkassisttool.util.ToastUtils;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.view.dialog.PrivacyPolicyDialog;

public class MoreActivity extends BaseActivity implements View.OnClickListener{

    @Override
    public void afterViews() {
        TextView versionNum = findViewById(R.id.version_num);
        findViewById(R.id.clear_ping_btn).setOnClickListener(this);
        findViewById(R.id.clear_server_btn).setOnClickListener(this);
        findViewById(R.id.rl_xieyi).setOnClickListener(this);
        String version = ToolUtils.getAppVersion(this);
        // getAppVersion can return null; the view then keeps whatever text the layout gives it.
        if (version !=null){
            versionNum.setText(version);
        }
        setTitleText(getString(R.string.more_info));
    }

    @Override
    public int getLayoutId() {
        return R.layout.more_layout;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.clear_ping_btn:
                clearPingData();
                break;

            case R.id.clear_server_btn:
                clearServerData();
                break;
            case R.id.rl_xieyi:
                PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this);
                // Opens a new dialog instance on every tap of the row.
                dialog.show(false,null);
                break;
        }
    }

    /**
     * Deletes five fixed files and reports one combined outcome for all of them.
     */
    public void clearPingData() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Four of the targets sit in a "test" folder under StoragePaths.rootDir. This path
                // is built by plain concatenation, so rootDir must end with a separator.
                boolean ping_flag = ToolUtils.deleteFile(StoragePaths.rootDir + "test/ping.txt");
                boolean gameLog_flag = ToolUtils.deleteFile(StoragePaths.rootDir + "test/gamelog.txt");
                // This file lives in the app's internal files directory rather than under rootDir,
                // so the slash is added explicitly.
                boolean ip_flag = ToolUtils.deleteFile(getApplicationContext().getFilesDir() + "/ip.txt");
                boolean trace_flag = ToolUtils.deleteFile(StoragePaths.rootDir + "test/trace.txt");
                boolean gamelog_report_flag = ToolUtils.deleteFile(StoragePaths.rootDir + "test/report_gamelog.txt");
                // The success message is shown if any single deletion returns true. For example,
                // if only ping.txt exists and is removed, the other four return false and the
                // success message still appears.
                if (ping_flag || gameLog_flag || ip_flag || trace_flag || gamelog_report_flag) {
                    emitter.onNext("清除数据完毕");
                }else {
                    emitter.onNext("清除数据失败或没有数据");
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        ToastUtils.showText(s);
                    }
                });
    }

    /**
     * Only httpCacheDir, the HttpCache folder under the app cache, is deleted. The message
     * depends only on deleteDirectory's result, so an already-missing folder reports the failure
     * text.
     */
    public void clearServerData() {
        // The cache directory comes from AssistApplication.appContext rather than this activity, so
        // that instance must already be set.
        final String httpCacheDir = AssistApplication.appContext.getCacheDir() +"/HttpCache";

        // Uses the same io-then-main-thread pattern as clearPingData, with a single outcome
        // message.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (ToolUtils.deleteDirectory(httpCacheDir)) {
                    emitter.onNext("清除服务器数据成功");
                }else {
                    emitter.onNext("清除服务器数据失败或者没有数据可以清除");
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        ToastUtils.showText(s);
                    }
                });
    }
}
