/*
 * Sends device and app queries through Page and compares each detail field with a value the test
 * set through Robolectric shadows or reads back from the platform itself. Some tests change state
 * shared by the whole run: Build fields, the font scale, the default Locale and the security
 * manager; the Locale and the security manager are put back in finally blocks. The permission
 * tests grant permissions on the application's shadow between requests and read the hasPermission
 * field; data "1" makes the app ask for missing permissions instead of answering. Other tests
 * check started intents, the process exit code and the back key's reply.
 */
package com.jalveno.himit2.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import cn.jpush.android.api.JPushInterface;

/** Device and app information, permissions, settings screen, exit and the back key. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Every detail field is compared as a string, so numbers are expected in their text form, such
     * as "37".
     */
    private static String field(JsonObject reply, String name) {
        return Page.detail(reply).get(name).getAsString();
    }

    @Test
    public void deviceAnswersThePhonesValues() {
        // Build fields are set before the activity opens; the model is made unique and compared
        // against Build.MODEL, so the reply must reflect what was set here.
        ShadowBuild.setModel("M-" + System.nanoTime());
        ShadowBuild.setBrand("brand-x");
        ShadowBuild.setProduct("prod-y");
        ShadowBuild.setManufacturer("maker-z");
        X5WebViewActivity web = Page.open();
        // The Android ID is set after opening but before the request; the reply reports it as
        // uuid.
        Settings.Secure.putString(web.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JsonObject reply = Page.reply(web, "device", "{}");
        assertEquals("200", Page.code(reply));
        assertEquals(Build.MODEL, field(reply, "model"));
        assertEquals("brand-x", field(reply, "brand"));
        assertEquals("prod-y", field(reply, "product"));
        assertEquals("android", field(reply, "platform"));
        assertEquals("maker-z", field(reply, "manufacturer"));
        // Serial, SDK level and JPush registration ID are compared with whatever the platform and
        // library return in this environment, not with fixed values.
        assertEquals(Build.SERIAL, field(reply, "serial"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), field(reply, "sdkVersion"));
        assertEquals("a1b2c3", field(reply, "uuid"));
        assertEquals(JPushInterface.getRegistrationID(web), field(reply, "registrationID"));
        assertEquals("1.0", field(reply, "versionName"));
        assertEquals("1", field(reply, "versionCode"));
        // The expected status bar height is the system dimen status_bar_height resolved to pixels.
        int statusBar = web.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(String.valueOf(web.getResources().getDimensionPixelSize(statusBar)), field(reply, "statusBarHeight"));
        // virtualBarHeight is expected as the real display height minus the display's usable
        // height; for example 1920 and 1800 give "120".
        DisplayMetrics real = new DisplayMetrics();
        web.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        assertEquals(String.valueOf(real.heightPixels - web.getWindowManager().getDefaultDisplay().getHeight()),
                field(reply, "virtualBarHeight"));
    }

    @Test
    public void fontSizeAnswersTheFontScale() {
        // A font scale of 1.3f is expected back as the text "1.3".
        RuntimeEnvironment.setFontScale(1.3f);
        assertEquals("1.3", field(Page.reply(Page.open(), "fontSize", "{}"), "fontSize"));
    }

    @Test
    public void electricQuantityAnswersTheBatteryLevel() {
        X5WebViewActivity web = Page.open();
        // The battery capacity is set on the BatteryManager shadow after opening, so the reply
        // reads it at request time.
        shadowOf((BatteryManager) web.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 37);
        assertEquals("37", field(Page.reply(web, "electricQuantity", "{}"), "electricQuantity"));
    }

    @Test
    public void appVersionsAnswersThePackagesVersion() throws Exception {
        X5WebViewActivity web = Page.open();
        // Edits the package's installed PackageInfo in place, so the app's own lookup sees 3.4.5
        // and 345.
        PackageInfo info = shadowOf(web.getPackageManager()).getInternalMutablePackageInfo(web.getPackageName());
        info.versionName = "3.4.5";
        info.versionCode = 345;
        JsonObject reply = Page.reply(web, "appVersions", "{}");
        assertEquals("3.4.5", field(reply, "versionName"));
        assertEquals("345", field(reply, "versionCode"));
    }

    @Test
    public void i18nAnswersTheLanguage() {
        Locale before = Locale.getDefault();
        try {
            // With fr_CA the reply carries only the language, "fr"; the default Locale is shared
            // by the JVM, hence the restore in finally.
            Locale.setDefault(new Locale("fr", "CA"));
            assertEquals("fr", field(Page.reply(Page.open(), "i18n", "{}"), "language"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void openSettingsOpensThisAppsDetails() {
        X5WebViewActivity web = Page.open();
        // openSettings answers nothing and starts the app details screen for a "package:" URI
        // naming this app.
        assertTrue(Page.send(web, "openSettings", "{}").isEmpty());
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + web.getPackageName(), intent.getDataString());
    }

    @Test
    public void exitAppEndsTheProcess() {
        X5WebViewActivity web = Page.open();
        SecurityManager before = System.getSecurityManager();
        // The replacement security manager throws from checkExit, so System.exit becomes a
        // SecurityException carrying the status; checkPermission allows everything else, including
        // putting the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Page.send(web, "exitApp", "{}");
            // Reached only if exitApp returns without trying to exit.
            fail("exitApp did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    /**
     * Sends a permission query with the given data and returns its hasPermission field; any data
     * other than "1" only checks.
     */
    private static boolean hasPermission(X5WebViewActivity web, String type, String data) {
        JsonObject reply = Page.reply(web, type, "{\"data\":\"" + data + "\"}");
        return Page.detail(reply).get("hasPermission").getAsBoolean();
    }

    @Test
    public void cameraPermissionsAnswersWhetherGranted() {
        X5WebViewActivity web = Page.open();
        // With nothing granted the camera query answers false; once CAMERA is granted it answers
        // true.
        assertFalse(hasPermission(web, "getCameraPermissions", "0"));
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(hasPermission(web, "getCameraPermissions", ""));
    }

    @Test
    public void albumPermissionsAnswersWhetherAllGranted() {
        X5WebViewActivity web = Page.open();
        // The album answer is true only when both READ_ and WRITE_EXTERNAL_STORAGE are granted;
        // one alone gives false.
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(hasPermission(web, "getAlbumPermissions", "2"));
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(hasPermission(web, "getAlbumPermissions", "2"));
    }

    @Test
    public void locationPermissionsAnswersWhetherAllGranted() {
        X5WebViewActivity web = Page.open();
        // The location answer needs both fine and coarse location; coarse alone gives false.
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(hasPermission(web, "getLocationPermissions", "0"));
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(hasPermission(web, "getLocationPermissions", "0"));
    }

    /** Data "1": asks for what is missing (no reply), answers true when all are granted. */
    @Test
    public void permissionsWithDataOneAskWhenNotGranted() {
        // Each row holds the request type, the expected request code and the permissions in the
        // order the app must ask for them.
        String[][] cases = {
                {"getCameraPermissions", "10001", Manifest.permission.CAMERA},
                {"getAlbumPermissions", "10002", Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                {"getLocationPermissions", "10003", Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}};
        X5WebViewActivity web = Page.open();
        for (String[] c : cases) {
            String[] perms = Arrays.copyOfRange(c, 2, c.length);
            // With nothing granted, data "1" gives no reply and instead raises a permission
            // request with that code and those permissions.
            assertTrue(Page.send(web, c[0], "{\"data\":\"1\"}").isEmpty());
            ShadowActivity.PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
            assertEquals(Integer.parseInt(c[1]), asked.requestCode);
            assertEquals(Arrays.asList(perms), Arrays.asList(asked.requestedPermissions));
            shadowOf(web.getApplication()).grantPermissions(perms);
            // After granting, the same data "1" answers true.
            assertTrue(c[0], hasPermission(web, c[0], "1"));
        }
    }

    @Test
    public void backKeyAnswersThePageOnceItAsked() {
        X5WebViewActivity web = Page.open();
        // receiveIsAndroidBack answers nothing at once; the back key afterwards sends one reply,
        // named on_receiveIsAndroidBack, with isAndroidBack "1".
        assertTrue(Page.send(web, "receiveIsAndroidBack", "{}").isEmpty());
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        List<JsonObject> replies = Page.replies();
        assertEquals(1, replies.size());
        JsonObject reply = replies.get(0);
        assertEquals("on_receiveIsAndroidBack", reply.get("methodName").getAsString());
        assertEquals("1", field(reply, "isAndroidBack"));
        // The back key is handed to the page, so the activity stays open.
        assertFalse(web.isFinishing());
    }
}
