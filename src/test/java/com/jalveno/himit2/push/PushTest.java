/*
 * Exercises the push requests a page can make and the messages that come back through
 * MyJPushReceiver. A request either replies to the page directly (Page.reply) or returns nothing
 * (Page.send). In the second case the SDK hands a result to a receiver, and ShadowPushResults
 * records it. The tests seed and read the SDK's state in the preferences held by sdk. Later tests
 * call MyJPushReceiver directly to check custom-message delivery to a page that asked to observe,
 * and the badge reset on notification events.
 */
package com.jalveno.himit2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.webviewlib.component.JpushCompont;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.jpush.MyJPushReceiver;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

/** The push jobs, from the page's request to the SDK and back through MyJPushReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPushResults.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests write the registration id, alias, tags, push-stopped flag and badge number here before
     * a request and read the badge back after, so the SDK under test and the tests share this
     * state.
     */
    private final SharedPreferences sdk = app.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
    private X5WebViewActivity page;

    @Before
    public void openPage() {
        page = Page.open();
        // RESULTS is static and would outlive a test, so it is emptied before each one for send's
        // single-result check.
        ShadowPushResults.RESULTS.clear();
    }

    /** The one result the SDK handed to the app's receiver after a request without a reply. */
    private ShadowPushResults.Result send(String type, String jsJsonData, String kind, int sequence) {
        // An empty list from Page.send means the page got no direct reply; the outcome goes to the
        // receiver instead.
        assertTrue(Page.send(page, type, jsJsonData).isEmpty());
        assertEquals(1, ShadowPushResults.RESULTS.size());
        ShadowPushResults.Result result = ShadowPushResults.RESULTS.get(0);
        // The SDK must route the result to the app's own receiver class.
        assertSame(MyJPushReceiver.class, result.receiver);
        assertEquals(kind, result.kind);
        // The sequence each request is expected to carry: 501 for setting and deleting an alias,
        // 100 for getting it, and 502 for every tag request here.
        assertEquals(sequence, result.message.getSequence());
        assertEquals(0, result.message.getErrorCode());
        return result;
    }

    private static Set<String> set(String... tags) {
        return new HashSet<>(Arrays.asList(tags));
    }

    @Test
    public void getRegistrationIdAnswersTheDevicesId() {
        String id = "rid" + System.nanoTime();
        // commit rather than apply, so the value is written before the request reads it.
        sdk.edit().putString("registration_id", id).commit();
        JsonObject reply = Page.reply(page, "getRegistrationID", "{}");
        assertEquals("on_getRegistrationID", reply.get("methodName").getAsString());
        assertEquals(id, Page.detail(reply).get("registrationID").getAsString());
    }

    @Test
    public void setAliasReachesTheReceiver() {
        String alias = "user" + System.nanoTime();
        ShadowPushResults.Result result = send("setAlias", "{\"alias\":\"" + alias + "\"}", "alias", 501);
        assertEquals(alias, result.message.getAlias());
    }

    @Test
    public void deleteAliasReachesTheReceiver() {
        sdk.edit().putString("alias", "user" + System.nanoTime()).commit();
        // The stored alias must be gone from the result after deleteAlias.
        assertNull(send("deleteAlias", "{}", "alias", 501).message.getAlias());
    }

    @Test
    public void getAliasReachesTheReceiver() {
        String alias = "user" + System.nanoTime();
        sdk.edit().putString("alias", alias).commit();
        assertEquals(alias, send("getAlias", "{}", "alias", 100).message.getAlias());
    }

    @Test
    public void addTagsReachesTheReceiver() {
        // Removing stored tags first makes the result hold only what addTags added.
        sdk.edit().remove("tags").commit();
        String a = "a" + System.nanoTime();
        // duplicates collapse into the set the SDK is given
        ShadowPushResults.Result result = send("addTags", "{\"tags\":[\"" + a + "\",\"b\",\"" + a + "\"]}", "tag", 502);
        assertEquals(set(a, "b"), result.message.getTags());
    }

    @Test
    public void getTagsReachesTheReceiver() {
        Set<String> kept = set("x" + System.nanoTime(), "y");
        sdk.edit().putStringSet("tags", kept).commit();
        assertEquals(kept, send("getTags", "{}", "tag", 502).message.getTags());
    }

    @Test
    public void deleteTagsReachesTheReceiver() {
        String b = "b" + System.nanoTime();
        sdk.edit().putStringSet("tags", set("a", b, "c")).commit();
        // The stored set {a, b1, c} minus the requested {a, c} leaves {b1}, so deleteTags reports
        // what remains, not what was removed.
        assertEquals(set(b), send("deleteTags", "{\"tags\":[\"a\",\"c\"]}", "tag", 502).message.getTags());
    }

    @Test
    public void cleanTagsReachesTheReceiver() {
        sdk.edit().putStringSet("tags", set("a" + System.nanoTime())).commit();
        assertEquals(Collections.emptySet(), send("cleanTags", "{}", "tag", 502).message.getTags());
    }

    @Test
    public void stopPushAnswersAndStopsPush() {
        // The flag starts in the opposite state, so the assertion sees a change the request made.
        sdk.edit().putBoolean("push_stopped", false).commit();
        JsonObject reply = Page.reply(page, "stopPush", "{}");
        assertEquals("on_stopPush", reply.get("methodName").getAsString());
        // Success is reported as code "200".
        assertEquals("200", Page.code(reply));
        assertTrue(JPushInterface.isPushStopped(app));
    }

    @Test
    public void resumePushAnswersAndResumesPush() {
        sdk.edit().putBoolean("push_stopped", true).commit();
        JsonObject reply = Page.reply(page, "resumePush", "{}");
        assertEquals("on_resumePush", reply.get("methodName").getAsString());
        assertEquals("200", Page.code(reply));
        assertFalse(JPushInterface.isPushStopped(app));
    }

    @Test
    public void requestNotificationAuthorizationAnswersWhetherNotificationsAreOn() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both states are tried, so an answer that ignores the manager's setting fails one of
        // them.
        for (boolean on : new boolean[] {false, true}) {
            shadowOf(manager).setNotificationsEnabled(on);
            JsonObject reply = Page.reply(page, "requestNotificationAuthorization", "{}");
            assertEquals(on, Page.detail(reply).get("on").getAsBoolean());
        }
    }

    private static CustomMessage message(String body, String extra) {
        CustomMessage message = new CustomMessage();
        // The message body and extra are public fields set directly.
        message.message = body;
        message.extra = extra;
        return message;
    }

    @Test
    public void observeMessageThenACustomMessageReachesThePage() {
        assertTrue(Page.send(page, "observeMessage", "{}").isEmpty());
        String home = "h" + System.nanoTime();
        // When extra holds JSON its fields become the page's extras, and the body "ignored" plays
        // no part.
        new MyJPushReceiver().onMessage(app, message("ignored",
                "{\"msgType\":\"alarm\",\"homeId\":\"" + home + "\",\"iuName\":\"Hall " + home + "\"}"));
        List<JsonObject> replies = Page.replies();
        assertEquals(1, replies.size());
        assertEquals("on_observeMessage", replies.get(0).get("methodName").getAsString());
        JsonObject extras = Page.detail(replies.get(0)).getAsJsonObject("extras");
        assertEquals("alarm", extras.get("msgType").getAsString());
        assertEquals(home, extras.get("homeId").getAsString());
        assertEquals("Hall " + home, extras.get("iuName").getAsString());
        assertEquals("", extras.get("msg").getAsString());
        // id must be a positive number in text form.
        assertTrue(Long.parseLong(extras.get("id").getAsString()) > 0);
    }

    @Test
    public void customMessageBodyIsReadWhenExtraIsEmptyAndOthersAreDropped() throws Exception {
        // a fresh component, as at start: a push before observeMessage is dropped
        Field single = JpushCompont.class.getDeclaredField("jpushCompont");
        single.setAccessible(true);
        // With the static instance cleared and a page opened afterwards, no page is observing yet,
        // so the first push has nowhere to go.
        single.set(null, null);
        page = Page.open();
        MyJPushReceiver receiver = new MyJPushReceiver();
        receiver.onMessage(app, message("{\"token\":\"early\"}", ""));
        assertTrue(Page.replies().isEmpty());
        Page.send(page, "observeMessage", "{}");
        // A null extra and an empty extra both make the receiver parse the body's JSON instead.
        for (String emptyExtra : new String[] {null, ""}) {
            String token = "t" + System.nanoTime();
            receiver.onMessage(app, message("{\"token\":\"" + token + "\"}", emptyExtra));
            List<JsonObject> replies = Page.replies();
            assertEquals(1, replies.size());
            assertEquals(token, Page.detail(replies.get(0)).getAsJsonObject("extras").get("token").getAsString());
        }
        // A body that is not JSON with no extra, or an extra that is not JSON, must each produce
        // no reply.
        receiver.onMessage(app, message("plain text", ""));
        receiver.onMessage(app, message("{\"token\":\"x\"}", "not json"));
        assertTrue(Page.replies().isEmpty());
    }

    @Test
    public void notificationArrivedOpenedOrActionClickedResetsTheBadge() {
        MyJPushReceiver receiver = new MyJPushReceiver();
        // The badge is set to a non-zero value before each event so a reset to 0 is visible;
        // reading with default -1 also fails if the key is missing.
        JPushInterface.setBadgeNumber(app, 7);
        receiver.onNotifyMessageOpened(app, new NotificationMessage());
        assertEquals(0, sdk.getInt("badge_number", -1));
        for (String action : new String[] {"my_extra2", "other"}) {
            JPushInterface.setBadgeNumber(app, 5);
            // A matching action value and any other value must both reset the badge.
            receiver.onMultiActionClicked(app, new Intent().putExtra("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA", action));
            assertEquals(0, sdk.getInt("badge_number", -1));
        }
        JPushInterface.setBadgeNumber(app, 3);
        receiver.onNotifyMessageArrived(app, new NotificationMessage());
        assertEquals(0, sdk.getInt("badge_number", -1));
        // None of the notification events sends anything to the page.
        assertTrue(Page.replies().isEmpty());
    }
}
