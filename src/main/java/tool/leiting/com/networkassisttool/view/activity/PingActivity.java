/*
 * Runs a ping-style test for a domain or IP that the user types, and saves the accumulated output
 * to a file. A click on start validates the input and hands it to the presenter. The presenter
 * then drives the screen through showLoading, showProgress, showError and hideLoading. Each message
 * passed to showProgress is both shown in the scrolling text view and kept in resultBuffer, and the
 * save button writes that buffer to ping.txt. lastClickTime is shared by both buttons to throttle
 * saving.
 */
package tool.leiting.com.networkassisttool.view.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.contract.StatusContract;
import tool.leiting.com.networkassisttool.presenter.DownloadPresenter;
import tool.leiting.com.networkassisttool.util.ToolUtils;
import tool.leiting.com.networkassisttool.util.ToastUtils;

public class PingActivity extends BaseActivity<DownloadPresenter> implements View.OnClickListener,
        StatusContract.StatusView {

    private Button startButton;
    private EditText inputEdit;
    private TextView resultText;
    private ScrollView scrollView;
    /**
     * Holds every message appended by showProgress for the life of the activity. It is what gets
     * saved, independently of the TextView contents.
     */
    private String resultBuffer = "";
    private ProgressBar progressBar;
    /**
     * Starting a test also updates this timestamp, so a save pressed just after a start is refused
     * in the same way as a double save.
     */
    private long lastClickTime = 0;

    @Override
    public void afterViews() {
        startButton = findViewById(R.id.start_test_btn);
        inputEdit = findViewById(R.id.ping_test_input);
        resultText = findViewById(R.id.ping_result_text);
        progressBar = findViewById(R.id.progressBarPing);
        scrollView = findViewById(R.id.scroll_ping);
        findViewById(R.id.save_btn).setOnClickListener(this);
        setTitleText(getString(R.string.ping_test));
        startButton.setOnClickListener(this);
        startButton.setEnabled(true);

        // After every text change the ScrollView jumps to the bottom, so the newest output stays
        // visible as lines are appended.
        resultText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.ping_test_layout;
    }

    @Override
    public void initViews() {
        this.presenter = new DownloadPresenter(context, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_btn:
                // A save is allowed only when ToolUtils.isTimeout(lastClickTime, 2000) is true.
                // Otherwise the user only gets a no-double-click toast. The timestamp is refreshed
                // only on an accepted save.
                if (ToolUtils.isTimeout(lastClickTime, 2000)) {
                    lastClickTime = System.currentTimeMillis();
                    // A trailing newline is appended to the buffer before it is written to
                    // ping.txt.
                    ToolUtils.saveLogWithPermission(this, "test", "ping.txt", resultBuffer + "\n");
                } else {
                    ToastUtils.showText(getString(R.string.no_double_click));
                }
                break;
            case R.id.start_test_btn:
                String name = inputEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showText(getString(R.string.name_cannot_null));
                    return;
                }
                // The input must pass either the domain check or the IP check. Text such as "abc"
                // fails both and only produces a toast.
                if (!ToolUtils.isValidDomain(name) && !ToolUtils.isValidIp(name)) {
                    ToastUtils.showText(getString(R.string.write_right_name));
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // The false flag is passed through to the presenter unchanged. Loading state and
                // output come back through the view callbacks below.
                presenter.pingServer(name, false);
                break;
        }
    }

    @Override
    public void showProgress(String msg) {
        // The message is appended as-is, so any line breaks must already be in msg.
        resultText.append(msg);
        resultBuffer += msg;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void hideLoading() {
        startButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showLoading() {
        // The button stays disabled until hideLoading or showError re-enables it, which blocks
        // overlapping runs.
        startButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        hideKeyboard(this);
    }

    @Override
    public void showError(String msg) {
        // An error also ends the loading state, so an error reported this way leaves the button
        // usable again.
        startButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        ToastUtils.showText(msg);
    }
}
