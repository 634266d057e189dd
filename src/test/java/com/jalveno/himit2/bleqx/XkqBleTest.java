package com.jalveno.himit2.bleqx;

import static com.jalveno.himit2.support.GattDevice.ad;
import static com.jalveno.himit2.support.GattDevice.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalveno.himit2.support.GattDevice;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Xkq jobs (issue 12): getBluetoothDevList, stopBluetoothScan, connectBluetoothDevice, disconnectBluetoothDevice,
 * getWifiList, getBSSID, sendCmdDataToBle, readDataFromBle.
 */
@RunWith(RobolectricTestRunner.class)
public class XkqBleTest {
    static final String SERVICE = "0000109b-0000-1000-8000-00805f9b34fb";
    static final String CHAR = "00000002-0000-1000-8000-00805f9b34fb";

    private X5WebViewActivity web;

    @Before
    public void setUp() {
        GattDevice.phoneReady();
        web = Page.open();
    }

    private static GattDevice xkq(String address, String name) {
        return new GattDevice(address, name, SERVICE).characteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** Advertises the name and, when given, manufacturer data (company id, then the ASCII text). */
    private static void advertise(GattDevice device, int rssi, String name, String manufacturerText) {
        if (manufacturerText == null) {
            device.advertise(rssi, GattDevice.name(name));
        } else {
            byte[] text = ("L\u0005" + manufacturerText).getBytes(StandardCharsets.ISO_8859_1);
            device.advertise(rssi, GattDevice.name(name), ad(0xff, text));
        }
    }

    private static JsonObject only(List<JsonObject> replies) {
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    private static JsonObject ble(JsonObject reply) {
        return Page.detail(reply).getAsJsonObject("ble");
    }

    /** Scans, advertises the device and connects to it. */
    private GattDevice connected(String address, String name) {
        Page.send(web, "getBluetoothDevList", "{}");
        GattDevice device = xkq(address, name);
        String mac = address.replace(":", "");
        advertise(device, -50, name, "01" + mac + "0A0B0C0D0E0F");
        Page.replies();
        assertTrue(Page.send(web, "connectBluetoothDevice", "{\"mac\":\"" + mac + "\"}").isEmpty());
        device.connect();
        JsonObject reply = only(Page.replies());
        assertEquals("connectBluetoothDevice", reply.get("type").getAsString());
        assertEquals(mac, ble(reply).get("mac").getAsString());
        assertEquals(name, ble(reply).get("name").getAsString());
        return device;
    }

    @Test
    public void deviceListAnswersEachMatchingDeviceDecodedAndStopsAfterItsTime() {
        assertTrue(Page.send(web, "getBluetoothDevList", "{}").isEmpty());
        String[][] devices = {{"A4:C1:38:0F:1E:22", "HisenseKE01-7F", "3A", "A4C1380F1E23", "-58"},
                {"A4:C1:38:0F:1E:40", "YORK17-Hall", "5C", "A4C1380F1E41", "-73"}};
        for (String[] d : devices) {
            GattDevice device = xkq(d[0], d[1]);
            advertise(device, Integer.parseInt(d[4]), d[1], d[2] + d[0].replace(":", "") + d[3]);
            JsonObject reply = only(Page.replies());
            assertEquals("getBluetoothDevList", reply.get("type").getAsString());
            JsonObject ble = ble(reply);
            assertEquals(d[0].replace(":", ""), ble.get("mac").getAsString());
            assertEquals(d[3], ble.get("wifiMacStr").getAsString());
            assertEquals(d[1], ble.get("name").getAsString());
            assertEquals(Integer.parseInt(d[4]), ble.get("rssi").getAsInt());
            assertEquals("02" + d[2], ble.get("devId").getAsString());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(GattDevice.scanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(GattDevice.scanCallbacks().isEmpty());
    }

    @Test
    public void manufacturerDataOfAnotherLengthAndNamesNotListed() {
        assertTrue(Page.send(web, "getBluetoothDevList", "{}").isEmpty());
        // a listed name whose data is not 26 characters: listed with mac, wifiMacStr and devId empty
        GattDevice shortData = xkq("A4:C1:38:00:00:01", "HIS-AC");
        advertise(shortData, -60, "HIS-AC", "3AA4C1380000010A0B0C0D0E0");
        JsonObject ble = ble(only(Page.replies()));
        assertEquals("HIS-AC", ble.get("name").getAsString());
        assertEquals("", ble.get("mac").getAsString());
        assertEquals("", ble.get("wifiMacStr").getAsString());
        assertEquals("", ble.get("devId").getAsString());
        // a name not in the list, a listed name without manufacturer data, a device without a name: nothing
        advertise(xkq("A4:C1:38:00:00:02", "Galaxy Buds"), -60, "Galaxy Buds", "3AA4C1380000020A0B0C0D0E0F");
        advertise(xkq("A4:C1:38:00:00:03", "TD01-B"), -60, "TD01-B", null);
        xkq("A4:C1:38:00:00:04", "").advertise(-60, ad(0xff, hex("4c05")));
        assertTrue(Page.replies().isEmpty());
    }

    @Test
    public void stopScanStopsTheScan() {
        assertTrue(Page.send(web, "getBluetoothDevList", "{}").isEmpty());
        assertFalse(GattDevice.scanCallbacks().isEmpty());
        assertTrue(Page.send(web, "stopBluetoothScan", "{}").isEmpty());
        assertTrue(GattDevice.scanCallbacks().isEmpty());
    }

    @Test
    public void connectAnswersMacAndNameOnceServicesAreFound() {
        GattDevice device = connected("C8:47:8C:10:00:01", "FD01-Kitchen");
        assertTrue(shadowOf(device.gatt).isConnected());
    }

    @Test
    public void connectingWhileAGattConnectionIsHeldDoesNotCrash() {
        GattDevice held = connected("C8:47:8C:10:00:02", "TE01-Bed");
        BluetoothManager manager = (BluetoothManager) web.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, held.device);
        GattDevice next = connected("C8:47:8C:10:00:03", "TE01-Hall");
        assertTrue(shadowOf(held.gatt).isClosed());
        assertTrue(shadowOf(next.gatt).isConnected());
    }

    @Test
    public void disconnectDropsTheConnection() {
        GattDevice device = connected("C8:47:8C:10:00:04", "VC01B-1");
        assertTrue(Page.send(web, "disconnectBluetoothDevice", "{}").isEmpty());
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void sendCmdWritesThePagesHexBytes() {
        GattDevice device = connected("C8:47:8C:10:00:05", "HitachiPQ3-2");
        String cmd = "01 a0 FF 3c 7";
        assertTrue(Page.send(web, "sendCmdDataToBle", "{\"cmd\":\"" + cmd + "\"}").isEmpty());
        List<byte[]> writes = device.writesTo(CHAR);
        assertArrayEquals(hex("01a0ff3c07"), writes.get(writes.size() - 1));
    }

    @Test
    public void readAnswersTheValueReadAsHex() {
        GattDevice device = connected("C8:47:8C:10:00:06", "RAF-HAPC-3");
        String held = "8001000a48656c6c6f";
        device.held = hex(held);
        JsonObject reply = Page.reply(web, "readDataFromBle", "{}");
        assertEquals("readDataFromBle", reply.get("type").getAsString());
        assertEquals(held.toUpperCase(), Page.detail(reply).get("wifi").getAsString());
    }

    @Test
    public void readValuesWithAnotherHeadOrTooShortAreDropped() {
        GattDevice device = connected("C8:47:8C:10:00:07", "RAK-HAPC-4");
        for (String held : Arrays.asList("80040001ff", "800100", "0180020001")) {
            device.held = hex(held);
            assertTrue(held, Page.send(web, "readDataFromBle", "{}").isEmpty());
        }
        for (String held : Arrays.asList("80020001aa", "800300010203")) {
            device.held = hex(held);
            assertEquals(held.toUpperCase(), Page.detail(Page.reply(web, "readDataFromBle", "{}")).get("wifi").getAsString());
        }
    }

    @Test
    public void notifiedValuesAnswerLikeReadOnes() {
        GattDevice device = connected("C8:47:8C:10:00:08", "TD01-Study");
        Page.send(web, "sendCmdDataToBle", "{\"cmd\":\"01 04\"}");
        device.notify(CHAR, hex("800300010203"));
        assertEquals("800300010203", Page.detail(only(Page.replies())).get("wifi").getAsString());
    }

    @Test
    public void aDeviceWithoutTheServiceIsDropped() {
        Page.send(web, "getBluetoothDevList", "{}");
        GattDevice device = new GattDevice("C8:47:8C:10:00:09", "FD01-Attic", "0000fff0-0000-1000-8000-00805f9b34fb")
                .characteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE);
        advertise(device, -50, "FD01-Attic", "01C8478C1000090A0B0C0D0E0F");
        Page.replies();
        Page.send(web, "connectBluetoothDevice", "{\"mac\":\"C8478C100009\"}");
        device.connect();
        assertTrue(Page.replies().isEmpty());
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void wifiListAnswersThePhonesScanResults() {
        WifiManager wifi = (WifiManager) web.getSystemService(Context.WIFI_SERVICE);
        List<android.net.wifi.ScanResult> results = Arrays.asList(
                ShadowScanResult.newInstance("Home-2G", "24:0a:c4:00:11:22", "[WPA2-PSK-CCMP][ESS]", -48, 2437),
                ShadowScanResult.newInstance("Guest", "24:0a:c4:00:11:23", "[ESS]", -77, 5180));
        shadowOf(wifi).setScanResults(results);
        JsonObject reply = Page.reply(web, "getWifiList", "{}");
        assertEquals("getWifiList", reply.get("type").getAsString());
        JsonArray list = JsonParser.parseString(Page.detail(reply).get("wifi").getAsString()).getAsJsonArray();
        assertEquals(results.size(), list.size());
        for (int i = 0; i < results.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            assertEquals(results.get(i).SSID, item.get("SSID").getAsString());
            assertEquals(results.get(i).BSSID, item.get("BSSID").getAsString());
            assertEquals(results.get(i).frequency, item.get("frequency").getAsInt());
            assertEquals(results.get(i).level, item.get("level").getAsInt());
            assertEquals(results.get(i).capabilities, item.get("capabilities").getAsString());
        }
    }

    @Test
    public void bssidAnswersTheWifiThePhoneIsOnOrConnectFalse() {
        WifiManager wifi = (WifiManager) web.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office-5G");
        shadowOf(info).setBSSID("6c:5a:b0:12:34:56");
        shadowOf(info).setFrequency(5745);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = (1 << 24) | (7 << 16) | (168 << 8) | 192; // 192.168.7.1, first octet in the low byte
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JsonObject ble = ble(Page.reply(web, "getBSSID", "{}"));
        assertTrue(ble.get("CONNECT").getAsBoolean());
        assertEquals("Office-5G", ble.get("SSID").getAsString());
        assertEquals("6c:5a:b0:12:34:56", ble.get("BSSID").getAsString());
        assertEquals("192.168.7.1", ble.get("IP").getAsString());
        assertEquals(5745, ble.get("frequency").getAsInt());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ble = ble(Page.reply(web, "getBSSID", "{}"));
        assertFalse(ble.get("CONNECT").getAsBoolean());
        assertEquals(1, ble.size());
    }
}
