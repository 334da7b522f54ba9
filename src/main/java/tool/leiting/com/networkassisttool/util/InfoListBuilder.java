/*
 * Builds the rows of the device, disk, network, Wi-Fi and carrier lists. Each row is a map with a
 * "title" from string resources and a "value" read through a fresh DeviceInfo. Each row is also
 * saved to the "tool" preferences with ToolUtils.putPref, and ToolUtils.collectDeviceJson later
 * reads those same keys to build reports, so a screen must run its builder before a report can
 * carry its fields. Rows are added in display order, and every builder call re-reads the device
 * and overwrites the values stored earlier.
 */
package tool.leiting.com.networkassisttool.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;

/**
 * 信息列表构建工具
 * 用于构建device_info,disk_info,network_info,从DeviceInfo类获取详细信息并存储
 *
 */
public class InfoListBuilder {

    /**
     * Used to resolve the row titles and as the owner of the preferences file, so it must stay
     * valid for each builder call.
     */
    private Context context;

    public InfoListBuilder(Context context){
        this.context = context;
    }
    /**
     * 构建设备信息
     */
    public List<HashMap<String,String>> getDeviceInfo(){

        // Each getter repeats one pattern: build the row, then store the wrapped value under a
        // preference key. The DeviceInfo getter is called a second time for the preference rather
        // than reusing the row value.
        List<HashMap<String,String>> data = new ArrayList<>();
        HashMap<String,String> item;
        DeviceInfo deviceInfo = new DeviceInfo(context);

        item= new HashMap<>();
        item.put("title",context.getString(R.string.device_model));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getModel()));
        // The key "phone" and the keys below must match the names collectDeviceJson reads, or the
        // matching report field stays empty.
        ToolUtils.putPref(context,"phone",deviceInfo.orNotAvailable(deviceInfo.getModel()));
        data.add(item);

        item=new HashMap<>();
        item.put("title",context.getString(R.string.device_system));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getOsVersion()));
        ToolUtils.putPref(context,"system",deviceInfo.orNotAvailable(deviceInfo.getOsVersion()));
        data.add(item);

        item=new HashMap<>();
        item.put("title",context.getString(R.string.device_cpu));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getCpuModel()));
        ToolUtils.putPref(context,"cpu",deviceInfo.orNotAvailable(deviceInfo.getCpuModel()));
        data.add(item);

        item=new HashMap<>();
        item.put("title",context.getString(R.string.device_internal_storage));
        // The byte count is formatted first and then wrapped, so the row holds display text, not a
        // number.
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.formatSize(deviceInfo.getDataTotalSize(),false)));
        ToolUtils.putPref(context,"memory",deviceInfo.orNotAvailable(deviceInfo.formatSize(deviceInfo.getDataTotalSize(),false)));
        data.add(item);

        item=new HashMap<>();
        item.put("title",context.getString(R.string.imei));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getDeviceId()));
        ToolUtils.putPref(context,"identify",deviceInfo.orNotAvailable(deviceInfo.getDeviceId()));
        data.add(item);

        item=new HashMap<>();
        item.put("title",context.getString(R.string.country_code));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getSimCountryCode(context)));
        // The key is spelled "county_code", and collectDeviceJson reads that exact spelling into
        // its countyCode field, so both must change together.
        ToolUtils.putPref(context,"county_code",deviceInfo.orNotAvailable(deviceInfo.getSimCountryCode(context)));
        data.add(item);

        return data;
    }

    /**
     * 构建磁盘信息
     */
    public List<HashMap<String,String>> getDiskInfo(){

        // Disk rows read the SD card sizes, and their keys disk and free_disk become disk and
        // freeDisk in the report JSON.
        List<HashMap<String,String>> data=new ArrayList<>();
        HashMap<String,String> item;
        DeviceInfo deviceInfo=new DeviceInfo(context);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.total_space));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.formatSize(deviceInfo.getSdCardTotalSize(),false)));
        ToolUtils.putPref(context,"disk",deviceInfo.orNotAvailable(deviceInfo.formatSize(deviceInfo.getSdCardTotalSize(),false)));
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.available_space));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.formatSize(deviceInfo.getSdCardAvailableSize(),false)));
        ToolUtils.putPref(context,"free_disk",deviceInfo.orNotAvailable(deviceInfo.formatSize(deviceInfo.getSdCardAvailableSize(),false)));
        data.add(item);

        return data;
    }

    /**
     * 构建网络信息
     */
    public List<HashMap<String,String>> getNetworkInfo(String ip,String address){

        // ip and address come from the caller and are not looked up here. The DNS and gateway rows
        // read the DHCP map by the keys "wifi-dns" and "wifi-gateway".
        List<HashMap<String,String>> data = new ArrayList<>();
        HashMap<String,String> item;
        DeviceInfo deviceInfo = new DeviceInfo(context);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.internal_ip));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getLocalIpAddress()));
        ToolUtils.putPref(context,"current_inner",deviceInfo.orNotAvailable(deviceInfo.getLocalIpAddress()));
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.external_ip));
        item.put("value",deviceInfo.orNotAvailable(ip));
        // The preference gets ip exactly as passed, while the row shows it through orNotAvailable,
        // so currentOuter in the report carries the caller's raw value.
        ToolUtils.putPref(context, "current_outer", ip);
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.dns));
        // getWifiDhcpInfo is called again for every read, once for the row and once for the
        // preference.
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getWifiDhcpInfo().get("wifi-dns")));
        ToolUtils.putPref(context,"dns",deviceInfo.orNotAvailable(deviceInfo.getWifiDhcpInfo().get("wifi-dns")));
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.net_gate));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getWifiDhcpInfo().get("wifi-gateway")));
        ToolUtils.putPref(context,"gate_way",deviceInfo.orNotAvailable(deviceInfo.getWifiDhcpInfo().get("wifi-gateway")));
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.ip_belongto));
        item.put("value",deviceInfo.orNotAvailable(address));
        ToolUtils.putPref(context,"address",deviceInfo.orNotAvailable(address));
        data.add(item);

        return data;
    }

    /**
     * 构建wifi信息
     */
    public List<HashMap<String,String>> getWifiInfo(String ip){

        // This list stores its inner IP under "wifi_inner" and the caller's ip under "wifi_outer",
        // so the report keeps these apart from the current_inner and current_outer values saved by
        // the network list.
        List<HashMap<String,String>> data = new ArrayList<>();
        HashMap<String,String> item;
        DeviceInfo deviceInfo = new DeviceInfo(context);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.wifi_name));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getWifiSsid()));
        // The SSID and MAC go into preferences unwrapped, while their rows are wrapped.
        ToolUtils.putPref(context,"wifi_name",deviceInfo.getWifiSsid());
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.mac_address));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getWifiMacAddress()));
        ToolUtils.putPref(context,"wifi_mac",deviceInfo.getWifiMacAddress());
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.internal_ip));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getLocalIpAddress()));
        ToolUtils.putPref(context,"wifi_inner",deviceInfo.orNotAvailable(deviceInfo.getLocalIpAddress()));
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.external_ip));
        // The external IP row takes ip unwrapped, so the shown value is whatever the caller
        // passed.
        item.put("value",ip);
        ToolUtils.putPref(context,"wifi_outer",ip);
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.sub_mask));
        // The netmask comes from the same DHCP map under "wifi-netmask" and is stored as "mask".
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getWifiDhcpInfo().get("wifi-netmask")));
        ToolUtils.putPref(context,"mask",deviceInfo.orNotAvailable(deviceInfo.getWifiDhcpInfo().get("wifi-netmask")));
        data.add(item);

        return data;
    }

    /**
     * 构建运营商信息
     */
    public List<HashMap<String,String>> getCarrierInfo(){

        // Carrier rows go under net_type, carrier, mcc and mnc, which collectDeviceJson turns into
        // netType, carrier, mcc and mnc.
        List<HashMap<String,String>> data = new ArrayList<>();
        HashMap<String,String> item;
        DeviceInfo deviceInfo = new DeviceInfo(context);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.network_type));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getNetworkType()));
        ToolUtils.putPref(context,"net_type",deviceInfo.orNotAvailable(deviceInfo.getNetworkType()));
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.provider));
        item.put("value",deviceInfo.orNotAvailable(deviceInfo.getOperatorName()));
        ToolUtils.putPref(context,"carrier",deviceInfo.orNotAvailable(deviceInfo.getOperatorName()));
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.mobile_country_code));
        // The code is turned into text with String.valueOf before wrapping, so the row and the
        // preference hold its string form.
        item.put("value",deviceInfo.orNotAvailable(String.valueOf(deviceInfo.getMcc())));
        ToolUtils.putPref(context,"mcc",deviceInfo.orNotAvailable(String.valueOf(deviceInfo.getMcc())));
        data.add(item);

        item = new HashMap<>();
        item.put("title",context.getString(R.string.network_code));
        item.put("value",deviceInfo.orNotAvailable(String.valueOf(deviceInfo.getMnc())));
        ToolUtils.putPref(context,"mnc",deviceInfo.orNotAvailable(String.valueOf(deviceInfo.getMnc())));
        data.add(item);

        return data;
    }
}
