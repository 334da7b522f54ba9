/*
 * Runs blocking HTTP GETs over HttpURLConnection. open sets one value for both the connect and the
 * read timeout, and it returns the connection only for a 2xx status. fetchText buffers the body as
 * UTF-8, fetchJson parses that text with Gson, and downloadFile streams the body into a file. Each
 * public method catches every exception, prints it and returns null.
 */
package tool.leiting.com.networkassisttool.util;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs with a timeout; every failure gives null.
 */
public class HttpUtils {

    private static HttpURLConnection open(String url, int timeoutMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        // getResponseCode sends the request; integer division maps 200–299 to 2, so a status such
        // as 304 or 404 disconnects and gives null.
        if (conn.getResponseCode() / 100 != 2) {
            conn.disconnect();
            return null;
        }
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * The body as UTF-8 text, or null.
     */
    public static String fetchText(String url, int timeoutMs) {
        try {
            HttpURLConnection conn = open(url, timeoutMs);
            if (conn == null) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toString("UTF-8");
            } finally {
                // Runs after the stream is closed, whether the read succeeded or threw.
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The body parsed with Gson, or null.
     */
    public static <T> T fetchJson(Class<T> type, String url, int timeoutMs) {
        String text = fetchText(url, timeoutMs);
        if (text == null) {
            return null;
        }
        try {
            // A body that Gson cannot parse into type gives null, the same result as a failed
            // fetch.
            return new Gson().fromJson(text, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the body at path; the path, or null (and no file) on failure.
     */
    public static String downloadFile(String path, String url, int timeoutMs) {
        File file = new File(path);
        try {
            HttpURLConnection conn = open(url, timeoutMs);
            if (conn == null) {
                return null;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            } finally {
                conn.disconnect();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, even one raised before the file is opened, deletes whatever is at
            // path; a non-2xx status returns null earlier and leaves the path untouched.
            file.delete();
            return null;
        }
    }
}
