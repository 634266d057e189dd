/*
 * Lets the page open, download, save and view files. openDocument hands a URL to PdfViewActivity,
 * downLoad saves into the app's external saveFilePath folder and streams progress back, and
 * savePicture decodes a base64 image into the gallery. openFile opens a file already saved in that
 * folder with another app. It first confines the requested name to the folder, then picks a MIME
 * type from the extension and builds a VIEW intent whose content URI comes from the app's
 * FileProvider (authority: package name plus ".fileprovider"), with read permission granted to the
 * receiving app.
 */
package com.example.webviewlib.component;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.listener.SuccessFailListener;
import com.example.webviewlib.util.Base64Util;
import com.example.webviewlib.util.SaveImageUtils;
import com.example.webviewlib.util.UpdateVersionManager;
import com.example.webviewlib.util.WebLogUtils;
import com.example.webviewlib.x5.PdfViewActivity;
import com.example.webviewlib.x5.X5WebViewActivity;

import java.io.File;
import java.io.IOException;

import pub.devrel.easypermissions.EasyPermissions;

public class DownloadOpenFileCompont extends BaseCompont {

    //打开pdf文档
    public void openDocument(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        String url = jsonDataBean.getJsJsonData().getUrl();
        // A null or empty url does nothing and sends no reply.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(webViewActivity, PdfViewActivity.class);
            intent.putExtra("url", url);
            webViewActivity.startActivity(intent);
        }
    }

    //文档下载
    public void downLoad(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // The request's data field holds the download URL; the file goes into the same
        // saveFilePath folder that openFile later reads from.
        String url = jsonDataBean.getJsJsonData().getData();
        UpdateVersionManager updateVersion = new UpdateVersionManager();
        updateVersion.download(webViewActivity, url, webViewActivity.getExternalFilesDir("saveFilePath").getAbsolutePath(), new SuccessFailListener() {
            // Last progress value sent to the page, kept per download so that repeated values are
            // dropped.
            int currentProgress = 0;

            @Override
            public void onSuccess(Object result) {
                String data = (String) result;
                WebLogUtils.d("进度：" + data);
                // The listener passes progress as a decimal string; a non-numeric value makes
                // parseInt throw here.
                int progress = Integer.parseInt(data);
                // Only increases are forwarded, e.g. reports 5, 5, 7 send 5 and then 7; each reply
                // is posted to the UI thread before it reaches the WebView.
                if (progress - currentProgress > 0) {
                    currentProgress = progress;
                    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                    nativeJsonDataDetailBean.setProgress(progress + "");
                    webViewActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                        }
                    });
                }
            }

            @Override
            public void onFail(Object msg) {
                WebLogUtils.d("异常" + msg);
                // The failure message is cast to String and sent as the error text, with the error
                // code and an empty detail bean.
                String error = (String) msg;
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                webViewActivity.runOnUiThread(() -> onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, error, Constants.NATIVEERROR, jsonDataBean));
            }
        });
    }

    //保存图片到相册
    public void savePicture(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        String[] mPerList = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        // All three permissions must be held; otherwise the user is asked with request code 10004
        // and no reply is sent from here.
        if (EasyPermissions.hasPermissions(webViewActivity, mPerList)) {
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            Log.e("WWW", "base64保存到相册");
            String data = jsonDataBean.getJsJsonData().getData();
            // Drops any data URI prefix up to the first comma, e.g. "data:image/png;base64,AAAA"
            // keeps "AAAA"; with no comma indexOf gives -1, so the whole string is decoded.
            String result = data.substring(data.indexOf(",") + 1);
            Bitmap bitmap = Base64Util.base64ToBitmap(result);
            SaveImageUtils.saveImageToGallery(webViewActivity.getApplicationContext(), bitmap);
            // The success reply is sent after the save call returns, with an empty detail bean.
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        } else {
            EasyPermissions.requestPermissions(webViewActivity, "申请相册和存储权限", 10004, mPerList);
        }
    }

    //打开已下载的文件
    public void openFile(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        String saveFilePath = webViewActivity.getExternalFilesDir("saveFilePath").getAbsolutePath();
        // The page supplies a name relative to saveFilePath; it may contain path parts, which
        // isInsideFolder checks.
        File file = new File(saveFilePath, jsonDataBean.getJsJsonData().getData());
        if (isInsideFolder(saveFilePath, file) && file.exists()) {
            // The extension is the text after the last dot, lower-cased, e.g. "Report.PDF" gives
            // "pdf"; a name with no dot yields the whole name, which normally falls through to the
            // generic intent.
            webViewActivity.startActivity(getIntent(webViewActivity, file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase().trim().toLowerCase(), file.getAbsolutePath()));
        } else {
            // A file that is missing or lies outside the folder gets the NOFILEPATH error reply.
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), Constants.NOFILEPATH, Constants.NATIVEERROR, jsonDataBean);
        }
    }

    //判断文件是否位于指定目录之内
    private static boolean isInsideFolder(String folder, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so "../x" under /d/saveFilePath
            // becomes /d/x and fails the prefix test.
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator stops a sibling such as /d/saveFilePathOld from matching
            // /d/saveFilePath; the folder itself also fails, since its path lacks the trailing
            // separator.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    //根据文件后缀名获得对应的Intent对象
    private Intent getIntent(X5WebViewActivity webViewActivity, String end, String param) {
        if (end.equals("apk")) {
            return getApkFileIntent(webViewActivity, param);
        } else if (end.equals("ppt")) {
            return getPptFileIntent(webViewActivity, param);
        } else if (end.equals("xls")) {
            return getExcelFileIntent(webViewActivity, param);
        } else if (end.equals("doc")) {
            return getWordFileIntent(webViewActivity, param);
        } else if (end.equals("pdf")) {
            return getPdfFileIntent(webViewActivity, param);
        } else if (end.equals("txt")) {
            return getTextFileIntent(webViewActivity, param, false);
        } else {
            return getAllIntent(webViewActivity, param);
        }
    }


    /**
     * Android获取一个用于打开apk文件的intent
     */
    public static Intent getApkFileIntent(Context context, String param) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all flags, so this path sets only the read grant, without
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", new File(param));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(param)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Android获取一个用于打开PPT文件的intent
     */
    public static Intent getPptFileIntent(Context context, String param) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        // NEW_TASK lets the intent start from any Context, and the read grant lets the viewer open
        // the content URI; the other typed builders below use the same flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", new File(param));
        intent.setDataAndType(contentUri, "application/vnd.ms-powerpoint");
        return intent;
    }

    /**
     * Android获取一个用于打开Excel文件的intent
     */
    public static Intent getExcelFileIntent(Context context, String param) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", new File(param));
        intent.setDataAndType(contentUri, "application/vnd.ms-excel");
        return intent;
    }

    /**
     * Android获取一个用于打开Word文件的intent
     */
    public static Intent getWordFileIntent(Context context, String param) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", new File(param));
        intent.setDataAndType(contentUri, "application/msword");
        return intent;
    }

    /**
     * Android获取一个用于打开PDF文件的intent
     */
    public static Intent getPdfFileIntent(Context context, String param) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", new File(param));
        intent.setDataAndType(contentUri, "application/pdf");
        return intent;
    }

    /**
     * Android获取一个用于打开文本文件的intent
     */
    public static Intent getTextFileIntent(Context context, String param, boolean paramBoolean) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // True treats param as a URI string used as is; false treats it as a file path wrapped by
        // FileProvider, which is how getIntent calls it.
        if (paramBoolean) {
            Uri uri1 = Uri.parse(param);
            intent.setDataAndType(uri1, "text/plain");
        } else {
            Uri contentUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", new File(param));
            intent.setDataAndType(contentUri, "text/plain");
        }
        return intent;
    }

    /**
     * Android获取一个用于打开文件的intent
     */
    public static Intent getAllIntent(Context context, String param) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", new File(param));
        // The wildcard type leaves the choice of viewer to the system resolver.
        intent.setDataAndType(contentUri, "*/*");
        return intent;
    }
}
