/*
 * Converts images to and from Base64. A file's full contents become a string with a PNG data-URI
 * prefix, and a Base64 string is decoded into a Bitmap.
 */
package com.example.webviewlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class Base64Util {
    /**
     * 从路径当中获得图片的Base64字符串为"data:image/png;base64,"添加前缀
     */
    public static String fileToBase64(File file) {
        long old = System.currentTimeMillis();
        String base64 = null;
        String path = file.getAbsolutePath();
        if (TextUtils.isEmpty(path))
            return null;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            // java.util.Base64 exists only from API 26, so on older devices base64 stays null and
            // the method returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                base64 = Base64.getEncoder().encodeToString(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        long now = System.currentTimeMillis();
        // The PNG prefix is added whatever the file's real format; a read that throws also leaves
        // base64 null and returns null.
        return base64 == null ? null : "data:image/png;base64," + base64;
    }

    //对图片解码
    public static Bitmap base64ToBitmap(String base64Data) {
        // Bad Base64 input makes decode throw IllegalArgumentException, and bytes that form no
        // decodable image make decodeByteArray return null.
        byte[] bytes = android.util.Base64.decode(base64Data, android.util.Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
