/*
 * Downloads a file from a URL into a target directory on background threads. Progress percentages
 * go to `listener.onSuccess` and error messages to `listener.onFail`. Two chained
 * `CompletableFuture` stages share a one-element array: the first works out the file name from the
 * URL, and the second streams the body to that name. It must run after the first, which
 * `thenRunAsync` guarantees. A private `installApk` hands an existing APK path to the system
 * package installer through a view Intent.
 */
package com.example.webviewlib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.example.webviewlib.listener.SuccessFailListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateVersionManager {


    /**
     * An empty or null URL returns at once, without calling the listener.
     */
    public void download(final Context context, final String fileUrl, final String targetDir, final SuccessFailListener listener){
        if(TextUtils.isEmpty(fileUrl)){
            return;
        }
        // Only the first stage runs on this pool. `thenRunAsync` without an executor runs the
        // download on the common fork-join pool.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        // The one-element array lets the first runnable store the name and the second read it. The
        // stage order makes the write happen before the read.
        final String[] fileName = new String[1];
        Runnable getFileName = new Runnable() {
            @Override
            public void run() {
                fileName[0] = FileUtil.getFileName(fileUrl);
            }
        };

        Runnable downloadFile = new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(fileUrl);
                    WebLogUtils.d("download file from : " + url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    // This is -1 when the server sends no length, which switches the percent
                    // formula below to its fallback.
                    int total = urlConnection.getContentLength();
                    InputStream inputStream = urlConnection.getInputStream();
                    File dir = new File(targetDir);
                    if (!dir.exists()) {
                        try {
                            // `mkdirs` reports failure by returning false rather than throwing. A
                            // directory that could not be made shows up as a
                            // `FileNotFoundException` when the stream is opened below.
                            dir.mkdirs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String path = targetDir + File.separator  + fileName[0];
                    File file = new File(path);
                    WebLogUtils.d("保存的文件名：" + file.getAbsolutePath());
                    FileOutputStream fs = new FileOutputStream(file);
                    byte[] buffer = new byte[1024*8];
                    int downLoadFileSize = 0;
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read > 0) {
                            downLoadFileSize += read;
                        }
                        // With a known length, percent is the truncated share read so far. For
                        // example, 8192 of 20000 bytes gives 40.96, which becomes 40. With an
                        // unknown length it stays 0 while data arrives and becomes 100 at end of
                        // stream.
                        int percent = total > 0 ? (int) (((float) downLoadFileSize / total) * 100) : (read > 0 ? 0 : 100);
                        WebLogUtils.d("download progress : " + percent);
                        // Progress is reported once per read, before the chunk is written. At end
                        // of stream the final percent is therefore sent twice, once here and once
                        // just below.
                        listener.onSuccess(percent + "");
                        // `read` returns -1 at end of stream. Zero is treated as the end too,
                        // which closes both streams and finishes the task.
                        if (read <= 0) {
                            listener.onSuccess(percent + "");
                            fs.close();
                            inputStream.close();
                            return;
                        }
                        fs.write(buffer, 0, read);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    listener.onFail(e.getMessage());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    listener.onFail(e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFail(e.getMessage());
                }
            }
        };
        // Failures the runnables do not catch themselves, from either stage, reach this handler.
        // It receives them wrapped in a `CompletionException`, so `getCause()` gives the original
        // exception's message.
        CompletableFuture.runAsync(getFileName , executor).thenRunAsync(downloadFile).exceptionally(e -> {
            listener.onFail(e.getCause().getMessage());
            return null;
        });
        // `shutdown` still lets the queued file-name task finish. After that the pool's threads
        // end, because no further stage uses them.
        executor.shutdown();
    }




    /**
     * `apkName` is a full file path, and a missing file returns without any effect.
     */
    private void installApk(Context context,String apkName) {
        File file = new File(apkName);

        if(!file.exists()) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            //provider authorities
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName()+
                    ".fileprovider", file);
            //Granting Temporary Permissions to a URI
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        } else {
            // `setFlags` replaces all flags, so each branch sets exactly one: `NEW_TASK` here, and
            // read permission in the N branch.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }


}
