/*
 * Lists past check records and opens one in detail. afterViews sets up the adapter and the click
 * handler, then asks RecordLogPresenter to load the records. They arrive in showRecordList and are
 * handed to the adapter through setRecords. A tap reads the tapped row's "Id" entry and starts
 * DetailedLogActivity with it as the "id" extra. Loading is shown with the base class's progress
 * dialog, and errors appear as toasts.
 */
package tool.leiting.com.networkassisttool.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseActivity;
import tool.leiting.com.networkassisttool.bean.RecordLogBean;
import tool.leiting.com.networkassisttool.contract.RecordLogContract;
import tool.leiting.com.networkassisttool.presenter.RecordLogPresenter;
import tool.leiting.com.networkassisttool.util.ToastUtils;
import tool.leiting.com.networkassisttool.view.adapter.RecordInfoAdapter;
import tool.leiting.com.networkassisttool.view.menu.ListViewForScrollView;

/**
 * 描述:检测历史记录集合
 */
public class RecordListActivity extends BaseActivity<RecordLogPresenter> implements RecordLogContract.RecordLogView {

    /**
     * Only the starting list given to the adapter; clicks look rows up through getRecords, not
     * through this field.
     */
    private List<HashMap<String, String>> mList;
    private RecordInfoAdapter mRecordInfoAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.record_list_layout;
    }

    @Override
    public void initViews() {
        presenter = new RecordLogPresenter(context,this);
    }

    @Override
    public void afterViews() {
        // The adapter starts on an empty list and gets filled later through showRecordList.
        ListViewForScrollView record_list = findViewById(R.id.record_list);
        setTitleText(getString(R.string.record_info));

        mList = new ArrayList<>();
        mRecordInfoAdapter = new RecordInfoAdapter(this,mList);
        record_list.setAdapter(mRecordInfoAdapter);
        // The listener is registered before loading starts, so rows are clickable as soon as they
        // appear.
        record_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes getRecords(), so it must be the list the adapter is showing. A
                // row without an "Id" entry passes null as the extra.
                String logId = mRecordInfoAdapter.getRecords().get(position).get("Id");
                Intent intent = new Intent();
                intent.putExtra("id", logId);
                intent.setClass(RecordListActivity.this,DetailedLogActivity.class);
                startActivity(intent);
            }
        });

        // Loading starts last, after the adapter and listener exist for showRecordList to fill.
        presenter.loadRecordList();
    }

    @Override
    public void hideLoading() {
        progressDialog.dismiss();
    }

    @Override
    public void showLoading() {
        // progressDialog comes from the base class; showLoading and hideLoading are expected to
        // be called in pairs.
        progressDialog.show();
    }

    @Override
    public void showError(String msg) {
        ToastUtils.showText(msg);
    }

    @Override
    public void showRecordList(List<HashMap<String, String>> recordList) {
        mRecordInfoAdapter.setRecords(recordList);
    }

    /**
     * Left empty because a single record is shown by DetailedLogActivity instead.
     */
    @Override
    public void showRecordLog(RecordLogBean recordLogBean) {

    }
}
