/*
 * File and download helpers. writeTxtToFile first has makeFile, which calls makeDirectory, create
 * the folder and file. It then appends one line ending in CRLF and reports the outcome to the
 * listener. download starts a RetrofitClient download and forwards only progress, and getFileName
 * takes the last path segment of the URL an HTTP request finally lands on.
 */
package com.example.webviewlib.util;

import android.text.TextUtils;

import com.example.webviewlib.listener.SuccessFailListener;
import com.zalmevik.health.zzywb.network.RetrofitClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileUtil {
    /**
     * 记录到本地日志
     */
    public static void writeTxtToFile(String strcontent, String filePath, String fileName, SuccessFailListener listener) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFile(filePath, fileName);

        String strFilePath = filePath + "/" + fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            // makeDirectory creates only the last folder level, so when parent folders were
            // missing the file is still absent here; all parents are made before it is created.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Seeking to the current length makes the write an append, and rwd mode writes content
            // to storage synchronously with each update.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.seek(file.length());
                raf.write(strContent.getBytes());
            }
            // The listener must not be null, since both outcomes call it; success passes null.
            listener.onSuccess(null);
        } catch (IOException e) {
            listener.onFail(e.toString());
        }
    }

    public static void download(String url, String destFileDir, String destFileName, RetrofitClient.ProgressCallback progressCallback) {
        // The final path emitted by the download is discarded and errors are only printed, so the
        // caller hears of neither completion nor failure.
        RetrofitClient.getInstance().download(url, destFileDir, destFileName,
                new RetrofitClient.ProgressCallback() {
                    @Override
                    public void onProgress(float progress) {
                        WebLogUtils.d("下载进度:" + progress);
                        progressCallback.onProgress(progress);
                    }
                }).subscribe(path -> { }, error -> ((Throwable) error).printStackTrace());
    }

    /**
     * 生成文件
     */
    public static File makeFile(String filePath, String fileName) {

        //生成文件夹
        makeDirectory(filePath);
        File file = null;
        try {
            // A File object is returned even when createNewFile fails, so the result does not show
            // whether the file exists.
            file = new File(filePath + "/" + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            WebLogUtils.d("生成文件错误: " + e.toString());
        }
        return file;
    }

    /**
     * 生成文件夹
     */
    public static void makeDirectory(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            WebLogUtils.d("生成文件夹错误: " + e.toString());
        }
    }

    public static String getFileName(String path) {
        String fileName = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                // execute() blocks until the response arrives, so this must run off the main
                // thread.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(path).build();
                try (Response response = client.newCall(request).execute()) {
                    HttpUrl real = response.request().url();
                    WebLogUtils.d("real:" + real);
                    // The URL after redirects is used, and the query is kept: a final URL ending
                    // in /files/report.pdf?v=1 gives report.pdf?v=1.
                    fileName = (real == null ? null : real.toString().substring(real.toString().lastIndexOf("/") + 1));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        WebLogUtils.d("fileName--->" + fileName);
        return fileName;
    }
}
