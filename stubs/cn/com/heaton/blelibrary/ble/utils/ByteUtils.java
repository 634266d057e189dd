/*
 * Stand-in for the BLE library's ByteUtils (cn.com.heaton.blelibrary.ble, not served by Maven
 * Central): hex text to bytes and back. Written from the project's callers; only the members they
 * use.
 */
package cn.com.heaton.blelibrary.ble.utils;

public class ByteUtils {

    /**
     * "0A1b" -> {0x0A, 0x1B}. Spaces are ignored, so "0A 1B" gives the same; a last lone digit
     * is dropped.
     */
    public static byte[] hexStr2Bytes(String hex) {
        String s = hex.replace(" ", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** {0x0A, 0x1B} -> "0A1B"; null gives "". */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }
}
