/*
 * Stand-in for the JVerification (one-tap login) SDK's JVerificationInterface (not served by Maven
 * Central). One-tap login is a sign-in service, so this stand-in lets the code run and grants no
 * login: init answers 8000 and isInitSuccess then says true; checkVerifyEnable says false, as there
 * is no carrier data network here; preLogin, loginAuth and getToken answer their listeners with
 * 2016 "network type not supported"; dismissLoginAuthActivity answers its callback with 0.
 * No login page is shown: setCustomUIWithConfig keeps the page's config, and getCustomUIConfig (a
 * stand-in accessor) gives it back, so that a run or a test can tap one of its bottom views.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.util.Log;

public class JVerificationInterface {
    private static final String TAG = "JVerificationInterface";
    private static final int CODE_INIT_SUCCESS = 8000;
    private static final int CODE_NETWORK_NOT_SUPPORTED = 2016;
    private static final String MESSAGE_NETWORK_NOT_SUPPORTED = "network type not supported";
    private static boolean debugMode;
    private static boolean initSuccess;
    private static JVerifyUIConfig customUIConfig;

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void init(Context context, RequestCallback<String> callback) {
        initSuccess = true;
        log("init");
        callback.onResult(CODE_INIT_SUCCESS, "init success");
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        return false;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        log("preLogin");
        listener.onResult(CODE_NETWORK_NOT_SUPPORTED, MESSAGE_NETWORK_NOT_SUPPORTED, null, null);
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener, AuthPageEventListener eventListener) {
        log("loginAuth");
        listener.onResult(CODE_NETWORK_NOT_SUPPORTED, MESSAGE_NETWORK_NOT_SUPPORTED, null);
    }

    public static void getToken(Context context, VerifyListener listener) {
        log("getToken");
        listener.onResult(CODE_NETWORK_NOT_SUPPORTED, MESSAGE_NETWORK_NOT_SUPPORTED, null);
    }

    /** No login page is shown, so there is nothing to close. */
    public static void dismissLoginAuthActivity() {
        log("dismissLoginAuthActivity");
    }

    public static void dismissLoginAuthActivity(boolean needCloseAnim, RequestCallback<String> callback) {
        log("dismissLoginAuthActivity");
        callback.onResult(0, "dismiss success");
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        customUIConfig = config;
    }

    /** Stand-in accessor: the config last given to setCustomUIWithConfig, or null. */
    public static JVerifyUIConfig getCustomUIConfig() {
        return customUIConfig;
    }

    private static void log(String text) {
        if (debugMode) {
            Log.d(TAG, text);
        }
    }
}
