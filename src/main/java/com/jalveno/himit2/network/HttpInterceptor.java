/*
 * OkHttp interceptor that rebuilds every outgoing request with the app's common headers and then
 * passes it down the chain. The token and version name are read from TVApplication on each
 * request. The User-Agent is fetched from HttpConfig once and kept in okHttpUserAgent for later
 * requests.
 */
package com.jalveno.himit2.network;

import android.os.Build;
import android.text.TextUtils;

import com.jalveno.himit2.TVApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpInterceptor implements Interceptor {

    public static final MediaType FORM_CONTENT_TYPE
            = MediaType.parse("application/json;charset=utf-8");
    private JSONArray mRequestHead;

    public HttpInterceptor() {
        mRequestHead = obtainReqHead();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        TVApplication application = TVApplication.getTvApplication();
        final Request original = chain.request();
        // Request customization: add request headers
        okhttp3.Request.Builder requestBuilder = original.newBuilder();

        // header() replaces any value already set under that name, so these headers override the
        // caller's. When the stored token is null or empty, the original request's authorization
        // header is left as it was.
        requestBuilder.header("machineCode", "");
        String accessToken = application.getAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            requestBuilder.header("authorization", accessToken);
        }
        requestBuilder.header("platform", "ANDROID");
        requestBuilder.header("version", application.getAppVersionName());

        //加入 appname 做为接口请求来源
        try {
            // 记住这个值，避免每次都需要new WebView
            if (okHttpUserAgent == null) {
                okHttpUserAgent = HttpConfig.getUserAgent(null);
            }
            requestBuilder.header("User-Agent", okHttpUserAgent);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // 出错时替换一下UA的内容
            try {
                okHttpUserAgent = HttpConfig.getUserAgentWhenError();
                requestBuilder.header("User-Agent", okHttpUserAgent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    /**
     * Builds four {system, version} entries in a fixed order: SDK level, device model with Android
     * release, Dpi, and app product with version name (for example bgy_app_Test from
     * getAppProduct). Returns null if any put throws.
     */
    private JSONArray obtainReqHead() {
        try {
            JSONArray headArr = new JSONArray();
            TVApplication application = TVApplication.getTvApplication();

            JSONObject sdkInt = new JSONObject();
            sdkInt.put("system", "android");
            sdkInt.put("version", Build.VERSION.SDK);
            headArr.put(sdkInt);

            // 系统版本
            JSONObject sysVersion = new JSONObject();
            sysVersion.put("system", Build.MODEL);
            sysVersion.put("version", Build.VERSION.RELEASE);
            headArr.put(sysVersion);

            // 屏幕密度
            JSONObject dpi = new JSONObject();
            dpi.put("system", "Dpi");
            dpi.put("version", application.getDpi());
            headArr.put(dpi);

            // app版本
            JSONObject appVersion = new JSONObject();
            appVersion.put("system", "bgy_app_" + HttpConfig.getAppProduct());
            appVersion.put("version", application.getAppVersionName());
            headArr.put(appVersion);
            return headArr;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null until the first request, then shared by all later requests through this interceptor
     * instance.
     */
    private String okHttpUserAgent;

}
