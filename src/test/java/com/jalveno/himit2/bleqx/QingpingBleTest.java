/*
 * Tests the Qingping jobs the page sends through the bridge, against a simulated phone and BLE
 * peripheral: Page.send posts a job with its JSON and returns the replies given at once,
 * Page.replies collects those given later, and GattDevice plays the device's advertisements,
 * connection and notifications. Each test first readies the phone and opens a fresh page. The
 * connected helper then runs scan, advertise and connect in that order, so later steps start from
 * a device with notifications on. Time-outs and queued writes are driven by idling the main
 * Looper.
 */
package com.jalveno.himit2.bleqx;

import static com.jalveno.himit2.support.GattDevice.ad;
import static com.jalveno.himit2.support.GattDevice.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.GattDevice;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Qingping jobs (issue 9): scanQPBle, stopScanQPBle, connectQPBle, disconnectQPBle, setQPWIFI, getQPWIFI. */
@RunWith(RobolectricTestRunner.class)
public class QingpingBleTest {
    /**
     * The advertised service; the two WRITE/NOTIFY pairs below are the characteristics the jobs
     * use: credentials go to WRITE, two further packets to BASE_WRITE, and answers come on NOTIFY.
     */
    static final String SERVICE = "22210000-554a-4546-5542-46534450464d";
    static final String WRITE = "0000000d-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY = "0000000e-0000-1000-8000-00805f9b34fb";
    static final String BASE_WRITE = "00000001-0000-1000-8000-00805f9b34fb";
    static final String BASE_NOTIFY = "00000002-0000-1000-8000-00805f9b34fb";
    /**
     * The two bytes put ahead of the service data; an advertisement carrying other bytes there is
     * skipped by the scan.
     */
    static final byte[] QP_UUID = {(byte) 0xcd, (byte) 0xfd};

    private X5WebViewActivity web;

    @Before
    public void setUp() {
        GattDevice.phoneReady();
        web = Page.open();
    }

    /**
     * The device's own name is what replies report as "name", while advertisements only carry
     * "Qingping", so a device named otherwise is skipped even with matching service data.
     */
    private static GattDevice qingping(String address) {
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        return new GattDevice(address, "Qingping Air Monitor Lite", SERVICE)
                .characteristic(WRITE, write).characteristic(NOTIFY, notify)
                .characteristic(BASE_WRITE, write).characteristic(BASE_NOTIFY, notify);
    }

    /** Service data: byte 1 the product, bytes 2..7 the MAC reversed, readings little-endian. */
    private static byte[] serviceData(byte[] uuid, int product, String mac, int temp, int humi, int pm25, int pm10, int co2) {
        // A 24-byte payload. For mac "582D3410A0B7", bytes 2..7 become B7 A0 10 34 2D 58. Each
        // reading takes two bytes, low byte first: temp 253 gives d[10]=0xFD and d[11]=0x00, and
        // co2 1612 (0x064C) gives d[22]=0x4C and d[23]=0x06. Bytes 8, 9, 14, 15, 20 and 21 stay
        // zero, and values above 16 bits lose their high bits.
        byte[] d = new byte[24];
        d[0] = (byte) 0x88;
        d[1] = (byte) product;
        byte[] m = hex(mac);
        for (int i = 0; i < 6; i++) {
            d[2 + i] = m[5 - i];
        }
        int[][] fields = {{10, temp}, {12, humi}, {16, pm25}, {18, pm10}, {22, co2}};
        for (int[] f : fields) {
            d[f[0]] = (byte) f[1];
            d[f[0] + 1] = (byte) (f[1] >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first two uuid bytes are taken, then the 24 data bytes, so the advertising
        // structure of type 0x16 holds 26 bytes.
        out.write(uuid, 0, 2);
        out.write(d, 0, d.length);
        return ad(0x16, out.toByteArray());
    }

    private static JsonObject ble(JsonObject reply) {
        return Page.detail(reply).getAsJsonObject("ble");
    }

    /**
     * Fails with the replies listed unless there is exactly one, which also proves no stray extra
     * reply was sent.
     */
    private static JsonObject only(List<JsonObject> replies) {
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    /** Scans, lets the device advertise, connects to it and returns it with notifications on. */
    private GattDevice connected(String address) {
        assertTrue(Page.send(web, "scanQPBle", "{}").isEmpty());
        GattDevice device = qingping(address);
        // Product 0x0e is one the scan accepts, as is 0x24; the readings are arbitrary.
        device.advertise(-50, GattDevice.name("Qingping"), serviceData(QP_UUID, 0x0e, "A1B2C3D4E5F6", 1, 2, 3, 4, 5));
        // Drains the scan's reply, so the connect reply is the only one left to check.
        Page.replies();
        String mac = address.replace(":", "");
        assertTrue(Page.send(web, "connectQPBle", "{\"mac\":\"" + mac + "\"}").isEmpty());
        device.connect();
        JsonObject reply = only(Page.replies());
        // The page names the device by its address with the colons removed, and the reply echoes
        // that form.
        assertEquals(mac, ble(reply).get("mac").getAsString());
        assertEquals("Qingping Air Monitor Lite", ble(reply).get("name").getAsString());
        return device;
    }

    @Test
    public void scanAnswersTheFirstQingpingAdvertisementDecodedAndStops() {
        assertTrue(Page.send(web, "scanQPBle", "{}").isEmpty());
        GattDevice device = qingping("58:2D:34:10:20:31");
        int temp = 253, humi = 487, pm25 = 35, pm10 = 48, co2 = 1612;
        assertEquals(1, device.advertise(-61, GattDevice.name("Qingping"),
                serviceData(QP_UUID, 0x24, "582D3410A0B7", temp, humi, pm25, pm10, co2)));
        JsonObject reply = only(Page.replies());
        assertEquals("on_scanQPBle", reply.get("methodName").getAsString());
        assertEquals("200", Page.code(reply));
        JsonObject ble = ble(reply);
        // "wifimac" is the device address without colons, while "mac" is read back from the
        // reversed bytes of the service data.
        assertEquals("582D34102031", ble.get("wifimac").getAsString());
        assertEquals("582D3410A0B7", ble.get("mac").getAsString());
        assertEquals("Qingping Air Monitor Lite", ble.get("name").getAsString());
        assertEquals(-61, ble.get("rssi").getAsInt());
        // Temperature and humidity come back in tenths, so 253 reads as 25.3; compareTo ignores
        // scale, so 25.3 and 25.30 both pass.
        assertEquals(0, BigDecimal.valueOf(temp, 1).compareTo(ble.get("temp").getAsBigDecimal()));
        assertEquals(0, BigDecimal.valueOf(humi, 1).compareTo(ble.get("humi").getAsBigDecimal()));
        assertEquals(String.valueOf(pm25), ble.get("pm25").getAsString());
        // PM10 is reported under the key "pm100".
        assertEquals(String.valueOf(pm10), ble.get("pm100").getAsString());
        assertEquals(String.valueOf(co2), ble.get("co2").getAsString());
        // the scan stopped: a later advertisement reaches no one
        assertTrue(GattDevice.scanCallbacks().isEmpty());
    }

    @Test
    public void advertisementsThatAreNotQingpingsAreSkippedAndTheScanGoesOn() {
        assertTrue(Page.send(web, "scanQPBle", "{}").isEmpty());
        GattDevice other = new GattDevice("11:22:33:44:55:66", "Mi Temperature", SERVICE);
        other.advertise(-40, serviceData(QP_UUID, 0x24, "112233445566", 200, 300, 1, 2, 3));
        GattDevice otherProduct = qingping("11:22:33:44:55:67");
        otherProduct.advertise(-40, serviceData(QP_UUID, 0x0c, "112233445567", 200, 300, 1, 2, 3));
        GattDevice otherService = qingping("11:22:33:44:55:68");
        otherService.advertise(-40, serviceData(new byte[]{(byte) 0x95, (byte) 0xfe}, 0x24, "112233445568", 200, 300, 1, 2, 3));
        assertTrue(Page.replies().isEmpty());
        assertFalse(GattDevice.scanCallbacks().isEmpty());
        GattDevice real = qingping("11:22:33:44:55:69");
        real.advertise(-40, serviceData(QP_UUID, 0x0e, "112233445569", 200, 300, 1, 2, 3));
        assertEquals("112233445569", ble(only(Page.replies())).get("wifimac").getAsString());
    }

    @Test
    public void stopScanStopsTheScan() {
        assertTrue(Page.send(web, "scanQPBle", "{}").isEmpty());
        assertFalse(GattDevice.scanCallbacks().isEmpty());
        assertTrue(Page.send(web, "stopScanQPBle", "{}").isEmpty());
        assertTrue(GattDevice.scanCallbacks().isEmpty());
    }

    @Test
    public void connectAnswersOnceServicesAreFoundWithNotificationsWritten() {
        GattDevice device = connected("58:2D:34:10:21:01");
        // both read-side characteristics had their notification descriptor written to the device
        assertEquals(2, device.descriptorWrites.size());
        for (GattDevice.Write write : device.descriptorWrites) {
            assertTrue(write.uuid().equals(NOTIFY) || write.uuid().equals(BASE_NOTIFY));
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, write.value());
        }
    }

    @Test
    public void disconnectDropsTheConnection() {
        GattDevice device = connected("58:2D:34:10:21:02");
        assertTrue(Page.send(web, "disconnectQPBle", "{}").isEmpty());
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void aFailedConnectionIsClosedAndTheDeviceCanBeConnectedAgain() {
        GattDevice device = connected("58:2D:34:10:21:06");
        BluetoothGatt failed = device.gatt;
        // Drops the link with status 133; the drain swallows whatever reply that causes. A new
        // connect must then open a fresh BluetoothGatt instead of reusing the closed one.
        device.failConnection(133);
        Page.replies();
        assertTrue(shadowOf(failed).isClosed());
        assertTrue(Page.send(web, "connectQPBle", "{\"mac\":\"582D34102106\"}").isEmpty());
        assertNotSame(failed, device.gatt);
        device.connect();
        assertEquals("582D34102106", ble(only(Page.replies())).get("mac").getAsString());
    }

    @Test
    public void wifiListAfterACompletedSetupAnswersNothing() {
        GattDevice device = connected("58:2D:34:10:21:07");
        Page.send(web, "setQPWIFI", "{\"ssid\":\"Lab\",\"pwd\":\"12345678\"}");
        // The credential packets are sent from main-Looper tasks, so the Looper must be idled
        // before the device can answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Completes the setup before asking for the list; the send itself must then answer nothing
        // at once.
        device.notify(NOTIFY, hex("020101"));
        assertTrue(ble(only(Page.replies())).get("status").getAsBoolean());
        assertTrue(Page.send(web, "getQPWIFI", "{}").isEmpty());
    }

    @Test
    public void setWifiSendsTheCredentialsAndAnswersTheDevicesSuccess() {
        GattDevice device = connected("58:2D:34:10:21:03");
        String ssid = "Home Network 5G-Ext", pwd = "s3cret pass!";
        assertTrue(Page.send(web, "setQPWIFI", "{\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\"}").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<byte[]> base = device.writesTo(BASE_WRITE);
        assertEquals(2, base.size());
        assertEquals(0x11, base.get(0)[0]);
        assertEquals(0x01, base.get(0)[1]);
        assertEquals(0x02, base.get(1)[1]);
        // The stream is one length byte counting the 0x01 after it plus the text, then 0x01, then
        // the quoted UTF-8 text. Here the text is 19 + 12 + 5 quote and comma bytes = 36, so the
        // first byte is 37 and 38 bytes are spread over packets of at most 20.
        byte[] text = ("\"" + ssid + "\",\"" + pwd + "\"").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(text.length + 1);
        expected.write(0x01);
        expected.write(text, 0, text.length);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] packet : device.writesTo(WRITE)) {
            assertTrue(packet.length <= 20);
            received.write(packet, 0, packet.length);
        }
        assertArrayEquals(expected.toByteArray(), received.toByteArray());
        assertTrue(Page.replies().isEmpty());
        // The device's success notification is the only thing that answers; the mac in the reply
        // is the address without colons.
        device.notify(NOTIFY, hex("04ff0100"));
        JsonObject ble = ble(only(Page.replies()));
        assertTrue(ble.get("status").getAsBoolean());
        assertEquals("582D34102103", ble.get("mac").getAsString());
        // the success cancelled the time-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(Page.replies().isEmpty());
    }

    @Test
    public void setWifiWithNoAnswerInTimeAnswersStatusFalse() {
        GattDevice device = connected("58:2D:34:10:21:04");
        assertTrue(Page.send(web, "setQPWIFI", "{\"ssid\":\"Lab\",\"pwd\":\"12345678\"}").isEmpty());
        // The limit runs from the send: nothing at 29 s, then the failure reply at 30 s, with
        // status false and an empty mac.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(Page.replies().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JsonObject ble = ble(only(Page.replies()));
        assertFalse(ble.get("status").getAsBoolean());
        assertEquals("", ble.get("mac").getAsString());
    }

    @Test
    public void wifiListAnswersThePartsJoined() {
        GattDevice device = connected("58:2D:34:10:21:05");
        assertTrue(Page.send(web, "getQPWIFI", "{}").isEmpty());
        List<byte[]> writes = device.writesTo(WRITE);
        // The list request is the last write on WRITE, the two bytes 01 04.
        assertArrayEquals(new byte[]{0x01, 0x04}, writes.get(writes.size() - 1));
        String[] parts = {"HomeNet,-45,", "Office 5G,-70,", "Café,-81"};
        for (int i = 0; i < parts.length; i++) {
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            part.write(0x01);
            part.write(0x04);
            // Each part carries 01 04, its 1-based index, the part count, then UTF-8 text. The
            // reply waits for the last part and joins them in order; "Café" checks that multi-byte
            // text survives the join.
            part.write(i + 1);
            part.write(parts.length);
            byte[] text = parts[i].getBytes(StandardCharsets.UTF_8);
            part.write(text, 0, text.length);
            device.notify(NOTIFY, part.toByteArray());
            if (i < parts.length - 1) {
                assertTrue(Page.replies().isEmpty());
            }
        }
        JsonObject reply = only(Page.replies());
        assertEquals(String.join("", parts), Page.detail(reply).get("wifi").getAsString());
    }
}
