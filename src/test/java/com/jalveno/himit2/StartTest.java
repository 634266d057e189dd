/*
 * Robolectric tests of app start-up and the path from the launcher screen into the web screen.
 * They check that the application sets up its shared singletons and push registration. They check
 * that each launcher button starts X5WebViewActivity with the expected "url" extra. They also
 * check that the web screen loads that URL and answers a bridge call. press is the shared step:
 * click a button, take the next started intent and assert that it targets the web screen.
 */
package com.jalveno.himit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.example.webviewlib.component.WXCompont;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;
import com.jalveno.himit2.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartRunsEveryStep() {
        // Robolectric creates the manifest's application before each test, so its onCreate has
        // already run here.
        TVApplication app = (TVApplication) RuntimeEnvironment.getApplication();
        assertSame(app, TVApplication.getTvApplication());
        assertNotNull(TVApplication.api);
        // TVApplication and WXCompont must share the very same API instance.
        assertSame(TVApplication.api, WXCompont.api);
        // A non-empty JPush registration ID shows that push registration ran during start-up.
        assertTrue(JPushInterface.getRegistrationID(app).length() > 0);
        assertNotNull(app.getAppVersionName());
    }

    private Intent press(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // getNextStartedActivity takes the recorded intent off the queue, so each press sees only
        // its own start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void helloButtonOpensTheShippedPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = press(main, R.id.helloBtn);
        assertEquals("file:///android_asset/index.html", intent.getStringExtra("url"));
        // Reading a first byte shows the page is shipped among the assets and is not empty.
        try (InputStream page = main.getAssets().open("index.html")) {
            assertTrue(page.read() > 0);
        }
    }

    @Test
    public void nextButtonOpensTheTypedAddress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_content1)).setText(" http://local ");
        ((EditText) main.findViewById(R.id.et_content2)).setText("host:8080/app");
        ((EditText) main.findViewById(R.id.et_content3)).setText("ht");
        ((EditText) main.findViewById(R.id.et_content4)).setText("ml");
        assertEquals("http://localhost:8080/app.html", press(main, R.id.btn_next).getStringExtra("url"));
    }

    @Test
    public void webScreenLoadsTheUrlAndAnswersThroughTheBridge() {
        X5WebViewActivity web = Page.open();
        // The X5 view's getView is cast to the platform WebView to reach Robolectric's shadow and
        // its last loaded URL.
        assertEquals("file:///android_asset/index.html",
                shadowOf((android.webkit.WebView) web.mWebView.getView()).getLastLoadedUrl());
        Page.bridge(web).nativeApi(Page.request("appVersions", "{}"));
        // The first recorded reply must answer this call: method name "on_appVersions", id "7",
        // type "enter" and code "200".
        JsonObject reply = Page.replies().get(0);
        assertEquals("on_appVersions", reply.get("methodName").getAsString());
        assertEquals("7", reply.get("methodId").getAsString());
        assertEquals("enter", Page.replyType(reply));
        assertEquals("200", Page.code(reply));
        assertEquals("1.0", Page.detail(reply).get("versionName").getAsString());
        assertEquals("1", Page.detail(reply).get("versionCode").getAsString());
    }
}
