/*
 * Drives the web screen's scan requests under Robolectric, from the page's request to its single
 * reply. A test sends "scan" through Page, checks that the web screen started
 * CustomCaptureActivity for a result with the request in its extras, then builds that capture
 * screen from the same intent. It acts on the capture screen (a decoded barcode, a back press),
 * hands the screen's result back to the web screen, and reads the one on_scan reply. A back camera
 * is registered before each test, and any capture screen a test built is torn down after it. Other
 * tests cover the camera permission request, stopScan and resumeScanning acting on the open
 * screen's camera, and scanToast.
 */
package com.jalveno.himit2.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.example.webviewlib.R;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.ui.activity.CustomCaptureActivity;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalveno.himit2.support.Page;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The scan body every test sends; the started intent must carry it, wrapped by Page.request,
     * under Constants.JSONDATABEAN.
     */
    private static final String REQUEST = "{\"prompt\":\"scan the label\"}";
    /**
     * Set only by openCaptureScreen, so it stays null in tests that never open the capture screen
     * and closeCaptureScreen then has nothing to tear down.
     */
    private ActivityController<CustomCaptureActivity> capture;

    /** The phone's back camera, which the capture screen opens. */
    @Before
    public void addCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera id 0; the camera checks in the stopScan and resumeScanning tests
        // read this camera through the capture screen's BarcodeView.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void closeCaptureScreen() {
        if (capture != null) {
            // setup() left the screen resumed, so the lifecycle is walked back in order: pause,
            // then stop, then destroy.
            capture.pause().stop().destroy();
        }
    }

    /** Asks for a scan with the camera permission and opens the capture screen the app started. */
    private IntentForResult openCaptureScreen(X5WebViewActivity web) {
        // Granted before the request, so the web screen goes straight to the capture screen
        // instead of the permission screen that scanWithoutCameraPermissionAsksForIt expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An empty list means the page gets no immediate answer: the reply has to wait for the
        // capture screen's result.
        assertTrue(Page.send(web, "scan", REQUEST).isEmpty());
        // Taking the started intent removes it from the shadow's queue, so later checks see only
        // what was started after it.
        IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(CustomCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Page.request("scan", REQUEST), started.intent.getStringExtra(Constants.JSONDATABEAN));
        // Built from the very intent the web screen started, so the capture screen reads the same
        // request extras.
        capture = Robolectric.buildActivity(CustomCaptureActivity.class, started.intent).setup();
        return started;
    }

    /** Hands the capture screen's result back to the web screen and returns the page's one reply. */
    private JsonObject finish(X5WebViewActivity web, IntentForResult started) {
        ShadowActivity screen = shadowOf(capture.get());
        // The capture screen must have called finish() before its result means anything.
        assertTrue(capture.get().isFinishing());
        // Delivers the result as the platform would, through onActivityResult, matched to the
        // original request by its intent.
        shadowOf(web).receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
        List<JsonObject> replies = Page.replies();
        assertEquals(1, replies.size());
        assertEquals("on_scan", replies.get(0).get("methodName").getAsString());
        return replies.get(0);
    }

    private BarcodeView barcodeView() {
        return ((DecoratedBarcodeView) capture.get().findViewById(R.id.barcode_scanner)).getBarcodeView();
    }

    @Test
    public void scanAnswersTheDecodedText() {
        X5WebViewActivity web = Page.open();
        IntentForResult started = openCaptureScreen(web);
        // nanoTime makes the text differ on each run, so the reply must carry what was scanned and
        // not a fixed value.
        String text = "label-" + System.nanoTime();

        // Calls the capture screen's barcode callback directly with a QR result and no raw bytes,
        // instead of decoding a camera frame.
        capture.get().barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));

        assertEquals(Constants.SCANSUCCESS, shadowOf(capture.get()).getResultCode());
        JsonObject reply = finish(web, started);
        assertEquals("enter", Page.replyType(reply));
        assertEquals("200", Page.code(reply));
        assertEquals(text, Page.detail(reply).get("scanData").getAsString());
    }

    @Test
    public void leavingTheCaptureScreenAnswersCancel() {
        X5WebViewActivity web = Page.open();
        IntentForResult started = openCaptureScreen(web);

        capture.get().onBackPressed();

        // A back press must set the cancel result code; finish() then turns it into a "cancel"
        // reply with no scanData.
        assertEquals(Constants.SCANCANCEL, shadowOf(capture.get()).getResultCode());
        JsonObject reply = finish(web, started);
        assertEquals("cancel", Page.replyType(reply));
        assertNull(Page.detail(reply).get("scanData"));
    }

    @Test
    public void scanWithoutCameraPermissionAsksForIt() {
        X5WebViewActivity web = Page.open();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        assertTrue(Page.send(web, "scan", REQUEST).isEmpty());

        // Robolectric carries out requestPermissions by starting an ACTION_REQUEST_PERMISSIONS
        // activity for a result.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(web).getNextStartedActivityForResult().intent.getAction());
        // Nothing else was started, so the capture screen was not opened without the permission.
        assertNull(shadowOf(web).getNextStartedActivityForResult());
        ShadowActivity.PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
    }

    @Test
    public void stopScanPausesTheCaptureScreen() {
        X5WebViewActivity web = Page.open();
        openCaptureScreen(web);
        assertNotNull(barcodeView().getCameraInstance());

        assertTrue(Page.send(web, "stopScan", "{}").isEmpty());

        // The camera is released on the capture screen even though stopScan was sent to the web
        // screen.
        assertNull(barcodeView().getCameraInstance());
    }

    @Test
    public void resumeScanningResumesTheCaptureScreen() {
        X5WebViewActivity web = Page.open();
        openCaptureScreen(web);
        // The scan is stopped first, so a camera present afterwards shows that resumeScanning
        // reopened it.
        Page.send(web, "stopScan", "{}");

        assertTrue(Page.send(web, "resumeScanning", "{}").isEmpty());

        assertNotNull(barcodeView().getCameraInstance());
    }

    @Test
    public void scanToastShowsTheContent() {
        X5WebViewActivity web = Page.open();
        String content = "scanned " + System.nanoTime();

        // The content is put into the JSON unescaped; it holds only letters, digits and a space,
        // so it needs no escaping.
        assertTrue(Page.send(web, "scanToast", "{\"content\":\"" + content + "\"}").isEmpty());

        // The toast uses a custom layout, so the text is read from its tv_toast view and not from
        // the toast's own text.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast);
        assertEquals(content, text.getText().toString());
    }
}
