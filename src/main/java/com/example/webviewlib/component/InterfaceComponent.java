/*
 * Declares the one callback a component uses to return a result bean, error text and outcome code
 * for a request to a WebView.
 */
package com.example.webviewlib.component;

import com.example.webviewlib.bean.JsonDataBean;
import com.tencent.smtt.sdk.WebView;

public interface InterfaceComponent {

    public void onFinishCallback(WebView webView, String nativeEvent, JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean,
                                 String error, String actionResult, JsonDataBean jsonDataBean);

}
