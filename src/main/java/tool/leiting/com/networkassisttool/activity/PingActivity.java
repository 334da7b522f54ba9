/*
 * Runs the system ping command against a user-entered IP address or domain name and streams its
 * output, line by line, into a scrolling text view. onClick checks the input and disables the
 * start button, then runPing launches the process on an io thread. Each output line is delivered
 * on the main thread, appended to the view and added to recordResult. The save button writes the
 * collected text to a file, rate-limited through lastClickTime, which the start button also
 * updates. The start button and progress bar are restored when the stream completes or fails.
 */
package tool.leiting.com.networkassisttool.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.utils.AppUtils;
import tool.leiting.com.networkassisttool.utils.ToastUtils;

public class PingActivity extends Activity implements View.OnClickListener {
    private Button mStartButton;
    private EditText mPingTestInput;
    private TextView mPingResult;
    /**
     * All ping output since the activity was created; runPing only ever appends to it, so a save
     * includes every run.
     */
    private String recordResult = "";
    private ScrollView scrollPing;

    private ProgressBar progressBarPing;
    /**
     * Time of the last accepted save or start, taken from System.currentTimeMillis and checked
     * through AppUtils.canClick.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ping_test_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_save);
        initViews();
    }

    public void initViews() {
        mStartButton = (Button) findViewById(R.id.start_test_btn);
        TextView ping_title = (TextView) findViewById(R.id.title_text);
        mPingTestInput = (EditText) findViewById(R.id.ping_test_input);
        mPingResult = (TextView) findViewById(R.id.ping_result_text);
        progressBarPing = findViewById(R.id.progressBarPing);
        scrollPing = (ScrollView) findViewById(R.id.scroll_ping);
        View mSavePing = findViewById(R.id.save_btn);
        View mResetPing = findViewById(R.id.back_img);
        ping_title.setText(getString(R.string.ping_test));

        mSavePing.setOnClickListener(this);
        mResetPing.setOnClickListener(this);
        mStartButton.setOnClickListener(this);
        mStartButton.setEnabled(true);

//      自动滚动到底部
        mPingResult.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Scrolling on every text change keeps the newest ping line in view;
                // afterTextChanged fires once the appended text is in place.
                scrollPing.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // A save runs only when AppUtils.canClick accepts lastClickTime with 2000; a
                // refused save only shows the no-double-click toast. Starting a ping also sets
                // lastClickTime, so a save made right after starting can be refused.
                if (AppUtils.canClick(lastClickTime, 2000)) {
                    lastClickTime = System.currentTimeMillis();
                    // Writes the collected text, plus a trailing newline, as ping.txt in a test
                    // folder through AppUtils.saveToFile.
                    AppUtils.saveToFile(this,"test", "ping.txt", recordResult + "\n");
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_double_click), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.start_test_btn:
                // Empty input shows the name-cannot-be-empty toast; otherwise the trimmed text
                // must pass either the IP check or the domain check.
                if (!mPingTestInput.getText().equals("") && mPingTestInput.getText().length() != 0) {
                    if (AppUtils.isValidIp(mPingTestInput.getText().toString().trim()) || AppUtils.isValidDomain(mPingTestInput.getText().toString().trim())) {
                        lastClickTime = System.currentTimeMillis();
                        // The button stays disabled until onComplete or onError in runPing, so
                        // only one ping runs at a time from this screen.
                        mStartButton.setEnabled(false);
                        progressBarPing.setVisibility(View.VISIBLE);
                        AppUtils.hideKeyboard(PingActivity.this);
                        runPing();
                    } else {
                        ToastUtils.show(this, getString(R.string.write_right_name));
                    }
                } else {
                    ToastUtils.show(this, getString(R.string.name_cannot_null));
                }
                break;
            case R.id.back_img:
                finish();
                break;
        }
    }

    /**
     * Builds the command from the trimmed input, for example "ping -c 4 -w 5 host", which sends at
     * most four echo requests and stops after five seconds. Each stdout line is emitted with a
     * CRLF appended. When the stream ends, waitFor supplies the exit code, and any non-zero code
     * adds the ping-failed line before completion.
     */
    public void runPing() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                Process process = null;
                BufferedReader successResult = null;
                DataOutputStream dataOutputStream = null;
                try {
                    String command = "ping -c 4 -w 5 " + mPingTestInput.getText().toString().trim();
                    process = Runtime.getRuntime().exec(command);
                    InputStream fis = process.getInputStream();
                    successResult = new BufferedReader(new InputStreamReader(fis));
                    String s;

                    while ((s = successResult.readLine()) != null) {
                        e.onNext(s + "\r\n");
                    }
                    int status = process.waitFor();
                    if (status != 0)
                        e.onNext(getString(R.string.ping_failed) + "\r\n");
                    e.onComplete();
                } catch (IOException ex) {
                    // IO and interrupt failures are rewrapped as plain Throwables that carry only
                    // the message, which onError shows in a toast.
                    e.onError(new Throwable(ex.getMessage()));
                } catch (InterruptedException ie) {
                    e.onError(new Throwable(ie.getMessage()));
                } finally {
                    // Readers are closed and the process destroyed whether the run completed or
                    // failed.
                    try {
                        if (dataOutputStream != null) {
                            dataOutputStream.close();
                        }
                        if (successResult != null) {
                            successResult.close();
                        }
                        if (dataOutputStream != null) {
                            dataOutputStream.close();
                        }
                    } catch (IOException om) {
                        e.onError(new Throwable(om.getMessage()));
                    }
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer(){

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object value) {
                        appendResult((String) value);
                    }

                    public void appendResult(String value) {
                        // Appending to the TextView fires the TextWatcher registered in initViews,
                        // which scrolls the view to the bottom.
                        mPingResult.append(value);
                        recordResult = recordResult + value;
                    }
                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.show(PingActivity.this, e.getMessage());
                        mStartButton.setEnabled(true);
                        progressBarPing.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onComplete() {
                        mStartButton.setEnabled(true);
                        progressBarPing.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
