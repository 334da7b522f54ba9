/*
 * Gathers device, storage, network and carrier values for display, and each getter queries the
 * system afresh when called. The public address and its place both come from one lookup page that
 * findInLookup downloads once per instance and then matches with regular expressions, so whichever
 * of getPublicIpAddress and getCarrierName runs first waits on the network and the other reuses
 * the page. Telephony and Wi-Fi values come from the context's system services. Missing values
 * come back as null or as an empty text, and orNotAvailable turns either of these into the
 * not_available string.
 */
package tool.leiting.com.networkassisttool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

import okhttp3.ResponseBody;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.privacy.ReportApi;
import tool.leiting.com.networkassisttool.privacy.RetrofitClient;

/**
 * Reads the phone's device, storage, network and carrier values. Values the phone refuses or
 * lacks come back as null (or an empty text), for orNotAvailable to show.
 */
public class DeviceInfo {

    /**
     * The IP-lookup page, relative to RetrofitClient's base URL; its text reads
     * "您的IP是：[ip] 来自：place carrier".
     */
    private static final String IP_LOOKUP_PAGE = "ic.asp";
    private static final Pattern LOOKUP_IP = Pattern.compile("\\[([0-9a-fA-F.:]+)\\]");
    /**
     * Group 1 is the shortest text after "来自：" that runs up to the next "<" or the end of the
     * page, trimmed, so "来自：Place Carrier</p>" gives "Place Carrier"; the text can run across line
     * breaks but never across a tag.
     */
    private static final Pattern LOOKUP_PLACE = Pattern.compile("来自：\\s*([^<]+?)\\s*(<|$)");

    private Context context;
    /**
     * The cached page body for this instance; it stays null after a failed fetch, so the next
     * lookup call tries the fetch again.
     */
    private String lookupPage;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Static, so callers can use it without an instance; it is true only when an active
        // network exists and is connected.
        return NetworkUtil.getConnectedNetwork(context) != null;
    }

    /**
     * The device's public address as the lookup site sees it, or null. Blocks: call it off the main
     * thread.
     */
    public String getPublicIpAddress() {
        return findInLookup(LOOKUP_IP);
    }

    /**
     * Where the public address belongs (place and carrier), or null. Blocks like getPublicIpAddress.
     */
    public String getCarrierName() {
        return findInLookup(LOOKUP_PLACE);
    }

    private String findInLookup(Pattern pattern) {
        if (lookupPage == null) {
            try {
                Response<ResponseBody> response = RetrofitClient.getRetrofit().create(ReportApi.class)
                        .fetchUrl(IP_LOOKUP_PAGE).execute();
                // A non-2xx response or a missing body gives null without caching anything.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                lookupPage = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        Matcher m = pattern.matcher(lookupPage);
        // Both lookups search the same cached text; when the pattern does not match, the result is
        // null rather than an empty text.
        return m.find() ? m.group(1).trim() : null;
    }

    public String orNotAvailable(String value) {
        // Treats null and "" alike, so the getters' two ways of saying "unknown" show the same
        // string.
        return TextUtils.isEmpty(value) ? context.getString(R.string.not_available) : value;
    }

    public String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOsVersion() {
        // For example, release 9 on API level 28 gives "Android 9 (API 28)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The processor's name from /proc/cpuinfo, else the board's hardware name.
     */
    public String getCpuModel() {
        // A line counts when its lower-cased start is "hardware" or "model name" and it has a
        // colon; the first such line with a non-empty value after the first colon wins, e.g.
        // "Hardware\t: ABC" gives "ABC". An unreadable file or no such line falls back to
        // Build.HARDWARE.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.US);
                if ((lower.startsWith("hardware") || lower.startsWith("model name")) && line.contains(":")) {
                    String value = line.substring(line.indexOf(':') + 1).trim();
                    if (!value.isEmpty()) {
                        return value;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Build.HARDWARE;
    }

    private static long totalBytes(File path) {
        StatFs stat = new StatFs(path.getPath());
        // Both factors are longs, so large volumes do not overflow an int.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public long getDataTotalSize() {
        return totalBytes(Environment.getDataDirectory());
    }

    public long getSdCardTotalSize() {
        return totalBytes(Environment.getExternalStorageDirectory());
    }

    public long getSdCardAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Counts only the blocks available to the app, so the result can be less than the free
        // space on the volume.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * A size such as "1.50 GB"; si counts in 1000s, otherwise in 1024s.
     */
    public String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int i = 0;
        // Divides until the value drops below one unit or TB is reached; with bytes 1536, 1024s
        // give 1.5 and "1.50 KB", while 1000s give 1.536 and "1.54 KB". Values are capped at TB,
        // so 1024^5 bytes shows as "1024.00 TB".
        while (value >= unit && i < units.length - 1) {
            value /= unit;
            i++;
        }
        // Values below one unit print as the exact integer, e.g. 999 gives "999 B"; negative sizes
        // also take this branch.
        return i == 0 ? bytes + " B" : String.format(Locale.US, "%.2f %s", value, units[i]);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The IMEI, or null when the system refuses it.
     */
    public String getDeviceId() {
        try {
            // Only a refused permission (SecurityException) maps to null; any other exception
            // reaches the caller.
            return telephony().getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getSimCountryCode(Context context) {
        // Uses the context passed in rather than the field, and returns null when the service is
        // missing.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getSimCountryIso();
    }

    private WifiManager wifi() {
        // The Wi-Fi service is taken from the application context so that it is not tied to the
        // lifetime of an activity context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Android keeps IPv4 addresses as ints with the first byte lowest. */
    private static String dotted(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * The device's own local address: the Wi-Fi address when connected, else the first IPv4
     * address of a network interface that isn't loopback.
     */
    public String getLocalIpAddress() {
        WifiInfo info = wifi().getConnectionInfo();
        // An address of 0 means Wi-Fi has no address, so the search falls back to the network
        // interfaces.
        if (info != null && info.getIpAddress() != 0) {
            return dotted(info.getIpAddress());
        }
        try {
            // Interfaces and addresses are checked in the order the system lists them, and IPv6
            // addresses are skipped; any exception stops the search and the method returns null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * "wifi-dns", "wifi-gateway" and "wifi-netmask" as dotted addresses, null when unknown.
     */
    public Map<String, String> getWifiDhcpInfo() {
        // When DhcpInfo is null the map is empty; otherwise all three keys are present, and an
        // unknown value of 0 is stored as a null value, so callers have to check get() and not
        // containsKey().
        Map<String, String> result = new HashMap<>();
        DhcpInfo dhcp = wifi().getDhcpInfo();
        if (dhcp != null) {
            result.put("wifi-dns", dhcp.dns1 == 0 ? null : dotted(dhcp.dns1));
            result.put("wifi-gateway", dhcp.gateway == 0 ? null : dotted(dhcp.gateway));
            result.put("wifi-netmask", dhcp.netmask == 0 ? null : dotted(dhcp.netmask));
        }
        return result;
    }

    public String getWifiSsid() {
        WifiInfo info = wifi().getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // The system returns UNKNOWN_SSID when it has no name to give; a known name arrives in
        // quotes, so "\"Home\"" becomes Home.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        return ssid.replace("\"", "");
    }

    public String getWifiMacAddress() {
        WifiInfo info = wifi().getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /**
     * Wi-Fi, 2G, 3G, 4G or 5G; null with no connection.
     */
    public String getNetworkType() {
        NetworkInfo info = NetworkUtil.getConnectedNetwork(context);
        if (info == null) {
            return null;
        }
        // Wi-Fi is decided by the network type; only mobile networks go on to the switch on
        // subtype.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wi-Fi";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Subtypes not listed, and types that are neither Wi-Fi nor mobile, fall back to the
            // system's type name, such as "MOBILE" or "ETHERNET".
            default:
                return info.getTypeName();
        }
    }

    public String getOperatorName() {
        return telephony().getNetworkOperatorName();
    }

    /** The mobile country code, the first three digits of the operator's code; "" when unknown. */
    public String getMcc() {
        String op = telephony().getNetworkOperator();
        // For operator "310260" this gives "310" and getMnc gives "260"; a code of three
        // characters or fewer gives "" from both.
        return op != null && op.length() > 3 ? op.substring(0, 3) : "";
    }

    /** The mobile network code, the digits after the country code; "" when unknown. */
    public String getMnc() {
        String op = telephony().getNetworkOperator();
        return op != null && op.length() > 3 ? op.substring(3) : "";
    }
}
