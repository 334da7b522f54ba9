package tool.leiting.com.networkassisttool.presenter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.base.BasePresenter;
import tool.leiting.com.networkassisttool.bean.RecordLogBean;
import tool.leiting.com.networkassisttool.contract.RecordLogContract;
import tool.leiting.com.networkassisttool.diagnose.RecordLogRepository;
import tool.leiting.com.networkassisttool.rx.BaseRxObserver;

public class RecordLogPresenter extends BasePresenter<RecordLogContract.RecordLogView, RecordLogRepository> {

    public RecordLogPresenter(Context context, RecordLogContract.RecordLogView view) {
        super(context, view, new RecordLogRepository());
    }

    /**
     * The repository reports an empty record folder through onFailure, so the view shows "没有数据"
     * instead of an empty list.
     */
    public void loadRecordList() {
        view.showLoading();

        model.loadRecordList(new BaseRxObserver<List<HashMap<String, String>>>() {
            @Override
            public void onSuccess(List<HashMap<String, String>> list) {
                view.hideLoading();
                view.showRecordList(list);
            }

            @Override
            public void onFailure(String message) {
                view.hideLoading();
                view.showError(message);
            }
        });
    }

    /**
     * The repository loads the file whose name starts with Id and "_". showRecordLog can receive
     * an empty bean when nothing matches.
     */
    public void loadRecordDetail(String Id) {
        view.showLoading();

        model.loadRecordDetail(Id, new BaseRxObserver<RecordLogBean>() {
            @Override
            public void onSuccess(RecordLogBean recordLogBean) {
                view.hideLoading();
                view.showRecordLog(recordLogBean);
            }

            @Override
            public void onFailure(String message) {
                view.hideLoading();
                view.showError(message);
            }
        });
    }

}
