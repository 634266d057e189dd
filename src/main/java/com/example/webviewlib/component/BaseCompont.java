/*
 * Shared reply path for the components: a result is wrapped by WebViewNativeUtil.onFinishCallBack,
 * serialized to JSON with GsonUtil and handed to WebViewNativeUtil.javaScript for the given web
 * view.
 */
package com.example.webviewlib.component;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.util.GsonUtil;
import com.example.webviewlib.util.WebViewNativeUtil;
import com.tencent.smtt.sdk.WebView;

public class BaseCompont implements InterfaceComponent {

    @Override
    public void onFinishCallback(WebView webView, String type,
                                       JsonDataBean.NativeJsonDataDetailBean nativeJsonData, String msg, String code, JsonDataBean jsonDataBean) {
        WebViewNativeUtil.javaScript(webView,
                GsonUtil.toJson(WebViewNativeUtil.onFinishCallBack(type,nativeJsonData,msg,code,jsonDataBean)));
    }
}
