/*
 * Tests the page jobs that scan for a device, connect to it by name on a service and write
 * characteristic the page gives, and then write, read and disconnect. A fresh page and a fresh
 * "Bed" device are built before each test. The connected helper scans first, since a connect by
 * name needs the device to have been seen, then connects and returns the first reply's "ble"
 * object. Replies are collected through Page as the bridge sends them, and some steps poll or read
 * the main message queue because work happens off the test thread.
 */
package com.jalveno.himit2.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;

import com.example.webviewlib.component.DeviceBleCompont;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalveno.himit2.support.GattDevice;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** The jobs on devices named by the page (DeviceBleCompont, DeviceBleUtil). */
@RunWith(RobolectricTestRunner.class)
public class DeviceBleTest {
    private X5WebViewActivity page;
    private GattDevice device;

    @Before
    public void setUp() {
        GattDevice.phoneReady();
        page = Page.open();
        device = GenericBleTest.device("Bed");
    }

    /**
     * Builds the "service" object that connectDeviceBle embeds in its request.
     */
    private static String service(String service, String write) {
        return "{\"serviceUUID\":\"" + service + "\",\"writeUUID\":\"" + write + "\"}";
    }

    private JsonObject scanned(GattDevice device, int rssi) {
        // The advertisement carries no name entry, so a reported name comes from the device
        // itself; an unnamed device gives no reply.
        device.advertise(rssi, new byte[] {2, 1, 6});
        List<JsonObject> replies = Page.replies();
        assertEquals(replies.toString(), 1, replies.size());
        return Page.detail(replies.get(0)).getAsJsonObject("ble");
    }

    /** Scans (seeing these and the device), then connects by name on the service and data characteristic. */
    private JsonObject connected(GattDevice... alsoSeen) {
        Page.send(page, "scanDeviceBle", "{}");
        for (GattDevice seen : alsoSeen) {
            scanned(seen, -50);
        }
        scanned(device, -50);
        String request = "{\"name\":\"" + device.device.getName() + "\",\"service\":"
                + service(GenericBleTest.SERVICE, GenericBleTest.DATA) + "}";
        // The connect answers nothing at once; the reply only comes after the device accepts the
        // link.
        assertEquals(0, Page.send(page, "connectDeviceBle", request).size());
        device.connect();
        return Page.detail(Page.replies().get(0)).getAsJsonObject("ble");
    }

    @Test
    public void scanDeviceBleListsNamedDevices() {
        assertEquals(0, Page.send(page, "scanDeviceBle", "{}").size());
        JsonObject ble = scanned(device, -61);
        assertEquals(device.address().replace(":", ""), ble.get("mac").getAsString());
        assertEquals("Bed", ble.get("name").getAsString());
        assertEquals(-61, ble.get("rssi").getAsInt());
        GenericBleTest.device(null).advertise(-40, new byte[] {2, 1, 6});
        assertEquals(0, Page.replies().size());
    }

    @Test
    public void stopScanDeviceBleAndTheScanPeriodStopTheScan() {
        Page.send(page, "scanDeviceBle", "{}");
        assertEquals(1, GattDevice.scanCallbacks().size());
        assertEquals(0, Page.send(page, "stopScanDeviceBle", "{}").size());
        assertEquals(0, GattDevice.scanCallbacks().size());

        // A second scan left alone is ended by its 30-second period without any stop job.
        Page.send(page, "scanDeviceBle", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, GattDevice.scanCallbacks().size());
    }

    @Test
    public void connectDeviceBleConnectsToTheNamedDevice() {
        GattDevice other = GenericBleTest.device("Sofa");
        JsonObject ble = connected(other);
        // The other scanned device was never connected, so it never got a gatt.
        assertNull(other.gatt);
        assertEquals(device.address().replace(":", ""), ble.get("mac").getAsString());
        assertEquals("Bed", ble.get("name").getAsString());
        assertTrue(ble.get("isOn").getAsBoolean());
        // The connect turns on notifications on the data characteristic by writing its descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device.config(GenericBleTest.DATA));
    }

    @Test
    public void aServiceTheDeviceLacksDropsTheConnection() {
        Page.send(page, "scanDeviceBle", "{}");
        scanned(device, -50);
        String missing = "0000abcd-0000-1000-8000-00805f9b34fb";
        Page.send(page, "connectDeviceBle", "{\"name\":\"Bed\",\"service\":" + service(missing, GenericBleTest.DATA) + "}");
        device.connect();
        assertEquals(0, Page.replies().size());
        // Without the named service the link is closed and the page gets no reply.
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void aCharacteristicTheDeviceLacksStillAnswersTheConnect() {
        Page.send(page, "scanDeviceBle", "{}");
        scanned(device, -50);
        String missing = "0000abcd-0000-1000-8000-00805f9b34fb";
        Page.send(page, "connectDeviceBle", "{\"name\":\"Bed\",\"service\":" + service(GenericBleTest.SERVICE, missing) + "}");
        device.connect();
        List<JsonObject> replies = Page.replies();
        assertEquals(1, replies.size());
        // A missing characteristic does not block the reply: the connect still reports isOn true.
        assertTrue(Page.detail(replies.get(0)).getAsJsonObject("ble").get("isOn").getAsBoolean());
    }

    @Test
    public void aFailedConnectionIsClosedAndTheDeviceCanBeConnectedAgain() {
        connected();
        BluetoothGatt failed = device.gatt;
        device.failConnection(133);
        Page.replies();
        assertTrue(shadowOf(failed).isClosed());
        String request = "{\"name\":\"Bed\",\"service\":" + service(GenericBleTest.SERVICE, GenericBleTest.DATA) + "}";
        Page.send(page, "connectDeviceBle", request);
        assertNotSame(failed, device.gatt);
        device.connect();
        assertTrue(Page.detail(Page.replies().get(0)).getAsJsonObject("ble").get("isOn").getAsBoolean());
    }

    @Test
    public void writeDeviceBledataWritesThePageBytes() throws InterruptedException {
        connected();
        assertEquals(0, Page.send(page, "writeDeviceBledata", "{\"data\":\"fa01c07f\"}").size());
        // The write happens off the test thread, so this polls up to 500 times 10 ms, about 5 s,
        // for it to arrive.
        for (int i = 0; i < 500 && device.last() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(GenericBleTest.DATA, device.last().uuid());
        assertArrayEquals(new byte[] {(byte) 0xfa, 0x01, (byte) 0xc0, 0x7f}, device.last().value());
    }

    @Test
    public void readDeviceBledataAnswersTheValueRead() {
        connected();
        // The value read is returned as UTF-8 text under "data".
        device.held = "temp=21.5;hum=40".getBytes(StandardCharsets.UTF_8);
        JsonObject ble = Page.detail(Page.reply(page, "readDeviceBledata", "{\"data\":\"00\"}")).getAsJsonObject("ble");
        assertEquals("temp=21.5;hum=40", ble.get("data").getAsString());
    }

    @Test
    public void disconnectDeviceBleDropsTheConnection() {
        connected();
        Page.send(page, "disconnectDeviceBle", "{}");
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void aDeviceSettingResultAnswersTheWriteThatAskedForIt() throws InterruptedException {
        connected();
        for (String result : new String[] {"1", "0"}) {
            // Clearing the writes makes last() null again, so each round waits for its own write
            // before the result arrives.
            device.writes.clear();
            Page.send(page, "writeDeviceBledata", "{\"data\":\"fa00\"}");
            for (int i = 0; i < 500 && device.last() == null; i++) {
                Thread.sleep(10);
            }
            device.notifyFrame(GenericBleTest.DATA, GattDevice.frame(
                    "{\"cmd\":\"device_set_res\",\"ts\":1,\"params\":{\"key1\":\"shake_v\",\"result\":\"" + result + "\"}}"));
            List<JsonObject> replies = Page.replies();
            assertEquals(replies.toString(), 1, replies.size());
            assertEquals("writeDeviceBledata", replies.get(0).get("type").getAsString());
            // A setting result of "1" answers the write with code 200 and "0" with code 401, both
            // with type writeDeviceBledata.
            assertEquals("1".equals(result) ? "200" : "401", Page.code(replies.get(0)));
        }
    }

    @Test
    public void messagesWhenOnlyTheConnectWasAskedForArePassedOver() {
        // As in an app just started, the device found by the Mlily scan: no DeviceBle request but the connect.
        ReflectionHelpers.setField(DeviceBleCompont.getInstance(), "jsonDataBean", null);
        String request = "{\"name\":\"Bed\",\"service\":" + service(GenericBleTest.SERVICE, GenericBleTest.DATA) + "}";
        // The first connect is sent while the package manager reports no LE feature, and it still
        // answers nothing at once.
        shadowOf(page.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(0, Page.send(page, "connectDeviceBle", request).size());
        GattDevice.phoneReady();
        Page.send(page, "scanMlilyBle", "{}");
        device.advertise(-50, new byte[] {2, 1, 6});
        Page.send(page, "connectDeviceBle", request);
        device.connect();
        // Only the connect reply arrives; the real_data frame after it is passed over.
        assertEquals(1, Page.replies().size());
        device.notifyFrame(GenericBleTest.DATA, GattDevice.frame("{\"cmd\":\"real_data\",\"ts\":1,\"params\":{\"hr\":\"60\"}}"));
        assertEquals(0, Page.replies().size());
    }

    @Test
    public void framedNotificationsAreParsedAndBadOnesDropped() {
        connected();
        StringBuilder curve = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            // A 100-value curve, 0,7,14,...,98,5,..., makes the frame longer than 260 bytes, so
            // the parser must join a long frame from its parts.
            curve.append(i == 0 ? "" : ",").append(i * 7 % 100);
        }
        String wrong = "{\"cmd\":\"real_data\",\"ts\":1,\"params\":{\"hr\":\"1\"}}";
        String json = "{\"cmd\":\"real_data\",\"ts\":1700000000,\"params\":{\"hr\":\"62\",\"curve\":\"" + curve + "\"}}";
        byte[] bad = GattDevice.frame(wrong);
        // Changing byte 3 damages the frame, so it is dropped. If it were parsed, its message
        // would be first in the queue, and the what and obj checks below would fail.
        bad[3]++;
        device.notifyFrame(GenericBleTest.DATA, bad);
        byte[] frame = GattDevice.frame(json);
        assertTrue(frame.length > 260);
        device.notifyFrame(GenericBleTest.DATA, frame);

        // No page hears a parsed frame (the component forwards real_data only while its latest request
        // is realBluetoothTimeData, which the bridge gives to Mlily), so the test reads what the parser
        // hands to the component's handler, first in the main queue: real_data is message 9.
        Message parsed = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        assertEquals(9, parsed.what);
        assertEquals(JsonParser.parseString(json), parsed.obj);
    }
}
