/*
 * Shows one saved log record: onCreate takes an "id" extra, loadLog finds the first file in the
 * log directory whose name starts with that id plus "_", reads it as a single JSON object and
 * fills five title/value lists plus the ping and traceroute texts, and initViews then binds them
 * to the screen. The order of these calls matters because loadLog replaces the list fields with
 * new list objects. The adapters must be created after that, which is why onCreate calls loadLog
 * before initViews. The two result text views share one touch listener so they can scroll inside
 * their scrolling parent.
 */
package tool.leiting.com.networkassisttool.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.util.AppPaths;
import tool.leiting.com.networkassisttool.util.ToastUtils;
import tool.leiting.com.networkassisttool.menu.ListViewForScrollView;

/**
 * 显示详细的日志信息
 */
public class DetailedLogActivity extends Activity
{
    /**
     * Assigned in initViews; each list view is bound to the matching list field through a
     * SimpleAdapter.
     */
    private ListViewForScrollView basicListView,storageListView,networkListView,wifiListView,providerListView;

    /**
     * Stay null when no matching log file is read or the JSON lacks the "ping" or "traceRout" key.
     */
    private String pingResult,traceRouteResult;

    /**
     * Start as empty lists, so initViews still has a non-null list for every adapter when no log
     * is found. loadLog swaps in new lists when a file parses.
     */
    private List<HashMap<String, String>> basicInfoItems = new ArrayList<HashMap<String, String>>(),
        storageInfoItems = new ArrayList<HashMap<String, String>>(),
        networkInfoItems = new ArrayList<HashMap<String, String>>(),
        wifiInfoItems = new ArrayList<HashMap<String, String>>(),
        providerInfoItems = new ArrayList<HashMap<String, String>>();

    //存放传过来的日志文件ID
    private String recordId = "";

    /**
     * Calls loadLog before initViews because the adapters capture whichever list objects the
     * fields hold at the moment they are created.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires a window feature to be requested before setContentView. The custom
        // title layout can only be set with setFeatureInt after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.upload_info_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_no_button);

        // Without the extra, recordId stays "" and loadLog then matches any file whose name begins
        // with "_".
        if(getIntent().hasExtra("id"))
        {
            recordId = getIntent().getStringExtra("id");
        }

        //加载日志文件
        loadLog(recordId);

        //设置界面
        initViews();
    }


    /**
     * Must run after loadLog: the adapters wrap the current list fields, and the text views
     * receive the already loaded ping and traceroute strings.
     */
    public void initViews()
    {
        basicListView = (ListViewForScrollView)findViewById(R.id.basic_list_upload);
        storageListView = (ListViewForScrollView)findViewById(R.id.storage_list_upload);
        networkListView = (ListViewForScrollView)findViewById(R.id.network_list_upload);
        wifiListView = (ListViewForScrollView)findViewById(R.id.wifi_list_upload);
        providerListView = (ListViewForScrollView)findViewById(R.id.provider_list_upload);

        TextView pingResultText = (TextView)findViewById(R.id.ping_result_upload);
        TextView traceRouteResultText = (TextView)findViewById(R.id.traceroute_result_upload);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        ImageView backImage = (ImageView)findViewById(R.id.back_img);

        titleText.setText(getString(R.string.record_detail_info));

        // Lets each text view scroll its own content within its fixed bounds instead of growing to
        // fit long ping or traceroute output.
        pingResultText.setMovementMethod(ScrollingMovementMethod.getInstance());
        traceRouteResultText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Both views share one listener that keeps the parent from taking over the drag while the
        // user scrolls the text.
        pingResultText.setOnTouchListener(scrollTouchListener);
        traceRouteResultText.setOnTouchListener(scrollTouchListener);

        backImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });


        //设置列表适配器
        SimpleAdapter networkAdapter = new SimpleAdapter(getApplicationContext(), networkInfoItems,
            R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        // Each row map's "title" and "value" entries are shown in text_key and text_value of the
        // item layout. The adapters below follow the same pattern for the other four lists.
        networkListView.setAdapter(networkAdapter);

        SimpleAdapter wifiAdapter = new SimpleAdapter(getApplicationContext(), wifiInfoItems,
            R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        wifiListView.setAdapter(wifiAdapter);

        SimpleAdapter basicAdapter = new SimpleAdapter(getApplicationContext(), basicInfoItems,
            R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        basicListView.setAdapter(basicAdapter);

        SimpleAdapter storageAdapter = new SimpleAdapter(getApplicationContext(), storageInfoItems,
            R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        storageListView.setAdapter(storageAdapter);

        SimpleAdapter providerAdapter = new SimpleAdapter(getApplicationContext(), providerInfoItems,
            R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        providerListView.setAdapter(providerAdapter);

        // If loading failed these are null, and the text views are left showing no result.
        pingResultText.setText(pingResult);
        traceRouteResultText.setText(traceRouteResult);
    }

    /**
     * 加载已经存在的日志文件, 通过文件名中的ID来查找日志文件
     */
    public void loadLog( String id)
    {
        //如果目录不存在直接提示没有
        if(!new File(AppPaths.basePath).exists())
        {
            // Returns before touching the lists, so the screen shows empty lists and no results.
            ToastUtils.show( this, "没有日志文件");
            return;
        }

        //检查对应目录中的文件
        String logPath = AppPaths.basePath + "log";
        // Log files are searched in the "log" subdirectory of AppPaths.basePath, where each name
        // starts with the record id followed by "_".
        File logDir = new File(logPath);
        if(logDir.exists())
        {
            File[] files = logDir.listFiles();
            for (File file : files)
            {
                String fileName = file.getName();

                // The underscore keeps ids from matching by prefix. For id "12", "12_a" matches
                // but "123_a" does not.
                if (fileName.startsWith(id + "_"))
                {
                    try
                    {
                        // The file is decoded as UTF-8 whatever the platform default charset is.
                        InputStreamReader fileReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                        BufferedReader reader = new BufferedReader(fileReader);
                        StringBuilder result = new StringBuilder();
                        String line;
                        //读取文件内容
                        while ((line = reader.readLine()) != null)
                        {
                            // readLine removes line terminators, so the lines are joined into one
                            // string with no separators before being parsed as JSON.
                            result.append(line);
                        }

                        //关闭文件流
                        reader.close();
                        fileReader.close();

                        // Malformed JSON throws here and jumps to the catch, leaving all list
                        // fields and result strings unchanged.
                        JSONObject jsonObject = new JSONObject(result.toString());

                        // Each builder catches its own JSONException, so a missing key only
                        // shortens that one list. The other lists are still built.
                        this.basicInfoItems = buildBasicItems(jsonObject);
                        this.networkInfoItems = buildNetworkItems( jsonObject );
                        this.providerInfoItems = buildProviderItems( jsonObject );
                        this.storageInfoItems = buildStorageItems( jsonObject );
                        this.wifiInfoItems = buildWifiItems( jsonObject );
                        this.pingResult = getPingResult(jsonObject);
                        this.traceRouteResult = getTraceRouteResult( jsonObject );

                    } catch (Exception e)
                    {
                        // IO and parse failures are only printed; the screen then shows the
                        // initial empty lists.
                        e.printStackTrace();
                    }

                    // Only the first matching file is used, whether or not it parsed. listFiles
                    // returns names in no guaranteed order, so with several matches any one of
                    // them may be the one read.
                    break;
                }
            }
        }
        else
        {
            // Reached when basePath exists but its "log" subdirectory does not.
            ToastUtils.show( this, "没有日志文件");
        }
    }

    /**
     * Returns rows in a fixed order: ID, model, system, CPU, memory, IMEI, country. getString
     * throws on a missing key, so the rows added before it are returned. For example, a JSON
     * without "cpu" yields only ID, model and system.
     */
    public List<HashMap<String, String>> buildBasicItems(JSONObject jsonObject)
    {
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        try
        {

            //ID
            HashMap<String, String> recordIdMap = new HashMap<String, String>();
            // The ID row comes from the id the activity was opened with, not from the JSON, so it
            // is present whenever this method runs.
            recordIdMap.put("title", getString(R.string.record_id));
            recordIdMap.put("value", recordId);
            items.add(recordIdMap);

            //手机型号
            HashMap<String, String> modelMap = new HashMap<String, String>();
            modelMap.put("title", getString(R.string.device_model));
            modelMap.put("value", jsonObject.getString("phone"));
            items.add(modelMap);

            //手机系统
            HashMap<String, String> systemMap = new HashMap<String, String>();
            systemMap.put("title", getString(R.string.device_system));
            systemMap.put("value", jsonObject.getString("system"));
            items.add(systemMap);

            //手机CPU信息
            HashMap<String, String> cpuMap = new HashMap<String, String>();
            cpuMap.put("title", getString(R.string.device_cpu));
            cpuMap.put("value", jsonObject.getString("cpu"));
            items.add(cpuMap);

            //手机内存信息
            HashMap<String, String> memoryMap = new HashMap<String, String>();
            memoryMap.put("title", getString(R.string.device_internal_storage));
            memoryMap.put("value", jsonObject.getString("memory"));
            items.add(memoryMap);

            //IMEI信息
            HashMap<String, String> imeiMap = new HashMap<String, String>();
            imeiMap.put("title", getString(R.string.imei));
            imeiMap.put("value", jsonObject.getString("identify"));
            items.add(imeiMap);

            //国家信息
            HashMap<String, String> countryMap = new HashMap<String, String>();
            countryMap.put("title", getString(R.string.country_code));
            countryMap.put("value", jsonObject.getString("countyCode"));
            items.add(countryMap);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * 通过列表返回网络信息的内容
     *
     * @return List<HashMap<String, String>> 返回网络状态信息
     */
    public List<HashMap<String, String>> buildNetworkItems(JSONObject jsonObject)
    {
        // Builds five rows from the JSON keys "currentInner", "currentOuter", "dns", "gateWay" and
        // "address". A missing key cuts the list short at that point, as in buildBasicItems.
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        try
        {
            //内网IP
            HashMap<String, String> innerIpMap = new HashMap<String, String>();
            innerIpMap.put("title", getString(R.string.internal_ip));
            innerIpMap.put("value", jsonObject.getString("currentInner"));
            items.add(innerIpMap);

            //公网IP
            HashMap<String, String> externalIpMap = new HashMap<String, String>();
            externalIpMap.put("title", getString(R.string.external_ip));
            externalIpMap.put("value", jsonObject.getString("currentOuter"));
            items.add(externalIpMap);

            //DNS
            HashMap<String, String> dnsIpMap = new HashMap<String, String>();
            dnsIpMap.put("title", getString(R.string.dns));
            dnsIpMap.put("value", jsonObject.getString("dns"));
            items.add(dnsIpMap);

            //网关
            HashMap<String,String> getWayMap = new HashMap<String, String>();
            getWayMap.put("title",getString(R.string.net_gate));
            getWayMap.put("value",jsonObject.getString("gateWay"));
            items.add( getWayMap );

            //IP属地
            HashMap<String, String> addressMap = new HashMap<String, String>();
            addressMap.put("title", getString(R.string.ip_belongto));
            addressMap.put("value", jsonObject.getString("address"));
            items.add(addressMap);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Builds two rows, total space from "disk" and free space from "freeDisk". If "disk" is
     * missing the list comes back empty, and if only "freeDisk" is missing it holds just the first
     * row.
     */
    public List<HashMap<String,String>> buildStorageItems(JSONObject jsonObject)
    {
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        try
        {
            //存储空间
            HashMap<String, String> currentSpaceMap = new HashMap<String, String>();
            currentSpaceMap.put("title", getString(R.string.total_space));
            currentSpaceMap.put("value", jsonObject.getString("disk" ));
            items.add(currentSpaceMap);

            //可用空间
            HashMap<String, String> freeSpaceMap = new HashMap<String, String>();
            freeSpaceMap.put("title", getString(R.string.available_space));
            freeSpaceMap.put("value", jsonObject.getString("freeDisk" ));
            items.add(freeSpaceMap);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * 构建WIFI网络的信息列表
     */
    public List<HashMap< String, String>> buildWifiItems( JSONObject jsonObject )
    {
        // Builds five rows from "wifiName", "wifiMac", "wifiInner", "wifiOuter" and "mask". The
        // rows reuse the internal and external IP titles used by the network list.
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        try
        {
            //wifi名称
            HashMap<String, String> wifiNameMap = new HashMap<String, String>();
            wifiNameMap.put("title", getString(R.string.wifi_name));
            wifiNameMap.put("value", jsonObject.getString("wifiName"));
            items.add(wifiNameMap);

            //wifi mac地址
            HashMap<String, String> macAddressMap = new HashMap<String, String>();
            macAddressMap.put("title", getString(R.string.mac_address));
            macAddressMap.put("value", jsonObject.getString("wifiMac"));
            items.add(macAddressMap);

            //wifi内网ip
            HashMap<String, String> interIpMap = new HashMap<String, String>();
            interIpMap.put("title", getString(R.string.internal_ip));
            interIpMap.put("value", jsonObject.getString("wifiInner"));
            items.add(interIpMap);

            //wifi外网ip
            HashMap<String, String> externalIpMap = new HashMap<String, String>();
            externalIpMap.put("title", getString(R.string.external_ip));
            externalIpMap.put("value", jsonObject.getString("wifiOuter"));
            items.add(externalIpMap);

            //子网掩码
            HashMap<String,String> subnetMaskMap = new HashMap<String,String>();
            subnetMaskMap.put("title",getString(R.string.sub_mask));
            subnetMaskMap.put("value",jsonObject.getString("mask"));
            items.add( subnetMaskMap );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        return items;
    }


    /**
     * 获取运营商的网络信息
     * @return List<HashMap<String, String>> 返回运营商的网络状态信息
     */
    public List<HashMap<String, String>> buildProviderItems( JSONObject jsonObject )
    {
        // Builds four rows from "netType", "carrier", "mcc" and "mnc". A missing key returns the
        // rows built up to that point.
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        try
        {
            //网络类型
            HashMap<String, String> netTypeMap = new HashMap<String, String>();
            netTypeMap.put("title", getString(R.string.network_type));
            netTypeMap.put("value", jsonObject.getString("netType"));
            items.add(netTypeMap);

            //运营商
            HashMap<String, String> providerMap = new HashMap<String, String>();
            providerMap.put("title", getString(R.string.provider));
            providerMap.put("value", jsonObject.getString("carrier"));
            items.add(providerMap);

            //国家码
            HashMap<String,String> mcmMap = new HashMap<String,String>();
            mcmMap.put("title",getString(R.string.mobile_country_code));
            mcmMap.put("value", jsonObject.getString("mcc"));
            items.add( mcmMap );

            //Network Code
            HashMap<String,String> mncMap = new HashMap<String,String>();
            mncMap.put("title",getString(R.string.network_code));
            mncMap.put("value",jsonObject.getString("mnc"));
            items.add( mncMap );

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * 从日志文件中获取ping测试的结果
     * @param jsonObject json Object 从文本中解析后的对象
     * @return String
     */
    public String getPingResult( JSONObject jsonObject )
    {
        // Stays null when the key is absent, and loadLog stores that null as the result.
        String pingResult = null;
        try
        {
            pingResult = jsonObject.getString("ping");
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        return pingResult;
    }

    /**
     * 从日志文件中获取traceroute测试的结果
     * @param jsonObject json Object 从文本中解析后的对象
     * @return String
     */
    public String getTraceRouteResult( JSONObject jsonObject )
    {
        // Reads the key spelled "traceRout", and returns null when that key is absent.
        String traceRouteResult = null;

        try
        {
            traceRouteResult = jsonObject.getString("traceRout");
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        return traceRouteResult;
    }

    //滚动视图的事件监听器
    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener()
    {
        // On down and move, asks the parent chain not to intercept, so the text view keeps the
        // drag for its own scrolling. On up it gives interception back. Returning false lets the
        // view's normal touch handling, including the scrolling movement method, still run.
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }

            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }

            return false;
        }
    };
}
