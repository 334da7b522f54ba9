/*
 * Stand-in for the servers the app calls, which can't be reached from here. One program, run in
 * its own JVM (`java StandInServer.java <cert dir> <data dir> <reports dir>`), listening on
 * 127.0.0.1 ports 80 (http) and 443 (https, with the build's self-signed certificate); the JVM's
 * hosts file maps every host below to 127.0.0.1. Answers are computed from the request and from
 * the data files, read on every request:
 *   www.ip138.com/ic.asp                       the caller's address and where it belongs
 *   ip.tool.chinaz.com/<ip>                    a page naming where <ip> belongs
 *   geo.studio.example/ip/getIpContry.do?ip=   the country of an address the table knows
 *   static.vendor.example/apk/assistant/...    the app's version record (md5 of the served package)
 *   cfgsdk.example/protocols/...               the protocol record and its two pages
 *   update.vendor.example/tool/...             the games list and each game's channels, DES-encrypted;
 *                                              /files/... served as they are, /api/... answered
 *   logmonitor.example/ltreport                keeps each report it is sent, one file per report
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** The key strings the app decrypts with; DES takes their first 8 bytes. */
    static final String GAMES_KEY = "YOUR_DES_KEY";
    static final String CHANNELS_KEY = "YOUR_DECRYPT_KEY";
    /** Reports larger than this are refused. */
    static final int MAX_REPORT_BYTES = 512 * 1024;

    static Path data;
    static Path reports;

    public static void main(String[] args) throws Exception {
        Path certDir = Paths.get(args[0]);
        data = Paths.get(args[1]).toAbsolutePath().normalize();
        reports = Paths.get(args[2]);
        Files.createDirectories(reports);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        http.createContext("/", StandInServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certDir.resolve("server.p12").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandInServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());

        http.start();
        https.start();
        System.out.println("stand-in listening on 127.0.0.1:80 and :443, reports in " + reports);
    }

    static void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0];
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            switch (host) {
                case "www.ip138.com":
                    if (path.equals("/ic.asp")) {
                        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                        String[] where = lookup(ip);
                        String place = where == null ? "未知" : where[0] + " " + where[1];
                        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>您的IP地址</title></head>"
                                + "<body><center>您的IP是：[" + ip + "] 来自：" + place + "</center></body></html>");
                        return;
                    }
                    break;
                case "ip.tool.chinaz.com": {
                    String ip = path.substring(1);
                    String[] where = lookup(ip);
                    String place = where == null ? "" : where[0] + " " + where[1];
                    send(ex, 200, "text/html; charset=utf-8", "<html><body><div class=\"IcpMain02 bor-t1s02\">"
                            + "<p class=\"WhwtdWrap bor-b1s col-gray03\"><span class=\"Whwtdhalf w50-0\">" + place
                            + "</span></p></div></body></html>");
                    return;
                }
                case "geo.studio.example":
                    if (path.equals("/ip/getIpContry.do")) {
                        String[] where = lookup(param(query, "ip"));
                        send(ex, 200, "application/json; charset=utf-8", where == null
                                ? "{\"status\":\"fail\",\"data\":\"\"}"
                                : "{\"status\":\"success\",\"data\":\"" + where[2] + "\"}");
                        return;
                    }
                    break;
                case "static.vendor.example":
                    if (path.equals("/apk/assistant/assistant_android.json")) {
                        String record = read("apk/assistant_android.json");
                        Matcher url = Pattern.compile("\"url\"\\s*:\\s*\"[^\"]*/([^\"/]+)\"").matcher(record);
                        String md5 = url.find() ? md5(Files.readAllBytes(data.resolve("apk").resolve(url.group(1)))) : "";
                        send(ex, 200, "application/json; charset=utf-8", record.trim().replaceFirst("\\}$", ",\"md5\":\"" + md5 + "\"}"));
                        return;
                    }
                    if (path.startsWith("/apk/assistant/")) {
                        sendFile(ex, data.resolve("apk").resolve(path.substring("/apk/assistant/".length())));
                        return;
                    }
                    break;
                case "cfgsdk.example":
                    if (path.startsWith("/protocols/")) {
                        sendFile(ex, data.resolve("protocols").resolve(path.substring("/protocols/".length())));
                        return;
                    }
                    break;
                case "update.vendor.example":
                    if (path.equals("/tool/assistant_init.dis")) {
                        send(ex, 200, "text/plain", encrypt(read("games.json"), GAMES_KEY));
                        return;
                    }
                    if (path.startsWith("/tool/channels/") && path.endsWith(".dis")) {
                        String name = path.substring("/tool/channels/".length(), path.length() - 4);
                        send(ex, 200, "text/plain", encrypt(read("channels/" + name + ".json"), CHANNELS_KEY));
                        return;
                    }
                    if (path.startsWith("/files/")) {
                        sendFile(ex, data.resolve("files").resolve(path.substring("/files/".length())));
                        return;
                    }
                    if (path.startsWith("/api/")) {
                        send(ex, 200, "application/json", "{\"path\":\"" + path + "\",\"time\":" + System.currentTimeMillis() + "}");
                        return;
                    }
                    break;
                case "logmonitor.example":
                    if (path.equals("/ltreport") && "POST".equals(ex.getRequestMethod())) {
                        report(ex);
                        return;
                    }
                    break;
                default:
                    break;
            }
            send(ex, 404, "text/plain", "not found: " + host + path);
        } catch (java.nio.file.NoSuchFileException e) {
            send(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Keeps the report (the form field parm, the report JSON without its outer braces). */
    static void report(HttpExchange ex) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        String parm = param(new String(body, StandardCharsets.UTF_8), "parm");
        String answer;
        Matcher id = Pattern.compile("\"reportId\"\\s*:\\s*\"([^\"]+)\"").matcher(parm == null ? "" : parm);
        if (parm == null || !id.find()) {
            answer = "{\"ret\":\"1\",\"msg\":\"报告缺少reportId\"}";
        } else if (parm.getBytes(StandardCharsets.UTF_8).length > MAX_REPORT_BYTES) {
            answer = "{\"ret\":\"2\",\"msg\":\"报告过大，上传失败\"}";
        } else {
            String reportId = id.group(1).replaceAll("[^A-Za-z0-9_-]", "_");
            Files.write(reports.resolve(reportId + ".json"), ("{" + parm + "}").getBytes(StandardCharsets.UTF_8));
            answer = "{\"ret\":\"0\",\"msg\":\"上传成功\"}";
        }
        send(ex, 200, "application/json; charset=utf-8", answer);
    }

    /** {place, carrier, country} of the table row (ip-ranges.txt: cidr|place|carrier|country) holding ip. */
    static String[] lookup(String ip) throws Exception {
        long address = ipv4(ip);
        if (address < 0) return null;
        for (String line : Files.readAllLines(data.resolve("ip-ranges.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            String[] cidr = f[0].split("/");
            int bits = Integer.parseInt(cidr[1]);
            long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
            if ((address & mask) == (ipv4(cidr[0]) & mask)) {
                return new String[]{f[1], f[2], f[3]};
            }
        }
        return null;
    }

    static long ipv4(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return -1;
        long value = 0;
        for (String part : ip.split("\\.")) value = (value << 8) | Integer.parseInt(part);
        return value;
    }

    static String param(String query, String name) throws Exception {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    /** Hex of DES (ECB, PKCS5 padding) with the first 8 bytes of the key string. */
    static String encrypt(String text, String key) throws Exception {
        byte[] k = new byte[8];
        byte[] kb = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(kb, 0, k, 0, Math.min(8, kb.length));
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    static void sendFile(HttpExchange ex, Path file) throws Exception {
        if (!file.normalize().startsWith(data) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = file.toString().endsWith(".html") ? "text/html; charset=utf-8"
                : file.toString().endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    static void send(HttpExchange ex, int code, String type, String body) {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }
}
