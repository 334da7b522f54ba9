package tool.leiting.com.networkassisttool.contract;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.base.BaseView;
import tool.leiting.com.networkassisttool.bean.RecordLogBean;

/**
 * View contract for the record list and the full record log.
 */
public interface RecordLogContract {
    interface RecordLogView extends BaseView {
        void showRecordList(List<HashMap<String, String>> data);

        void showRecordLog(RecordLogBean data);
    }

}
