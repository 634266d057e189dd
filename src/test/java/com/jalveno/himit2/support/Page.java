package com.jalveno.himit2.support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.webviewlib.inter.NativeInterface;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the page's part: hands requests to the object registered on the web screen's web view,
 * as the page's JavaScript would, and reads the replies the app evaluates there.
 */
public final class Page {
    public static final String BRIDGE = "NativeInterface";

    private Page() {
    }

    public static X5WebViewActivity open() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), X5WebViewActivity.class);
        intent.putExtra("url", "file:///android_asset/index.html");
        return open(intent);
    }

    public static X5WebViewActivity open(Intent intent) {
        RecordingWebView.SCRIPTS.clear();
        return Robolectric.buildActivity(X5WebViewActivity.class, intent).setup().get();
    }

    public static NativeInterface bridge(X5WebViewActivity activity) {
        return (NativeInterface) shadowOf((android.webkit.WebView) activity.mWebView.getView()).getJavascriptInterface(BRIDGE);
    }

    public static String request(String type, String jsJsonData) {
        return "{\"type\":\"" + type + "\",\"methodName\":\"on_" + type + "\",\"methodId\":\"7\",\"jsJsonData\":"
                + jsJsonData + "}";
    }

    /** Sends a request and returns the replies evaluated until the main looper is idle. */
    public static List<JsonObject> send(X5WebViewActivity activity, String type, String jsJsonData) {
        bridge(activity).nativeApi(request(type, jsJsonData));
        return replies();
    }

    /** The replies evaluated since the last look, parsed from "methodName(json string)". */
    public static List<JsonObject> replies() {
        shadowOf(Looper.getMainLooper()).idle();
        List<JsonObject> replies = new ArrayList<>();
        for (String script : RecordingWebView.SCRIPTS) {
            String argument = script.substring(script.indexOf('(') + 1, script.length() - 1);
            replies.add(JsonParser.parseString(new Gson().fromJson(argument, String.class)).getAsJsonObject());
        }
        RecordingWebView.SCRIPTS.clear();
        return replies;
    }

    /** The one reply a request got. */
    public static JsonObject reply(X5WebViewActivity activity, String type, String jsJsonData) {
        List<JsonObject> replies = send(activity, type, jsJsonData);
        if (replies.size() != 1) {
            throw new AssertionError("expected one reply, got " + replies);
        }
        return replies.get(0);
    }

    /** nativeJsonData.data.data of a reply: the detail fields. */
    public static JsonObject detail(JsonObject reply) {
        return reply.getAsJsonObject("nativeJsonData").getAsJsonObject("data").getAsJsonObject("data");
    }

    public static String code(JsonObject reply) {
        return reply.getAsJsonObject("nativeJsonData").get("code").getAsString();
    }

    public static String replyType(JsonObject reply) {
        return reply.getAsJsonObject("nativeJsonData").getAsJsonObject("data").get("type").getAsString();
    }
}
