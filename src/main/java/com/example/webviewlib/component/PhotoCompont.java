/*
 * Lets the web page take a photo or pick one from the album and receive it as Base64 text, and
 * lets native code push a message back to the page. takePhoto sends the first captured image
 * unchanged. album first compresses the first picked image with Luban into the saveFilePath
 * directory, then encodes it. receiveAlbum stores an activity and request in fields that
 * sendAlbumMessage later answers, while the photo methods use their own arguments. Every reply
 * goes through setResult or onFinishCallback with the activity's mWebView.
 */
package com.example.webviewlib.component;

import android.text.TextUtils;
import android.util.Log;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.Base64Util;
import com.example.webviewlib.util.GlideEngine;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PhotoCompont extends BaseCompont {
    /**
     * Set only by receiveAlbum and read only by sendAlbumMessage; a later receiveAlbum replaces
     * them, so messages go to the most recent request.
     */
    private X5WebViewActivity webViewActivity;
    private JsonDataBean jsonDataBean;

    /***
     *  相册回调
     */
    public void receiveAlbum(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
    }

    public void sendAlbumMessage(final String message) {
        Log.e("WWW", "sendAlbumMessage发送接收的消息给前端");
        // If receiveAlbum has not run yet, the message is dropped without a reply.
        if (webViewActivity != null && jsonDataBean != null) {
            final JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJsonDataDetailBean.setMessage(message);
            // The reply is posted to the UI thread, so this method can be called from a background
            // thread.
            webViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            });
        }
    }


    /***
     * 拍照
     */

    public void takePhoto(final X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean){

        // The FileProvider authority is the package name plus ".fileprovider" (e.g. com.foo.app
        // gives com.foo.app.fileprovider), and it must match a provider declared for the app.
        EasyPhotos.createCamera(webViewActivity, false)
                .setFileProviderAuthority(webViewActivity.getPackageName() + ".fileprovider")
                .start(new SelectCallback() {
                    @Override
                    public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                        // Only the first photo is sent; an empty list sends no reply at all.
                        if (photos.size() > 0) {
                            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                            nativeJsonDataDetailBean.setBase64Photo(Base64Util.fileToBase64(new File(photos.get(0).path)));
                            setResult(webViewActivity, jsonDataBean, Constants.NATIVESUCCESS, Constants.ENTER, nativeJsonDataDetailBean);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Closing the camera without a photo answers CANCEL.
                        setResult(webViewActivity, jsonDataBean, Constants.NATIVESUCCESS, Constants.CANCEL, new JsonDataBean.NativeJsonDataDetailBean());
                    }
                });
    }

    /***
     * 相册
     */
    public void album(final X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean){

        EasyPhotos.createAlbum(webViewActivity, false, true, GlideEngine.getInstance())
                .start(new SelectCallback() {
                    @Override
                    public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                        if (photos.size() > 0) {
//                            压缩图片

                            String path = webViewActivity.getExternalFilesDir("saveFilePath").getAbsolutePath();
                            Log.e("WWW", "saveFilePath>>>" + path);
                            // Only the first picked image is compressed and encoded; ignoreBy(100)
                            // leaves files under 100 KB uncompressed.
                            Luban.with(webViewActivity)
                                    .load(photos.get(0).path)
                                    .ignoreBy(100)
                                    .setTargetDir(path)
                                    .filter(new CompressionPredicate() {
                                        @Override
                                        public boolean apply(String path) {
                                            // Empty paths and GIFs are excluded from compression;
                                            // the check ignores case, so a path ending in .GIF is
                                            // also skipped.
                                            return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                                        }
                                    })
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(File file) {
                                            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                                            // The file Luban hands back is read and Base64-encoded
                                            // into the bean.
                                            nativeJsonDataDetailBean.setBase64Photo(Base64Util.fileToBase64(new File(file.getPath())));
                                            setResult(webViewActivity, jsonDataBean, Constants.NATIVESUCCESS, Constants.ENTER, nativeJsonDataDetailBean);
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Log.e("WWW", "压缩失败》》》》》》》》》》》");
                                            // A compression failure replies with status
                                            // NATIVEERROR, type ENTER and an empty bean.
                                            setResult(webViewActivity, jsonDataBean, Constants.NATIVEERROR, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean());
                                        }
                                    }).launch();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Leaving the album without choosing a photo answers CANCEL.
                        setResult(webViewActivity, jsonDataBean, Constants.NATIVESUCCESS, Constants.CANCEL, new JsonDataBean.NativeJsonDataDetailBean());
                    }
                });
    }

    /**
     * The type carries ENTER or CANCEL and becomes onFinishCallback's second argument. The error
     * text is always empty.
     */
    private void setResult(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean, String status, String type, JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean) {
        onFinishCallback(webViewActivity.mWebView, type, nativeJsonDataDetailBean, "", status, jsonDataBean);
    }
}
