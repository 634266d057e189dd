/*
 * Starts a WeChat login from the page and returns the resulting code to it. wxLogin stores the
 * calling activity and request on the shared instance, then sends a SendAuth request through the
 * static api. toLogin is called later with the code and answers the stored request.
 */
package com.example.webviewlib.component;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.StringUtil;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WXCompont extends BaseCompont {

    /**
     * Assigned outside this class; it must be set before wxLogin runs, because wxLogin calls it
     * directly.
     */
    public static IWXAPI api;

    private X5WebViewActivity webViewActivity;
    private JsonDataBean jsonDataBean;

    private static WXCompont wXCompont;

    public static WXCompont getInstance() {
        if (wXCompont == null) wXCompont = new WXCompont();
        return wXCompont;
    }


    /**
     * 微信登录
     * @param activity
     * @param webData
     */
    public void wxLogin(X5WebViewActivity activity, JsonDataBean webData) {
        webViewActivity = activity;
        jsonDataBean = webData;
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope and tags the request with the fixed state "wechat".
        req.scope = "snsapi_userinfo";
        req.state = "wechat";
        api.sendReq(req);


    }

    /**
     *微信登录回到页面
     * @param code
     */
    public void toLogin(String code) {
        if (webViewActivity != null && jsonDataBean != null) {
            JsonDataBean.NativeJsonDataDetailBean loginBean = new JsonDataBean.NativeJsonDataDetailBean();
            loginBean.setWxLoginCode(code);
            // If StringUtil.isNotNull rejects the code, the result is Constants.WXLOGINERROR
            // instead of NATIVESUCCESS; the code is put on the bean in both cases.
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, loginBean, "",StringUtil.isNotNull(code)? Constants.NATIVESUCCESS:Constants.WXLOGINERROR, jsonDataBean);
        }


    }
}
