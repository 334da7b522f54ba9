/*
 * Runs network diagnostics and fetches the game list, delivering results to RxJava observers or a
 * listener. pingServer runs the system ping command and streams its output line by line.
 * traceRoute works through a list of servers one at a time with LDNetDiagnoService, and starts the
 * next only after the current one reports success. loadGames downloads an encrypted payload,
 * decrypts it and parses it into GamesBean objects. The diagnostics service is kept in a field
 * shared with dispose, which stops whichever run was started last.
 */
package tool.leiting.com.networkassisttool.diagnose;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.netease.LDNetDiagnoService.LDNetDiagnoListener;
import com.netease.LDNetDiagnoService.LDNetDiagnoService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import retrofit2.Response;

import tool.leiting.com.networkassisttool.AssistApplication;
import tool.leiting.com.networkassisttool.base.BaseModel;
import tool.leiting.com.networkassisttool.base.Listener;
import tool.leiting.com.networkassisttool.bean.GamesBean;
import tool.leiting.com.networkassisttool.bean.ServerBean;
import tool.leiting.com.networkassisttool.privacy.ReportApi;
import tool.leiting.com.networkassisttool.privacy.RetrofitClient;
import tool.leiting.com.networkassisttool.util.DesCipher;
import tool.leiting.com.networkassisttool.rx.BaseRxObserver;
import tool.leiting.com.networkassisttool.rx.RxSchedulers;

public class DiagnosisRepository extends BaseModel {

    /**
     * Replaced on every traceRoute step, so it refers to the server currently being traced;
     * dispose stops it.
     */
    private LDNetDiagnoService diagnoService;

    /**
     * 启动Ping任务
     */
    public void pingServer(final String address, BaseRxObserver observer) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                Process p = null;
                DataOutputStream outputStream = null;
                BufferedReader inStream = null;
                BufferedReader reader = null;
                try {
                    String ip = address;
                    // Any address containing "http" is parsed as a URL and only its host is
                    // pinged; other text is passed to ping unchanged, so it must be a bare host or
                    // IP.
                    if (ip.contains("http")) {
                        URL url = new URL(ip);
                        ip = "ping -c 4 -w 5 " + url.getHost();
                    } else {
                        ip = "ping -c 4 -w 5 " + ip;
                    }
                    p = Runtime.getRuntime().exec(ip); // ping 4次，最长等待5s
                    // 读取ping的输出
                    InputStream input = p.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(input));
                    String line = "";
                    // Each output line is emitted as soon as it is read, with CRLF appended so
                    // subscribers can join the lines straight into a log.
                    while ((line = reader.readLine()) != null) {
                        e.onNext(line + "\r\n");
                    }
                    //ping的状态
                    int exitValue = p.waitFor();
                    // waitFor runs only after the output is drained. A non-zero exit code adds the
                    // failure line; zero adds the success line.
                    if (0 != exitValue) {
                        e.onNext("服务器Ping失败\r\n");
                    } else {
                        e.onNext("服务器Ping成功\r\n");
                    }
                    e.onComplete();
                } catch (IOException ex) {
                    // Only the message is kept, so the observer never sees the original exception
                    // type or stack trace.
                    e.onError(new Throwable(ex.getMessage()));
                } catch (InterruptedException ed) {
                    e.onError(new Throwable(ed.getMessage()));
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inStream != null) {
                            inStream.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException err) {
                        e.onError(new Throwable(err.getMessage()));
                    }
                    // The process is destroyed after the streams are closed, in both the normal
                    // and the exception path, so no ping process is left running.
                    if (p != null) {
                        p.destroy();
                    }
                }
            }
        }).compose(RxSchedulers.applySchedulers(this)).subscribe(observer);
    }

    /**
     * 启动TraceRoute任务
     */
    public void traceRoute(final List<ServerBean> servers, final Listener<String> listener) {
        // Only the head of the list is traced per call; servers must be non-empty, since get(0) on
        // an empty list throws IndexOutOfBoundsException.
        HashMap<String, String> info = new HashMap<>();
        info.put("server", servers.get(0).getServerName());
        info.put("address", servers.get(0).getServerIp());
        diagnoService = new LDNetDiagnoService(AssistApplication.appContext, info);
        diagnoService.setIfUseJNICTrace(true);
        diagnoService.setNetDiagnolistener(new LDNetDiagnoListener() {
            @Override
            public void onDataSuccessfully(String s) {
                //当前服务器完成后继续下一个，全部完成则结束
                if (servers.size() >= 1) {
                    // The finished server is removed from the caller's own list, so the list
                    // shrinks as the chain advances; with three servers the service is created
                    // three times before onComplete.
                    servers.remove(0);
                }
                if (servers.size() != 0) {
                    // Recursing creates a fresh service for the new head and overwrites
                    // diagnoService.
                    traceRoute(servers, listener);
                } else {
                    listener.onComplete();
                }
            }

            // A failure ends the chain: the remaining servers stay in the list and onComplete is
            // not called.
            @Override
            public void onDataFailed() {
                //当前阶段获取数据失败，current stage failed.
                listener.onFailure("Trace Route服务器失败");
            }

            @Override
            public void onLogUpdated(String s) {
                // Log text is forwarded as a success event, so onSuccess can fire many times for a
                // single server.
                listener.onSuccess(s);
            }
        });
        diagnoService.execute();
    }

    /**
     * 获取游戏列表
     */
    public void loadGames(BaseRxObserver observer) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    // The request runs synchronously through execute(), which is why the source is
                    // subscribed on the IO scheduler below.
                    Response<ResponseBody> res = RetrofitClient.getRetrofit().create(ReportApi.class).fetchUrl("https://update.vendor.example/tool/assistant_init.dis").execute();
                    // A non-2xx response ends the stream with an empty Throwable; otherwise the
                    // body bytes become a String using the platform default charset.
                    if (res.isSuccessful()) {
                        e.onNext(new String(res.body().bytes()));
                    } else {
                        e.onError(new Throwable());
                    }
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).map(new Function<String, List<GamesBean>>() {
            @Override
            public List<GamesBean> apply(String str) throws Exception {
                List<GamesBean> list = new ArrayList<>();
                // Decrypted text must be a JSON array; if it is not, JSONArray throws and the
                // observer receives onError.
                String result = DesCipher.decryptSafely(str.trim(), "YOUR_DES_KEY");
                JSONArray arr = new JSONArray(result);
                // Each element is turned back into JSON text and mapped to a GamesBean by Gson,
                // keeping the server's order.
                for (int i = 0; i < arr.length(); i++) {
                    list.add(new Gson().fromJson(arr.get(i).toString(), GamesBean.class));
                }
                return list;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    @Override
    public void dispose() {
        // Base cleanup runs first, then any trace still running is stopped; if traceRoute was
        // never called there is nothing to stop.
        super.dispose();
        if (diagnoService != null) {
            diagnoService.stopNetDialogsis();
        }
    }
}
