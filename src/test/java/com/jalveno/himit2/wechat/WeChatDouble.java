package com.jalveno.himit2.wechat;

import android.content.Intent;
import android.os.Bundle;

import com.example.webviewlib.component.WXCompont;
import com.jalveno.himit2.TVApplication;
import com.jalveno.himit2.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.SendReqCallback;
import com.tencent.mm.opensdk.utils.ILog;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the WeChat app: records what the app sends through its IWXAPI, and answers the way WeChat does, by
 * starting the app's WXEntryActivity with the response in the intent, which handleIntent hands to onResp.
 */
public final class WeChatDouble implements IWXAPI {
    public final List<BaseReq> sent = new ArrayList<>();

    /** Takes the place of the api TVApplication registered, for WXCompont and WXEntryActivity alike. */
    public static WeChatDouble install() {
        WeChatDouble api = new WeChatDouble();
        TVApplication.api = api;
        WXCompont.api = api;
        return api;
    }

    /** The intent WeChat starts WXEntryActivity with to deliver resp. */
    public static Intent answer(BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras);
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        int type = extras.getInt("_wxapi_command_type"); // the key BaseResp.toBundle writes
        handler.onResp(type == ConstantsAPI.COMMAND_SENDAUTH ? new SendAuth.Resp(extras) : new SendMessageToWX.Resp(extras));
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        sent.add(req);
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req, SendReqCallback callback) {
        return sendReq(req);
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean registerApp(String appId, long flags) {
        return true;
    }

    @Override
    public void unregisterApp() {
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public int getWXAppSupportAPI() {
        return 0;
    }

    @Override
    public boolean openWXApp() {
        return true;
    }

    @Override
    public boolean sendResp(BaseResp resp) {
        return false;
    }

    @Override
    public void detach() {
    }

    @Override
    public void setLogImpl(ILog log) {
    }
}
