/*
 * Runs a route trace to one host the user types and lets the output be saved to a file. The start
 * button checks the trimmed input and wraps it in a single ServerBean, then calls
 * ServerPresenter.traceServers. Output arrives in pieces through showTraceResult, which appends it
 * both to the screen and to the text kept for saving. showLoading disables the controls during a
 * run; hideLoading and showError enable them again. A TextWatcher keeps the view scrolled to the
 * newest line.
 */
package tool.leiting.com.networkassisttool.view.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.bean.ServerBean;
import tool.leiting.com.networkassisttool.contract.TraceContract;
import tool.leiting.com.networkassisttool.presenter.ServerPresenter;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.util.ToastUtils;

/**
 * 描述:路由追踪页面
 */

public class RouteActivity extends BaseActivity<ServerPresenter> implements View.OnClickListener,TraceContract.TraceView {

    private ProgressBar progressBar;
    private Button startBtn, saveBtn;
    private TextView textStatus;
    private ScrollView myScrollView;
    private EditText routeTestInput;
    /**
     * Collects all trace output since the screen opened, after a leading newline; it is only ever
     * appended to, so a save writes every run so far.
     */
    private String text="\n";
    /**
     * Time of the last accepted save click in System.currentTimeMillis terms; it starts at 0.
     */
    private long lastClickTime = 0;
    @Override
    public int getLayoutId() {
        return R.layout.route_test_layout;
    }

    @Override
    public void initViews() {
        presenter = new ServerPresenter(context,this);
    }

    @Override
    protected void afterViews() {
        startBtn = findViewById(R.id.start_btn);
        routeTestInput = findViewById(R.id.route_test_input);
        progressBar = findViewById(R.id.progressBarTrace);
        saveBtn = findViewById(R.id.save_btn);
        textStatus = findViewById(R.id.traceroute_result_text);
        myScrollView = findViewById(R.id.scroll_text);
        setTitleText(getString(R.string.route_info));

        // Lets the result text scroll itself when it grows past its bounds.
        textStatus.setMovementMethod(ScrollingMovementMethod.getInstance());
        textStatus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each append fires this, so the outer ScrollView jumps to the bottom whenever
                // output grows.
                myScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        startBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn:
                String input = routeTestInput.getText().toString().trim();
                // Empty or all-space input shows a toast and starts no trace.
                if (TextUtils.isEmpty(input)) {
                    ToastUtils.showText(getString(R.string.name_cannot_null));
                    return;
                }
                // The input passes if any one of the three checks accepts it; anything else gets
                // the "write a right name" toast.
                if (ToolUtils.isValidDomain(input) || ToolUtils.isValidIp(input) || ToolUtils.containsIp(input)) {
                    List<ServerBean> hostList = new ArrayList<>();
                    if (ToolUtils.containsIp(input)) {
                        input = input.replace(":", "/");
                    }
                    ServerBean mServerBean = new ServerBean();
                    // The same string serves as both the address and the display name of the only
                    // host in the list.
                    mServerBean.setServerIp(input);
                    mServerBean.setServerName(input);
                    hostList.add(mServerBean);
                    presenter.traceServers(hostList);
                } else {
                    ToastUtils.showText(getString(R.string.write_right_name));
                }
                break;
            case R.id.save_btn:
                // Only saves at least 2000 ms apart (as isTimeout judges) pass. lastClickTime
                // moves only on an accepted save, so rejected taps do not extend the wait.
                if (ToolUtils.isTimeout(lastClickTime, 2000)) {
                    lastClickTime = System.currentTimeMillis();
                    // Writes to trace.txt under "test", the same file UploadInfoActivity reads
                    // back to show trace results.
                    ToolUtils.saveLogWithPermission(this, "test", "trace.txt", text);
                } else {
                    ToastUtils.showText(getString(R.string.no_double_click));
                }
                break;
        }
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
        startBtn.setEnabled(true);
        saveBtn.setEnabled(true);
        routeTestInput.setEnabled(true);
    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        hideKeyboard(this);
        startBtn.setEnabled(false);
        saveBtn.setEnabled(false);
        routeTestInput.setEnabled(false);
    }

    @Override
    public void showError(String msg) {
        // Restores the controls exactly as hideLoading does, so a failed run does not leave them
        // disabled.
        progressBar.setVisibility(View.INVISIBLE);
        startBtn.setEnabled(true);
        saveBtn.setEnabled(true);
        routeTestInput.setEnabled(true);
        ToastUtils.showText(msg);
    }

    @Override
    public void showTraceResult(String msg) {
        textStatus.append(msg);
        // Kept in step with the screen so the saved file matches what was shown.
        text+=msg;
    }

    @Override
    public void onTraceFinished() {

    }

}
