/*
 * Static helpers for preferences, file storage, input checks and report building. putPref and
 * getPref share the private "tool" preferences file. InfoListBuilder fills that file and
 * collectDeviceJson reads it back, adding ping.txt, so buildReport and buildFullReport produce a
 * JSON string of device fields plus a reportId and trace text. External files live under
 * StoragePaths.rootDir plus a subfolder such as "test" or "log". The readers create missing
 * folders and return "" when the file is absent or reading fails, and appendLogFile writes on an
 * I/O thread, then shows its result as a toast on the main thread.
 */
package tool.leiting.com.networkassisttool.util;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tool.leiting.com.networkassisttool.AssistApplication;

public class ToolUtils {

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getPref right after sees the new value.
     */
    public static void putPref(Context context,String name, String value) {
        SharedPreferences pref = context.getSharedPreferences("tool", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(name, value);
        editor.apply();
    }

    /**
     * Returns defValue when the key was never stored. collectDeviceJson passes "", so unset fields
     * appear as empty strings.
     */
    public static String getPref(Context context,String name, String defValue) {
        SharedPreferences pref = context.getSharedPreferences("tool", Context.MODE_PRIVATE);
        return pref.getString(name, defValue);
    }

    /**
     * 弹出加载对话框(带有刷新动画)
     *
     */
    public static void showLoadingDialog(ProgressDialog loadingDialog) {

        // The dialog is indeterminate and not cancelable, so only the caller's dismiss closes it.
        loadingDialog.setTitle("请稍等");
        loadingDialog.setMessage("数据读取中...");
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * 申请写入存储权限后保存测试数据
     */
    public static void saveLogWithPermission(final Activity activity,final String dir, final String name, final String content) {

        // Writing happens only after the storage permission result arrives. A denial shows a toast
        // and writes nothing.
        RxPermissions permissions = new RxPermissions(activity);
        permissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            appendLogFile(activity, dir, name, content);
                        } else {
                            ToastUtils.showCenteredText(activity, "保存失败，请打开写入手机的权限");
                        }
                    }
                });
    }

    /**
     * Appends content plus a line break to rootDir/dir/name and reports the outcome with a toast.
     */
    public static void appendLogFile(final Activity activity,final String dir, final String name, final String content){

        // Each handled path emits one status string, then completes. subscribeOn(io) keeps the
        // disk work off the main thread, and observeOn(mainThread) lets the consumer show toasts.
        Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        // Null or empty content is reported without creating folders or files.
                        if (content == null || content.length() == 0) {
                            emitter.onNext("记录为空");
                            emitter.onComplete();
                            return;
                        }
                        // The mkdirs results are not checked. If the folder is still missing,
                        // opening the writer throws FileNotFoundException and the failure message
                        // is emitted.
                        File rootDir = new File(StoragePaths.rootDir);
                        if (!rootDir.exists()) {
                            rootDir.mkdirs();
                        }
                        // rootDir ends with a slash, so a dir of "test" gives
                        // .../NetAssistTool/test.
                        String rootPath = StoragePaths.rootDir + dir;
                        File path = new File(rootPath);
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        File sourcefile = new File(rootPath, name);
                        BufferedWriter out = null;

                        try {
                            // The true flag opens the file in append mode, so repeated calls add
                            // lines to the end instead of replacing the file.
                            out = new BufferedWriter(new FileWriter(sourcefile, true));
                            // 保存文件
                            out.write(content);
                            out.newLine();
                            out.flush();
                            out.close();
                            emitter.onNext("保存数据成功");
                            emitter.onComplete();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            emitter.onNext("保存数据失败");
                            emitter.onComplete();
                        } catch (IOException e) {
                            e.printStackTrace();
                            emitter.onNext("保存数据失败");
                            emitter.onComplete();
                        } finally {
                            // Closes the writer when an exception came before the close in the try
                            // block.
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(final String s) throws Exception {
                        // For the "log" folder the toast waits 2000 ms. The Handler is created
                        // here on the main thread, so the delayed toast runs there too.
                        if ("log".equals(dir)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showCenteredText(activity, s);
                                }
                            }, 2000);

                        } else {
                            ToastUtils.showCenteredText(activity, s);
                        }
                    }
                });
    }

    /**
     * 向内部存储文件追加写入内容
     */
    public static void writeInternalFile(Context context, String sFileName, String sBody) {
        // Appends raw bytes in the platform default charset to the app's private files folder,
        // adding no line break. Errors are printed and ignored.
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(sFileName, Context.MODE_APPEND);
            fos.write(sBody.getBytes());
            fos.close(); // 关闭写入流
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取内部存储文件
     */
    public static String readInternalFile(Context context, String filename) {

        // Returns "" when the file is missing or reading fails. Every line gets "\n", so "a\r\nb"
        // reads back as "a\nb\n".
        String ret = "";
        try {
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists())
                return "";
            InputStream inputStream = context.openFileInput(filename);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                    stringBuilder.append("\n");
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 从外部存储中读取测试数据
     */
    public static String readExternalFile(String dir, String name) {
        // Even a read creates rootDir and its subfolder. The result is the file's lines, each
        // ended by "\n", or "" if the file is absent.
        String ret = "";
        BufferedReader in = null;
        File path = new File(StoragePaths.rootDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        String rootPath = StoragePaths.rootDir + dir;
        File temp = new File(rootPath);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        File sourcefile = new File(rootPath, name);
        if (!sourcefile.exists()) {

        } else {
            try {
                in = new BufferedReader(new FileReader(sourcefile));
                String c = in.readLine();

                StringBuilder sb = new StringBuilder();
                while (c != null) {
                    sb.append(c);
                    sb.append("\n");
                    c = in.readLine();
                }
                in.close();
                ret = sb.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 读取外部存储中的日志，并在以"开始"开头的行后依次附加ip.txt中的IP
     */
    public static String readTraceWithIp(Context context, String dir, String name)
    {
        String ret = "";
        BufferedReader in = null;
        File path = new File(StoragePaths.rootDir);
        if (!path.exists()) {
            path.mkdirs();
        }

        String rootPath = StoragePaths.rootDir + dir;
        File temp = new File(rootPath);
        if (!temp.exists()) {
            temp.mkdirs();
        }

        File sourcefile = new File(rootPath, name);
        if (!sourcefile.exists()) {

        } else {
            String ips = readInternalFile(context, "ip.txt");
            List<String> ipList = Arrays.asList(ips.split("\n"));
            int i = 0;
            try {
                in = new BufferedReader(new FileReader(sourcefile));
                String c = in.readLine();
                StringBuilder sb = new StringBuilder();
                while (c != null) {
                    // Only lines starting with "开始" and not containing "开始下载" take an IP, and the
                    // nth such line gets the nth IP after a space. The counter advances even after
                    // the list runs out, so with three such lines and two IPs the third is left as
                    // is.
                    if (c.startsWith("开始") && !c.contains("开始下载")) {
                        if (ipList != null && i < ipList.size()) {
                            c = c + " " + ipList.get(i);
                        }
                        i++;
                    }
                    sb.append(c);
                    sb.append("\n");
                    c = in.readLine();
                }
                in.close();
                ret = sb.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 从外部存储中读取日志
     */
    public static String readExternalLog(Context context, String dir, String name) {

        // Same read as readExternalFile: the lines, each ended by "\n", or "" when the file is
        // absent or unreadable.
        String ret = "";
        BufferedReader in = null;
        File path = new File(StoragePaths.rootDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        String rootPath = StoragePaths.rootDir + dir;
        File temp = new File(rootPath);
        if (!temp.exists()) {
            temp.mkdirs();
        }

        File sourcefile = new File(rootPath, name);
        if (!sourcefile.exists()) {

        } else {
            try {
                in = new BufferedReader(new FileReader(sourcefile));
                String c = in.readLine();
                StringBuilder sb = new StringBuilder();
                while (c != null) {
                    sb.append(c);
                    sb.append("\n");
                    c = in.readLine();
                }
                in.close();
                ret = sb.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String filePath) {
        // Returns false for directories or missing paths, and only a regular file is deleted.
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }


    /**
     * 删除目录（文件夹）以及目录下的文件
     */
    public static boolean deleteDirectory(String filePath) {
        // Deletes depth first. The first entry that fails stops the walk, leaves the remaining
        // entries in place and makes the result false.
        boolean flag;
        //如果filePath不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // A missing path or a plain file returns false without deleting anything.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        File[] files = dirFile.listFiles();
        //遍历删除文件夹下的所有文件(包括子目录)
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                //删除子文件
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else {
                //删除子目录
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        // A failure anywhere below leaves this folder undeleted.
        if (!flag) return false;
        //删除当前空目录
        return dirFile.delete();
    }

    /**
     * 33 symbols: the digits 2-9 and the letters A-Z without O.
     */
    public static String[] CODE_ALPHABET = {"2","3","4","5","6","7","8","9","A","B","C","D","E","F","G","H","I","J","K","L","M","N","P","Q","R","S","T","U","V","W","X","Y","Z"};
    /**
     * 随机生成短ID
     */
    public static String generateRandomCode() {

        // The 32 hex digits of a random UUID are cut into 8 groups of 4. Each group, 0 to 65535,
        // picks a symbol by its value modulo 33, so "00ff" is 255, and 255 % 33 = 24 gives "R".
        StringBuffer shortBuffer = new StringBuffer();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        for (int i = 0; i < 8; i++) {
            String str = uuid.substring(i * 4, i * 4 + 4);
            int x = Integer.parseInt(str, 16);
            shortBuffer.append(CODE_ALPHABET[x % CODE_ALPHABET.length]);
        }
        return shortBuffer.toString();

    }

    public static boolean containsIp(String s) {
        boolean found = false;
        String ip = "\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?";
        Pattern pat = Pattern.compile(ip);
        Matcher matcher = pat.matcher(s);
        int n;
        for (n = 0; matcher.find(); n++);
        if (n != 0) {
            found = true;
        }
        return found;
    }

    public static boolean isValidIp(String s) {

        // Lengths outside 7 to 15 fail before the regex runs.
        if(s.length() < 7 || s.length() > 15 || "".equals(s)){
            return false;
        }
        String rx = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pat = Pattern.compile(rx);
        Matcher mc = pat.matcher(s);
        return mc.matches();
    }

    public static boolean isValidDomain(String host) {
        // Needs at least one label followed by a dot, then a 2-6 letter ending. Each label is 1-63
        // letters, digits or hyphens and does not start or end with a hyphen. The anchors make
        // find() match the whole host, so "example.com" passes and "localhost" fails.
        String host_pattern = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
        Pattern pat = Pattern.compile(host_pattern);
        Matcher mc = pat.matcher(host);

        return mc.find();
    }

    /**
     * 判断超时，超时返回true
     */
    public static boolean isTimeout(long startTime, int timeout) {

        // timeout is in milliseconds. With startTime 1000, now 4000 and timeout 3000, the elapsed
        // 3000 reaches the limit and the method returns true.
        long currentTime = System.currentTimeMillis();

        if (currentTime - startTime >= timeout) {
            return true;
        }

        return false;
    }

    /**
     * 获取APP的版本名
     */
    public static String getAppVersion(Context context){

        // Stays "" when the package manager cannot find this package.
        String versionName="";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static String buildReport(String reportId, String trace) {
        // Adds reportId, and the given trace under "traceRout", to the device JSON. Returns "" if
        // a put fails.
        String result = "";

        try {
            JSONObject json = ToolUtils.collectDeviceJson();
            json.put("reportId", reportId);
            json.put("traceRout", trace);
            result = json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 生成包含trace和游戏日志的完整报告
     */
    public static String buildFullReport(String reportId, boolean plainLog, boolean isHuiYing) {
        String result = "";

        try {
            JSONObject json = ToolUtils.collectDeviceJson();
            json.put("reportId", reportId);

            // isHuiYing picks gamelog.txt, otherwise report_gamelog.txt. The log is read from the
            // "test" folder and appended after trace.txt.
            String fileName = isHuiYing ? "gamelog.txt" : "report_gamelog.txt";
            // With plainLog the game log is appended as stored; otherwise readTraceWithIp adds the
            // saved IPs to its start lines.
            if (plainLog) {
                json.put("traceRout", ToolUtils.readExternalFile("test", "trace.txt")
                        + ToolUtils.readExternalLog(AssistApplication.appContext, "test", fileName));
            } else {
                json.put("traceRout", ToolUtils.readExternalFile("test", "trace.txt")
                        + ToolUtils.readTraceWithIp(AssistApplication.appContext, "test", fileName));
            }
            result = json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fields come from preferences written by InfoListBuilder and are renamed to the report keys,
     * for example free_disk to freeDisk; unset keys give "". Every read goes through
     * AssistApplication.appContext, which must be set before any report is built.
     */
    public static JSONObject collectDeviceJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("phone",ToolUtils.getPref(AssistApplication.appContext, "phone", ""));
            json.put("system",ToolUtils.getPref(AssistApplication.appContext, "system", ""));
            json.put("cpu",ToolUtils.getPref(AssistApplication.appContext, "cpu", ""));
            json.put("memory",ToolUtils.getPref(AssistApplication.appContext, "memory", ""));
            json.put("countyCode",ToolUtils.getPref(AssistApplication.appContext, "county_code", ""));
            json.put("identify",ToolUtils.getPref(AssistApplication.appContext, "identify", ""));
            json.put("disk",ToolUtils.getPref(AssistApplication.appContext, "disk", ""));
            json.put("freeDisk",ToolUtils.getPref(AssistApplication.appContext, "free_disk", ""));
            json.put("currentInner",ToolUtils.getPref(AssistApplication.appContext, "current_inner", ""));
            json.put("currentOuter",ToolUtils.getPref(AssistApplication.appContext, "current_outer", ""));
            json.put("dns",ToolUtils.getPref(AssistApplication.appContext, "dns", ""));
            json.put("gateWay",ToolUtils.getPref(AssistApplication.appContext, "gate_way", ""));
            json.put("address",ToolUtils.getPref(AssistApplication.appContext, "address", ""));
            json.put("wifiName",ToolUtils.getPref(AssistApplication.appContext, "wifi_name", ""));
            json.put("wifiMac",ToolUtils.getPref(AssistApplication.appContext, "wifi_mac", ""));
            json.put("wifiInner",ToolUtils.getPref(AssistApplication.appContext, "wifi_inner", ""));
            json.put("wifiOuter",ToolUtils.getPref(AssistApplication.appContext, "wifi_outer", ""));
            json.put("mask",ToolUtils.getPref(AssistApplication.appContext, "mask", ""));
            json.put("netType",ToolUtils.getPref(AssistApplication.appContext, "net_type", ""));
            json.put("carrier",ToolUtils.getPref(AssistApplication.appContext, "carrier", ""));
            json.put("mcc",ToolUtils.getPref(AssistApplication.appContext, "mcc", ""));
            json.put("mnc",ToolUtils.getPref(AssistApplication.appContext, "mnc", ""));
            // ping holds the text of test/ping.txt, or "" when that file is absent.
            json.put("ping", ToolUtils.readExternalFile("test", "ping.txt"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Children are deleted depth first, nested folders included. The starting folder or file
     * itself is deleted only when isRecursive is true, so false empties a folder but keeps it.
     * Delete results are ignored.
     */
    public static void deleteRecursively(File fileOrDirectory, boolean isRecursive) {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                if (child.isDirectory())
                {
                    deleteRecursively(child, true);
                } else
                {
                    child.delete();
                }
            }
        }

        if (isRecursive)
        {
            fileOrDirectory.delete();
        }
    }

}
