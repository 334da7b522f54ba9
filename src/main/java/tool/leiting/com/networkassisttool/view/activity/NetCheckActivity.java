/*
 * Checks a newline-separated list of hosts one at a time on a background thread. For each host it
 * reports the extracted domain, its IP, a location scraped from an IP-lookup page, a country from
 * a JSON service, and a whitelist mark. Two flags drive the button through three phases: idle,
 * checking (disabled), and finished. In the finished phase a press copies the results instead of
 * starting a new check. The clear action resets both flags, which also makes a running loop stop
 * before its next host. Every result reaches the screen through View.post, so all text changes
 * happen on the UI thread.
 */
package tool.leiting.com.networkassisttool.view.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.util.HttpUtils;

public class NetCheckActivity extends AppCompatActivity {

    private Button checkButton;
    private EditText inputEdit;
    private TextView resultText;
    /**
     * Filled once in onCreate and only read afterwards, by the worker thread. Entries repeat,
     * which is harmless because it is only queried with contains.
     */
    private List<String> whiteList;
    private ImageView backImage;
    /**
     * True once a run has ended normally; check then copies the output instead of starting another
     * run. Cleared only by resetState.
     */
    private boolean checkFinished;
    /**
     * Set by check and read by the worker before each host. Clearing it (through resetState) is
     * how a running check is cancelled, and it also tells the final post whether the run was
     * cancelled.
     */
    private volatile boolean checking;
    /**
     * Counts the runs check has started. A worker whose number is no longer the latest belongs to
     * a cleared run: it stops, and neither its lines nor its final post reach the screen.
     */
    private volatile int runNumber;
    private TextView clearText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.net_check_layout);
        checkButton = findViewById(R.id.bt_check);
        inputEdit = findViewById(R.id.ed_text);
        resultText = findViewById(R.id.ed_resp);
        backImage = findViewById(R.id.back_img);
        clearText = findViewById(R.id.right_tv);
        clearText.setVisibility(View.VISIBLE);
        clearText.setText("清空");
        clearText.setTextColor(Color.parseColor("#000000"));
        // Clear wipes the input, the output and both flags at any time. During a run this also
        // cancels the worker, though the host currently in progress may still append one more
        // line.
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetState();
            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Gson gson = new Gson();
        // The whitelist is parsed from an inline JSON array. The TypeToken supplies the generic
        // List<String> type, which a plain Class argument cannot express. Matching is an exact
        // string comparison against the domain the regex extracts, so a subdomain counts only if
        // it is listed itself.
        whiteList = gson.fromJson("[\"android.bugly.qq.com\",\"node001.studio.example\",\"node002.studio.example\",\"oth.str.mdt.qq.com\"," +
                        "\"cgi.connect.qq.com\",\"oth.eve.mdt.qq.com\",\"oth.eve.mdt.qq.com\",\"log.tbs.qq.com\",\"ysdk.qq.co\"," +
                        "\"wspeed.qq.com\",\"api.weibo.com\",\"open.weixin.qq.com\",\"long.open.weixin.qq.com\",\"mcs.snssdk.com\"," +
                        "\"szmg.qq.com\",\"node003.studio.example\",\"node004.studio.example\",\"node005.studio.example\"," +
                        "\"sdk.open.phone.igexin.com\",\"node006.studio.example\",\"pasta.esfile.duapps.com\",\"node007.studio.example\"," +
                        "\"node008.studio.example\",\"nim.qiyukf.com\",\"qy-swallow.qiyukf.com\",\"lbs.netease.im\",\"dt.netease.im\"," +
                        "\"static.geetest.com\",\"api.geetest.com\",\"h-adashx.ut.taobao.com\",\"www.boyuemobile.com\"," +
                        "\"node009.studio.example\",\"hm.baidu.com\",\"api.exc.mob.com\",\"romsdk.mobile.uu.163.com\",\"aw.mic.mob.com\"," +
                        "\"c.data.mob.com\",\"node010.studio.example\",\"node011.studio.example\",\"node012.studio.example\"," +
                        "\"node013.studio.example\",\"node014.studio.example\",\"node015.studio.example\",\"node016.studio.example\"," +
                        "\"node002.studio.example\",\"node017.studio.example\",\"node018.studio.example\",\"sdk.conf.getui.com\"," +
                        "\"c-hzgt2.getui.com\",\"node019.studio.example\",\"data.openspeech.cn\",\"e.tapdb.net\"," +
                        "\"node020.studio.example\",\"node021.studio.example\",\"node022.studio.example\",\"oth.update.mdt.qq.com\"," +
                        "\"node023.studio.example\",\"node024.studio.example\",\"api.exc.mob.com\",\"m.data.mob.com\",\"api.share.mob.com\"," +
                        "\"ulogs.umeng.com\",\"plbslog.umeng.com\",\"devs.data.mob.com\",\"aw.mic.mob.com\"," +
                        "\"node025.studio.example\",\"node026.studio.example\",\"toblog.ctobsnssdk.com\",\"dig.bdurl.net\"," +
                        "\"sf3-ttcdn-tos.pstatp.com\",\"is.snssdk.com\",\"node027.studio.example\",\"node028.studio.example\"," +
                        "\"node029.studio.example\",\"f.gm.mob.com\",\"df.mic.mob.com\",\"alog.xiaoji.com\",\"l.gm.mob.com\"," +
                        "\"node030.studio.example\",\"node031.studio.example\",\"node032.studio.example\",\"node033.studio.example\"," +
                        "\"node034.studio.example\",\"manage.avalongames.cn\",\"tech.avalongames.cn\",\"node035.studio.example\"," +
                        "\"node036.studio.example\",\"cave1-cn-adr-api.avalongames.com.cn\",\"node037.studio.example\"," +
                        "\"cave-all-all-zs-function-0000.avalongames.com\",\"adash.man.aliyuncs.com\",\"beacon-api.aliyuncs.com\"," +
                        "\"sf3-ttcdn-tos.pstatp.com\",\"adashxgc.ut.taobao.com\",\"api.sobot.com\",\"corp-all-all-zs-pay-0000.avalongames.com\"," +
                        "\"node038.studio.example\",\"node039.studio.example\",\"cave2-all-all-zs-bilog-0000.avalongames.com\"," +
                        "\"corp-all-all-zs-cdn.avalongames.cn\",\"adashbc.ut.taobao.com\",\"cs30.net\",\"tanldl.jysyx.net\"," +
                        "\"node040.studio.example\",\"aa.toponad.com\",\"dd.toponad.com\",\"login.jysyx.net\",\"tanlgame.jysyx.net\"," +
                        "\"cdn.aihelp.net\",\"alog.umeng.com\",\"node041.studio.example\",\"p.qlogo.cn\",\"node042.studio.example\"," +
                        "\"node043.studio.example\",\"node044.studio.example\",\"node045.studio.example\",\"node046.studio.example\"," +
                        "\"node047.studio.example\",\"node048.studio.example\",\"node049.studio.example\",\"dataapi.coolyun.com\"," +
                        "\"passport.coolyun.com\",\"dns.coolyun.com\",\"dm.gaoqingpai.com\",\"node050.studio.example\"," +
                        "\"node051.studio.example\",\"node052.studio.example\",\"node053.studio.example\",\"a.gdt.qq.com\",\"dp3.qq.com\"," +
                        "\"hubble.netease.com\",\"api.e.kuaishou.com\",\"sdk-open-phone.getui.com\",\"pay.img4399.com\",\"api.4399sy.com\"," +
                        "\"cloudconf.fengkongcloud.com\",\"fp-bj.fengkongcloud.com\",\"ptlogin.3304399.net\",\"a.4399.cn\"," +
                        "\"m.4399api.com\",\"ptlogin.4399.com\",\"gameapi.game.iqiyi.com\",\"iqid.iqiyi.com\",\"iface2.iqiyi.com\"," +
                        "\"msg.qy.net\",\"apisgame.iqiyi.com\",\"count.game.iqiyi.com\",\"nsclick.baidu.com\",\"wappass.bdimg.com\"," +
                        "\"sofire.baidu.com\",\"gamesdk.m.duoku.com\",\"bdplus.baidu.com\",\"hmma.baidu.com\",\"dj.gus.duoku.com\"," +
                        "\"ycimg-m.duoku.com\",\"unionsdk.u.duoku.com\",\"state.duoku.com\",\"gss0.bdstatic.com\",\"static.biligame.net\"," +
                        "\"gameinfoc.biligame.net\",\"account.bilibili.com\",\"passport.bilibili.com\",\"res5.d.cn\",\"ngsdk.d.cn\"," +
                        "\"dut1.d.cn\",\"sapi.guopan.cn\",\"downapk.guopan.cn\",\"open.guopan.cn\",\"game.gionee.com\"," +
                        "\"amigo.game.gionee.com\",\"cgi.connect.qq.com\",\"stat.gionee.com\",\"id.gionee.com\",\"amigo.game.gionee.com\"," +
                        "\"game.gionee.com\",\"amigo-game.gionee.com\",\"gamedl.gionee.com\",\"z.kuaifazs.com\",\"config.fsr.lenovomm.com\"," +
                        "\"vb.lenovo.com\",\"fsr.lenovomm.com\",\"uss-pid.lenovomm.com\",\"lds.lenovomm.com\",\"data.iapppay.com\"," +
                        "\"uss.lenovomm.com\",\"yx.lenovomm.com\",\"g.linnyou.com\",\"pingma.qq.com\",\"apps.game.qq.com\"," +
                        "\"upush.meizu.com\",\"u.meizu.com\",\"uxip-res.meizu.com\",\"api.game.meizu.com\",\"servicecut.meizu.com\"," +
                        "\"stat.anquanxia.com\",\"sdk.muzhiwan.com\",\"img02.muzhiwan.com\",\"data.gm825.com\",\"ausp.server.nubia.cn\"," +
                        "\"api-data.nubia.com\",\"sdk-account.server.nubia.cn\",\"api.appstore.nubia.cn\",\"bjdata.ads.oppomobile.com\"," +
                        "\"isdk.oppomobile.com\",\"api.cdo.oppomobile.com\",\"gslb.cdo.oppomobile.com\",\"epoch.cdo.oppomobile.com\"," +
                        "\"conf.dc.oppomobile.com\",\"storedl1.nearme.com.cn\",\"captcha.gtimg.com\",\"report.huatuo.qq.com\"," +
                        "\"cdopic0.oppomobile.com\",\"sdk.s.360.cn\",\"api.gamebox.360.cn\",\"open.mgame.360.cn\",\"next.gamebox.360.cn\"," +
                        "\"qd.shouji.qihucdn.com\",\"android.api.360kan.com\",\"ad.dev.360.cn\",\"passport.360.cn\",\"mpay.mgame.360.cn\"," +
                        "\"msg.mgame.360.cn\",\"api-account.smartisan.com\",\"api.smartisan.com\",\"hy.9game.cn\",\"usdpdown.game.uodoo.com\"," +
                        "\"sh.image.uc.cn\",\"id.uc.cn\",\"usercenter.9game.cn\",\"render-ant.9game.cn\",\"gw.alipayobjects.com\"," +
                        "\"sdklog.9game.cn\",\"sdk.9game.cn\",\"sdkresserver.9game.cn\",\"sdknc.9game.cn\",\"img.ui.cn\",\"sdkyymsg.9game.cn\"," +
                        "\"node054.studio.example\",\"joint.vivo.com.cn\",\"passport.vivo.com.cn\",\"accountstatic.vivo.com.cn\"," +
                        "\"apph5wsdl.vivo.com.cn\",\"translate-server.vivo.com.cn\",\"st-usdk.vivo.com.cn\",\"sthf.vivo.com.cn\"," +
                        "\"sdk.g.uc.cn\",\"applog.uc.cn\",\"paycenter-log.9game.cn\",\"image.9game.cn\",\"data.game.xiaomi.com\"," +
                        "\"account.xiaomi.com\",\"download.123cw.cn\",\"duoinitsupersdk.ewan.cn\",\"ysdk.qq.com\"," +
                        "\"node055.studio.example\",\"node056.studio.example\",\"node054.studio.example\",\"node057.studio.example\"," +
                        "\"node003.studio.example\",\"node058.studio.example\",\"node059.studio.example\",\"node060.studio.example\"," +
                        "\"node061.studio.example\",\"node062.studio.example\",\"node063.studio.example\",\"node064.studio.example\"," +
                        "\"node065.studio.example\",\"node066.studio.example\",\"node067.studio.example\",\"node068.studio.example\"," +
                        "\"node069.studio.example\",\"node070.studio.example\",\"node071.studio.example\",\"node072.studio.example\"," +
                        "\"node073.studio.example\",\"node074.studio.example\",\"node075.studio.example\",\"node076.studio.example\"," +
                        "\"node077.studio.example\",\"node078.studio.example\",\"node079.studio.example\",\"node080.studio.example\"," +
                        "\"node081.studio.example\",\"node082.studio.example\",\"node083.studio.example\",\"node084.studio.example\"," +
                        "\"node085.studio.example\",\"node086.studio.example\",\"node087.studio.example\",\"node088.studio.example\"," +
                        "\"node089.studio.example\",\"node090.studio.example\",\"node091.studio.example\",\"node092.studio.example\"," +
                        "\"node093.studio.example\",\"node094.studio.example\",\"node095.studio.example\",\"node096.studio.example\"," +
                        "\"node097.studio.example\",\"node098.studio.example\",\"node099.studio.example\",\"node100.studio.example\"," +
                        "\"node101.studio.example\",\"node102.studio.example\",\"node099.studio.example\",\"node100.studio.example\"," +
                        "\"node103.studio.example\",\"node104.studio.example\",\"node105.studio.example\",\"node106.studio.example\"," +
                        "\"node107.studio.example\",\"node108.studio.example\",\"node109.studio.example\",\"node110.studio.example\"," +
                        "\"node111.studio.example\",\"node112.studio.example\",\"node113.studio.example\",\"node114.studio.example\"," +
                        "\"node115.studio.example\",\"node116.studio.example\",\"node117.studio.example\",\"node118.studio.example\"," +
                        "\"node119.studio.example\",\"node120.studio.example\",\"node121.studio.example\",\"node122.studio.example\"," +
                        "\"node123.studio.example\",\"node124.studio.example\",\"node125.studio.example\",\"node126.studio.example\"," +
                        "\"node127.studio.example\",\"node128.studio.example\"]", new TypeToken<List<String>>(){}.getType());


    }

    public void check(View view) {
        // After a finished run the same button acts as copy. The trimmed result text goes to the
        // clipboard, and nothing is re-checked until resetState clears checkFinished.
        if (checkFinished) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(resultText.getText().toString().trim());
            Toast.makeText(this, "内容已复制", Toast.LENGTH_SHORT).show();
            return;
        }
        // trim() never returns null, so only the empty-string test can actually reject input here.
        String text = inputEdit.getText().toString().trim();
        if (text == null || text.equals("")) {
            Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is raised and the button disabled before the thread starts, so a second press
        // cannot launch a parallel run.
        checking = true;
        final int thisRun = ++runNumber;
        checkButton.setEnabled(false);
        checkButton.setBackgroundColor(Color.parseColor("#F8085A"));
        checkButton.setText("检测中，请稍等");

        // Scheme prefixes are removed everywhere in the text, not only at line starts. Because
        // neither pattern contains regex metacharacters, replaceAll behaves like a literal replace
        // here.
        text = text.replaceAll("http://", "").replaceAll("https://", "");
        String[] hosts = text.split("\n");
        for (int i=0; i<hosts.length; i++) {
            hosts[i] = hosts[i].split(":")[0];
        }
        // The Arrays.asList view is fixed-size and backed by hosts. It is final so the anonymous
        // Runnable can capture it.
        final List<String> hostList = Arrays.asList(hosts);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final String host : hostList) {
                    try {
                        // Cancellation is checked once per host, so a clear takes effect only
                        // between hosts, never in the middle of a lookup.
                        if (!checking || thisRun != runNumber) {
                            break;
                        }
                        // Blank lines, for example from a trailing newline, are skipped silently
                        // and produce no output line.
                        if (host.trim().equals("")) {
                            continue;
                        }
                        Pattern p = Pattern.compile("[^//]*\\.(com|cn|net|org|biz|info|cc|tv|games|shop)\\b", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(host);
                        // The return value of find() is ignored. When no suffix matches, group()
                        // throws IllegalStateException, and the generic catch reports the host as
                        // a format error.
                        m.find();
                        final String domain = m.group();
                        Log.e("mtl", "====: " + domain);
                        final boolean contains = whiteList.contains(domain);
                        // An UnknownHostException from the lookup skips the rest of this host and
                        // is reported by the dedicated catch below.
                        final String ip = resolveIp(domain);

                        // The page is fetched and parsed with Jsoup using a 1000 ms timeout. The
                        // location is the text of the spans found by drilling through the div, p
                        // and span classes, and it is empty if the page structure differs.
                        Document doc = Jsoup.parse(new URL("http://ip.tool.chinaz.com/" + ip), 1000);
                        final String address = doc.select("div[class=IcpMain02 bor-t1s02]")
                                .select("p[class=WhwtdWrap bor-b1s col-gray03]")
                                .select("span[class=Whwtdhalf w50-0]").text();

                        // A result line is appended only when this response is non-empty and its
                        // status is "success". Otherwise the host produces no output at all, even
                        // though its IP and address were already found.
                        final String httpResult = HttpUtils.fetchText("https://geo.studio.example/ip/getIpContry.do?ip=" + ip, 20000);
                        if (httpResult != null && httpResult.length() > 0) {
                            JSONObject responseJson = new JSONObject(httpResult);
                            if (responseJson.getString("status").equals("success")) {
                                final String country = responseJson.getString("data");
                                // The values are captured as finals and the text is changed
                                // through post, because views may only be modified on the UI
                                // thread.
                                resultText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (thisRun != runNumber) {
                                            return;
                                        }
                                        String mark = "";
                                        if (contains) {
                                            mark = "[白名单]";
                                        }
                                        // Each result is appended to the existing text. The line
                                        // has the form "domain:  ip:  address:  country: [白名单]",
                                        // and the mark is empty for domains that are not
                                        // whitelisted.
                                        resultText.setText(resultText.getText().toString() + "\n" + domain + ":  " + ip + ":  " + address + ":  " + country + ": " + mark);
                                    }
                                });
                            }
                        }
                        Log.e("mtl", "【net】:" + domain + "  [ip]:" + ip + " [address]:" + address);
                        // Hosts are processed at least one second apart. An interrupt during the
                        // sleep lands in the generic catch and is reported as a format failure for
                        // the host just finished.
                        Thread.sleep(1000);

                    } catch (UnknownHostException e) {
                        // The original input host is echoed here, not the extracted domain, so the
                        // user can see which line failed.
                        resultText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (thisRun != runNumber) {
                                    return;
                                }
                                resultText.setText(resultText.getText().toString() + "\n" + host + ":  无法识别该域名");
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Every other failure is reported the same way: a missing suffix, a
                        // network or parse error, or bad JSON.
                        resultText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (thisRun != runNumber) {
                                    return;
                                }
                                resultText.setText(resultText.getText().toString() + "\n" + host + ":  解析失败，请检查格式");
                            }
                        });
                    }
                }

                // The final post runs after the loop, whether it ended normally or was cancelled.
                // It decides the button's next phase on the UI thread.
                checkButton.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thisRun != runNumber) {
                            return;
                        }
                        // A cancelled run is reset again here, which clears any lines that arrived
                        // after the user pressed clear.
                        if (!checking) {
                            resetState();
                        } else {
                            // A normal finish re-enables the button as a copy action. The input
                            // text and results stay on screen.
                            checkButton.setEnabled(true);
                            checkFinished = true;
                            checking = false;
                            checkButton.setText("检测完成，复制内容");
                            checkButton.setBackgroundColor(Color.parseColor("#03A9F4"));
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Restores the idle phase: it empties both fields, restores the start label and colour,
     * re-enables the button, and clears both flags. Clearing checking is also the stop signal for
     * a running worker.
     */
    private void resetState() {
        inputEdit.setText("");
        resultText.setText("");
        checkButton.setText("开始测试");
        checkButton.setBackgroundColor(Color.parseColor("#03A9F4"));
        checkButton.setEnabled(true);
        checkFinished = false;
        checking = false;
    }

    /**
     * @param host
     * 输入域名
     * @return 解析后的IP地址
     * @throws UnknownHostException
     */
    public static String resolveIp(String host) throws UnknownHostException {
        // For an IP literal, getByName returns it without a lookup; otherwise it performs a DNS
        // resolution on the calling thread, which is why it runs only on the worker. Only one
        // address is returned, even if the host has several.
        InetAddress address = InetAddress.getByName(host);
        return address.getHostAddress();
    }
}
