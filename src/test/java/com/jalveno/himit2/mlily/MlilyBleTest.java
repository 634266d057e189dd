package com.jalveno.himit2.mlily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MlilyBleTest {
    /** A new band address for each connection: the app keeps its last connection across tests. */
    private static int next;
    private X5WebViewActivity web;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        web = Page.open();
    }

    private MlilyDevice band(String name) {
        next++;
        return new MlilyDevice(String.format("C4:7F:51:0A:%02X:%02X", next >> 8, next & 0xff), name + next);
    }

    private static String mac(MlilyDevice band) {
        return band.device.getAddress().replace(":", "");
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private List<JsonObject> advertise(MlilyDevice band, int rssi) {
        for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(band.device, null, rssi, 0));
        }
        return Page.replies();
    }

    /** A band found by a scan, connected, its notifications on. */
    private MlilyDevice connected() {
        MlilyDevice band = band("Hi-MLILY-");
        Page.send(web, "scanMlilyBle", "{}");
        advertise(band, -50);
        Page.send(web, "connectMlilyBle", "{\"mac\":\"" + mac(band) + "\"}");
        band.connect();
        Page.replies();
        return band;
    }

    private static JsonObject params(String... keyValues) {
        JsonObject params = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static JsonObject ble(JsonObject reply) {
        return Page.detail(reply).getAsJsonObject("ble");
    }

    private static JsonObject only(List<JsonObject> replies, String type) {
        assertEquals(replies.toString(), 1, replies.size());
        assertEquals(type, replies.get(0).get("type").getAsString());
        assertEquals("200", Page.code(replies.get(0)));
        return replies.get(0);
    }

    /** The device got one device request with these params, sent within the last seconds. */
    private static void assertRequest(MlilyDevice band, String cmd, JsonObject params) {
        JsonObject request = band.receive();
        assertEquals(cmd, request.get("cmd").getAsString());
        assertEquals(params, request.getAsJsonObject("params"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000L - request.get("ts").getAsLong()) < 60);
    }

    @Test
    public void scanMlilyBleListsMlilyBandsUntilItsTime() {
        assertTrue(Page.send(web, "scanMlilyBle", "{}").isEmpty());
        MlilyDevice hi = band("Hi-MLILY-");
        MlilyDevice dm = band("Mlily_DM");
        List<JsonObject> replies = new ArrayList<>(advertise(hi, -41));
        assertTrue(advertise(band("Other band "), -42).isEmpty());
        replies.addAll(advertise(dm, -43));
        assertEquals(2, replies.size());
        for (int i = 0; i < 2; i++) {
            MlilyDevice band = i == 0 ? hi : dm;
            JsonObject ble = ble(only(replies.subList(i, i + 1), "scanMlilyBle"));
            assertEquals(mac(band), ble.get("mac").getAsString());
            assertEquals(band.device.getName(), ble.get("name").getAsString());
            assertEquals(-41 - 2 * i, ble.get("rssi").getAsInt());
        }
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(scanner().getScanCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void stopScanMlilyBleStopsTheScan() {
        Page.send(web, "scanMlilyBle", "{}");
        assertFalse(scanner().getScanCallbacks().isEmpty());
        assertTrue(Page.send(web, "stopScanMlilyBle", "{}").isEmpty());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void connectMlilyBleAnswersOnceNotificationsAreOn() {
        MlilyDevice band = band("Hi-MLILY-");
        Page.send(web, "scanMlilyBle", "{}");
        advertise(band, -50);
        assertTrue(Page.send(web, "connectMlilyBle", "{\"mac\":\"" + mac(band) + "\"}").isEmpty());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        band.connect();
        JsonObject ble = ble(only(Page.replies(), "connectMlilyBle"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, band.descriptorWrites.get(0));
        assertEquals(mac(band), ble.get("mac").getAsString());
        assertEquals(band.device.getName(), ble.get("name").getAsString());
        assertTrue(ble.get("isOn").getAsBoolean());
    }

    @Test
    public void disconnectMlilyBleClosesTheConnection() {
        MlilyDevice band = connected();
        assertTrue(Page.send(web, "disconnectMlilyBle", "{}").isEmpty());
        assertTrue(shadowOf(band.gatt).isClosed());
        Page.send(web, "settingBluetoothShakesV", "{\"value\":\"3\"}");
        assertTrue(band.packets.isEmpty());
    }

    @Test
    public void deviceStateIsDisconnectedKeepsTheConnection() {
        MlilyDevice band = connected();
        assertTrue(Page.send(web, "deviceStateIsDisconnected", "{\"ssid\":\"" + mac(band) + "\"}").isEmpty());
        assertFalse(shadowOf(band.gatt).isClosed());
        Page.send(web, "findBluetoothShakesV", "{}");
        assertRequest(band, "device_info_req", params("key", "shake_v"));
    }

    @Test
    public void settingBluetoothShakesSAnswersTheDeviceSetResult() {
        MlilyDevice band = connected();
        String onoff = String.valueOf(next % 2);
        assertTrue(Page.send(web, "settingBluetoothShakesS", "{\"onoff\":\"" + onoff + "\"}").isEmpty());
        assertRequest(band, "device_set_req", params("shake_s", onoff));
        band.answer("device_set_res", params("key1", "shake_s", "result", "1"));
        JsonObject ble = ble(only(Page.replies(), "settingBluetoothShakesS"));
        assertEquals(params("key1", "shake_s", "result", "1"), ble.getAsJsonObject("params"));
        assertEquals("蓝牙震动开关开启成功", ble.get("shake_s").getAsString());
    }

    @Test
    public void settingBluetoothShakesVAnswersTheDeviceSetResult() {
        MlilyDevice band = connected();
        String value = String.valueOf(next);
        Page.send(web, "settingBluetoothShakesV", "{\"value\":\"" + value + "\"}");
        assertRequest(band, "device_set_req", params("shake_v", value));
        band.answer("device_set_res", params("key1", "shake_v", "result", "1"));
        JsonObject ble = ble(only(Page.replies(), "settingBluetoothShakesV"));
        assertEquals("device_set_res", ble.get("cmd").getAsString());
        assertEquals("蓝牙震动强度设置成功", ble.get("shake_s").getAsString());
    }

    @Test
    public void settingMlilySeverUrlAnswersTheDeviceSetResult() {
        MlilyDevice band = connected();
        String url = "http://127.0.0.1:" + (8000 + next) + "/band";
        Page.send(web, "settingMlilySeverUrl", "{\"url\":\"" + url + "\"}");
        assertRequest(band, "device_set_req", params("server_url", url));
        band.answer("device_set_res", params("key1", "server_url", "result", "1"));
        JsonObject ble = ble(only(Page.replies(), "settingMlilySeverUrl"));
        assertEquals("server_url", ble.getAsJsonObject("params").get("key1").getAsString());
        assertEquals("设置路由器地址成功", ble.get("shake_s").getAsString());
    }

    @Test
    public void findBluetoothShakesSAnswersTheReportedValue() {
        MlilyDevice band = connected();
        Page.send(web, "findBluetoothShakesS", "{}");
        assertRequest(band, "device_info_req", params("key", "shake_s"));
        String reported = String.valueOf(next % 2);
        band.answer("device_info_res", params("shake_s", reported));
        JsonObject ble = ble(only(Page.replies(), "findBluetoothShakesS"));
        assertEquals(reported, JsonParser.parseString(ble.get("shake_s").getAsString())
                .getAsJsonObject().get("shake_s").getAsString());
    }

    @Test
    public void findBluetoothShakesVAnswersTheReportedValue() {
        MlilyDevice band = connected();
        Page.send(web, "findBluetoothShakesV", "{}");
        assertRequest(band, "device_info_req", params("key", "shake_v"));
        String reported = String.valueOf(next * 3);
        band.answer("device_info_res", params("shake_v", reported));
        JsonObject ble = ble(only(Page.replies(), "findBluetoothShakesV"));
        assertEquals(reported, JsonParser.parseString(ble.get("shake_v").getAsString())
                .getAsJsonObject().get("shake_v").getAsString());
    }

    @Test
    public void realBluetoothTimeDataPassesRealDataWhileItIsTheLastRequest() {
        MlilyDevice band = connected();
        assertTrue(Page.send(web, "realBluetoothTimeData", "{}").isEmpty());
        for (int beat = 60 + next; beat < 63 + next; beat++) {
            band.answer("real_data", params("heart", String.valueOf(beat)));
            JsonObject ble = ble(only(Page.replies(), "realBluetoothTimeData"));
            assertEquals(String.valueOf(beat), ble.getAsJsonObject("params").get("heart").getAsString());
        }
        Page.send(web, "findBluetoothShakesS", "{}");
        band.answer("real_data", params("heart", "70"));
        assertTrue(Page.replies().isEmpty());
    }

    @Test
    public void addMlilyBleWifiAnswersTheSetNetworkResult() {
        MlilyDevice band = connected();
        String ssid = "home-" + next;
        String pwd = "pw" + next * 7;
        Page.send(web, "addMlilyBleWifi", "{\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\"}");
        assertRequest(band, "set_network_req", params("SSID", ssid, "KEY", pwd));
        band.answer("set_network_res", params("status", "successed"));
        JsonObject ble = ble(only(Page.replies(), "addMlilyBleWifi"));
        assertEquals("set_network_res", ble.get("cmd").getAsString());
        assertEquals("successed", ble.getAsJsonObject("params").get("status").getAsString());
    }

    @Test
    public void getMlilyWifiListAnswersTheScanResultsWithASsid() {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (String ssid : Arrays.asList("office-" + next, "", "cafe")) {
            android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
            result.SSID = ssid;
            result.BSSID = "02:00:00:00:00:0" + results.size();
            result.frequency = 2412 + 5 * results.size();
            result.level = -30 - results.size();
            result.capabilities = "[WPA2-PSK-CCMP][ESS]";
            results.add(result);
        }
        shadowOf((WifiManager) web.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        JsonObject reply = only(Page.send(web, "getMlilyWifiList", "{}"), "getMlilyWifiList");
        JsonArray wifi = JsonParser.parseString(Page.detail(reply).get("wifi").getAsString()).getAsJsonArray();
        assertEquals(2, wifi.size());
        for (int i = 0; i < 2; i++) {
            android.net.wifi.ScanResult result = results.get(2 * i);
            JsonObject network = wifi.get(i).getAsJsonObject();
            assertEquals(result.SSID, network.get("SSID").getAsString());
            assertEquals(result.BSSID, network.get("BSSID").getAsString());
            assertEquals(result.frequency, network.get("frequency").getAsInt());
            assertEquals(result.level, network.get("level").getAsInt());
            assertEquals(result.capabilities, network.get("capabilities").getAsString());
        }
    }

    // Rules the jobs rest on.

    @Test
    public void framesGoOutIn20ByteWritesEachAfterTheLastAcknowledged() {
        MlilyDevice band = connected();
        StringBuilder ssid = new StringBuilder("卧室");
        while (ssid.length() < 120) {
            ssid.append("网络").append(next);
        }
        String pwd = "密码" + next;
        Page.send(web, "addMlilyBleWifi", "{\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\"}");
        for (int written = 1; written < 10; written++) {
            assertEquals(written, band.packets.size());
            assertEquals(20, band.packets.get(written - 1).length);
            band.ack();
        }
        // receive() checks the head, the length (payload bytes + 1, over 255 here) and the CRC8.
        assertRequest(band, "set_network_req", params("SSID", ssid.toString(), "KEY", pwd));
    }

    @Test
    public void aReplyIsReadAcrossNotificationsAndAWrongCrcIsDropped() {
        MlilyDevice band = connected();
        Page.send(web, "findBluetoothShakesV", "{}");
        band.receive();
        byte[] bad = MlilyDevice.frame("device_info_res", params("shake_v", "8"));
        bad[3]++;
        byte[] good = MlilyDevice.frame("device_info_res", params("shake_v", String.valueOf(next)));
        byte[] both = new byte[bad.length + good.length];
        System.arraycopy(bad, 0, both, 0, bad.length);
        System.arraycopy(good, 0, both, bad.length, good.length);
        // The bad frame whole; the good one split inside its length and again inside its payload.
        band.notifyApp(Arrays.copyOfRange(both, 0, bad.length + 2), Arrays.copyOfRange(both, bad.length + 2,
                bad.length + 9), Arrays.copyOfRange(both, bad.length + 9, both.length));
        JsonObject ble = ble(only(Page.replies(), "findBluetoothShakesV"));
        assertEquals(String.valueOf(next), JsonParser.parseString(ble.get("shake_v").getAsString())
                .getAsJsonObject().get("shake_v").getAsString());
    }

    @Test
    public void aSettingResultZeroGetsNoReplyAndOneDoes() {
        MlilyDevice band = connected();
        String[][] jobs = {{"settingBluetoothShakesS", "shake_s", "{\"onoff\":\"1\"}"},
                {"settingBluetoothShakesV", "shake_v", "{\"value\":\"2\"}"},
                {"settingMlilySeverUrl", "server_url", "{\"url\":\"http://127.0.0.1/\"}"}};
        for (String[] job : jobs) {
            Page.send(web, job[0], job[2]);
            band.receive();
            band.answer("device_set_res", params("key1", job[1], "result", "0"));
            assertTrue(job[0], Page.replies().isEmpty());
            band.answer("device_set_res", params("key1", job[1], "result", "1"));
            only(Page.replies(), job[0]);
        }
    }
}
