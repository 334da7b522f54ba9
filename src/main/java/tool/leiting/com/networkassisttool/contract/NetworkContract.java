package tool.leiting.com.networkassisttool.contract;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.base.BaseView;
import tool.leiting.com.networkassisttool.bean.NetworkBean;

/**
 * View contract for the network information screen.
 */
public interface NetworkContract {
    interface NetworkView extends BaseView {
        void onListLoaded(List<HashMap<String, String>> data);

        void onError(String text);

        void onNetworkBeanLoaded(NetworkBean bean);

        /**
         * Receives the Wi-Fi rows and the mobile network rows together in one call.
         */
        void onWifiAndNetworkLoaded(List<HashMap<String, String>> wifiList, List<HashMap<String, String>> networkList);
    }
}
