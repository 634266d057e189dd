/*
 * Starts a uCrop session for an image Uri with square framing, a circular dimmed overlay, hidden
 * bottom controls and free-style cropping. The result is limited to 200×200 and saved under an
 * "AAA" folder in the app's external files directory. The crop screen is started with the given
 * activity, so that activity receives the crop result.
 */
package com.example.webviewlib.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.example.webviewlib.R;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class UCropUtil {

    /**
     * 单独的裁剪方法
     * @param webViewActivity
     * @param uri
     */
    public static void cropRawPhoto(final X5WebViewActivity webViewActivity, final Uri uri) {
        // The output folder sits under the app-specific external files directory. It is created
        // below before cropping starts.
        final String SAVE_REAL_PATH = webViewActivity.getExternalFilesDir(null).getAbsolutePath() + "/AAA/";


        // This only logs whether the Uri is a documents-provider Uri; the result does not change
        // the flow.
        Log.e("WWW" , "判断该Uri是否是document封装过的: " + DocumentsContract.isDocumentUri(webViewActivity, uri));

        UCrop.Options options = new UCrop.Options();
        //配置样式等
        options.setToolbarColor(webViewActivity.getResources().getColor(R.color.purple_500));
        options.setStatusBarColor(webViewActivity.getResources().getColor(R.color.teal_700));
        options.setHideBottomControls(true);//设置是否显示裁剪控制条
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setFreeStyleCropEnabled(true);//设置自由裁剪
        options.setCompressionQuality(100);
        options.setCircleDimmedLayer(true);//设置圆形裁剪界面
        options.setShowCropGrid(false);//设置裁剪网格线
        //确保保存目录存在
        FileUtils.createOrExistsDir(SAVE_REAL_PATH);
        //新起线程启动裁剪
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The output file is named with the current millisecond time, so each call writes
                // a new file instead of overwriting an earlier crop. `start(webViewActivity)`
                // launches the crop screen for a result, which is delivered back to that activity.
                UCrop.of(uri, Uri.fromFile(new File(SAVE_REAL_PATH ,  System.currentTimeMillis() + ".png"))) //裁剪之后图片的路径
                        .withAspectRatio(1, 1)//裁剪窗口的纵横比
                        .withMaxResultSize(200, 200)//裁剪之后图片的大小
                        .withOptions(options) //自定义样式
                        .start(webViewActivity);//主界面作为参数来实现回调
            }
        }).start();
    }
}
