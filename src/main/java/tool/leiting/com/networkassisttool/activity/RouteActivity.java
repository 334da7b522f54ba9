/*
 * Runs traceroute diagnostics through LDNetDiagnoService for hosts the user types, and shows the
 * log as it arrives. The start button validates the input, splits it with AppUtils.splitHosts into
 * mDomainList and calls startDiagnosis, which traces the head of that list. Each success callback
 * removes the head and starts the next, so hosts run strictly one at a time. Every log chunk from
 * onLogUpdated goes both to the screen and to mStrTraceList. The save button writes that text as
 * trace.txt under the "test" name, which UploadInfoActivity later reads into its report.
 */
package tool.leiting.com.networkassisttool.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.LDNetDiagnoService.LDNetDiagnoListener;
import com.netease.LDNetDiagnoService.LDNetDiagnoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.util.AppUtils;
import tool.leiting.com.networkassisttool.util.ToastUtils;

public class RouteActivity extends Activity implements View.OnClickListener ,LDNetDiagnoListener{

    /**
     * Queue of hosts still to trace, with index 0 being the one in progress. It is appended to on
     * start and shrunk from the front on each success.
     */
    public List<String> mDomainList = new ArrayList<>();
    private LDNetDiagnoService mNetDiagnoService;
    private Button mBtnStart;
    private Button mBtnSave;
    private EditText mEditTraceInput;
    private ProgressBar mProgressTrace;
    private ScrollView mScrTextTrace;
    private TextView mTextTraceResult;
    private TextView mTitleText;
    private ImageView mBackImage;
    /**
     * Accumulated trace text for saving. It starts as a newline and is only ever appended to, so
     * several runs in one session build up in the same text.
     */
    private String mStrTraceList = "\n";
    private ProgressDialog mDialog;
    private HashMap<String, String> mServerHost;
    /**
     * Time of the last save that went ahead, in milliseconds. It starts at 0 and is updated only
     * when a save is accepted.
     */
    private long lastClick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.route_test_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_save);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        mBtnStart = (Button) findViewById(R.id.start_btn);
        mEditTraceInput = (EditText) findViewById(R.id.route_test_input);
        mProgressTrace = (ProgressBar) findViewById(R.id.progressBarTrace);
        mBtnSave = (Button) findViewById(R.id.save_btn);
        mTextTraceResult = (TextView) findViewById(R.id.traceroute_result_text);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mBackImage = (ImageView) findViewById(R.id.back_img);
        mScrTextTrace = (ScrollView) findViewById(R.id.scroll_text);
        mDialog = new ProgressDialog(this);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);

        mTitleText.setText(this.getString(R.string.route_info));
        mEditTraceInput.setHint(getString(R.string.route_hint_normal));
        mEditTraceInput.setFocusable(true);
        mBtnStart.setVisibility(View.VISIBLE);
        mBtnStart.setEnabled(true);
        mEditTraceInput.setVisibility(View.VISIBLE);
        mTextTraceResult.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Every append from onLogUpdated fires afterTextChanged, which scrolls the surrounding
        // ScrollView to the bottom so the newest hop stays visible.
        mTextTraceResult.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mScrTextTrace.fullScroll(View.FOCUS_DOWN);
            }
        });

        mBtnStart.setOnClickListener(this);
        mBackImage.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn:
                // The empty check runs first so a blank field gets its own message. The
                // IP-or-domain check then runs on the whole trimmed input, before it is split.
                if (mEditTraceInput.getText().length() == 0) {
                    ToastUtils.showToast(this, getString(R.string.name_cannot_null));
                    return;
                }

                if (!AppUtils.isIpAddress(mEditTraceInput.getText().toString().trim()) &&
                    !AppUtils.isDomainName(mEditTraceInput.getText().toString().trim())) {
                    ToastUtils.showToast(this, getString(R.string.write_right_name));
                    return;
                }

                // Every host from splitHosts is queued, but startDiagnosis only takes the first.
                // The rest are picked up one by one from onDataSuccessfully.
                String hosts[] = AppUtils.splitHosts(mEditTraceInput.getText().toString().trim());
                for (int i = 0; i < hosts.length; i++) {
                    mDomainList.add(hosts[i]);
                }
                startDiagnosis();
                break;
            case R.id.back_img:
                this.finish();
                break;
            case R.id.save_btn:
                // Saves are throttled with a 2000 ms interval measured from lastClick. A rejected
                // click only shows a toast and leaves lastClick unchanged, so the interval always
                // counts from the last save that ran.
                boolean con = AppUtils.isIntervalElapsed(lastClick, 2000);
                if (con) {
                lastClick = System.currentTimeMillis();
                AppUtils.writeFile(this,"test","trace.txt",mStrTraceList);
                } else {
                    Toast.makeText(getApplicationContext(), this.getString(R.string.no_double_click), Toast
                            .LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Start, save and the input field are disabled for the run, so the queue and mStrTraceList are
     * not changed mid-trace; onDataSuccessfully or onDataFailed enables them again.
     */
    private void startDiagnosis() {
        mProgressTrace.setVisibility(View.VISIBLE);
        AppUtils.prepareDiagnosis(this);

        mBtnStart.setEnabled(false);
        mBtnSave.setEnabled(false);
        mEditTraceInput.setEnabled(false);

        // The same host is given to the service under both the "server" and the "address" keys.
        mServerHost = new HashMap<>();
        mServerHost.put("server", mDomainList.get(0));
        mServerHost.put("address", mDomainList.get(0));

        // A new service object is created for each host. mNetDiagnoService keeps only the latest
        // one, which is the one onDestroy stops.
        mNetDiagnoService = new LDNetDiagnoService(getApplicationContext(), mServerHost);
        mNetDiagnoService.setIfUseJNICTrace(true);
        mNetDiagnoService.setNetDiagnolistener(this);
        mNetDiagnoService.execute();
    }

    @Override
    public void onDataSuccessfully(String data) {
        mProgressTrace.setVisibility(View.INVISIBLE);
        mBtnStart.setEnabled(true);
        mBtnSave.setEnabled(true);
        mEditTraceInput.setEnabled(true);

        // The size check keeps remove(0) from running on an empty queue.
        if (mDomainList.size() >= 1) {
            mDomainList.remove(0);
        }

        // trace the remaining hosts one after another
        if (mDomainList.size() != 0) {
            // The controls were just enabled above, and startDiagnosis disables them again at once
            // when hosts remain, so they only stay usable after the last host.
            startDiagnosis();
        } else {
            mDialog.dismiss();
        }
    }

    @Override
    public void onDataFailed() {
        mProgressTrace.setVisibility(View.INVISIBLE);
        mDialog.dismiss();
        // The run ends here: the hosts it left queued are dropped and the controls are usable again.
        mDomainList.clear();
        mBtnStart.setEnabled(true);
        mBtnSave.setEnabled(true);
        mEditTraceInput.setEnabled(true);
        ToastUtils.showToast(this,"Trace Route服务器失败");
    }

    @Override
    public void onLogUpdated(String result) {
        // The same chunk goes to the screen and to the saved text, so what is saved matches what
        // was shown during the session.
        mTextTraceResult.append(result);
        mStrTraceList += result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed is dismissed here, so its window
        // does not outlive the activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // mNetDiagnoService stays null until the first startDiagnosis, hence the check.
        if (mNetDiagnoService != null) {
            mNetDiagnoService.stopNetDialogsis();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item simply closes the screen; other items fall through to the default
        // handling.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
