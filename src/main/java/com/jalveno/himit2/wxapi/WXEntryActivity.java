/*
 * Receives WeChat SDK callbacks in an activity that closes itself once a result is handled.
 * initData hands the launching intent to the shared API object, which calls back into onReq or
 * onResp on this activity. Share results only produce a toast for non-success codes. Any other
 * response is treated as a login authorisation, and its code is forwarded to WXCompont's toLogin.
 */
package com.jalveno.himit2.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.example.webviewlib.component.WXCompont;
import com.zalmevik.health.zzywb.base.BaseActivity;
import com.jalveno.himit2.R;
import com.jalveno.himit2.TVApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * Incoming requests from WeChat are ignored; only responses are acted on.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Every share outcome calls finish; only ERR_OK skips the toast.
        if (resp instanceof SendMessageToWX.Resp) {
            //分享的回调
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "发送取消", Toast.LENGTH_LONG).show();
                    //发送取消
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Toast.makeText(this, "发送被拒绝", Toast.LENGTH_LONG).show();
                    //发送被拒绝
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    Toast.makeText(this, "不支持错误", Toast.LENGTH_LONG).show();
                    //不支持错误
                    finish();
                    break;
                default:
                    Toast.makeText(this, "发送返回", Toast.LENGTH_LONG).show();
                    //发送返回errCode
                    finish();
                    break;
            }
        } else {
            //授权返回errCode
            //处理登录微信授权后操作
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // Any response that is not a share result is cast as an authorisation response
                // here.
                SendAuth.Resp response = (SendAuth.Resp) resp;
                String code = response.code;
                // With ERR_OK but a null code, nothing is forwarded and finish is not called.
                if(code != null){
                    //成功
                    WXCompont.getInstance().toLogin(code);
                    finish();
                }
            } else {
                //失败返回空code
                WXCompont.getInstance().toLogin("");
                finish();
            }
        }

    }

    @Override
    protected void initData(Bundle savedInstanceState, Intent intent) {
        // The SDK parses the intent and dispatches the result to onReq or onResp on this activity.
        TVApplication.api.handleIntent(intent, this);
    }

    @Override
    protected void configToolBar(Toolbar toolbar, TextView title) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_wxentry;
    }
}
