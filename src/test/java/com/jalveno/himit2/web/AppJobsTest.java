/*
 * Drives the web screen's bridge through Page and checks what each request does, through
 * Robolectric shadows: started activities, the latest toast, the vibrator, the input method
 * manager, stored key values and a log file. Each test opens its own X5WebViewActivity, and
 * Page.open clears the recorded scripts first, so no earlier reply is counted. Several requests
 * are expected to get no reply at all (an empty list), so their effect is checked instead. Values
 * carry System.nanoTime(), so a match can't come from data another test left behind.
 */
package com.jalveno.himit2.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.example.webviewlib.R;
import com.example.webviewlib.ui.activity.ShareWebViewActivity;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sharing, storage, log, toast, vibrator, settings pages and the soft keyboard. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Reads the text from the tv_toast view inside the latest toast's view, not from the toast
     * itself.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /**
     * toAppShare answers nothing; it starts ShareWebViewActivity, which is built from that very
     * intent so its web view's last loaded URL can be compared.
     */
    @Test
    public void toAppShareShowsTheShareUrl() {
        X5WebViewActivity web = Page.open();
        String url = "http://127.0.0.1:8080/share/" + System.nanoTime();
        assertTrue(Page.send(web, "toAppShare", "{\"url\":\"" + url + "\"}").isEmpty());
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(ShareWebViewActivity.class.getName(), intent.getComponent().getClassName());
        ShareWebViewActivity share = Robolectric.buildActivity(ShareWebViewActivity.class, intent).setup().get();
        // The X5 view wraps a platform WebView; getView() gives the view the Robolectric shadow
        // can inspect.
        com.tencent.smtt.sdk.WebView view = share.findViewById(R.id.webView);
        assertEquals(url, shadowOf((android.webkit.WebView) view.getView()).getLastLoadedUrl());
    }

    @Test
    public void toAppShareWithoutUrlShowsTheToast() {
        X5WebViewActivity web = Page.open();
        // A URL of one space counts as no URL: nothing is started and the toast shows the message
        // instead.
        assertTrue(Page.send(web, "toAppShare", "{\"url\":\" \"}").isEmpty());
        assertEquals(null, shadowOf(web).getNextStartedActivity());
        assertEquals("无效的url", toastText());
    }

    @Test
    public void aRequestWithoutATypeOrAnEmptyOneIsPassedOver() {
        X5WebViewActivity web = Page.open();
        // One request has no type and one is an empty string; each must leave no reply, and the
        // setData after them shows the bridge still answers with code 200.
        for (String request : new String[] {"{\"methodName\":\"onX\",\"methodId\":\"1\",\"jsJsonData\":{}}", ""}) {
            Page.bridge(web).nativeApi(request);
            assertTrue(Page.replies().isEmpty());
        }
        assertEquals("200", Page.code(Page.reply(web, "setData", "{\"dataKey\":\"after\",\"data\":\"1\"}")));
    }

    /**
     * Returns the saveData detail field of the single getData reply for this key.
     */
    private static String getData(X5WebViewActivity web, String key) {
        return Page.detail(Page.reply(web, "getData", "{\"dataKey\":\"" + key + "\"}")).get("saveData").getAsString();
    }

    @Test
    public void getDataAnswersWhatSetDataStored() {
        X5WebViewActivity web = Page.open();
        String value = "v-" + System.nanoTime();
        assertEquals("200", Page.code(Page.reply(web, "setData", "{\"dataKey\":\"token\",\"data\":\"" + value + "\"}")));
        // A second key is stored so the read below shows keys don't overwrite each other.
        Page.reply(web, "setData", "{\"dataKey\":\"other\",\"data\":\"x\"}");
        assertEquals(value, getData(web, "token"));
        // A key never stored answers an empty string, not a missing field.
        assertEquals("", getData(web, "neverSet"));
    }

    @Test
    public void clearDataLeavesNothing() {
        X5WebViewActivity web = Page.open();
        Page.reply(web, "setData", "{\"dataKey\":\"a\",\"data\":\"1\"}");
        Page.reply(web, "setData", "{\"dataKey\":\"b\",\"data\":\"2\"}");
        // After clearData both keys answer empty, as if never set.
        assertEquals("200", Page.code(Page.reply(web, "clearData", "{}")));
        assertEquals("", getData(web, "a"));
        assertEquals("", getData(web, "b"));
    }

    @Test
    public void saveLogAppendsToLogFile() throws Exception {
        X5WebViewActivity web = Page.open();
        String first = "first " + System.nanoTime();
        JsonObject reply = Page.reply(web, "saveLog", "{\"data\":\"" + first + "\"}");
        assertEquals("200", Page.code(reply));
        // A successful saveLog reply carries an empty errorMsg alongside code 200.
        assertEquals("", reply.getAsJsonObject("nativeJsonData").get("errorMsg").getAsString());
        Page.reply(web, "saveLog", "{\"data\":\"second\"}");
        // The log is log.txt in the external files directory "saveFilePath"; each entry is
        // appended in order and ends with CRLF, so "a" then "b" reads "a\r\nb\r\n".
        File log = new File(web.getExternalFilesDir("saveFilePath"), "log.txt");
        assertEquals(first + "\r\nsecond\r\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void showToastShowsTheData() {
        X5WebViewActivity web = Page.open();
        String text = "hello " + System.nanoTime();
        assertEquals("200", Page.code(Page.reply(web, "showToast", "{\"data\":\"" + text + "\"}")));
        assertEquals(text, toastText());
    }

    @Test
    public void setVibratorVibrates() {
        X5WebViewActivity web = Page.open();
        // setVibrator takes no data and answers nothing; the vibrator shadow shows a 500 ms
        // vibration.
        assertTrue(Page.send(web, "setVibrator", "{}").isEmpty());
        Vibrator vibrator = (Vibrator) web.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void settingOpensTheNamedPage() {
        X5WebViewActivity web = Page.open();
        // The page name selects the matching Settings action for the started intent.
        assertEquals("200", Page.code(Page.reply(web, "setting", "{\"page\":\"ACTION_BLUETOOTH_SETTINGS\"}")));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
    }

    @Test
    public void settingWithAPageItDoesNotKnowStartsNothing() {
        X5WebViewActivity web = Page.open();
        // An unknown page name starts no activity; the reply, if any, is not checked.
        Page.send(web, "setting", "{\"page\":\"ACTION_VPN_SETTINGS\"}");
        assertEquals(null, shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void keyboardShowShowsTheKeyboard() {
        X5WebViewActivity web = Page.open();
        InputMethodManager imm = (InputMethodManager) web.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard starts hidden, so its being visible afterwards comes from
        // keyboardShow.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertTrue(Page.send(web, "keyboardShow", "{}").isEmpty());
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyboardHideHidesTheKeyboard() {
        X5WebViewActivity web = Page.open();
        InputMethodManager imm = (InputMethodManager) web.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard through the manager first, so keyboardHide has something to hide.
        imm.showSoftInput(web.mWebView, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(Page.send(web, "keyboardHide", "{}").isEmpty());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
