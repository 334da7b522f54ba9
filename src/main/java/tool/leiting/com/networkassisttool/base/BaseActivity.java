/*
 * Base screen for the app's MVP activities: onCreate inflates the subclass layout, runs initViews,
 * binds ButterKnife fields, prepares a non-cancellable progress dialog, wires the title bar's back
 * button to finish, then calls afterViews. Subclasses supply the layout id and view setup and
 * assign presenter themselves; onDestroy detaches that presenter so its model releases its
 * subscriptions.
 */
package tool.leiting.com.networkassisttool.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tool.leiting.com.networkassisttool.R;

public abstract class BaseActivity<T extends BasePresenter> extends AppCompatActivity {
    public Context context;
    public ProgressDialog progressDialog;
    /**
     * Left null here; when a subclass sets it, onDestroy detaches it.
     */
    public T presenter;
    public ImageView backImage;
    public TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A zero id means the subclass returned no layout, so creation stops with an exception
        // before setContentView.
        if (getLayoutId() == 0) {
            throw new RuntimeException("layoutResID==-1 have u create your layout?");
        } else {
            setContentView(getLayoutId());
            initViews();
            // Binding runs after setContentView, so annotated views are looked up in the inflated
            // layout.
            ButterKnife.bind(this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);//不能被取消
            // Every layout must include title_text and back_img, since the back listener is set
            // without a null check.
            titleText = findViewById(R.id.title_text);
            backImage = findViewById(R.id.back_img);
            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // Called last, when views, dialog and title bar are all ready.
            afterViews();
        }
    }

    protected void setTitleText(String text) {
        titleText.setText(text);
    }

    protected void afterViews() {
    }

    /**
     * 页面布局资源 id，为 0 时抛出异常
     */
    public abstract int getLayoutId();

    public abstract void initViews();

    public void navigateTo(Class<?> clz) {
        Intent intent = new Intent(context, clz);
        startActivity(intent);
    }

    /**
     * 隐藏键盘
     *
     * @param activity
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != presenter) {
            presenter.detach();
        }
        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed here.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
