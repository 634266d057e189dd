/*
 * Holds the app's network settings as static state: the API base address, the app name used in
 * User-Agent strings, and two User-Agent strings that are built on first use and cached for the
 * process. initBaseUrl must run before the first getUserAgent or getUserAgentWhenError call,
 * because a cached string never picks up a later app name.
 */
package com.jalveno.himit2.network;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalmevik.health.zzywb.base.BaseApplication;
import com.zalmevik.health.zzywb.utils.PackageUtils;

import java.util.Locale;

public class HttpConfig {

    private static final String TAG = "HttpConfig";

    /**
     * Empty until changeBaseUrl runs; after that it always ends with a slash, so RequestUrl
     * appends paths without one.
     */
    public static String APP_URL_API = "";

    private static String mUserAgent;
    private static String mUserAgentWhenError;

    /**
     * 请求头中的appname，代表了请求该接口的标识
     */
    private static String mUserAgentAppname = "bgy-propertybi-android";

    /**
     * The webView argument only matters on the first call; afterwards every call returns the
     * cached string. With no view given, a temporary WebView is created only to read its default
     * UA and is then destroyed. Any failure there is swallowed and the browser prefix is left out.
     * Result: browser UA, a space, then appname/versionName (Android release; locale; manufacturer
     * model/product Eva).
     */
    public static String getUserAgent(WebView webView) {
        if (mUserAgent == null) {
            BaseApplication context = BaseApplication.getContext();
            String customHeadInfo = null;
            boolean built = false;
            try {
                if (webView == null) {
                    webView = new WebView(context);
                    built = true;
                }
                customHeadInfo = webView.getSettings().getUserAgentString();
                if (built) {
                    webView.destroy();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(customHeadInfo)) {
                sb.append(customHeadInfo + " ");
            }
            sb.append(mUserAgentAppname).append("/").append(PackageUtils.getVersionName(context)).append(" (")
                    .append("Android ")
                    .append(Build.VERSION.RELEASE).append("; ")
                    .append(Locale.getDefault().toString()).append("; ")
                    .append(Build.MANUFACTURER).append(" ")
                    .append(Build.MODEL).append("/")
                    .append(Build.PRODUCT)
                    .append(" Eva")
                    .append(")");
            mUserAgent = sb.toString();
        }
        return mUserAgent;
    }

    /**
     * Shorter form with no browser text and no device names, only appname/version (Android
     * release; locale). HttpInterceptor uses it when the full string is rejected as a header
     * value.
     */
    public static String getUserAgentWhenError() {
        if (mUserAgentWhenError == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(mUserAgentAppname).append("/").append(PackageUtils.getVersionName(BaseApplication.getContext())).append(" (")
                    .append("Android ")
                    .append(Build.VERSION.RELEASE).append("; ")
                    .append(Locale.getDefault().toString()).append(")");
            mUserAgentWhenError = sb.toString();
        }
        return mUserAgentWhenError;
    }

    /**
     * 初始化 baseUrl
     */
    public static final void initBaseUrl(String packageName) {
        System.out.println(TAG + " initBaseUrl packageName = " + packageName);
        mUserAgentAppname = packageName + "-android";
        changeBaseUrl(packageName);
    }

    /**
     * 修改 baseUrl
     */
    public static final void changeBaseUrl(String packageName) {
        System.out.println(TAG + " changeBaseUrl packageName = " + packageName);
        // Host and port come from the himit2.api.host system property, with a built-in fallback;
        // packageName is only logged here.
        APP_URL_API = "http://" + System.getProperty("himit2.api.host", "203.0.113.10:8883") + "/";
        System.out.println(TAG + " APP_URL_API = " + APP_URL_API);
    }

    public static final String getAppProduct() {
        return "Test";
    }

    public static class RequestUrl {
        public static String versionCheck() {
            return HttpConfig.APP_URL_API + "app/checkVersion";
        }
    }
}
