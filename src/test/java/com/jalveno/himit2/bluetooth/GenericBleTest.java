/*
 * Robolectric tests drive the page's Bluetooth jobs through Page.send and Page.reply, and
 * GattDevice plays the peripheral, whose service carries three characteristics. Most jobs do not
 * answer at once. The test sends a request, checks that nothing came back synchronously, triggers
 * a device event (advertise, connect, notify or failConnection), and then expects exactly one
 * reply from Page.replies. connected() is the shared opening for tests that need a live link.
 * setUp gives every test a new page and a device named Lamp.
 */
package com.jalveno.himit2.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.provider.Settings;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.GattDevice;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The generic Bluetooth jobs (BluetoothCompont through the BLE library stand-in). */
@RunWith(RobolectricTestRunner.class)
public class GenericBleTest {
    /**
     * The four UUIDs name the service and its characteristics; device() builds every test device
     * from them, so a second device such as Plug has the same layout as Lamp.
     */
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String NOTIFIER = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String CONTROL = "0000fff2-0000-1000-8000-00805f9b34fb";
    static final String DATA = "0000fff3-0000-1000-8000-00805f9b34fb";
    private X5WebViewActivity page;
    private GattDevice device;

    @Before
    public void setUp() {
        // GattDevice prepares the phone before the page is opened; then each test gets its own
        // page and Lamp device.
        GattDevice.phoneReady();
        page = Page.open();
        device = device("Lamp");
    }

    /** A device whose service has a notifier, a control (write) and a data (write, read, notify) characteristic. */
    static GattDevice device(String name) {
        // The data characteristic joins the flags with a bitwise or, so it is writable, readable
        // and notifying at once; control can only be written and the notifier only notifies.
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY, write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        return new GattDevice(name, SERVICE).characteristic(NOTIFIER, notify).characteristic(CONTROL, write)
                .characteristic(DATA, write | notify | BluetoothGattCharacteristic.PROPERTY_READ);
    }

    /**
     * connectBle with the MAC in the data field gets no immediate reply. device.connect() then
     * completes the link, and the single reply that follows is returned for the caller to check.
     */
    private JsonObject connected() {
        assertEquals(0, Page.send(page, "connectBle", "{\"data\":\"" + device.address() + "\"}").size());
        device.connect();
        return one(Page.replies());
    }

    /**
     * Fails unless exactly one reply arrived, printing the whole list in the message, and returns
     * that reply.
     */
    private static JsonObject one(List<JsonObject> replies) {
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    @Test
    public void checkBlePermissionAnswersWhenGranted() {
        JsonObject detail = Page.detail(Page.reply(page, "checkBlePermission", "{}"));
        assertTrue(detail.get("on").getAsBoolean());
        assertTrue(detail.get("hasPermission").getAsBoolean());
    }

    @Test
    public void checkBlePermissionRequestsAMissingPermission() {
        // With BLUETOOTH_CONNECT denied, the job answers nothing at once and instead asks the
        // activity for the permission under request code 10005.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(0, Page.send(page, "checkBlePermission", "{}").size());
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(10005, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
    }

    @Test
    public void getBleEnableAnswersOn() {
        assertTrue(Page.detail(Page.reply(page, "getBleEnable", "{}")).get("on").getAsBoolean());
    }

    @Test
    public void bluetoothOffIsAnsweredAndNotScanned() {
        // Both the adapter and always-available BLE scanning are switched off. The page still
        // answers code 200 but with on set to false, and scanBle then answers nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        JsonObject reply = Page.reply(page, "getBleEnable", "{}");
        assertEquals("200", Page.code(reply));
        assertEquals(false, Page.detail(reply).get("on").getAsBoolean());
        assertEquals(0, Page.send(page, "scanBle", "{}").size());
    }

    @Test
    public void openBleSettingsOpensBluetoothSettings() {
        Page.send(page, "openBleSettings", "{}");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void scanBleAnswersEachAdvertisement() {
        // scanBle gives no reply of its own; each later advertisement turns into one reply.
        assertEquals(0, Page.send(page, "scanBle", "{}").size());
        // The record is 26 ASCII characters: "A1", the 12 hex digits of the MAC without colons,
        // then "112233445566". The expected devId is "01" plus the first two characters, giving
        // "01A1". wifiMacStr is everything from index 14 on, the last 12 characters
        // "112233445566".
        String record = "A1" + device.address().replace(":", "") + "112233445566";
        device.advertise(-48, record.getBytes(StandardCharsets.US_ASCII));
        JsonObject detail = Page.detail(one(Page.replies()));
        assertEquals(device.address(), detail.get("mac").getAsString());
        assertEquals("Lamp", detail.get("name").getAsString());
        assertEquals("-48", detail.get("rssi").getAsString());
        assertEquals("01" + record.substring(0, 2), detail.get("devId").getAsString());
        assertEquals(record.substring(14), detail.get("wifiMacStr").getAsString());

        // A record of another length: listed, with no devId and Wi-Fi MAC.
        GattDevice plug = device("Plug");
        // Nine bytes, so not the 26-byte layout above; mac still comes from the device and the
        // RSSI is reported as the string "-70".
        plug.advertise(-70, new byte[] {2, 1, 6, 5, 9, 'P', 'l', 'u', 'g'});
        detail = Page.detail(one(Page.replies()));
        assertEquals(plug.address(), detail.get("mac").getAsString());
        assertEquals("-70", detail.get("rssi").getAsString());
        assertEquals("", detail.get("devId").getAsString());
        assertEquals("", detail.get("wifiMacStr").getAsString());
    }

    @Test
    public void connectBleAnswersWhenTheDeviceIsReady() {
        JsonObject reply = connected();
        assertEquals("200", Page.code(reply));
        assertEquals("enter", Page.replyType(reply));
        // A good connect also writes the enable-notification value into the notifier's
        // configuration descriptor, which readBle relies on to receive notifier values later.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device.config(NOTIFIER));
    }

    @Test
    public void failedConnectionAnswers302() {
        assertEquals(0, Page.send(page, "connectBle", "{\"data\":\"" + device.address() + "\"}").size());
        // Failing the link with status 133 after the request yields one reply with code 302
        // instead of 200.
        device.failConnection(133);
        assertEquals("302", Page.code(one(Page.replies())));
    }

    @Test
    public void writeBleWritesThePageBytes() {
        connected();
        // The page's hex string is decoded two digits per byte, so "0a1bff80" becomes 0x0a, 0x1b,
        // 0xff, 0x80. The bytes are written to the control characteristic, even though the data
        // characteristic is writable too.
        assertEquals("200", Page.code(Page.reply(page, "writeBle", "{\"data\":\"0a1bff80\"}")));
        assertEquals(CONTROL, device.last().uuid());
        assertArrayEquals(new byte[] {0x0a, 0x1b, (byte) 0xff, (byte) 0x80}, device.last().value());
    }

    @Test
    public void failedWriteAnswers303() {
        connected();
        // A write status of GATT_WRITE_NOT_PERMITTED on the device makes the next writeBle answer
        // 303.
        device.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        assertEquals("303", Page.code(Page.reply(page, "writeBle", "{\"data\":\"01\"}")));
    }

    @Test
    public void readBleAnswersTheNotifiedBytesInHex() {
        connected();
        // readBle stays silent until the notifier sends a value.
        assertEquals(0, Page.send(page, "readBle", "{}").size());
        byte[] value = {0x01, 0x7f, (byte) 0x80, (byte) 0xfe, 0x3c};
        device.notify(NOTIFIER, value);
        // Builds the expected lowercase two-digit hex. %02x treats a Byte as unsigned, so 0x80 and
        // 0xfe print as "80" and "fe", giving "017f80fe3c".
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), Page.detail(one(Page.replies())).get("readData").getAsString());
    }

    @Test
    public void disConnectDropsTheDevice() {
        connected();
        assertEquals("200", Page.code(Page.reply(page, "disConnect", "{}")));
        // disConnect answers 200 and leaves the device's BluetoothGatt closed; releasedBle below
        // must do the same.
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void releasedBleDropsEveryConnection() {
        connected();
        assertEquals("200", Page.code(Page.reply(page, "releasedBle", "{}")));
        assertTrue(shadowOf(device.gatt).isClosed());
    }
}
