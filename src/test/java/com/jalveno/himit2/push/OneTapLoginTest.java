/*
 * Checks the bridge between a web page and the JVerification one-tap login SDK. Page.reply or
 * Page.send delivers a request of a given type from an open X5WebViewActivity. The test then makes
 * the same SDK call itself and expects the page's reply to carry what that call answered.
 * Login-page tests read the bottom views the app configured on the SDK's custom UI, click them,
 * and inspect the replies that reach the page. JpushCompont keeps its instance in a static field,
 * so tests that need its starting state clear that field by reflection before opening pages.
 */
package com.jalveno.himit2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.webviewlib.R;

import com.example.webviewlib.component.JpushCompont;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import cn.jiguang.verifysdk.api.JVerificationInterface;

/** The one-tap login jobs: the page's request, the service's answer, and taps on the login page. */
@RunWith(RobolectricTestRunner.class)
public class OneTapLoginTest {
    /**
     * The application context handed to the SDK calls the tests repeat after the page's request.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private X5WebViewActivity page;
    /** What the service answered to the same call the app made: code, content, operator. */
    private final String[] answer = new String[3];

    @Before
    public void openPage() {
        page = Page.open();
        // Clears the SDK's custom UI so loginPageViews sees only views installed by the current
        // test's requests.
        JVerificationInterface.setCustomUIWithConfig(null);
    }

    /**
     * The code is stored as decimal text because replies carry codes as strings. A null content or
     * operator compares equal to a field missing from the reply, since get returns null then.
     */
    private void answered(int code, String content, String operator) {
        answer[0] = code + "";
        answer[1] = content;
        answer[2] = operator;
    }

    private static String get(JsonObject detail, String field) {
        // Returns null for a missing field rather than throwing, so answers without an operator
        // can still be compared.
        return detail.has(field) ? detail.get(field).getAsString() : null;
    }

    private void assertTokenReply(JsonObject reply, String type) {
        // Replies are named on_ plus the request type.
        assertEquals("on_" + type, reply.get("methodName").getAsString());
        JsonObject detail = Page.detail(reply);
        assertEquals(answer[0], get(detail, "tokenCode"));
        assertEquals(answer[1], get(detail, "tokenContent"));
        assertEquals(answer[2], get(detail, "tokenOperator"));
    }

    private List<View> loginPageViews() {
        // The views in the order the app added them; the tests index them 0 and 1, and 2 when an
        // extra login option is offered.
        return JVerificationInterface.getCustomUIConfig().getBottomViews();
    }

    @Test
    public void initJVerificationAnswersTheServicesInitResult() {
        JsonObject reply = Page.reply(page, "initJVerification", "{}");
        // The same init call is made after the page's request, and the reply must match its code
        // and message field for field.
        JVerificationInterface.init(app, (code, content) -> answered(code, content, null));
        assertEquals("on_initJVerification", reply.get("methodName").getAsString());
        assertEquals(answer[0], get(Page.detail(reply), "jCode"));
        assertEquals(answer[1], get(Page.detail(reply), "jMsg"));
    }

    @Test
    public void getJVerificationInitAnswersWhetherInitSucceeded() throws Exception {
        // initSuccess is a private static flag on the SDK class; forcing it false makes the first
        // query report no init whatever earlier tests did in the same process.
        Field initSuccess = JVerificationInterface.class.getDeclaredField("initSuccess");
        initSuccess.setAccessible(true);
        initSuccess.set(null, false);
        assertFalse(Page.detail(Page.reply(page, "getJVerificationInit", "{}")).get("nativeInit").getAsBoolean());
        Page.reply(page, "initJVerification", "{}");
        assertTrue(Page.detail(Page.reply(page, "getJVerificationInit", "{}")).get("nativeInit").getAsBoolean());
    }

    @Test
    public void checkVerifyEnableAnswersTheService() {
        JsonObject reply = Page.reply(page, "checkVerifyEnable", "{}");
        assertEquals(JVerificationInterface.checkVerifyEnable(app),
                Page.detail(reply).get("jIsCheckVerifyEnable").getAsBoolean());
    }

    @Test
    public void preLoginAnswersTheServicesResult() {
        JsonObject reply = Page.reply(page, "preLogin", "{}");
        JVerificationInterface.preLogin(app, 5000, (code, content, operator, extra) -> answered(code, content, operator));
        assertEquals(answer[0], get(Page.detail(reply), "preLoginCode"));
        assertEquals(answer[1], get(Page.detail(reply), "preLoginContent"));
    }

    @Test
    public void getJVerificationTokenConfiguresTheLoginPageAndAnswersTheToken() {
        JsonObject reply = Page.reply(page, "getJVerificationToken", "{}");
        // The same loginAuth call as the app's, with this::answered receiving code, content and
        // operator.
        JVerificationInterface.loginAuth(app, false, this::answered, null);
        assertTokenReply(reply, "getJVerificationToken");
        // The request itself installs the two bottom views, before any tap.
        assertEquals(2, loginPageViews().size());
    }

    @Test
    public void getJVerificationDialogTokenConfiguresTheDialogAndAnswersTheToken() {
        JsonObject reply = Page.reply(page, "getJVerificationDialogToken", "{}");
        JVerificationInterface.loginAuth(app, false, this::answered, null);
        assertTokenReply(reply, "getJVerificationDialogToken");
        assertEquals(2, loginPageViews().size());
    }

    @Test
    public void getTokenAnswersTheToken() {
        JsonObject reply = Page.reply(page, "getToken", "{}");
        JVerificationInterface.getToken(app, this::answered);
        assertTokenReply(reply, "getToken");
    }

    @Test
    public void closeJLoginPageAnswersTheDismissResult() {
        JsonObject reply = Page.reply(page, "closeJLoginPage", "{}");
        JVerificationInterface.dismissLoginAuthActivity(true, (code, content) -> answered(code, content, null));
        assertEquals(answer[0], get(Page.detail(reply), "closeCode"));
        assertEquals(answer[1], get(Page.detail(reply), "closeDesc"));
    }

    private JsonObject tap(View view) {
        // performClick runs the view's listener on this thread, so the reply it triggers can be
        // read right after.
        view.performClick();
        List<JsonObject> replies = Page.replies();
        assertEquals(1, replies.size());
        assertEquals("on_selectJLoginClickType", replies.get(0).get("methodName").getAsString());
        assertEquals("selectJLoginClickType", replies.get(0).get("type").getAsString());
        return Page.detail(replies.get(0));
    }

    @Test
    public void selectJLoginClickTypeThenATapAnswersTheChosenType() {
        Page.reply(page, "getJVerificationToken", "{}");
        // An empty list means selectJLoginClickType itself sends nothing back; a reply only
        // follows a tap.
        assertTrue(Page.send(page, "selectJLoginClickType", "{}").isEmpty());
        assertEquals("changePhone", get(tap(loginPageViews().get(0)), "jType"));
        assertEquals("virtualExperience", get(tap(loginPageViews().get(1)), "jType"));
    }

    @Test
    public void dialogCancelAnswersAndFillPhoneDoesNothing() {
        Page.reply(page, "getJVerificationDialogToken", "{}");
        Page.send(page, "selectJLoginClickType", "{}");
        // In dialog mode the first view answers nothing.
        loginPageViews().get(0).performClick();
        assertTrue(Page.replies().isEmpty());
        assertEquals("closeVerificationPhone", get(tap(loginPageViews().get(1)), "jType"));
    }

    @Test
    public void weChatLoginViewNeedsWeChatAndTheCheckedPrivacyBox() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        Page.reply(page, "getJVerificationToken", "{}");
        Page.send(page, "selectJLoginClickType", "{}");
        // Installing the package makes the app add a third bottom view.
        assertEquals(3, loginPageViews().size());
        // the service shows no page, so no event checks the privacy box: the tap only asks for it
        loginPageViews().get(2).performClick();
        assertTrue(Page.replies().isEmpty());
        // The toast uses a custom layout, so its text is read from that layout's tv_toast view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast);
        assertEquals("请阅读并同意使用协议", toast.getText().toString());
    }

    @Test
    public void loginRepliesGoToThePageThatAsked() throws Exception {
        // a fresh component, as at start: no page has observed messages or chosen a login type yet
        Field single = JpushCompont.class.getDeclaredField("jpushCompont");
        single.setAccessible(true);
        single.set(null, null);
        X5WebViewActivity observing = Page.open();
        X5WebViewActivity asking = Page.open();
        // The asking page's WebView is where every reply is expected to be evaluated.
        WebView askingView = (WebView) asking.mWebView.getView();
        // Two rounds, so the second round's requests come after the observing page has sent
        // observeMessage, and their replies must still go to the asking page.
        for (int round = 0; round < 2; round++) {
            Page.reply(asking, "initJVerification", "{}");
            assertTrue(shadowOf(askingView).getLastEvaluatedJavascript().startsWith("on_initJVerification("));
            Page.reply(asking, "getJVerificationToken", "{}");
            assertTrue(shadowOf(askingView).getLastEvaluatedJavascript().startsWith("on_getJVerificationToken("));
            Page.send(observing, "observeMessage", "{}");
        }
        // Null means no JavaScript was ever evaluated on the observing page, so no reply went to
        // it.
        assertNull(shadowOf((WebView) observing.mWebView.getView()).getLastEvaluatedJavascript());
    }
}
