package com.example.webviewlib.util;

public class StringUtil {

    /**
     * True for a string that is neither null, empty nor the text "null".
     */
    public static boolean isNotNull(String str) {
        return str != null && str.trim().length() > 0 && !"null".equals(str);
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
