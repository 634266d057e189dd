/*
 * Checks the WeChat features the page calls, with WeChatDouble taking the WeChat app's place. Each
 * test opens the page and installs the double, so outgoing requests land in weChat.sent. It then
 * inspects those requests, or plays WeChat's answer by starting WXEntryActivity with a response
 * and reading the page's replies through Page. Random codes, colours and sizes vary the inputs
 * from run to run.
 */
package com.jalveno.himit2.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;
import com.jalveno.himit2.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private final Random random = new Random();
    private X5WebViewActivity web;
    private WeChatDouble weChat;

    @Before
    public void open() {
        web = Page.open();
        // The double is installed after the page opens, so it replaces the api the application
        // registered, and both WXCompont and WXEntryActivity use it from here on.
        weChat = WeChatDouble.install();
    }

    /** WeChat answers: it starts WXEntryActivity with resp, as after a login or a share. */
    private static WXEntryActivity deliver(BaseResp resp) {
        // setup() runs the activity's start-up, during which the double's handleIntent rebuilds
        // the response from the intent extras and hands it to onResp.
        return Robolectric.buildActivity(WXEntryActivity.class, WeChatDouble.answer(resp)).setup().get();
    }

    private static SendAuth.Resp login(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The state matches the "wechat" state that the login request carries.
        resp.state = "wechat";
        return resp;
    }

    private static JsonObject only(List<JsonObject> replies) {
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void wxLoginHandsWeChatsCodeToThePage() {
        assertTrue(Page.send(web, "wxLogin", "{}").isEmpty());
        assertEquals(1, weChat.sent.size());
        SendAuth.Req req = (SendAuth.Req) weChat.sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wechat", req.state);

        // A random code shows the page receives WeChat's value rather than a fixed one.
        String code = "code" + random.nextInt(1_000_000);
        WXEntryActivity entry = deliver(login(BaseResp.ErrCode.ERR_OK, code));
        JsonObject reply = only(Page.replies());
        assertEquals("on_wxLogin", reply.get("methodName").getAsString());
        assertEquals("200", Page.code(reply));
        assertEquals("enter", Page.replyType(reply));
        assertEquals(code, Page.detail(reply).get("wxLoginCode").getAsString());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aFailedOrEmptyLoginAnswers201AndFinishes() {
        Page.send(web, "wxLogin", "{}");
        // Cancelled, denied, and an ERR_OK with an empty code are all handled as failures: each
        // gives one reply with code 201 and an empty wxLoginCode.
        for (SendAuth.Resp resp : new SendAuth.Resp[] {login(BaseResp.ErrCode.ERR_USER_CANCEL, null),
                login(BaseResp.ErrCode.ERR_AUTH_DENIED, null), login(BaseResp.ErrCode.ERR_OK, "")}) {
            WXEntryActivity entry = deliver(resp);
            JsonObject reply = only(Page.replies());
            assertEquals("on_wxLogin", reply.get("methodName").getAsString());
            assertEquals("201", Page.code(reply));
            assertEquals("", Page.detail(reply).get("wxLoginCode").getAsString());
            assertTrue(entry.isFinishing());
        }
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16) separately, ignores alpha, and
     * allows each channel to differ by at most 11. For example, expected 0xff3366 against 0xf8366a
     * differs by 4, 3 and 7 and passes.
     */
    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 12);
        }
    }

    @Test
    public void wxShareImageSendsThePagesPictureWithAThumbnail() {
        int width = 64 + random.nextInt(64); // each half spans whole JPEG blocks, so colours survive
        int height = 20 + random.nextInt(60);
        int left = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                picture.setPixel(x, y, x < width / 2 ? left : Color.BLACK);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 on one line so it can sit inside the JSON string built below.
        String data = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        // Sharing gives the page no immediate reply; what it produces is the request recorded by
        // the double.
        assertTrue(Page.send(web, "wxShareImage", "{\"data\":\"" + data + "\"}").isEmpty());
        assertEquals(1, weChat.sent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) weChat.sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        Bitmap shared = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(width, shared.getWidth());
        assertEquals(height, shared.getHeight());
        // For every width from 64 to 127, x 4 lies in the coloured half and width - 3 in the black
        // half; rows are sampled at mid-height.
        assertNear(left, shared.getPixel(4, height / 2));
        assertNear(Color.BLACK, shared.getPixel(width - 3, height / 2));
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertNear(left, thumb.getPixel(30, 75));
    }

    @Test
    public void shareResultsToastEachFailureThenFinish() {
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED,
                BaseResp.ErrCode.ERR_UNSUPPORT, BaseResp.ErrCode.ERR_SENT_FAILED};
        // A null entry means ERR_OK shows no toast; each other result shows exactly one toast with
        // the matching text.
        String[] toasts = {null, "发送取消", "发送被拒绝", "不支持错误", "发送返回"};
        for (int i = 0; i < codes.length; i++) {
            // Counts are compared with the count taken before each delivery, because toasts from
            // earlier rounds stay counted.
            int shown = ShadowToast.shownToastCount();
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = codes[i];
            WXEntryActivity entry = deliver(resp);
            assertEquals(toasts[i] == null ? shown : shown + 1, ShadowToast.shownToastCount());
            if (toasts[i] != null) {
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            }
            assertTrue(entry.isFinishing());
            // Share results go only to toasts, never to the page.
            assertTrue(Page.replies().isEmpty());
        }
    }

    @Test
    public void isInstalledWxAnswersFromTheInstalledPackages() {
        // With no com.tencent.mm package installed yet, installedWx starts out false.
        assertFalse(Page.detail(Page.reply(web, "isInstalledWx", "{}")).get("installedWx").getAsBoolean());
        PackageInfo weChatApp = new PackageInfo();
        weChatApp.packageName = "com.tencent.mm";
        // Installing a package with that name through the shadow package manager is enough to turn
        // the answer true.
        shadowOf(web.getPackageManager()).installPackage(weChatApp);
        JsonObject reply = Page.reply(web, "isInstalledWx", "{}");
        assertEquals("200", Page.code(reply));
        assertTrue(Page.detail(reply).get("installedWx").getAsBoolean());
    }
}
