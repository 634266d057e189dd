/*
 * Bridges a page in an X5 web view to Bluetooth Low Energy devices: most public methods take the
 * calling activity and the page's request bean, start a scan, connection, read or write, and later
 * answer the page through onFinishCallback with that bean. There are two routes. Methods that
 * delegate to DeviceBleUtil get their answers as numbered messages posted to the handler, and
 * sendCallBackRes turns those into named results. The connect, write and released methods call the
 * Ble library directly and answer from their own callbacks. The single shared instance keeps the
 * most recently stored activity and request beans, so an answer goes to whichever request last
 * stored itself.
 */
package com.example.webviewlib.component;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.ble.DeviceBleUtil;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.StringUtil;
import com.example.webviewlib.util.WebLogUtils;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBleCompont extends BaseCompont {

    /**
     * Created lazily by the first getInstance call; every request from the page shares this one
     * instance and its fields.
     */
    private static DeviceBleCompont bluetoothCompont;
    private X5WebViewActivity webViewActivity;
    /**
     * Request bean for scan, stop, write and read calls, and for the settings and real-time
     * answers; each of those calls replaces it.
     */
    private JsonDataBean jsonDataBean;
    /**
     * Request bean for connectDeviceBle only, answered by the callbackConnect branch.
     */
    private JsonDataBean connectJsonDataBean;

    public static DeviceBleCompont getInstance() {
        if (bluetoothCompont == null) {
            bluetoothCompont = new DeviceBleCompont();
        }

        return bluetoothCompont;
    }

    /**
     * 发送回调数据
     *
     * @param methodName
     * @param object
     * @param isSuccess
     */
    private void sendCallBackRes(String methodName, JsonObject object, boolean isSuccess) {
        // Only successful results reach the page, but for the device settings at the end, whose
        // failure is answered with the error code. An empty name or a name not listed below is
        // dropped without a reply.
        if (isSuccess) {
            if (TextUtils.isEmpty(methodName))
                return;
            if (methodName.equals("callbackGetBleList")) {
                //回调给H5数据封装到nativeJsonDataDetailBean中
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setBle(object);
                if (webViewActivity != null && jsonDataBean != null) {
                    // Each device found triggers its own answer on the same bean, with the type
                    // forced to scanDeviceBle every time.
                    jsonDataBean.setType("scanDeviceBle");
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            } else if (methodName.equals("callbackConnect")) {
                //回调给H5数据封装到nativeJsonDataDetailBean中
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setBle(object);
                if (webViewActivity != null && connectJsonDataBean != null) {
                    WebLogUtils.d("蓝牙链接成功2" + connectJsonDataBean.getMethodId());
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, connectJsonDataBean);
                }
            } else if (methodName.equals("callbackSetNet")) {

                jsonDataBean.setType("addDeviceBleWifi");
                //回调给H5数据封装到nativeJsonDataDetailBean中
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setBle(object);
                if (webViewActivity != null && jsonDataBean != null)
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            } else if (methodName.equals("callbackGetInfo")) {
                // Real-time data is answered only when the stored request's type is already
                // realBluetoothTimeData; otherwise the data is dropped.
                if (jsonDataBean != null && "realBluetoothTimeData".equals(jsonDataBean.getType())) {
                    jsonDataBean.setType("realBluetoothTimeData");
                    //回调给H5数据封装到nativeJsonDataDetailBean中
                    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                    nativeJsonDataDetailBean.setBle(object);
                    if (webViewActivity != null && jsonDataBean != null)
                        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            } else if (methodName.equals("callbackReadData")) {
                //回调给H5数据封装到nativeJsonDataDetailBean中
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setBle(object);
                if (webViewActivity != null && jsonDataBean != null)
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        }
        if ("callbackSetShakeSwitch".equals(methodName) || "callbackSetShakeStrength".equals(methodName) || "callbackSetUrl".equals(methodName)) {
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJsonDataDetailBean.setBle(object);
            if (webViewActivity != null && jsonDataBean != null)
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", isSuccess ? Constants.NATIVESUCCESS : Constants.NATIVEERROR, jsonDataBean);
        }
    }

    /**
     * Receives the numbered messages from DeviceBleUtil, which gets this handler on each
     * getInstance call. It is built with no Looper argument, so it runs on the looper of the
     * thread that created the singleton.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://弹出设备蓝牙不可用的提示
                    JsonObject jsonObjectBleUsable = new JsonObject();
                    jsonObjectBleUsable.addProperty("name", "当前手机不支持低功耗蓝牙功能");
                    // Case 1 sends the unsupported-hardware text under "name" along the scan-list
                    // path, marked as a success.
                    sendCallBackRes("callbackGetBleList", jsonObjectBleUsable, true);

                    break;
                case 3://停止扫描
                    // Case 3 only stops the scan; the page gets no answer.
                    DeviceBleUtil.getInstance(handler).controlScanBleDevice(false, webViewActivity);

                    break;
                case 2://扫描到设备
                    JsonObject jsonObject = (JsonObject) msg.obj;
                    sendCallBackRes("callbackGetBleList", jsonObject, true);
                    break;
                case 4://连接设备成功
                    JsonObject jsonObjectConnectSucessObject = (JsonObject) msg.obj;
                    // The posted object gets isOn true before it is sent to the connect request.
                    jsonObjectConnectSucessObject.addProperty("isOn", true);
                    sendCallBackRes("callbackConnect", jsonObjectConnectSucessObject, true);
                    break;
                case 20://读取数据回调H5
                    JsonObject jsonObjectReadData = (JsonObject) msg.obj;
                    sendCallBackRes("callbackReadData", jsonObjectReadData, true);
                    break;
                case 9://实时数据回调H5
                    JsonObject jsonObjectGetInfo = (JsonObject) msg.obj;
                    sendCallBackRes("callbackGetInfo", jsonObjectGetInfo, true);
                    break;
                case 125://设置回调蓝牙是否打开
                    JsonObject jsonObjectisOn = new JsonObject();
                    // Bluetooth switched off also answers on the connect path with a success
                    // status; only isOn false and msg set it apart from a real connection.
                    jsonObjectisOn.addProperty("isOn", false);
                    jsonObjectisOn.addProperty("msg", "蓝牙开关未开启");
                    sendCallBackRes("callbackConnect", jsonObjectisOn, true);
                    break;
                case 6://设备设置结果回调
                    String key1 = "";
                    String msgResult = "";
                    try {
                        // The message object is read twice: its text is parsed with org.json to
                        // get params.key1 and params.result, and it is cast to a Gson JsonObject
                        // for the answer. If parsing fails, key1 stays empty, no branch matches
                        // and no answer is sent. The same happens when result is neither "1" nor
                        // "0". Example: {"params":{"key1":"shake_v","result":"0"}} leads to
                        // callbackSetShakeStrength with isSuccess false, so NATIVEERROR is sent.
                        JSONObject jsonObject1 = new JSONObject(msg.obj.toString());
                        JSONObject jsonObject2 = jsonObject1.getJSONObject("params");
                        key1 = jsonObject2.getString("key1");
                        msgResult = jsonObject2.getString("result");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsonObject jsonObjectSetShakeSwitch = (JsonObject) msg.obj;
                    if ("shake_s".equals(key1)) {
                        if ("1".equals(msgResult)) {
                            jsonObjectSetShakeSwitch.addProperty("shake_s", "蓝牙震动开关开启成功");
                            sendCallBackRes("callbackSetShakeSwitch", jsonObjectSetShakeSwitch, true);
                        } else if ("0".equals(msgResult)) {
                            jsonObjectSetShakeSwitch.addProperty("shake_s", "蓝牙震动开关开启失败");
                            sendCallBackRes("callbackSetShakeSwitch", jsonObjectSetShakeSwitch, false);
                        }

                    }

                    if ("shake_v".equals(key1)) {
                        if ("1".equals(msgResult)) {
                            // All three setting keys write their status text under the "shake_s"
                            // property, whatever the setting.
                            jsonObjectSetShakeSwitch.addProperty("shake_s", "蓝牙震动强度设置成功");
                            sendCallBackRes("callbackSetShakeStrength", jsonObjectSetShakeSwitch, true);
                        } else if ("0".equals(msgResult)) {
                            jsonObjectSetShakeSwitch.addProperty("shake_s", "蓝牙震动强度设置失败");
                            sendCallBackRes("callbackSetShakeStrength", jsonObjectSetShakeSwitch, false);
                        }
                    }
                    if ("server_url".equals(key1)) {
                        if ("1".equals(msgResult)) {
                            jsonObjectSetShakeSwitch.addProperty("shake_s", "设置路由器地址成功");
                            sendCallBackRes("callbackSetUrl", jsonObjectSetShakeSwitch, true);
                        } else if ("0".equals(msgResult)) {
                            jsonObjectSetShakeSwitch.addProperty("shake_s", "设置路由器地址失败");
                            sendCallBackRes("callbackSetUrl", jsonObjectSetShakeSwitch, false);
                        }
                    }
                    break;

            }
        }
    };

    //扫描BLE
    public void scanDeviceBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // Activity and bean are stored before the scan starts, so the handler's scan answers in
        // cases 1 and 2 have a page and request to reach.
        DeviceBleUtil.getInstance(handler).controlScanBleDevice(true, webViewActivity);
    }

    //stopScanBle
    public void stopScanDeviceBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // Stopping a scan sends no answer from here.
        DeviceBleUtil.getInstance(handler).controlScanBleDevice(false, webViewActivity);
    }

    //connectBLE
    public void connectDeviceBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        // Kept apart from jsonDataBean, so scan, write or read calls made while connecting don't
        // redirect the connect answer.
        this.connectJsonDataBean = jsonDataBean;
        JsonDataBean.JsJsonData jsJsonData = jsonDataBean.getJsJsonData();
        String serieName = jsJsonData.getName();
        JsonDataBean.JsJsonData.ServiceUuid service = jsJsonData.getService();
        // Scanning is stopped first, then the connection is made by name and service UUID. Its
        // outcome comes back through handler case 4 or 125.
        DeviceBleUtil.getInstance(handler).controlScanBleDevice(false, webViewActivity);
        DeviceBleUtil.getInstance(handler).connect(serieName, service, webViewActivity);
    }


    private BleDevice connectDevice;


    public void connect(final X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean) {
        // Any running scan is stopped and the device from an earlier connect is dropped before
        // connecting to the address in the request's data.
        if (Ble.getInstance().isScanning()) Ble.getInstance().stopScan();
        disConnect();
        String bleAddress = jsonDataBean.getJsJsonData().getData();
        Ble.getInstance().connect(bleAddress, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                WebLogUtils.d("onConnectionChanged: " +
                        device.getConnectionState() + Thread.currentThread().getName());
                // State changes are only logged; none of them answers the page.
                if (device.isConnected()) {

                } else if (device.isConnecting()) {

                } else if (device.isDisconnected()) {

                }

            }

            @Override
            public void onConnectFailed(BleDevice device, int errorCode) {
                super.onConnectFailed(device, errorCode);
                // The library's errorCode is not passed on; the page gets BLECONNECTERROR with a
                // fixed message.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "连接异常", Constants.BLECONNECTERROR, jsonDataBean);
                //连接异常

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
            public void onReady(final BleDevice connectDevice) {
                super.onReady(connectDevice);
                // Stored for write and the private disConnect, which both target it; it stays null
                // until the first onReady.
                DeviceBleCompont.this.connectDevice = connectDevice;
                // Success is reported before notifications are enabled, so a notify failure would
                // not change this answer.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
                Ble.getInstance().enableNotify(connectDevice,
                        true, new BleNotifyCallback<BleDevice>() {
                            @Override
                            public void onChanged(BleDevice device,
                                                  final BluetoothGattCharacteristic characteristic) {
                                characteristic.getUuid();
                                // Notifications are handed to the activity's UI thread before
                                // being turned into a reply, with the value read when the
                                // notification arrived: the characteristic is reused for the next.
                                final byte[] value = characteristic.getValue();
                                webViewActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // readDataToNative answers with the jsonDataBean field,
                                        // not connect's own bean. connect never sets that field,
                                        // so notifications go to the request last stored by a
                                        // scan, write or read call, and are dropped if none was
                                        // stored.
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

    public void readDataToNative(byte[] data) {
        if (webViewActivity != null && jsonDataBean != null) {
            // The raw bytes are sent to the page as a hex string under readData, one answer per
            // notification.
            String value = StringUtil.bytesToHexString(data);
            JsonDataBean.NativeJsonDataDetailBean detailBean = new JsonDataBean.NativeJsonDataDetailBean();
            detailBean.setReadData(value);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, detailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        }

    }

    public void write(final X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // The page sends the payload as a hex string in data. The write targets connectDevice,
        // which only connect's onReady sets.
        byte[] hex = ByteUtils.hexStr2Bytes(jsonDataBean.getJsJsonData().getData());
        Ble.getInstance().write(connectDevice, hex,
                new BleWriteCallback<BleDevice>() {
                    @Override
                    public void onWriteSuccess(BleDevice device,
                                               BluetoothGattCharacteristic characteristic) {

                        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
                    }

                    @Override
                    public void onWriteFailed(BleDevice device, int errorCode) {
                        super.onWriteFailed(device, errorCode);
                        // Like connect failures, the library error code is dropped and a fixed
                        // message with BLEWRITEERROR is sent.
                        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "写入数据失败", Constants.BLEWRITEERROR, jsonDataBean);
                    }
                });
    }


    public void disConnect(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Acts on DeviceBleUtil's connection, not on connectDevice, and sends no answer to the
        // page.
        DeviceBleUtil.getInstance(handler).disconnect();
    }

    private void disConnect() {
        // Does nothing before connect has reached onReady at least once.
        if (connectDevice != null) {
            Ble.getInstance().disconnect(connectDevice);
        }
    }

    public void released(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Success is answered as soon as release is called.
        Ble.getInstance().released();
        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
    }


    //writeDeviceBledata
    public void writeDeviceBledata(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // The hex is converted on the caller's thread. The write then runs on a new thread, and no
        // answer is sent from here.
        byte[] hex = ByteUtils.hexStr2Bytes(jsonDataBean.getJsJsonData().getData());
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceBleUtil.getInstance(handler).writeCharacteristic(hex);
            }
        }).start();

    }

    /**
     * 根据需要将16进制表示的字符串转换为字节数组
     *
     * @param s 16进制表示的字符串
     * @return byte[] 字节数组
     */
    public final byte[] fromHexString(String s) {
        // Reads two characters per byte, high nibble first. Example: "1A" gives (1<<4)+10 = 26. An
        // odd-length string such as "ABC" makes a one-byte array, and at i=2 the call to charAt(3)
        // throws StringIndexOutOfBoundsException. A non-hex character gives digit -1, so "G0"
        // yields (-1<<4)+0 = -16.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public void readDeviceBledata(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        byte[] hex = ByteUtils.hexStr2Bytes(jsonDataBean.getJsJsonData().getData());
        // The read is issued on the caller's thread, and this method sends no answer itself.
        DeviceBleUtil.getInstance(handler).readCharacteristic(hex);
    }
}
