/*
 * Builds DES encrypt and decrypt ciphers from one key string and turns hex-encoded ciphertext back
 * into text. decryptSafely does it in one call: it constructs a cipher, parses the hex into bytes,
 * decrypts and trims. It returns blank input unchanged and "" when any step throws.
 */
package tool.leiting.com.networkassisttool.util;

import com.sun.crypto.provider.SunJCE;

import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * DES解密
 *
 */
public class DesCipher {

    private Cipher encryptCipher = null; // 加密
    private Cipher decryptCipher = null; // 解密

    // 初始化加解密参数，取key的前8个字节
    public DesCipher(String strKey) throws Exception {

        Security.addProvider(new SunJCE());
        Key key = makeKey(strKey.getBytes());

        encryptCipher = Cipher.getInstance("DES");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);

        decryptCipher = Cipher.getInstance("DES");
        decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    // 十六进制字符串转字节数组
    public byte[] hexToBytes(String sHex) throws Exception {

        // Each pair of characters becomes one byte, so "0aff" gives {0x0A, (byte) 0xFF}. An
        // odd-length string throws on its last lone character, and non-hex characters throw
        // NumberFormatException.
        byte[] b = sHex.getBytes();
        byte[] tmp = new byte[b.length / 2];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i = i + 2) {
            sb.append(new String(b, i, 2));
            tmp[i / 2] = (byte) (Integer.parseInt(sb.toString(), 16));
            sb.delete(0, sb.length());
        }

        return tmp;
    }

    // 解密
    public byte[] decrypt(byte[] src) throws Exception {

        return decryptCipher.doFinal(src);
    }

    public String decryptHex(String sHex) throws Exception {

        byte[] b = hexToBytes(sHex);
        return new String(decrypt(b));
    }

    // 用byte产生key
    private Key makeKey(byte[] bytes) throws Exception {

        // Copies at most 8 bytes and leaves the rest zero, so "abc" becomes a, b, c and five zero
        // bytes.
        byte[] bkey = new byte[8];
        for (int i = 0; i < bytes.length && i < bkey.length; i++) {
            bkey[i] = bytes[i];
        }

        return new SecretKeySpec(bkey, "DES");
    }

    public static String decryptSafely(String encodedHex,
                                       String decryptKey) {

        String text = encodedHex;
        if (encodedHex != null && !"".equals(encodedHex.trim())) {
            // Reset to "" so that a failed decryption returns empty text rather than the
            // ciphertext.
            text = "";
            try {
                DesCipher dc = new DesCipher(decryptKey);
                text = dc.decryptHex(encodedHex).trim();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return text;
    }
}
