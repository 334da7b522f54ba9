/*
 * Shows a read-only detail view of one saved record, chosen by the "id" intent extra. afterViews
 * hides the layout's save and record buttons, binds five key/value lists and two result text
 * views, then asks the presenter to load the record. showRecordLog, the view callback for a loaded
 * record, fills every list and both text views. The ping and traceroute views scroll on their own
 * inside the page, and a shared touch listener stops the parent from taking their drag gestures.
 */
package tool.leiting.com.networkassisttool.view.activity;

import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.contract.RecordLogContract;
import tool.leiting.com.networkassisttool.bean.RecordLogBean;
import tool.leiting.com.networkassisttool.presenter.RecordLogPresenter;
import tool.leiting.com.networkassisttool.util.ToastUtils;
import tool.leiting.com.networkassisttool.view.menu.ListViewForScrollView;

public class DetailedLogActivity extends BaseActivity<RecordLogPresenter> implements RecordLogContract.RecordLogView {
  /**
   * Stays empty when the intent has no "id" extra, and that empty value is still passed to
   * loadRecordDetail.
   */
  private String recordId = "";


  private ListViewForScrollView storageListView, basicListView, wifiListView ,networkListView, providerListView;
  private TextView pingResultView, traceResultView;

 /**
  * Both result text views share this listener so that a vertical drag scrolls the text itself, not
  * the enclosing scroll container. The parent may not intercept from press through move, and is
  * allowed to again on lift.
  */
 private View.OnTouchListener scrollTouchListener = new View.OnTouchListener(){
  @Override
  public boolean onTouch(View view,MotionEvent event) {
   if (event.getAction() == MotionEvent.ACTION_DOWN) {

    view.getParent().requestDisallowInterceptTouchEvent(true);
   }

   if (event.getAction() == MotionEvent.ACTION_MOVE) {
    view.getParent().requestDisallowInterceptTouchEvent(true);
   }

   if (event.getAction() == MotionEvent.ACTION_UP) {
    view.getParent().requestDisallowInterceptTouchEvent(false);
   }
   return false;  //fasle 事件会继续下发，还会掉用onClick 单击事件，设置成True，down事件就消耗掉了， onclick就不会响应了
  }
 };

  @Override
  public void afterViews() {
    if (getIntent().hasExtra("id")) {
      recordId = getIntent().getStringExtra("id");
    }

    // This view only displays a stored record, so the layout's save and record buttons are hidden
    // before any content loads.
    findViewById(R.id.save_btn).setVisibility(View.GONE);
    findViewById(R.id.record_btn).setVisibility(View.GONE);

     basicListView = findViewById(R.id.basic_list_upload);
    storageListView = findViewById(R.id.storage_list_upload);
    networkListView = findViewById(R.id.network_list_upload);
    wifiListView = findViewById(R.id.wifi_list_upload);
    providerListView = findViewById(R.id.provider_list_upload);
    pingResultView = findViewById(R.id.ping_result_upload);
    traceResultView = findViewById(R.id.traceroute_result_upload);

    setTitleText(getString(R.string.record_detail_info));

    // ScrollingMovementMethod lets long ping and traceroute output scroll inside each view;
    // without it the touch listener below would have nothing to scroll.
    pingResultView.setMovementMethod(ScrollingMovementMethod.getInstance());
    traceResultView.setMovementMethod(ScrollingMovementMethod.getInstance());

    pingResultView.setOnTouchListener(scrollTouchListener);
    traceResultView.setOnTouchListener(scrollTouchListener);
    // Needs presenter already assigned, which initViews does. Called last so every view field is
    // bound before a result can arrive.
    presenter.loadRecordDetail(recordId);
  }

  @Override
  public int getLayoutId() {
    return R.layout.upload_info_layout;
  }

  @Override
  public void initViews() {
    presenter = new RecordLogPresenter(context, this);
  }

  @Override
  public void showLoading() {
    progressDialog.show();
  }

  @Override
  public void hideLoading() {
    progressDialog.dismiss();
  }

  @Override
  public void showError(String msg) {
    ToastUtils.showText(msg);
  }

  @Override
  public void showRecordList(List<HashMap<String, String>> data) {
  }

  @Override
  public void showRecordLog(RecordLogBean recordLogBean) {

    // Each section gets its own SimpleAdapter that maps a row's "title" entry to text_key and its
    // "value" entry to text_value. The five lists differ only in which list of maps from the bean
    // they show.
    networkListView.setAdapter(new SimpleAdapter(getApplicationContext(), recordLogBean.getDataNetwork(),
        R.layout.list_info_item_layout, new String[]{"title","value"}, new int[]{R.id.text_key, R.id.text_value}));

    wifiListView.setAdapter(new SimpleAdapter(getApplicationContext(), recordLogBean.getDataWifi(),
        R.layout.list_info_item_layout, new String[]{"title","value"}, new int[]{R.id.text_key, R.id.text_value}));

    basicListView.setAdapter(new SimpleAdapter(getApplicationContext(), recordLogBean.getDataBasic(),
        R.layout.list_info_item_layout, new String[]{"title","value"}, new int[]{R.id.text_key, R.id.text_value}));

    storageListView.setAdapter(new SimpleAdapter(getApplicationContext(), recordLogBean.getDataStorage(),
        R.layout.list_info_item_layout, new String[]{"title","value"}, new int[]{R.id.text_key, R.id.text_value}));

    providerListView.setAdapter(new SimpleAdapter(getApplicationContext(), recordLogBean.getDataProvider(),
        R.layout.list_info_item_layout, new String[]{"title","value"}, new int[]{R.id.text_key, R.id.text_value}));

    pingResultView.setText(recordLogBean.getPingResult());
    traceResultView.setText(recordLogBean.getTraceResult());
  }
}
