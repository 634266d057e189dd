/*
 * Handles JPush callbacks for the app. Custom messages are parsed as JSON into a JpushMessageBean
 * and passed on to JpushCompont. Arriving and opened notifications, as well as notification action
 * clicks, reset the badge count to 0. The tag, alias and notification-settings callbacks defer to
 * the base receiver, and the remaining callbacks do nothing.
 */
package com.jalveno.himit2.jpush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.example.webviewlib.bean.JpushMessageBean;
import com.example.webviewlib.component.JpushCompont;
import com.example.webviewlib.util.WebLogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushReceiver extends JPushMessageReceiver {
    @Override
    public void onRegister(Context context, String registrationId) {
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        WebLogUtils.d("[onMessage] " + customMessage);
        // The extra payload comes first and the message body is used only when extra is null or
        // empty. For example, an extra of "" and a message of {"msg":"hi"} sends the message body
        // on.
        String extra = customMessage.extra;
        if (TextUtils.isEmpty(extra)) {
            extra = customMessage.message;
        }
        setMessageToVue(extra);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        // 角标数字
        JPushInterface.setBadgeNumber(context, 0);
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        JPushInterface.setBadgeNumber(context, 0);
        // Reads the extra that JPush attaches to the notification button that was tapped.
        String nActionExtra = intent.getExtras().getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");

        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            // Intents without the action extra are ignored after the badge has been reset.
            return;
        }
        if (nActionExtra.equals("my_extra1")) {
            // 通知栏按钮一
        } else if (nActionExtra.equals("my_extra2")) {
            // 通知栏按钮二
        } else if (nActionExtra.equals("my_extra3")) {
            // 通知栏按钮三
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        // 角标数字
        JPushInterface.setBadgeNumber(context, 0);
        String message = notificationMessage.notificationExtras;
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        super.onNotificationSettingsCheck(context, isOn, source);
    }

    @Override
    public void onConnected(Context context, boolean connected) {
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    /**
     * Fields missing from the JSON become "" because optString is used, so the bean is always
     * fully filled. Input that is not valid JSON throws a JSONException, and the message is
     * dropped after the stack trace is printed.
     */
    public void setMessageToVue(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            JpushMessageBean jpushMessageBean = new JpushMessageBean();
            jpushMessageBean.setMsgType(jsonObject.optString("msgType"));
            jpushMessageBean.setMsgGroup(jsonObject.optString("msgGroup"));
            jpushMessageBean.setMsg(jsonObject.optString("msg"));
            jpushMessageBean.setMsgEn(jsonObject.optString("msgEn"));
            jpushMessageBean.setHomeId(jsonObject.optString("homeId"));
            jpushMessageBean.setToken(jsonObject.optString("token"));
            // The id is the current time in milliseconds as a decimal string, so 1234567890123
            // becomes "1234567890123".
            jpushMessageBean.setId(System.currentTimeMillis() + "");
            jpushMessageBean.setAlmCode(jsonObject.optString("almCode"));
            jpushMessageBean.setIezCode(jsonObject.optString("iezCode"));
            jpushMessageBean.setIuId(jsonObject.optString("iuId"));
            jpushMessageBean.setIuName(jsonObject.optString("iuName"));
            jpushMessageBean.setIuNo(jsonObject.optString("iuNo"));
            jpushMessageBean.setSystemNo(jsonObject.optString("systemNo"));
            jpushMessageBean.setAlarmCode(jsonObject.optString("alarmCode"));
            jpushMessageBean.setXkqCode(jsonObject.optString("xkqCode"));
            JpushCompont.getInstance().sendJpushMessage(jpushMessageBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
