/*
 * Declares one callback, taking a tag string, for implementers that handle calls made from web
 * page script.
 */
package com.example.webviewlib.util;

public interface WebViewJavaScriptFunction {
    /**
     * @Description webView调用app接口
     */
    public void onJsFunctionCalled(String tag);
}
