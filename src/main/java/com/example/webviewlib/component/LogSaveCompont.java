/*
 * Writes text sent by the web page into log.txt, in the app's external files directory named
 * "saveFilePath", and tells the page when the write has finished.
 */
package com.example.webviewlib.component;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.listener.SuccessFailListener;
import com.example.webviewlib.util.FileUtil;
import com.example.webviewlib.x5.X5WebViewActivity;

public class LogSaveCompont extends BaseCompont {

    /***
     * 保存日志
     */
    public void saveLog(final X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean){
        // The page's data string goes to FileUtil, which reports through the listener, so the
        // reply is sent from that callback and not on return.
        FileUtil.writeTxtToFile(jsonDataBean.getJsJsonData().getData(), webViewActivity.getExternalFilesDir("saveFilePath").getAbsolutePath(), "log.txt", new SuccessFailListener() {
            @Override
            public void onSuccess(Object s) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
            }
            @Override
            public void onFail(Object errorStr) {
                // The failure object is cast to String and used as the error text, so FileUtil
                // must pass a String; the reply type stays ENTER.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), (String) errorStr, Constants.NATIVESUCCESS, jsonDataBean);
            }
        });
    }
}
