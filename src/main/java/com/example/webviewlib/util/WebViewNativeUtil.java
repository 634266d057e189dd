/*
 * Bridges native code and page script in a Tencent X5 WebView. `javaScript` reads the target
 * function name from a JSON message, then calls that function with the whole message as its
 * argument and logs what the script returns. `onFinishCallBack` builds the reply by nesting type
 * and data, then error message and code, into a given `JsonDataBean`.
 */
package com.example.webviewlib.util;

import com.example.webviewlib.bean.JsonDataBean;
import com.google.gson.Gson;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

public class WebViewNativeUtil {



    /**
     * @Description native调用webView 的js方法
     * @param webView
     * @param jsonData 参数数据
     */
    public static void javaScript(final WebView webView , String jsonData) {
        // The message is parsed only to read `methodName`; the raw `jsonData` string is what is
        // passed on. An unparseable or empty message leaves nothing to call.
        JsonDataBean jsJsonDataBean = GsonUtil.getInstance().fromJson(jsonData, JsonDataBean.class);
        WebLogUtils.d("发送数据：" + new Gson().toJson(jsJsonDataBean));
        // `Gson.toJson` on a String yields a quoted, escaped string literal, so the page function
        // receives the JSON text as a string. For example, {"methodName":"f"} becomes
        // f("{\"methodName\":\"f\"}").
        webView.evaluateJavascript(jsJsonDataBean.getMethodName() + "(" + new Gson().toJson(jsonData) + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                WebLogUtils.d("onReceiveValue value="+value);

            }
        });

    }


    /**
     * Writes the reply into the caller's bean and returns that same instance. Type and data go
     * into the inner data object, which is then placed alongside the error message and code. Any
     * earlier native data on the bean is replaced.
     */
    public static JsonDataBean onFinishCallBack(String type, JsonDataBean.NativeJsonDataDetailBean data, String errorMsg, String code, JsonDataBean jsonDataBean){
        JsonDataBean.NativeJsonData nativeJsonData = new JsonDataBean.NativeJsonData();
        JsonDataBean.NativeJsonDataBean nativeJsonDataBean = new JsonDataBean.NativeJsonDataBean();
        nativeJsonDataBean.setType(type);
        nativeJsonDataBean.setData(data);
        nativeJsonData.setData(nativeJsonDataBean);
        nativeJsonData.setErrorMsg(errorMsg);
        nativeJsonData.setCode(code);
        jsonDataBean.setNativeJsonData(nativeJsonData);
        return jsonDataBean;
    }

}
