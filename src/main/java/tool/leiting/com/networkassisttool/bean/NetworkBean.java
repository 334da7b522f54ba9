/*
 * Holds the Wi-Fi rows and the network rows as separate lists of string key/value maps; setters
 * store the given lists as they are, without copying.
 */
package tool.leiting.com.networkassisttool.bean;

import java.util.HashMap;
import java.util.List;

public class NetworkBean {
    private List<HashMap<String, String>> wifiList;
    private List<HashMap<String, String>> networkList;

    public List<HashMap<String, String>> getNetworkList() {
        return networkList;
    }

    public void setNetworkList(List<HashMap<String, String>> networkList) {
        this.networkList = networkList;
    }

    public List<HashMap<String, String>> getWifiList() {
        return wifiList;
    }

    public void setWifiList(List<HashMap<String, String>> wifiList) {
        this.wifiList = wifiList;
    }
}
