/*
 * Reads diagnosis records saved as JSON files in the "log" folder under StoragePaths.rootDir and
 * turns them into list and detail data for the record screens. loadRecordList gets its entries
 * from listLogFiles, which splits each file name into an id and a time and sorts the entries
 * newest first. loadRecordDetail opens the file whose name starts with a given id and fills a
 * RecordLogBean through one build or parse helper per section. Both run the file work inside
 * Observable.create, apply RxSchedulers.applySchedulers(this) and hand the result or an error to
 * the caller's BaseRxObserver. The id prefix is the only link between a list entry and its detail.
 */
package tool.leiting.com.networkassisttool.diagnose;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tool.leiting.com.networkassisttool.AssistApplication;
import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.base.BaseModel;
import tool.leiting.com.networkassisttool.bean.RecordLogBean;
import tool.leiting.com.networkassisttool.util.StoragePaths;
import tool.leiting.com.networkassisttool.rx.BaseRxObserver;
import tool.leiting.com.networkassisttool.rx.RxSchedulers;

/**
 * Keeps no fields, so every call reads the file system again and reflects the files present when
 * the Observable is subscribed.
 */
public class RecordLogRepository extends BaseModel {

    public void loadRecordList(BaseRxObserver observer) {
        Observable.create(new ObservableOnSubscribe<List<HashMap<String, String>>>() {
            @Override
            public void subscribe(ObservableEmitter<List<HashMap<String, String>>> emitter) throws Exception {
                // listLogFiles also creates the root and log folders when they are absent, so on a
                // first run this gets an empty list rather than failing on a missing folder.
                List<HashMap<String, String>> relist = listLogFiles();

                // An empty list is turned into an error, so the observer's success path only ever
                // receives at least one entry.
                if (!relist.isEmpty())
                    emitter.onNext(relist);
                else
                    emitter.onError(new Throwable("没有数据"));
            }
        }).compose(RxSchedulers.applySchedulers(this)).subscribe(observer);
    }

    /**
     * Loads the log file named "<Id>_<time>.<ext>", the form listLogFiles reads the Id from.
     */
    public void loadRecordDetail(final String Id, BaseRxObserver observer) {
        Observable.create(new ObservableOnSubscribe<RecordLogBean>() {
            @Override
            public void subscribe(ObservableEmitter<RecordLogBean> emitter) throws Exception {
                // Unlike listLogFiles, this path creates no folders, and a missing root or log
                // folder ends in an error.
                File logSpace = new File(StoragePaths.rootDir);
                if (!logSpace.exists())
                    emitter.onError(new Throwable("没有日志文件"));
                else {
                    // The folder name is appended with no separator, so rootDir must already end
                    // with one for the log folder to sit inside it.
                    String folder = StoragePaths.rootDir + "log";
                    File logFolder = new File(folder);
                    if (logFolder.exists()) {
                        File[] files = logFolder.listFiles();
                        // If no file belongs to Id, the loop ends without a match and this
                        // empty bean is still passed on.
                        RecordLogBean recorddetail = new RecordLogBean();
                        for (File file : files) {
                            String filename = file.getName();

                            // The "_" after Id keeps ids that share a prefix apart. For Id "1", a
                            // file named "12_..." is skipped while "1_..." matches.
                            if (!filename.startsWith(Id + "_"))
                                continue;
                            try {
                                InputStreamReader inputreader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                                BufferedReader buffreader = new BufferedReader(inputreader);
                                String line = "";
                                //分行读取
                                StringBuilder sb = new StringBuilder();
                                // readLine drops line terminators, so the file's lines are joined
                                // with nothing between them, which JSON allows between tokens.
                                while ((line = buffreader.readLine()) != null) {
                                    sb.append(line);
                                }
                                buffreader.close();
                                inputreader.close();
                                // A read or parse failure jumps to the catch below, so none of the
                                // setters after the failing step are called.
                                JSONObject jsonObject = new JSONObject(sb.toString());
                                // Each helper catches its own JSONException, so a key missing from
                                // one section leaves that section short but does not stop the
                                // other sections from being filled.
                                recorddetail.setDataBasic(buildBasicInfo(Id, jsonObject));
                                recorddetail.setDataNetwork(buildNetworkInfo(jsonObject));
                                recorddetail.setDataProvider(buildProviderInfo(jsonObject));
                                recorddetail.setDataStorage(buildStorageInfo(jsonObject));
                                recorddetail.setDataWifi(buildWifiInfo(jsonObject));
                                // parsePing and parseTraceRoute return null when their key is
                                // absent, so the bean can carry null results.
                                recorddetail.setPingResult(parsePing(jsonObject));
                                recorddetail.setTraceResult(parseTraceRoute(jsonObject));
                            } catch (Exception e) {
                                e.printStackTrace();
                                emitter.onError(e);
                            }
                            // Only the first matching file is read, and which file comes first
                            // depends on the order listFiles returns, which File does not define.
                            break;
                        }
                        emitter.onNext(recorddetail);

                    } else
                        emitter.onError(new Throwable("没有日志文件"));
                }


            }
        }).compose(RxSchedulers.applySchedulers(this)).subscribe(observer);
    }

    /**
     * Each row is a map with "title" (a localized label from AssistApplication.appContext) and
     * "value". List order is display order. The record id row comes from the argument, so it is
     * present even when the JSON lacks every key.
     */
    private List<HashMap<String, String>> buildBasicInfo(String recordId, JSONObject jsonObject) {
        List<HashMap<String, String>> dataList = new ArrayList<>();
        // getString throws JSONException for an absent key, and one try wraps all the rows, so the
        // list stops at the first absent key. Without "cpu", the result holds just the record id,
        // model and system rows.
        try {
            HashMap<String, String> item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.record_id));
            item.put("value", recordId);
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.device_model));
            item.put("value", jsonObject.getString("phone"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.device_system));
            item.put("value", jsonObject.getString("system"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.device_cpu));
            item.put("value", jsonObject.getString("cpu"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.device_internal_storage));
            item.put("value", jsonObject.getString("memory"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.imei));
            item.put("value", jsonObject.getString("identify"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.country_code));
            item.put("value", jsonObject.getString("countyCode"));
            dataList.add(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Builds the network section as title/value rows in display order. As in buildBasicInfo, the
     * first absent key cuts the list short at that point.
     */
    private List<HashMap<String, String>> buildNetworkInfo(JSONObject jsonObject) {
        List<HashMap<String, String>> dataList = new ArrayList<>();
        try {
            HashMap<String, String> item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.internal_ip));
            item.put("value", jsonObject.getString("currentInner"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.external_ip));
            item.put("value", jsonObject.getString("currentOuter"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.dns));
            item.put("value", jsonObject.getString("dns"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.net_gate));
            item.put("value", jsonObject.getString("gateWay"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.ip_belongto));
            item.put("value", jsonObject.getString("address"));
            dataList.add(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Two rows, total then available space, read from "disk" and "freeDisk" as the stored text
     * with no unit conversion.
     */
    private List<HashMap<String, String>> buildStorageInfo(JSONObject jsonObject) {
        List<HashMap<String, String>> dataList = new ArrayList<>();
        try {

            HashMap<String, String> item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.total_space));
            item.put("value", jsonObject.getString("disk"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.available_space));
            item.put("value", jsonObject.getString("freeDisk"));
            dataList.add(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Reuses the internal_ip and external_ip labels of the network section but reads them from
     * "wifiInner" and "wifiOuter", so both sections can show the same titles with different
     * values.
     */
    private List<HashMap<String, String>> buildWifiInfo(JSONObject jsonObject) {
        List<HashMap<String, String>> dataList = new ArrayList<>();
        try {
            HashMap<String, String> item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.wifi_name));
            item.put("value", jsonObject.getString("wifiName"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.mac_address));
            item.put("value", jsonObject.getString("wifiMac"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.internal_ip));
            item.put("value", jsonObject.getString("wifiInner"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.external_ip));
            item.put("value", jsonObject.getString("wifiOuter"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.sub_mask));
            item.put("value", jsonObject.getString("mask"));
            dataList.add(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataList;
    }

    /**
     * build data list of provider network
     */
    private List<HashMap<String, String>> buildProviderInfo(JSONObject jsonObject) {
        List<HashMap<String, String>> dataList = new ArrayList<>();
        // Rows follow the order network type, carrier, "mcc", "mnc". An absent key keeps only the
        // rows added before it.
        try {
            HashMap<String, String> item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.network_type));
            item.put("value", jsonObject.getString("netType"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.provider));
            item.put("value", jsonObject.getString("carrier"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.mobile_country_code));
            item.put("value", jsonObject.getString("mcc"));
            dataList.add(item);

            item = new HashMap<>();
            item.put("title", AssistApplication.appContext.getString(R.string.network_code));
            item.put("value", jsonObject.getString("mnc"));
            dataList.add(item);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Returns the stored ping text unchanged, or null when the "ping" key is absent.
     */
    private String parsePing(JSONObject jsonObject) {
        String result = null;
        try {
            result = jsonObject.getString("ping");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works like parsePing, but for the "traceRout" key, which is the spelling the stored JSON
     * must use.
     */
    private String parseTraceRoute(JSONObject jsonObject) {
        String result = null;
        try {
            result = jsonObject.getString("traceRout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    //读取文件名称列表
    private List<HashMap<String, String>> listLogFiles() {
        final List<HashMap<String, String>> relist = new ArrayList<>();
        File logSpace = new File(StoragePaths.rootDir);
        // Creating both folders here means a first call leaves an empty log folder in place
        // instead of failing.
        if (!logSpace.exists())
            logSpace.mkdirs();
        String folder = StoragePaths.rootDir + "log";
        File logFolder = new File(folder);
        if (!logFolder.exists())
            logFolder.mkdirs();

        File[] files = logFolder.listFiles();

        for (File file : files) {
            String filename = file.getName();
            // Id is the text before the first "_", and time is the text between that "_" and the
            // first ".". For "7_120000.log" this gives Id "7" and time "120000".
            String Id = filename.substring(0, filename.indexOf("_"));
            // Kept as a decimal string because the map holds only strings, and the comparator
            // parses it back to a Long.
            long milliseconds = file.lastModified();
            String time = filename.substring(filename.indexOf("_") + 1, filename.indexOf("."));


            HashMap<String, String> item = new HashMap<>();

            item.put("Id", Id);
            item.put("time", time);
            item.put("modified", String.valueOf(milliseconds));
            relist.add(item);
        }

        // sort by modification time, newest first
        Collections.sort(relist, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                HashMap<String, String> s1 = (HashMap<String, String>) o1;
                HashMap<String, String> s2 = (HashMap<String, String>) o2;
                return compareModified(s1, s2);
            }

            public int compareModified(HashMap<String, String> o1, HashMap<String, String> o2) {
                // Returning 1 when o1 is older puts the newer entry first. With modified values
                // 1000 and 2000, the 2000 entry sorts ahead.
                if (Long.valueOf(o1.get("modified")) < Long.valueOf(o2.get("modified"))) {
                    return 1;
                } else if (Long.valueOf(o1.get("modified")).equals(Long.valueOf(o2.get("modified")))) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        return relist;
    }

}
