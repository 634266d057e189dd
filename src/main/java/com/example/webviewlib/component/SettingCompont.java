/*
 * Handles two page requests. jump opens the settings page named by the payload's page field
 * through SettingUtil and then reports success to the page. setVibrator vibrates the device
 * without sending any callback.
 */
package com.example.webviewlib.component;

import android.content.Context;
import android.os.Vibrator;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.SettingUtil;
import com.example.webviewlib.x5.X5WebViewActivity;

public class SettingCompont extends BaseCompont {

    /**
     * 跳转到设置
     * @param activity
     * @param webData
     */
    public void jump(X5WebViewActivity activity, JsonDataBean webData) {
        new SettingUtil().jump(activity, webData.getJsJsonData().getPage());
        // Success is reported right after the jump is started, with an empty detail bean, not when
        // the user comes back.
        onFinishCallback(activity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, webData);

    }

    /**
     * 设置震动
     * @param activity
     * @param webData
     */
    public void setVibrator(X5WebViewActivity activity, JsonDataBean webData) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is fixed at 500 ms, and the payload is not consulted.
        vibrator.vibrate(500);
    }


}
