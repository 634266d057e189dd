/*
 * Stand-in for the JPush SDK's JPushUPSManager (not served by Maven Central): turning push off or on
 * switches the stopped state of the JPushInterface stand-in (what isPushStopped reports), then
 * answers the callback with return code 0.
 */
package cn.jpush.android.ups;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JPushUPSManager {

    public static void turnOffPush(Context context, UPSTurnCallBack callBack) {
        JPushInterface.stopPush(context);
        callBack.onResult(new TokenResult(0));
    }

    public static void turnOnPush(Context context, UPSTurnCallBack callBack) {
        JPushInterface.resumePush(context);
        callBack.onResult(new TokenResult(0));
    }
}
