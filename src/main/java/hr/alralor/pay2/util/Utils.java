/*
 * Computes a lowercase hex SHA-1 digest of a string's UTF-8 bytes. A 20-byte digest becomes 40 hex
 * characters.
 */
package hr.alralor.pay2.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * The table is uppercase, which is why sha1Hash lowercases its result.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String sha1Hash(String toHash) {
        String hash = null;
        MessageDigest crypt = null;
        try {
            crypt = MessageDigest.getInstance("SHA-1");
            byte[] textBytes = toHash.getBytes("UTF-8");
            crypt.update(textBytes, 0, textBytes.length);
            hash = bytesToHex(crypt.digest());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(); // should never happen SHA-1 algorithm is available.
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns null if either checked exception was caught above; a null toHash is not caught
        // and throws from getBytes.
        return (hash != null) ? hash.toLowerCase() : null; // to lower case
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so v >>> 4 is 15 and v &
            // 0x0F is 15, giving "FF"; without the mask the high-nibble index would be out of
            // range.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
