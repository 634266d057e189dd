/*
 * Tests the Mlily band's Bluetooth requests against GattDevice, a simulated GATT peripheral with
 * one service that has a write characteristic and a notify characteristic. Each test readies the
 * phone's Bluetooth and opens the web screen, then drives a band: scan for it, connect to it
 * (notifications are switched on), send a page request, check the frame the band received, answer
 * with a frame, and read the single reply. Frames are checked for cmd, exact params and a
 * timestamp in seconds within 60 of the clock. The tests after the "Rules" marker pin the
 * transport: 20-byte writes paced by acknowledgements, replies reassembled across notifications,
 * frames with a bad CRC dropped, and a setting result of 0 answered with code 401.
 */
package com.jalveno.himit2.mlily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.example.webviewlib.component.MlilyBleCompont;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MlilyBleTest {
    /**
     * band() builds every band with this service and these two characteristics, so the app writes
     * requests to WRITE and listens on NOTIFY.
     */
    static final String SERVICE = "0000e0ff-3c17-d293-8e48-14fe2e4da212";
    static final String WRITE = "00000002-3c17-d293-8e48-14fe2e4da212";
    static final String NOTIFY = "00000003-3c17-d293-8e48-14fe2e4da212";
    /** Numbers the bands (each also has its own address: the app keeps its last connection across tests). */
    private static int next;
    private X5WebViewActivity web;

    @Before
    public void setUp() {
        // Must run before Page.open, so the web screen starts with the phone's Bluetooth already
        // in place.
        GattDevice.phoneReady();
        web = Page.open();
    }

    /** A band (its own address) whose write acknowledgements wait for the test. */
    private GattDevice band(String name) {
        next++;
        GattDevice band = new GattDevice(name + next, SERVICE).characteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE).characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // With acks held, each write waits until the test calls ack();
        // framesGoOutIn20ByteWritesEachAfterTheLastAcknowledged counts the writes between acks.
        band.holdAcks = true;
        return band;
    }

    private static String mac(GattDevice band) {
        // The colon-free address form the requests and replies use, for example
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        return band.device.getAddress().replace(":", "");
    }

    private static List<JsonObject> advertise(GattDevice band, int rssi) {
        band.advertise(rssi);
        // Collects whatever the page was answered after the advertisement, so a band the scan
        // skips gives an empty list.
        return Page.replies();
    }

    /** The band answers with a frame in 20-byte notifications. */
    private static void answer(GattDevice band, String cmd, JsonObject params) {
        band.notifyFrame(NOTIFY, frame(cmd, params));
    }

    /** A frame as the band sends it. */
    private static byte[] frame(String cmd, JsonObject params) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        // The timestamp is in seconds, matching what assertRequest expects in the app's own
        // frames.
        json.addProperty("ts", System.currentTimeMillis() / 1000L);
        json.add("params", params);
        // GattDevice.frame wraps the JSON text in the band's framing; receiveFrame checks that
        // same framing on frames going the other way.
        return GattDevice.frame(json.toString());
    }

    /** A band found by a scan, connected, its notifications on. */
    private GattDevice connected() {
        GattDevice band = band("Hi-MLILY-");
        // The scan has to come first so the band is known by the time connectMlilyBle names its
        // mac.
        Page.send(web, "scanMlilyBle", "{}");
        advertise(band, -50);
        Page.send(web, "connectMlilyBle", "{\"mac\":\"" + mac(band) + "\"}");
        band.connect();
        // Drains the connect reply, so each test starts with no replies pending.
        Page.replies();
        return band;
    }

    private static JsonObject params(String... keyValues) {
        JsonObject params = new JsonObject();
        // Reads the arguments in key, value pairs; for example params("key", "shake_s") gives
        // {"key":"shake_s"}, and an odd count throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static JsonObject ble(JsonObject reply) {
        return Page.detail(reply).getAsJsonObject("ble");
    }

    private static JsonObject only(List<JsonObject> replies, String type) {
        // The list is printed in the failure message, so an unexpected extra reply shows what it
        // was.
        assertEquals(replies.toString(), 1, replies.size());
        assertEquals(type, replies.get(0).get("type").getAsString());
        assertEquals("200", Page.code(replies.get(0)));
        return replies.get(0);
    }

    /** The device got one device request with these params, sent within the last seconds. */
    private static void assertRequest(GattDevice band, String cmd, JsonObject params) {
        // receiveFrame yields the JSON text of the next whole frame the app wrote to the band.
        JsonObject request = JsonParser.parseString(band.receiveFrame()).getAsJsonObject();
        assertEquals(cmd, request.get("cmd").getAsString());
        // JsonObject equality compares every member, so the params may hold no extra keys and the
        // values must be strings as built by params().
        assertEquals(params, request.getAsJsonObject("params"));
        // Both sides are in seconds: the request's timestamp must be within 60 of the test's
        // clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000L - request.get("ts").getAsLong()) < 60);
    }

    @Test
    public void scanMlilyBleListsMlilyBandsUntilItsTime() {
        // Starting the scan answers nothing; each listed band gives one reply when it advertises.
        assertTrue(Page.send(web, "scanMlilyBle", "{}").isEmpty());
        GattDevice hi = band("Hi-MLILY-");
        GattDevice dm = band("Mlily_DM");
        List<JsonObject> replies = new ArrayList<>(advertise(hi, -41));
        // A band whose name starts with neither "Hi-MLILY-" nor "Mlily_DM" is not reported.
        assertTrue(advertise(band("Other band "), -42).isEmpty());
        replies.addAll(advertise(dm, -43));
        assertEquals(2, replies.size());
        for (int i = 0; i < 2; i++) {
            GattDevice band = i == 0 ? hi : dm;
            JsonObject ble = ble(only(replies.subList(i, i + 1), "scanMlilyBle"));
            assertEquals(mac(band), ble.get("mac").getAsString());
            assertEquals(band.device.getName(), ble.get("name").getAsString());
            // The signal strengths sent were -41 for the first band and -43 for the second, that
            // is -41 - 2 * i.
            assertEquals(-41 - 2 * i, ble.get("rssi").getAsInt());
        }
        // The scan is still running after 29 seconds and must have stopped by 30.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(GattDevice.scanCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(GattDevice.scanCallbacks().isEmpty());
    }

    @Test
    public void stopScanMlilyBleStopsTheScan() {
        Page.send(web, "scanMlilyBle", "{}");
        assertFalse(GattDevice.scanCallbacks().isEmpty());
        assertTrue(Page.send(web, "stopScanMlilyBle", "{}").isEmpty());
        assertTrue(GattDevice.scanCallbacks().isEmpty());
    }

    @Test
    public void connectMlilyBleAnswersOnceNotificationsAreOn() {
        GattDevice band = band("Hi-MLILY-");
        Page.send(web, "scanMlilyBle", "{}");
        advertise(band, -50);
        // Connecting stops the scan, and nothing is answered until the band connects and
        // notifications are on.
        assertTrue(Page.send(web, "connectMlilyBle", "{\"mac\":\"" + mac(band) + "\"}").isEmpty());
        assertTrue(GattDevice.scanCallbacks().isEmpty());
        band.connect();
        JsonObject ble = ble(only(Page.replies(), "connectMlilyBle"));
        // The first descriptor write must switch notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, band.descriptorWrites.get(0).value());
        assertEquals(mac(band), ble.get("mac").getAsString());
        assertEquals(band.device.getName(), ble.get("name").getAsString());
        assertTrue(ble.get("isOn").getAsBoolean());
    }

    @Test
    public void disconnectMlilyBleClosesTheConnection() {
        GattDevice band = connected();
        assertTrue(Page.send(web, "disconnectMlilyBle", "{}").isEmpty());
        assertTrue(shadowOf(band.gatt).isClosed());
        Page.send(web, "settingBluetoothShakesV", "{\"value\":\"3\"}");
        // After the disconnect the GATT connection is closed, and a later setting request writes
        // nothing to the band.
        assertTrue(band.writes.isEmpty());
    }

    @Test
    public void deviceStateIsDisconnectedAnswersWhenTheBandDrops() {
        GattDevice band = connected();
        assertTrue(Page.send(web, "deviceStateIsDisconnected", "{\"ssid\":\"" + mac(band) + "\"}").isEmpty());
        // Asking to be told of a disconnection must not close the connection itself.
        assertFalse(shadowOf(band.gatt).isClosed());
        // A drop with a success status still counts as a disconnection and is answered with isOn
        // false.
        band.failConnection(BluetoothGatt.GATT_SUCCESS);
        assertFalse(ble(only(Page.replies(), "deviceStateIsDisconnected")).get("isOn").getAsBoolean());
        GattDevice other = connected();
        Page.send(web, "findBluetoothShakesV", "{}");
        // Once another request has been sent, a second band dropping gives no reply.
        other.failConnection(BluetoothGatt.GATT_SUCCESS);
        assertTrue(Page.replies().isEmpty());
    }

    @Test
    public void aFailedConnectionIsClosedAndTheBandCanBeConnectedAgain() {
        GattDevice band = connected();
        BluetoothGatt failed = band.gatt;
        // A drop with a non-success status; the failed connection must be closed.
        band.failConnection(133);
        Page.replies();
        assertTrue(shadowOf(failed).isClosed());
        Page.send(web, "connectMlilyBle", "{\"mac\":\"" + mac(band) + "\"}");
        // Reconnecting makes a new GATT connection instead of reusing the closed one.
        assertNotSame(failed, band.gatt);
        band.connect();
        assertEquals(mac(band), ble(only(Page.replies(), "connectMlilyBle")).get("mac").getAsString());
    }

    @Test
    public void settingBluetoothShakesSAnswersTheDeviceSetResult() {
        GattDevice band = connected();
        // next's parity gives "0" or "1", so the switch value varies across runs.
        String onoff = String.valueOf(next % 2);
        assertTrue(Page.send(web, "settingBluetoothShakesS", "{\"onoff\":\"" + onoff + "\"}").isEmpty());
        assertRequest(band, "device_set_req", params("shake_s", onoff));
        answer(band, "device_set_res", params("key1", "shake_s", "result", "1"));
        JsonObject ble = ble(only(Page.replies(), "settingBluetoothShakesS"));
        assertEquals(params("key1", "shake_s", "result", "1"), ble.getAsJsonObject("params"));
        // The success message is carried under the shake_s key.
        assertEquals("蓝牙震动开关开启成功", ble.get("shake_s").getAsString());
    }

    @Test
    public void settingBluetoothShakesVAnswersTheDeviceSetResult() {
        GattDevice band = connected();
        String value = String.valueOf(next);
        Page.send(web, "settingBluetoothShakesV", "{\"value\":\"" + value + "\"}");
        assertRequest(band, "device_set_req", params("shake_v", value));
        answer(band, "device_set_res", params("key1", "shake_v", "result", "1"));
        JsonObject ble = ble(only(Page.replies(), "settingBluetoothShakesV"));
        assertEquals("device_set_res", ble.get("cmd").getAsString());
        // The success message is carried under the shake_s key here as well, not under shake_v.
        assertEquals("蓝牙震动强度设置成功", ble.get("shake_s").getAsString());
    }

    @Test
    public void settingMlilySeverUrlAnswersTheDeviceSetResult() {
        GattDevice band = connected();
        // The port depends on next, so the URL differs on each run.
        String url = "http://127.0.0.1:" + (8000 + next) + "/band";
        Page.send(web, "settingMlilySeverUrl", "{\"url\":\"" + url + "\"}");
        assertRequest(band, "device_set_req", params("server_url", url));
        answer(band, "device_set_res", params("key1", "server_url", "result", "1"));
        JsonObject ble = ble(only(Page.replies(), "settingMlilySeverUrl"));
        assertEquals("server_url", ble.getAsJsonObject("params").get("key1").getAsString());
        assertEquals("设置路由器地址成功", ble.get("shake_s").getAsString());
    }

    @Test
    public void findBluetoothShakesSAnswersTheReportedValue() {
        GattDevice band = connected();
        Page.send(web, "findBluetoothShakesS", "{}");
        assertRequest(band, "device_info_req", params("key", "shake_s"));
        String reported = String.valueOf(next % 2);
        answer(band, "device_info_res", params("shake_s", reported));
        JsonObject ble = ble(only(Page.replies(), "findBluetoothShakesS"));
        // shake_s holds a JSON string that has to be parsed again to reach the reported value.
        assertEquals(reported, JsonParser.parseString(ble.get("shake_s").getAsString())
                .getAsJsonObject().get("shake_s").getAsString());
    }

    @Test
    public void findBluetoothShakesVAnswersTheReportedValue() {
        GattDevice band = connected();
        Page.send(web, "findBluetoothShakesV", "{}");
        assertRequest(band, "device_info_req", params("key", "shake_v"));
        String reported = String.valueOf(next * 3);
        answer(band, "device_info_res", params("shake_v", reported));
        JsonObject ble = ble(only(Page.replies(), "findBluetoothShakesV"));
        assertEquals(reported, JsonParser.parseString(ble.get("shake_v").getAsString())
                .getAsJsonObject().get("shake_v").getAsString());
    }

    @Test
    public void realBluetoothTimeDataPassesRealDataWhileItIsTheLastRequest() {
        GattDevice band = connected();
        assertTrue(Page.send(web, "realBluetoothTimeData", "{}").isEmpty());
        // Three frames, with beats next + 60 to next + 62, each give exactly one reply.
        for (int beat = 60 + next; beat < 63 + next; beat++) {
            answer(band, "real_data", params("heart", String.valueOf(beat)));
            JsonObject ble = ble(only(Page.replies(), "realBluetoothTimeData"));
            assertEquals(String.valueOf(beat), ble.getAsJsonObject("params").get("heart").getAsString());
        }
        // Another request replaces realBluetoothTimeData as the last one, after which real data
        // produces no reply.
        Page.send(web, "findBluetoothShakesS", "{}");
        answer(band, "real_data", params("heart", "70"));
        assertTrue(Page.replies().isEmpty());
    }

    @Test
    public void addMlilyBleWifiAnswersTheSetNetworkResult() {
        GattDevice band = connected();
        String ssid = "home-" + next;
        String pwd = "pw" + next * 7;
        Page.send(web, "addMlilyBleWifi", "{\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\"}");
        assertRequest(band, "set_network_req", params("SSID", ssid, "KEY", pwd));
        answer(band, "set_network_res", params("status", "successed"));
        JsonObject ble = ble(only(Page.replies(), "addMlilyBleWifi"));
        assertEquals("set_network_res", ble.get("cmd").getAsString());
        assertEquals("successed", ble.getAsJsonObject("params").get("status").getAsString());
    }

    @Test
    public void getMlilyWifiListAnswersTheScanResultsWithASsid() {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        // Three networks, the middle one with an empty SSID; BSSID ends 0, 1, 2, frequency runs
        // 2412, 2417, 2422 and level -30, -31, -32.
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
        // The list arrives as a JSON array held in a string inside the detail.
        JsonArray wifi = JsonParser.parseString(Page.detail(reply).get("wifi").getAsString()).getAsJsonArray();
        assertEquals(2, wifi.size());
        for (int i = 0; i < 2; i++) {
            // The empty SSID is dropped, so results 0 and 2 appear in order as entries 0 and 1.
            android.net.wifi.ScanResult result = results.get(2 * i);
            JsonObject network = wifi.get(i).getAsJsonObject();
            assertEquals(result.SSID, network.get("SSID").getAsString());
            assertEquals(result.BSSID, network.get("BSSID").getAsString());
            assertEquals(result.frequency, network.get("frequency").getAsInt());
            assertEquals(result.level, network.get("level").getAsInt());
            assertEquals(result.capabilities, network.get("capabilities").getAsString());
        }
    }

    @Test
    public void realDataWhenOnlyTheConnectWasAskedForIsPassedOver() {
        // As in an app just started, the band found by the DeviceBle scan: no Mlily request but the connect.
        ReflectionHelpers.setField(MlilyBleCompont.getInstance(), "jsonDataBean", null);
        // The band is found through scanDeviceBle, not scanMlilyBle, before being connected
        // through connectMlilyBle.
        GattDevice band = band("Hi-MLILY-");
        Page.send(web, "scanDeviceBle", "{}");
        advertise(band, -50);
        Page.send(web, "connectMlilyBle", "{\"mac\":\"" + mac(band) + "\"}");
        band.connect();
        only(Page.replies(), "connectMlilyBle");
        answer(band, "real_data", params("heart", "61"));
        // No real-time request was made, so real data from the band produces no reply.
        assertTrue(Page.replies().isEmpty());
    }

    // Rules the jobs rest on.

    @Test
    public void framesGoOutIn20ByteWritesEachAfterTheLastAcknowledged() {
        GattDevice band = connected();
        StringBuilder ssid = new StringBuilder("卧室");
        // Each round adds two Chinese characters (3 bytes each in UTF-8) and the digits of next;
        // with next = 5 the SSID reaches 122 characters, 82 of them Chinese, which is 286 bytes
        // for the SSID alone.
        while (ssid.length() < 120) {
            ssid.append("网络").append(next);
        }
        String pwd = "密码" + next;
        Page.send(web, "addMlilyBleWifi", "{\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\"}");
        // One write is outstanding at a time: each is exactly 20 bytes, and the next only appears
        // after ack().
        for (int written = 1; written < 10; written++) {
            assertEquals(written, band.writes.size());
            assertEquals(20, band.writes.get(written - 1).value().length);
            band.ack();
        }
        // receiveFrame() checks the head, the length (payload bytes + 1, over 255 here) and the CRC8.
        assertRequest(band, "set_network_req", params("SSID", ssid.toString(), "KEY", pwd));
    }

    @Test
    public void aReplyIsReadAcrossNotificationsAndAWrongCrcIsDropped() {
        GattDevice band = connected();
        Page.send(web, "findBluetoothShakesV", "{}");
        band.receiveFrame();
        byte[] bad = frame("device_info_res", params("shake_v", "8"));
        // Changes one byte so this frame's CRC8 no longer matches and it must be dropped.
        bad[3]++;
        byte[] good = frame("device_info_res", params("shake_v", String.valueOf(next)));
        byte[] both = new byte[bad.length + good.length];
        System.arraycopy(bad, 0, both, 0, bad.length);
        System.arraycopy(good, 0, both, bad.length, good.length);
        // The bad frame whole; the good one split inside its length and again inside its payload.
        band.notify(NOTIFY, Arrays.copyOfRange(both, 0, bad.length + 2), Arrays.copyOfRange(both, bad.length + 2,
                bad.length + 9), Arrays.copyOfRange(both, bad.length + 9, both.length));
        // Only the good frame is answered; the dropped one would have carried "8".
        JsonObject ble = ble(only(Page.replies(), "findBluetoothShakesV"));
        assertEquals(String.valueOf(next), JsonParser.parseString(ble.get("shake_v").getAsString())
                .getAsJsonObject().get("shake_v").getAsString());
    }

    @Test
    public void aSettingResultZeroAnswersTheErrorCodeAndOneSuccess() {
        GattDevice band = connected();
        String[][] jobs = {{"settingBluetoothShakesS", "shake_s", "{\"onoff\":\"1\"}"},
                {"settingBluetoothShakesV", "shake_v", "{\"value\":\"2\"}"},
                {"settingMlilySeverUrl", "server_url", "{\"url\":\"http://127.0.0.1/\"}"}};
        for (String[] job : jobs) {
            Page.send(web, job[0], job[2]);
            band.receiveFrame();
            // A result of "0" must give exactly one reply of the job's type, with code 401.
            answer(band, "device_set_res", params("key1", job[1], "result", "0"));
            List<JsonObject> refused = Page.replies();
            assertEquals(job[0], 1, refused.size());
            assertEquals(job[0], refused.get(0).get("type").getAsString());
            assertEquals("401", Page.code(refused.get(0)));
            // A later result of "1" for the same key still gives the job's 200 reply.
            answer(band, "device_set_res", params("key1", job[1], "result", "1"));
            only(Page.replies(), job[0]);
        }
    }
}
