package com.example.webviewlib.component;

import android.graphics.Bitmap;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.util.Base64Util;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享图片: shares the page's base64 picture to a WeChat chat through WXCompont.api; the
 * result arrives at WXEntryActivity.
 */
public class WxShareCompont extends BaseCompont {
    private static final int THUMB_SIZE = 150;

    private static WxShareCompont wxShareCompont;

    public static WxShareCompont getInstance() {
        if (wxShareCompont == null) wxShareCompont = new WxShareCompont();
        return wxShareCompont;
    }

    public void shareImage(X5WebViewActivity activity, JsonDataBean jsonDataBean) {
        String data = jsonDataBean.getJsJsonData().getData();
        Bitmap bitmap = Base64Util.base64ToBitmap(data.substring(data.indexOf(",") + 1));
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, output);
        msg.thumbData = output.toByteArray();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        WXCompont.api.sendReq(req);
    }
}
