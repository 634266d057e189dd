/*
 * Checks the replies the page gets after subscribing to network, becameState and keyboardState.
 * Each test builds a screen, subscribes with Page.send, which returns no immediate reply, then
 * changes connectivity, the lifecycle or the display height and reads what followed through
 * Page.replies. Because only() demands exactly one reply after each change, the tests depend on
 * each Page.replies call returning only what arrived since the previous call.
 */
package com.jalveno.himit2.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.example.webviewlib.ui.broadcast.NetBroadcastReceiver;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;
import com.jalveno.himit2.support.RecordingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** Answers the page gets later: network changes, going to the background and back, the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class StateJobsTest {

    private static ActivityController<X5WebViewActivity> screen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), X5WebViewActivity.class)
                .putExtra("url", "file:///android_asset/index.html");
        // SCRIPTS is static, so it is cleared here before each screen is built; otherwise what an
        // earlier test or screen recorded would carry over into this one.
        RecordingWebView.SCRIPTS.clear();
        return Robolectric.buildActivity(X5WebViewActivity.class, intent).setup();
    }

    private static String only(String field) {
        List<JsonObject> replies = Page.replies();
        // Requiring exactly one reply makes a change that answered twice, or not at all, fail here
        // instead of passing on a stale entry.
        assertEquals(1, replies.size());
        return Page.detail(replies.get(0)).get(field).getAsString();
    }

    private static void connectivity(int type, NetworkInfo.State state) {
        // The DetailedState follows state: CONNECTED maps to CONNECTED and anything else to
        // DISCONNECTED.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    private static long netReceivers() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        return app.getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof NetBroadcastReceiver).count();
    }

    @Test
    public void networkAnswersEachConnectivityChange() {
        ActivityController<X5WebViewActivity> screen = screen();
        assertTrue(Page.send(screen.get(), "network", "{}").isEmpty());
        // A second subscription must not register a second receiver, so the count below stays at
        // 1.
        Page.send(screen.get(), "network", "{}");
        assertEquals(1, netReceivers());
        connectivity(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // The network value encodes the connection: connected Wi-Fi gives "2", connected mobile
        // "1", and disconnected Wi-Fi "0".
        assertEquals("2", only("network"));
        connectivity(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertEquals("1", only("network"));
        connectivity(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals("0", only("network"));
        // Destroying the screen must unregister the receiver, so the count drops back to 0.
        screen.pause().stop().destroy();
        assertEquals(0, netReceivers());
    }

    @Test
    public void becameStateAnswersBackgroundAndForeground() {
        ActivityController<X5WebViewActivity> screen = screen();
        android.webkit.WebView view = (android.webkit.WebView) screen.get().mWebView.getView();
        assertTrue(Page.send(screen.get(), "becameState", "{}").isEmpty());
        screen.pause().stop();
        assertEquals("0", only("becameState"));
        // The reload count is taken only after going to the background, so the check below
        // isolates the one reload that coming back to the foreground causes.
        int reloads = shadowOf(view).getReloadInvocations();
        screen.restart().start().resume();
        assertEquals("1", only("becameState"));
        assertEquals(reloads + 1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void becameStateIsNotSentToAClosedScreen() {
        ActivityController<X5WebViewActivity> closed = screen();
        Page.send(closed.get(), "becameState", "{}");
        closed.pause().stop().destroy();
        // Discards what the closed screen produced while stopping, so the emptiness check below
        // sees only what happens once a new screen opens.
        Page.replies();
        // The new screen must not revive the destroyed screen's becameState subscription.
        screen();
        assertTrue(Page.replies().isEmpty());
    }

    /** Resizes the window as the soft keyboard does, then lets the layout run. */
    private static void visibleHeight(X5WebViewActivity web, int height) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        View decor = web.getWindow().getDecorView();
        decor.requestLayout();
    }

    @Test
    public void keyboardStateAnswersTheKeyboardsHeightAndState() {
        X5WebViewActivity web = screen().get();
        int full = ShadowDisplay.getDefaultDisplay().getHeight();
        assertTrue(Page.send(web, "keyboardState", "{}").isEmpty());
        // Shrinking the display by 260 counts as the keyboard appearing: one reply with
        // softKeyboardHeight 260 and displayState true.
        visibleHeight(web, full - 260);
        JsonObject shown = Page.detail(Page.replies().get(0));
        assertEquals("260", shown.get("softKeyboardHeight").getAsString());
        assertTrue(shown.get("displayState").getAsBoolean());
        visibleHeight(web, full - 100);
        // Going from 260 to 100 below full height produces no reply at all.
        assertTrue(Page.replies().isEmpty());
        visibleHeight(web, full);
        JsonObject hidden = Page.detail(Page.replies().get(0));
        // Back at full height, the keyboard is reported hidden, and the reply still carries the
        // last shown height of 260 rather than 0.
        assertEquals("260", hidden.get("softKeyboardHeight").getAsString());
        assertEquals(false, hidden.get("displayState").getAsBoolean());
    }
}
