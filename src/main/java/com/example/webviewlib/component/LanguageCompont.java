/*
 * Answers a language query by sending the default locale's language code to onFinishCallback with
 * the success code.
 */
package com.example.webviewlib.component;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.x5.X5WebViewActivity;

import java.util.Locale;

public class LanguageCompont extends BaseCompont{
    //获取当前设备的语言
    public void language(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // getLanguage gives only the language part, without region, e.g. "zh" for a zh_CN default.
        Locale l =Locale.getDefault();
        String language = l.getLanguage();
        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setLanguage(language);
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
    }
}
