/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks, so the file is never
 * held whole in memory, and writes each of the 16 digest bytes as two lowercase hex digits. A
 * missing or unreadable file gives an empty string, not an exception.
 */
package tool.leiting.com.networkassisttool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileMd5 {

    /**
     * The file's MD5 as lowercase hex; an empty string when the file can't be read.
     */
    public static String md5OfFile(File file) {
        StringBuilder hex = new StringBuilder();
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return hex.toString();
    }
}
