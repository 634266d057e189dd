/*
 * Stores string values for the page in SharedPreferences under the request's dataKey, and each
 * call answers with NATIVESUCCESS through onFinishCallback.
 */
package com.example.webviewlib.component;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.x5.X5WebViewActivity;

public class SaveDataCompont extends BaseCompont {

    public void getData(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        // An absent key is returned as an empty string.
        String value =  getSp(webViewActivity).getString(jsonDataBean.getJsJsonData().getDataKey(),"");
        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setSaveData(value);
        onFinishCallback(webViewActivity.mWebView,Constants.ENTER,nativeJsonDataDetailBean,"",Constants.NATIVESUCCESS,jsonDataBean);
    }

    public void setData(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        SharedPreferences sp = getSp(webViewActivity);
        // apply makes the value visible in memory at once and writes it to disk in the background,
        // so the reply can come before the write finishes.
        sp.edit().putString(jsonDataBean.getJsJsonData().getDataKey(),jsonDataBean.getJsJsonData().getData()).apply();
        onFinishCallback(webViewActivity.mWebView,Constants.ENTER,new JsonDataBean.NativeJsonDataDetailBean(),"",Constants.NATIVESUCCESS,jsonDataBean);
    }

    public void clearData(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        SharedPreferences mPreference = getSp(webViewActivity);
        // Removes every key in the shared file, not only the keys of this page; commit writes
        // synchronously before the reply is sent.
        mPreference.edit().clear().commit();
        onFinishCallback(webViewActivity.mWebView,Constants.ENTER,new JsonDataBean.NativeJsonDataDetailBean(),"",Constants.NATIVESUCCESS,jsonDataBean);
    }
    /**
     * 获取Sp对象
     */
    private SharedPreferences getSp(X5WebViewActivity webViewActivity) {
        // Every component call shares this one file name.
        return webViewActivity.getSharedPreferences(Constants.STORAGENAME,Context.MODE_PRIVATE);
    }
}
