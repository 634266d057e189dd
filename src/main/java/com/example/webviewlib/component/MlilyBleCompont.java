/*
 * Bridges requests from a web page to Bluetooth LE devices and sends each answer back to the page
 * through onFinishCallback on the activity's mWebView. There are two paths: most entry methods
 * store the activity and request, then call BluetoothUtil, whose later replies arrive as Messages
 * on the handler and are routed by sendCallBackRes. startBle, connect and write instead drive the
 * Ble library directly and answer from its callbacks. The shared fields hold the latest activity
 * and request, so an asynchronous reply answers whichever request was stored last. write needs a
 * device readied by connect first.
 */
package com.example.webviewlib.component;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.ble.BluetoothUtil;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.StringUtil;
import com.example.webviewlib.util.WebLogUtils;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MlilyBleCompont extends BaseCompont {

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares the
     * fields below.
     */
    private static MlilyBleCompont bluetoothCompont;
    /**
     * Set by most entry methods; every callback is delivered to its mWebView, and each
     * sendCallBackRes branch skips delivery while it is null.
     */
    private X5WebViewActivity webViewActivity;
    /**
     * Set only when connect reaches onReady. write sends to it, and the private disConnect
     * releases it; it stays null until a connection is ready.
     */
    private BleDevice connectDevice;
    /**
     * Receives the status codes that BluetoothUtil posts, because this handler is passed to every
     * BluetoothUtil.getInstance call. A Handler built with no Looper binds to the looper of the
     * thread that creates this singleton, so the cases run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case below turns one message code into a named callback for sendCallBackRes.
            // Codes with no case are ignored.
            switch (msg.what) {
                //获取蓝牙设备列表
                case 1:
                    JsonObject js = new JsonObject();
                    js.addProperty("name", "当前手机不支持低功耗蓝牙功能");
                    sendCallBackRes("callbackGetBleList", js, true);
                    break;
                case 2:
                    JsonObject deviceJson = (JsonObject) msg.obj;
                    sendCallBackRes("callbackGetBleList", deviceJson, true);
                    break;
                case 3:
                    // Asks BluetoothUtil to stop scanning. This code sends nothing to the page.
                    BluetoothUtil.getInstance(handler).controlScanBleDevice(false, webViewActivity);
                    break;
                case 4:
                    JsonObject bluetoothIsOnJson = (JsonObject) msg.obj;
                    // The object in msg.obj is changed in place and marked isOn true, then
                    // answered with the request stored by connectMlilyBle, not the latest request.
                    bluetoothIsOnJson.addProperty("isOn", true);
                    sendCallBackRes("callbackConnect", bluetoothIsOnJson, true);
                    break;
                //蓝牙连接断开
                case 5:
                    JsonObject disconnectedJson = new JsonObject();
                    disconnectedJson.addProperty("isOn", false);
                    sendCallBackRes("callbackDisconnected", disconnectedJson, true);
                    break;
                //蓝牙开关未开启
                case 125:
                    JsonObject js2 = new JsonObject();
                    js2.addProperty("isOn", false);
                    js2.addProperty("msg", "蓝牙开关未开启");
                    sendCallBackRes("callbackConnect", js2, true);
                    break;
                case 6:
                    // key1 and result start empty. If parsing fails, or params lacks a key,
                    // neither matches any branch and nothing is sent.
                    String key1 = "";
                    String result = "";
                    try {
                        // msg.obj is read twice: once as JSON text through org.json, then cast to
                        // a Gson JsonObject. It must therefore be a JsonObject whose text has
                        // params.key1 and params.result.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONObject params = jsonObject.getJSONObject("params");
                        key1 = params.getString("key1");
                        result = params.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsonObject bluetoothSetShakeSwitchJson = (JsonObject) msg.obj;
                    WebLogUtils.d("key1的值：" + key1);
                    // Worked case: params {"key1":"shake_v","result":"1"} skips this block,
                    // matches the next one and sends callbackSetShakeStrength with success. A
                    // result other than "1" or "0" sends nothing.
                    if ("shake_s".equals(key1)) {
                        if ("1".equals(result)) {
                            bluetoothSetShakeSwitchJson.addProperty("shake_s", "蓝牙震动开关开启成功");
                            sendCallBackRes("callbackSetShakeSwitch", bluetoothSetShakeSwitchJson, true);
                        } else if ("0".equals(result)) {
                            bluetoothSetShakeSwitchJson.addProperty("shake_s", "蓝牙震动开关开启失败");
                            sendCallBackRes("callbackSetShakeSwitch", bluetoothSetShakeSwitchJson, false);
                        }
                    }

                    if ("shake_v".equals(key1)) {
                        if ("1".equals(result)) {
                            bluetoothSetShakeSwitchJson.addProperty("shake_s", "蓝牙震动强度设置成功");
                            sendCallBackRes("callbackSetShakeStrength", bluetoothSetShakeSwitchJson, true);
                        } else if ("0".equals(result)) {
                            bluetoothSetShakeSwitchJson.addProperty("shake_s", "蓝牙震动强度设置失败");
                            sendCallBackRes("callbackSetShakeStrength", bluetoothSetShakeSwitchJson, false);
                        }
                    }

                    // A reply with key1 server_url answers settingMlilySeverUrl. As in the two
                    // blocks above, "0" is sent with the error code.
                    if ("server_url".equals(key1)) {
                        if ("1".equals(result)) {
                            bluetoothSetShakeSwitchJson.addProperty("shake_s", "设置路由器地址成功");
                            sendCallBackRes("callbackSetUrl", bluetoothSetShakeSwitchJson, true);
                        } else if ("0".equals(result)) {
                            bluetoothSetShakeSwitchJson.addProperty("shake_s", "设置路由器地址失败");
                            sendCallBackRes("callbackSetUrl", bluetoothSetShakeSwitchJson, false);
                        }
                    }

                    break;
                case 7:
                    String shakeSwitchStrength = msg.obj.toString();
                    Log.e("WWW", "获取蓝牙震动开关、震动强度----" + shakeSwitchStrength);
                    // Gson parses the text again. The object must contain a params object, since
                    // params is dereferenced below without a null check.
                    JsonObject infoJson = new JsonParser().parse(msg.obj.toString()).getAsJsonObject();

                    JsonObject params = infoJson.getAsJsonObject("params");

                    // The three checks are independent, so one message that holds both shake_s and
                    // shake_v produces two callbacks. Each adds the whole params object as a
                    // string onto the same infoJson.
                    if (params.get("shake_s") != null) {
                        infoJson.addProperty("shake_s", params.toString());
                        sendCallBackRes("callbackGetShakeSwitch", infoJson, true);
                    }

                    if (params.get("shake_v") != null) {
                        infoJson.addProperty("shake_v", params.toString());
                        sendCallBackRes("callbackGetShakeStrength", infoJson, true);
                    }

                    // callbackGetVersion matches an empty branch in sendCallBackRes, so the page
                    // receives nothing for it.
                    if (params.get("version") != null) {
                        infoJson.addProperty("version", params.toString());
                        sendCallBackRes("callbackGetVersion", infoJson, true);
                    }

                    break;
                case 8:
                    //连接到路由上后的提示语
                    JsonObject setBluetoothNetWifiJson = (JsonObject) msg.obj;
                    // Passed straight through. sendCallBackRes relabels the stored request as
                    // addMlilyBleWifi.
                    sendCallBackRes("callbackSetNet", setBluetoothNetWifiJson, true);
                    break;
                case 9:
                    //获取蓝牙手环信息
                    JsonObject realTimeInfoBluetoothJson = (JsonObject) msg.obj;

                    // Delivered only while the stored request's type is realBluetoothTimeData, as
                    // checked in sendCallBackRes.
                    sendCallBackRes("callbackGetInfo", realTimeInfoBluetoothJson, true);
                    break;
                case 10:
                    //获取手机可见的wifi列表
                    JsonObject getWifiListJson = (JsonObject) msg.obj;
                    // Routes to a callback name that has no branch in sendCallBackRes, so this
                    // case delivers nothing. getMlilyWifiList answers the page directly instead.
                    sendCallBackRes("callbackGetWifiList", getWifiListJson, true);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The most recent request from nearly every entry method. sendCallBackRes rewrites its type
     * before replying, and the type also gates the disconnect and info replies.
     */
    private JsonDataBean jsonDataBean;
    /**
     * Kept apart from jsonDataBean so that connection replies still answer connectMlilyBle after
     * later requests replace jsonDataBean.
     */
    private JsonDataBean connectJsonDataBean;


    /**
     * 功能描述 懒人单例模式
     *
     * @return MlilyBleCompont
     */
    public static MlilyBleCompont getInstance() {
        // Not synchronized. The first call creates the instance and its handler on the calling
        // thread.
        if (bluetoothCompont == null) {
            bluetoothCompont = new MlilyBleCompont();
        }
        return bluetoothCompont;
    }

    /**
     * 功能描述 处理回调结果提交
     *
     * @param callbackName 回调方法类型
     * @param data         结果
     * @param isSuccess    是否成功
     * @return void
     */
    private void sendCallBackRes(String callbackName, JsonObject data, boolean isSuccess) {
        // Results with isSuccess false, a device answer of "0", reach the page with the error
        // code. An empty callback name is ignored.
        String code = isSuccess ? Constants.NATIVESUCCESS : Constants.NATIVEERROR;
        if (TextUtils.isEmpty(callbackName)) {
            return;
        }

        // Every branch wraps data with setBle and replies with a stored request. Where a type is
        // set, it names the entry method the page called, e.g. scanMlilyBle.
        if (callbackName.equals("callbackGetBleList")) {
            JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJson.setBle(data);
            if (webViewActivity != null && jsonDataBean != null) {
                jsonDataBean.setType("scanMlilyBle");
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackConnect")) {
            JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJson.setBle(data);
            // Connection results use connectJsonDataBean, so they are skipped if connectMlilyBle
            // has never run.
            if (webViewActivity != null && connectJsonDataBean != null) {
                WebLogUtils.d("蓝牙链接成功" + "1" + connectJsonDataBean.getMethodId());
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, connectJsonDataBean);
            }
        } else if (callbackName.equals("callbackSetNet")) {
            // The type is set before the null check, so jsonDataBean must already be stored here.
            jsonDataBean.setType("addMlilyBleWifi");
            JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJson.setBle(data);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackSetUrl")) {
            jsonDataBean.setType("settingMlilySeverUrl");
            JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJson.setBle(data);
            if (webViewActivity != null && jsonDataBean != null) {
                // Like the two shake setters below, this branch passes code, so a "0" reply
                // reaches the page as NATIVEERROR. The other branches always send NATIVESUCCESS.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", code, jsonDataBean);
            }
        } else if (callbackName.equals("callbackGetShakeSwitch")) {
            jsonDataBean.setType("findBluetoothShakesS");
            JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJson.setBle(data);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackSetShakeSwitch")) {
            jsonDataBean.setType("settingBluetoothShakesS");
            JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJson.setBle(data);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", code, jsonDataBean);
            }
        } else if (callbackName.equals("callbackSetShakeStrength")) {
            jsonDataBean.setType("settingBluetoothShakesV");
            JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJson.setBle(data);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", code, jsonDataBean);
            }
        } else if (callbackName.equals("callbackGetShakeStrength")) {
            jsonDataBean.setType("findBluetoothShakesV");
            JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJson.setBle(data);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackGetVersion")) {

        } else if (callbackName.equals("callbackDisconnected")) {
            // Like callbackGetInfo, a dropped connection is answered only while the latest stored
            // request has type deviceStateIsDisconnected.
            if (webViewActivity != null && jsonDataBean != null && jsonDataBean.getType().equals("deviceStateIsDisconnected")) {
                JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJson.setBle(data);
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackGetInfo")) {
            // The type check makes info replies depend on realBluetoothTimeData() being the last
            // stored request. Any later entry method that stores another request stops them.
            if (jsonDataBean != null && "realBluetoothTimeData".equals(jsonDataBean.getType())) {
                jsonDataBean.setType("realBluetoothTimeData");
                JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJson.setBle(data);

                if (webViewActivity != null && jsonDataBean != null) {
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            }

        }
    }

    /**
     * 功能描述 扫描设备
     *
     * @param webViewActivity
     * @return void
     */
    public void scanMlilyBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Found devices come back as handler code 2, or code 1 when the phone lacks BLE support.
        // The stored request is relabeled scanMlilyBle for each reply.
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        BluetoothUtil.getInstance(handler).controlScanBleDevice(true, webViewActivity);
    }

    /**
     * 功能描述 停止扫描设备
     *
     * @param webViewActivity
     * @return void
     */
    public void stopScanMlilyBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // Only stops the BluetoothUtil scan. It does not touch a scan started by startBle through
        // the Ble library.
        BluetoothUtil.getInstance(handler).controlScanBleDevice(false, webViewActivity);
    }

    /**
     * 功能描述 连接设备
     *
     * @param webViewActivity
     * @return void
     */
    public void connectMlilyBle(X5WebViewActivity webViewActivity, JsonDataBean connectJsonDataBean) {
        this.webViewActivity = webViewActivity;
        // Stored apart from jsonDataBean because the reply comes later, as code 4, or code 125
        // when Bluetooth is off. The scan is stopped before connecting to the given MAC.
        this.connectJsonDataBean = connectJsonDataBean;
        String macAddress = connectJsonDataBean.getJsJsonData().getMac();
        BluetoothUtil.getInstance(handler).controlScanBleDevice(false, webViewActivity);
        BluetoothUtil.getInstance(handler).connect(macAddress, webViewActivity);
    }

    /**
     * 功能描述 给手环配网
     *
     * @param webViewActivity
     * @return void
     */
    public void addMlilyBleWifi(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        String ssid = jsonDataBean.getJsJsonData().getSsid();
        String pwd = jsonDataBean.getJsJsonData().getPwd();
        // The answer arrives as handler code 8 and is sent as callbackSetNet.
        BluetoothUtil.getInstance(handler).sendConfigWifi(ssid, pwd);
    }

    /**
     * 功能描述 给手环配路由地址
     *
     * @param webViewActivity
     * @return void
     */
    public void settingMlilySeverUrl(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        String url = jsonDataBean.getJsJsonData().getUrl();
        // The device's reply arrives as code 6 with key1 server_url, and "1" or "0" picks success
        // or error.
        BluetoothUtil.getInstance(handler).settingBluetoothSeverUrl(url);
    }

    /**
     * 功能描述 查找蓝牙开关查看
     *
     * @param webViewActivity
     * @return void
     */
    public void findBluetoothShakesS(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // The answer arrives as code 7 with shake_s inside params.
        BluetoothUtil.getInstance(handler).findBluetoothShakesS();
    }

    /**
     * 功能描述 查找蓝牙震动强度查看
     *
     * @param webViewActivity
     * @return void
     */
    public void findBluetoothShakesV(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // The answer arrives as code 7 with shake_v inside params.
        BluetoothUtil.getInstance(handler).findBluetoothShakesV();
    }

    /**
     * 功能描述 设置蓝牙震动开关
     *
     * @param webViewActivity
     * @return void
     */
    public void settingBluetoothShakesS(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        String onoff = jsonDataBean.getJsJsonData().getOnoff();
        // onoff is passed on as given; the outcome comes back as code 6 with key1 shake_s.
        BluetoothUtil.getInstance(handler).settingBluetoothShakesS(onoff);
    }

    /**
     * 功能描述 设置蓝牙震动强度
     *
     * @param webViewActivity
     * @return void
     */
    public void settingBluetoothShakesV(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        String value = jsonDataBean.getJsJsonData().getValue();
        // The outcome comes back as code 6 with key1 shake_v.
        BluetoothUtil.getInstance(handler).settingBluetoothShakesV(value);
    }

    /**
     * 功能描述 监控设备断开
     *
     * @param webViewActivity
     * @return void
     */
    public void deviceStateIsDisconnected(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // The device address is read from the request's ssid field. A later code 5 is answered
        // only while this request is still the stored one.
        String address = jsonDataBean.getJsJsonData().getSsid();
        BluetoothUtil.getInstance(handler).deviceStateIsDisconnected(address);
    }

    /**
     * 功能描述 获取实时蓝牙设备数据
     *
     * @param webViewActivity
     * @return void
     */
    public void realBluetoothTimeData(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Sends nothing to the device. It only stores the request, whose type lets code 9 data
        // pass the check in sendCallBackRes.
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
    }

    /**
     * 功能描述 扫描设备
     *
     * @param webViewActivity
     * @return void
     */
    public void startBle(final X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean) {
        // Releases any device readied by connect, then scans through the Ble library. Each
        // onLeScan result is sent to the page at once with the passed request, so one request gets
        // many callbacks.
        disConnect();
        try {
            Ble.getInstance().startScan(new BleScanCallback<BleDevice>() {
                @Override
                public void onLeScan(BleDevice device, int rssi, byte[] scanRecord) {
                    try {
                        // The raw advertisement is decoded as UTF-8. Only a decoded string of
                        // exactly 26 characters fills devId and wifiMacStr; otherwise both stay
                        // empty.
                        String scanRecordStr = new String(scanRecord, "utf8");

                        String mac = device.getBleAddress();
                        String devId = "";
                        String wifiMacStr = "";
                        if (!TextUtils.isEmpty(scanRecordStr) && scanRecordStr.length() == 26) {
                            // Worked case: for a 26-character string, devId is "01" plus
                            // characters 0 and 1, and substring(14) yields the last 12 characters,
                            // indexes 14 to 25.
                            String str = scanRecordStr.substring(0, 2);
                            devId = "01" + str;
                            wifiMacStr = scanRecordStr.substring(14);
                        }
                        JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
                        nativeJson.setMac(mac);
                        nativeJson.setWifiMacStr(wifiMacStr);
                        // A missing name is sent as an empty string, so the page always gets a
                        // name field.
                        String name = device.getBleName() == null ? "" : device.getBleName();
                        nativeJson.setName(name);
                        nativeJson.setRssi(rssi + "");
                        nativeJson.setDevId(devId);
                        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, jsonDataBean);

                        WebLogUtils.d("设备名称：" + device.getBleName() + "连接地址：" + device.getBleAddress() + "scanRecord:" + new String(scanRecord, "utf8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    WebLogUtils.d("开始扫描设备：");

                }

                @Override
                public void onStop() {
                    super.onStop();
                    WebLogUtils.d("停止扫描设备：" + Ble.getInstance().getConnectedDevices());

                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    WebLogUtils.d("onScanFailed: " + errorCode);
                }
            });
        } catch (UndeclaredThrowableException e) {
            WebLogUtils.d("异常信息：" + e.getMessage());
        }
    }


    /**
     * 功能描述 连接设备
     *
     * @param webViewActivity
     * @param jsonDataBean
     * @return void
     */
    public void connect(final X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean) {
        // Stops a running scan and releases the previous device before connecting. The target MAC
        // is read from the request's data field, not a mac field.
        if (Ble.getInstance().isScanning()) {
            Ble.getInstance().stopScan();
        }
        disConnect();
        String mac = jsonDataBean.getJsJsonData().getData();
        Ble.getInstance().connect(mac, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                //连接状态发生变化
                WebLogUtils.d("onConnectionChanged: " + device.getConnectionState() + Thread.currentThread().getName());
                if (device.isConnected()) {
                } else if (device.isConnecting()) {
                } else if (device.isDisconnected()) {
                }
            }

            @Override
            public void onConnectFailed(BleDevice device, int errorCode) {
                super.onConnectFailed(device, errorCode);
                // Failure is reported with BLECONNECTERROR and a message text; cancellation below
                // is reported with CANCEL, not ENTER.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "连接异常", Constants.BLECONNECTERROR, jsonDataBean);
            }

            @Override
            public void onConnectCancel(BleDevice device) {
                super.onConnectCancel(device);
                onFinishCallback(webViewActivity.mWebView, Constants.CANCEL, new JsonDataBean.NativeJsonDataDetailBean(), "蓝牙连接取消", Constants.NATIVESUCCESS, jsonDataBean);
            }

            @Override
            public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
                super.onServicesDiscovered(device, gatt);
            }

            @Override
            public void onReady(BleDevice connectDevice) {
                super.onReady(connectDevice);
                // The parameter shadows the field, so the qualified name is needed to store the
                // readied device for write and disConnect.
                MlilyBleCompont.this.connectDevice = connectDevice;
                // Success is reported before notifications are enabled, so the page hears it even
                // if enabling notify fails.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
                Ble.getInstance().enableNotify(connectDevice, true, new BleNotifyCallback<BleDevice>() {
                    @Override
                    public void onChanged(BleDevice device, final BluetoothGattCharacteristic characteristic) {
                        characteristic.getUuid();
                        // Notifications arrive off the UI thread, and the WebView must be called
                        // from the UI thread, so delivery is posted there with this
                        // notification's value, read now: the characteristic is reused for the next.
                        final byte[] value = characteristic.getValue();
                        webViewActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Notification data goes to the request stored in jsonDataBean,
                                // not this connect request. It is dropped until some entry method
                                // has stored both the activity and a request.
                                readDataToNative(value);

                            }
                        });

                    }

                    @Override
                    public void onNotifySuccess(BleDevice device) {
                        super.onNotifySuccess(device);
                    }
                });
            }
        });
    }


    /**
     * 功能描述 给设备写入数据
     *
     * @param webViewActivity
     * @param jsonDataBean
     * @return void
     */
    public void write(final X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // The data field is expected to hold hex text. It is converted to bytes and written to the
        // device readied by connect.
        String writeStr = jsonDataBean.getJsJsonData().getData();
        byte[] writeByte = ByteUtils.hexStr2Bytes(writeStr);
        Ble.getInstance().write(connectDevice, writeByte, new BleWriteCallback<BleDevice>() {
            @Override
            public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                // Success and failure both answer the passed request, not the stored field.
                // Failure carries BLEWRITEERROR and a message.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
            }

            @Override
            public void onWriteFailed(BleDevice device, int errorCode) {
                super.onWriteFailed(device, errorCode);
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "写入数据失败", Constants.BLEWRITEERROR, jsonDataBean);
            }
        });
    }

    /**
     * 功能描述 断开蓝牙
     *
     * @param webViewActivity
     * @param jsonDataBean
     * @return void
     */
    public void disConnect(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Disconnects through BluetoothUtil only, leaving connectDevice held by the Ble library
        // path. No reply is sent here; any disconnect notice arrives as handler code 5.
        BluetoothUtil.getInstance(handler).disconnect();
    }

    /**
     * 功能描述 断开蓝牙
     *
     * @return void
     */
    private void disConnect() {
        // Does nothing when no device has reached onReady. connectDevice is not cleared
        // afterwards, so a later call repeats the disconnect on the same device.
        if (connectDevice != null) {
            Ble.getInstance().disconnect(connectDevice);
        }
    }

    /**
     * 功能描述 接收数据
     *
     * @param webViewActivity
     * @param jsonDataBean
     * @return void
     */
    public void readData(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Stores only the activity. readDataToNative still needs jsonDataBean set elsewhere before
        // it sends anything.
        this.webViewActivity = webViewActivity;
    }

    /**
     * 功能描述 接收数据返回
     *
     * @param readData
     * @return void
     */
    public void readDataToNative(byte[] readData) {
        if (webViewActivity != null && jsonDataBean != null) {
            // Bytes are turned into hex text with StringUtil and sent as readData under the stored
            // request.
            String data = StringUtil.bytesToHexString(readData);
            JsonDataBean.NativeJsonDataDetailBean node = new JsonDataBean.NativeJsonDataDetailBean();
            node.setReadData(data);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, node, "", Constants.NATIVESUCCESS, jsonDataBean);
        }

    }

    /**
     * 功能描述 清除蓝牙
     *
     * @param webViewActivity
     * @param jsonDataBean
     * @return void
     */
    public void released(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Releases the Ble library's resources, then always reports success to the passed request.
        Ble.getInstance().released();
        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);

    }

    /**
     * 功能描述 获取手机可见的wifi列表
     *
     * @param webViewActivity
     * @param jsonDataBean
     * @return void
     */
    public void getMlilyWifiList(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        WifiManager wifiManager = (WifiManager) webViewActivity.getSystemService(Context.WIFI_SERVICE);
        // startScan only requests a new scan, and getScanResults returns whatever list the system
        // holds at this moment, so the results can come from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> scanResults = wifiManager.getScanResults();

        JsonArray wifilList = new JsonArray();
        for (ScanResult scanResult : scanResults) {
            JsonObject js = new JsonObject();
            // Networks with an empty SSID are left out, so the array can be shorter than
            // scanResults.
            if (!TextUtils.isEmpty(scanResult.SSID)) {
                js.addProperty("SSID", scanResult.SSID);
                js.addProperty("BSSID", scanResult.BSSID);
                js.addProperty("frequency", scanResult.frequency);
                js.addProperty("level", scanResult.level);
                js.addProperty("capabilities", scanResult.capabilities);
                wifilList.add(js);
            }
        }
        // Unlike the other entry methods, this one neither stores the request nor goes through the
        // handler; it answers the passed request directly.
        jsonDataBean.setType("getMlilyWifiList");
        JsonDataBean.NativeJsonDataDetailBean nativeJson = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJson.setWifi(wifilList.toString());
        if (webViewActivity != null && jsonDataBean != null) {
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJson, "", Constants.NATIVESUCCESS, jsonDataBean);
        }

    }

}
