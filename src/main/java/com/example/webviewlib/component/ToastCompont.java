/*
 * Shows the payload's data string as a toast, then reports success to the page through
 * onFinishCallback with an empty detail bean.
 */
package com.example.webviewlib.component;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.ToastUtil;
import com.example.webviewlib.x5.X5WebViewActivity;

public class ToastCompont extends BaseCompont {
    /**
     * 显示Toast
     * @param activity
     * @param webData
     */
    public void showToast(X5WebViewActivity activity, JsonDataBean webData) {
        ToastUtil.showToast(activity, webData.getJsJsonData().getData());
        onFinishCallback(activity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, webData);
    }
}
