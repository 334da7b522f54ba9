/*
 * View callbacks for the network screen: a row list, an upload result text, a NetworkBean with
 * Wi-Fi and network lists, and device plus storage rows.
 */
package tool.leiting.com.networkassisttool.contract;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.base.BaseView;
import tool.leiting.com.networkassisttool.bean.NetworkBean;

public interface NetworkContract {
    interface NetworkView extends BaseView {
        void onListLoaded(List<HashMap<String, String>> data);

        /**
         * Receives text describing the upload outcome.
         */
        void onUploaded(String text);

        void onNetworkBeanLoaded(NetworkBean bean);

        /**
         * Receives the device rows and the storage rows together in one call.
         */
        void onDeviceInfoLoaded(List<HashMap<String, String>> basicList, List<HashMap<String, String>> storageList);
    }
}
