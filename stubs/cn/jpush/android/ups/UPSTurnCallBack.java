/*
 * Stand-in for the JPush SDK's UPSTurnCallBack (not served by Maven Central): answers a
 * JPushUPSManager turnOffPush or turnOnPush call.
 */
package cn.jpush.android.ups;

public interface UPSTurnCallBack {
    void onResult(TokenResult tokenResult);
}
