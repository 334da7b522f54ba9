/*
 * Holds one record log as five sections of rows, each row a string key/value map, plus the ping
 * and trace output as single strings. Every accessor reads or stores the reference directly, so a
 * list passed to a setter stays shared with the caller.
 */
package tool.leiting.com.networkassisttool.bean;

import java.util.HashMap;
import java.util.List;

public class RecordLogBean {
    /**
     * Each section is a separate list; any of them is null until its setter runs, so readers must
     * handle null.
     */
    private List<HashMap<String, String>> dataBasic;
    private List<HashMap<String, String>> dataStorage;
    private List<HashMap<String, String>> dataWifi;
    private List<HashMap<String, String>> dataNetwork;
    private List<HashMap<String, String>> dataProvider;
    /**
     * Whole ping output kept as one text block rather than as rows.
     */
    private String pingResult;
    private String traceResult;

    public String getPingResult() {
        return pingResult;
    }

    public void setPingResult(String pingResult) {
        this.pingResult = pingResult;
    }

    public String getTraceResult() {
        return traceResult;
    }

    public void setTraceResult(String traceResult) {
        this.traceResult = traceResult;
    }

    public List<HashMap<String, String>> getDataBasic() {
        return dataBasic;
    }

    public void setDataBasic(List<HashMap<String, String>> dataBasic) {
        this.dataBasic = dataBasic;
    }

    public List<HashMap<String, String>> getDataStorage() {
        return dataStorage;
    }

    public void setDataStorage(List<HashMap<String, String>> dataStorage) {
        this.dataStorage = dataStorage;
    }

    public List<HashMap<String, String>> getDataNetwork() {
        return dataNetwork;
    }

    public void setDataNetwork(List<HashMap<String, String>> dataNetwork) {
        this.dataNetwork = dataNetwork;
    }

    public List<HashMap<String, String>> getDataWifi() {
        return dataWifi;
    }

    public void setDataWifi(List<HashMap<String, String>> dataWifi) {
        this.dataWifi = dataWifi;
    }

    public List<HashMap<String, String>> getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(List<HashMap<String, String>> dataProvider) {
        this.dataProvider = dataProvider;
    }
}
