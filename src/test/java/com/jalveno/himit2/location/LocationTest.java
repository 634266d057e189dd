/*
 * Tests the web screen's location requests against Robolectric's shadow LocationManager. Before
 * each test the web screen is opened and the shadow of its own location manager is kept. Helpers
 * switch the GPS and network providers, plant a last known fix with random coordinates, and grant
 * permissions. Replies are checked for code, type and the fix's coordinates, and turning GPS off
 * must show a toast and open the location settings screen. Permission prompts are answered by
 * delivering a permission result intent back to the web screen, as the platform would.
 */
package com.jalveno.himit2.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The order matters: the permission names the app requests are compared against this array
     * with assertArrayEquals.
     */
    private static final String[] BOTH = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    /**
     * Left unseeded, so each run plants different coordinates and a reply can only match by
     * carrying the planted fix.
     */
    private final Random random = new Random();
    private X5WebViewActivity web;
    private ShadowLocationManager locations;

    @Before
    public void open() {
        web = Page.open();
        // The shadow of the web screen's own location manager, so providers and fixes set here are
        // the ones the app reads.
        locations = shadowOf((LocationManager) web.getSystemService(Context.LOCATION_SERVICE));
    }

    private void providers(boolean gps, boolean network) {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    private Location fix(String provider) {
        Location fix = new Location(provider);
        // nextDouble() is in [0, 1), so latitude falls in [-80, 80) and longitude in [-170, 170);
        // for example 0.5 gives 0 for both.
        fix.setLatitude(-80 + 160 * random.nextDouble());
        fix.setLongitude(-170 + 340 * random.nextDouble());
        fix.setTime(System.currentTimeMillis());
        // Planted only for the given provider; a provider that never had a fix planted has no last
        // known location.
        locations.setLastKnownLocation(provider, fix);
        return fix;
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void assertFix(Location fix, JsonObject reply) {
        assertEquals("200", Page.code(reply));
        assertEquals("enter", Page.replyType(reply));
        // Compared as String.valueOf of the double, so the reply must carry the exact value, for
        // example "12.5" for 12.5.
        assertEquals(String.valueOf(fix.getLatitude()), Page.detail(reply).get("latitude").getAsString());
        assertEquals(String.valueOf(fix.getLongitude()), Page.detail(reply).get("longitude").getAsString());
        assertTrue(Page.detail(reply).get("hasPermission").getAsBoolean());
    }

    private static String errorMsg(JsonObject reply) {
        // errorMsg sits under nativeJsonData, not under the detail object that Page.detail reads.
        return reply.getAsJsonObject("nativeJsonData").get("errorMsg").getAsString();
    }

    private void assertLocationSettingsOpened() {
        // The toast text must match this exact string.
        assertEquals("请打开Gps!", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(web).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void locationAnswersThePlatformsLastFix() {
        grant(BOTH);
        providers(true, false);
        Location fix = fix(LocationManager.GPS_PROVIDER);
        assertFix(fix, Page.reply(web, "location", "{}"));
        // With GPS on, no settings screen or other activity may be started.
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    /** The user answers the permission screen the app started, as the platform hands the answer back. */
    private void answerPermissionRequest(int result) {
        // The permission screen that requestPermissions started; the app must have asked for both
        // names in BOTH order.
        ShadowActivity.IntentForResult asked = shadowOf(web).getNextStartedActivityForResult();
        assertArrayEquals(BOTH, asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", BOTH)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result});
        // RESULT_OK with names and results is the shape Robolectric turns into
        // onRequestPermissionsResult on the web screen.
        shadowOf(web).receiveResult(asked.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void locationAsksForThePermissionAndHonoursTheAnswer() {
        // Denied first, so the first location request must ask instead of answering straight away.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BOTH);
        providers(true, false);
        Location fix = fix(LocationManager.GPS_PROVIDER);

        assertTrue(Page.send(web, "location", "{}").isEmpty());
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // The denied answer produces the first reply: a cancel whose hasPermission is false.
        JsonObject reply = Page.replies().get(0);
        assertEquals("cancel", Page.replyType(reply));
        assertFalse(Page.detail(reply).get("hasPermission").getAsBoolean());

        assertTrue(Page.send(web, "location", "{}").isEmpty());
        // Granted before the answer is delivered, so any later permission check by the app agrees
        // with the granted answer.
        grant(BOTH);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        List<JsonObject> replies = Page.replies();
        // Exactly one reply, so the earlier cancelled request is not answered a second time.
        assertEquals(1, replies.size());
        assertFix(fix, replies.get(0));
    }

    @Test
    public void locationWithoutAFixCancelsWithTheCodesMessage() {
        grant(BOTH);
        providers(true, false);
        // GPS is on but no fix was planted, so the reply is a cancel carrying this specific
        // message.
        JsonObject reply = Page.reply(web, "location", "{}");
        assertEquals("cancel", Page.replyType(reply));
        assertEquals("未获取到定位信息", errorMsg(reply));

        providers(false, false);
        // With both providers off the message is only required to be non-empty, and the settings
        // screen must also open.
        reply = Page.reply(web, "location", "{}");
        assertEquals("cancel", Page.replyType(reply));
        assertFalse(errorMsg(reply).isEmpty());
        assertLocationSettingsOpened();
    }

    @Test
    public void locationWithGpsOffOpensSettingsAndStillAnswersTheNetworkFix() {
        grant(BOTH);
        providers(false, true);
        Location fix = fix(LocationManager.NETWORK_PROVIDER);
        // The network fix is still answered while GPS is off; the toast and settings screen come
        // on top of the reply.
        assertFix(fix, Page.reply(web, "location", "{}"));
        assertLocationSettingsOpened();
    }

    @Test
    public void locationPrefersTheNetworkFixWhenBothProvidersAreOn() {
        grant(BOTH);
        providers(true, true);
        // The GPS fix is planted too but must not be the one answered; each call draws new random
        // coordinates, so the two fixes differ.
        fix(LocationManager.GPS_PROVIDER);
        assertFix(fix(LocationManager.NETWORK_PROVIDER), Page.reply(web, "location", "{}"));
    }

    @Test
    public void getLocationEnableAnswersTheGpsState() {
        // No permission is granted in this test, and the reply is still 200 with GPS reported on.
        providers(true, false);
        JsonObject reply = Page.reply(web, "getLocationEnable", "{}");
        assertEquals("200", Page.code(reply));
        assertTrue(Page.detail(reply).get("on").getAsBoolean());
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void getLocationEnableWithGpsOffAnswersOffAndOpensSettings() {
        // The network provider is on, yet "on" is false: only the GPS provider counts here.
        providers(false, true);
        assertFalse(Page.detail(Page.reply(web, "getLocationEnable", "{}")).get("on").getAsBoolean());
        assertLocationSettingsOpened();
    }

    @Test
    public void checkLocationPermissionAnswersWhenBothAreGranted() {
        grant(BOTH);
        JsonObject reply = Page.reply(web, "checkLocationPermission", "{}");
        assertEquals("200", Page.code(reply));
        assertTrue(Page.detail(reply).get("hasPermission").getAsBoolean());
    }

    @Test
    public void checkLocationPermissionAsksForBothWhenOneIsMissing() {
        // Fine location is already granted; the app must still ask for both names, under request
        // code 10003.
        grant(ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
        assertTrue(Page.send(web, "checkLocationPermission", "{}").isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
        assertEquals(10003, asked.requestCode);
        assertArrayEquals(BOTH, asked.requestedPermissions);
    }
}
