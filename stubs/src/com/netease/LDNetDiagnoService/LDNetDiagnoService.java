/*
 * Stand-in for LDNetDiagnoService (com.netease.LDNetDiagnoService), which no registry serves. It
 * traces the route to info's "address" for real: the host part before any "/" is resolved with
 * InetAddress, then the machine's `traceroute -n` runs on a background thread. The listener hears,
 * on the main thread, a first line that starts with "开始 Traceroute", then each hop, then the
 * whole log; or onDataFailed when the trace can't run.
 */
package com.netease.LDNetDiagnoService;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;

public class LDNetDiagnoService {
    private final String address;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LDNetDiagnoListener listener;
    private volatile Process process;
    private volatile boolean stopped;

    public LDNetDiagnoService(Context context, HashMap<String, String> info) {
        this.address = info.get("address");
    }

    /** Only the machine's traceroute program is used here, with or without this flag. */
    public void setIfUseJNICTrace(boolean useJni) {
    }

    public void setNetDiagnolistener(LDNetDiagnoListener listener) {
        this.listener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                trace();
            }
        }, "LDNetDiagnoService").start();
    }

    public void stopNetDialogsis() {
        stopped = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    private void trace() {
        StringBuilder log = new StringBuilder();
        try {
            String host = address == null ? "" : address.trim();
            if (host.contains("/")) {
                host = host.substring(0, host.indexOf('/'));
            }
            String ip = InetAddress.getByName(host).getHostAddress();
            process = new ProcessBuilder("traceroute", "-n", "-q", "1", "-w", "2", "-m", "30", ip)
                    .redirectErrorStream(true).start();
            String first = "开始 Traceroute...\n";
            log.append(first);
            post(first, false);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("traceroute to")) {
                    continue;
                }
                log.append(line).append('\n');
                post(line + "\n", false);
            }
            int exit = process.waitFor();
            if (stopped) {
                return;
            }
            if (exit != 0) {
                fail();
                return;
            }
            post(log.toString(), true);
        } catch (Exception e) {
            if (!stopped) {
                fail();
            }
        }
    }

    private void post(final String text, final boolean done) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stopped || listener == null) {
                    return;
                }
                if (done) {
                    listener.onDataSuccessfully(text);
                } else {
                    listener.onLogUpdated(text);
                }
            }
        });
    }

    private void fail() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped && listener != null) {
                    listener.onDataFailed();
                }
            }
        });
    }
}
