/*
 * Bridges requests from the web page in an X5WebViewActivity to BLE and Wi-Fi operations and
 * reports each result back to the page through onFinishCallback. It takes two routes. Methods that
 * delegate to XkqBleUtil get their answers as Handler messages, whose codes sendCallBackRes maps
 * to callback types. Methods that call the Ble library directly (startBle, connect, write,
 * released) answer from the library's callbacks. Most entry points store the activity and request
 * bean in shared fields that later asynchronous results are written against. write depends on
 * connect having reached onReady first, because that is where connectDevice is set.
 */
package com.example.webviewlib.component;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.ble.XkqBleUtil;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.StringUtil;
import com.example.webviewlib.util.WebLogUtils;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

/**
 * 扫描、连接 BLE蓝牙设备，并与其通信
 */
public class XkqBleCompont extends BaseCompont {
    /**
     * One instance, created by getInstance, holds every field below, so all requests routed
     * through it share this state.
     */
    private static XkqBleCompont bluetoothCompont;
    /**
     * Set by sendCmdDataToBle and cleared after one code 9 message is forwarded, so only the first
     * reply after each command reaches the page.
     */
    private boolean queryBleInfo = false;//表示是否需要回传 ble信息
    /**
     * Overwritten by most entry points, so an asynchronous result goes to whichever activity made
     * the latest such call.
     */
    private X5WebViewActivity webViewActivity;
    /**
     * Also overwritten per request; sendCallBackRes changes its type in place before sending it
     * back.
     */
    private JsonDataBean jsonDataBean;
    /**
     * Stays null until a connection started by connect reaches onReady; write targets it and
     * disConnect releases it.
     */
    private BleDevice connectDevice;

    /**
     * Receives XkqBleUtil results by code: 1 no LE support, 2 advertisement data, 3 stop scanning,
     * 4 connect result, 6 and 10 a Wi-Fi list as text, 8 set-network result, 9 query reply; any
     * other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    JsonObject object = new JsonObject();
                    // The lack of BLE support is reported through the ordinary device-list
                    // callback, as an entry that carries only a name.
                    object.addProperty("name", "当前手机不支持低功耗蓝牙功能");
                    sendCallBackRes("callbackGetBleList", object, true, "");
                    break;
                case 2://刷新广播数据
                    JsonObject broadObj = (JsonObject) msg.obj;
                    sendCallBackRes("callbackGetBleList", broadObj, true, "");
                    break;
                case 3:
                    //停止扫描
                    XkqBleUtil.getInstance(handler, webViewActivity).controlScanBleDevice(false, webViewActivity);
                    break;
                case 4:
                    JsonObject conObject = (JsonObject) msg.obj;
                    //BLE蓝牙连接结果
                    sendCallBackRes("callbackConnect", conObject, true, "");
                    break;
                case 6://wifi列表数据
                    // The list arrives as msg.obj and is passed on as a string in the wifi field,
                    // with no ble object.
                    sendCallBackRes("callbackGetWifiList", null, true, "" + msg.obj.toString());
                    break;
                case 8:
                    JsonObject setBackObj = (JsonObject) msg.obj;
                    sendCallBackRes("callbackSetNet", setBackObj, true, "");
                    break;
                case 9:
                    //发送查询命令返回ble数据
                    JsonObject jsonObject = (JsonObject) msg.obj;
                    // Returning before the send drops replies that no pending command asked for,
                    // and the flag stays false.
                    if (!queryBleInfo) return;
                    sendCallBackRes("callbackGetInfo", jsonObject, true, "");
                    queryBleInfo = false;
                    break;
                case 10:
                    //wifi列表数据直接返回
                    sendCallBackRes("callbackGetWifiList", null, true, "" + msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * The instance is created on the first call and returned on every later one.
     */
    public static XkqBleCompont getInstance() {
        if (bluetoothCompont == null) {
            bluetoothCompont = new XkqBleCompont();
        }
        return bluetoothCompont;
    }

    /**
     * Results are dropped when isSuccess is false or the name is empty, and names not listed here
     * produce nothing. callbackSetNet and callbackGetInfo keep whatever type jsonDataBean already
     * carries.
     */
    private void sendCallBackRes(String callbackName, JsonObject bleObject, boolean isSuccess, String wifiListStr) {
        if (!isSuccess) return;
        if (TextUtils.isEmpty(callbackName)) return;
        if (callbackName.equals("callbackGetBleList")) {
            // The type tells the page which request this payload answers.
            jsonDataBean.setType("getBluetoothDevList");
            JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            dataDetailBean.setBle(bleObject);
            // The result is sent only when both the activity and the bean are set.
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackConnect")) {
            jsonDataBean.setType("connectBluetoothDevice");
            JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            dataDetailBean.setBle(bleObject);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackGetWifiList")) {
            // Wi-Fi lists coming from the BLE device are labelled readDataFromBle, unlike
            // getXkqWifiList, which labels its phone-side scan getWifiList.
            jsonDataBean.setType("readDataFromBle");
            JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            dataDetailBean.setWifi(wifiListStr);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackSetNet")) {
            JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            dataDetailBean.setBle(bleObject);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackBssid")) {
            jsonDataBean.setType("getBSSID");
            JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            dataDetailBean.setBle(bleObject);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        } else if (callbackName.equals("callbackGetInfo")) {
            JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            dataDetailBean.setBle(bleObject);
            if (webViewActivity != null && jsonDataBean != null) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        }
    }

    /**
     * 扫描ble
     */
    public void scanXkqBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // Scan results arrive later through handler codes 1 and 2, one callback per message.
        XkqBleUtil.getInstance(handler, webViewActivity).controlScanBleDevice(true, webViewActivity);
    }

    /**
     * 停止扫描ble
     */
    public void stopScanXkqBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        XkqBleUtil.getInstance(handler, webViewActivity).controlScanBleDevice(false, webViewActivity);
    }

    /**
     * 连接当前ble蓝牙
     */
    public void connectXkqBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // The target device address comes from the mac field of the page's request.
        String mac = jsonDataBean.getJsJsonData().getMac();
        //关闭扫描器
        XkqBleUtil.getInstance(handler, webViewActivity).controlScanBleDevice(false, webViewActivity);
        XkqBleUtil.getInstance(handler, webViewActivity).connect(mac, webViewActivity);
    }

    /**
     * 获取wifi列表数据
     */
    public void getXkqWifiList(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Unlike the other entry points, this one does not store the bean; it answers with the
        // parameter passed in.
        this.webViewActivity = webViewActivity;
        WifiManager wifiManager = (WifiManager) webViewActivity.getSystemService(Context.WIFI_SERVICE);
        // startScan only requests a new scan. getScanResults returns the most recent cached
        // results, so the list can come from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        Log.e("WWW", "获取wif列表" + results.toString());
        JsonArray array = new JsonArray();
        // Each access point becomes one object with five fields, level being its signal strength
        // in dBm.
        for (ScanResult result : results) {
            JsonObject bean = new JsonObject();
            bean.addProperty("SSID", result.SSID);
            bean.addProperty("BSSID", result.BSSID);
            bean.addProperty("frequency", result.frequency);
            bean.addProperty("level", result.level);
            bean.addProperty("capabilities", result.capabilities);
            array.add(bean);
        }

        jsonDataBean.setType("getWifiList");
        JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        dataDetailBean.setWifi(array.toString());
        if (webViewActivity != null && jsonDataBean != null) {
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        }
    }

    /**
     * 发送命令给ble
     */
    public void sendCmdDataToBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        // The cmd field is what gets sent.
        String cmd = jsonDataBean.getJsJsonData().getCmd();
        // The flag is set before the command goes out, so a reply arriving as handler code 9 is
        // forwarded rather than dropped.
        queryBleInfo = true;
        XkqBleUtil.getInstance(handler, webViewActivity).sendCmdDataToBle(cmd);
    }

    /**
     * 读取ble回传命令
     */
    public void readDataFromBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        String cmd = jsonDataBean.getJsJsonData().getCmd();
        // The read is delegated to XkqBleUtil, and any answer comes back through the handler.
        XkqBleUtil.getInstance(handler, webViewActivity).readDataFromBle(cmd);
    }

    /**
     * 获取当前手机的bssid
     */
    public void getBssid(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        WifiManager wifiManager = (WifiManager) webViewActivity.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) webViewActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        JsonObject object;
        // Details are filled in only when the Wi-Fi network reports CONNECTED; otherwise the page
        // receives just CONNECT false.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            object = new JsonObject();
            object.addProperty("CONNECT", true);
            // getSSID wraps a UTF-8 name in double quotes, which are stripped here, so "Home" with
            // quotes becomes Home.
            object.addProperty("SSID", wifiInfo.getSSID().replaceAll("\"", ""));
            object.addProperty("BSSID", wifiInfo.getBSSID());
            // The IP field holds the DHCP gateway address. formatIpAddress turns the packed int
            // into dotted form.
            object.addProperty("IP", Formatter.formatIpAddress(dhcpInfo.gateway));
            object.addProperty("frequency", wifiInfo.getFrequency());
        } else {
            object = new JsonObject();
            object.addProperty("CONNECT", false);
        }
        sendCallBackRes("callbackBssid", object, true, "");
    }


    /**
     * 扫描ble设备，逐个回传设备信息
     */
    public void startBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Any connection held in connectDevice is dropped before scanning.
        disConnect();
        //开始扫描指定设备
        try {
            Ble.getInstance().startScan(new BleScanCallback<BleDevice>() {
                @Override
                public void onLeScan(BleDevice device, int rssi, byte[] scanRecord) {
                    try {
                        // The raw advertisement bytes are decoded as UTF-8 text so that fixed
                        // character positions can be sliced.
                        String recordStr = new String(scanRecord, "utf8");
                        String Ble_mac = device.getBleAddress();

                        String devId = "";
                        String wifiMac = "";
                        // Only a record of exactly 26 characters is parsed. For example, a record
                        // starting with AB gives devId 01AB, and wifiMac gets the 12 characters
                        // from index 14 to 26. Any other length leaves both fields empty.
                        if (!TextUtils.isEmpty(recordStr) && recordStr.length() == 26) {
                            devId = "01" + recordStr.substring(0, 2);
                            wifiMac = recordStr.substring(14);
                        }

                        JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                        dataDetailBean.setMac(Ble_mac);
                        dataDetailBean.setWifiMacStr(wifiMac);
                        dataDetailBean.setName(device.getBleName() == null ? "" : device.getBleName());
                        dataDetailBean.setRssi("" + rssi);
                        dataDetailBean.setDevId(devId);
                        // One callback goes to the page for every advertisement, so a device can
                        // be reported many times. It uses this method's parameters, not the shared
                        // fields.
                        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                        WebLogUtils.d("设备名称：" + device.getBleName() + "连接地址：" + device.getBleAddress() + "scanRecord:" + new String(scanRecord,
                                "utf8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();

                }

                @Override
                public void onStop() {
                    super.onStop();
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            });
        } catch (UndeclaredThrowableException undeclaredThrowable) {
        }
    }


    /**
     * Connects through the Ble library to the address in the request's data field. It does not
     * store the activity or bean, so notification data reaches the page only through fields set by
     * an earlier call.
     */
    public void connect(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        //停止扫描
        if (Ble.getInstance().isScanning()) {
            Ble.getInstance().stopScan();
        }
        // Any earlier connection held in connectDevice is dropped before the new attempt.
        disConnect();
        String data = jsonDataBean.getJsJsonData().getData();

        Ble.getInstance().connect(data, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                if (!device.isConnected() && !device.isConnecting()) {
                    device.isDisconnected();
                }
            }

            @Override
            public void onConnectFailed(BleDevice device, int errorCode) {
                super.onConnectFailed(device, errorCode);
                // A failure is reported with the BLECONNECTERROR code and an error message.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "连接异常", Constants.BLECONNECTERROR, jsonDataBean);
            }

            @Override
            public void onConnectCancel(BleDevice device) {
                super.onConnectCancel(device);
                // A cancelled connection is reported with the CANCEL action but the success code.
                onFinishCallback(webViewActivity.mWebView, Constants.CANCEL, new JsonDataBean.NativeJsonDataDetailBean(), "蓝牙连接取消", Constants.NATIVESUCCESS, jsonDataBean);
            }

            @Override
            public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
                super.onServicesDiscovered(device, gatt);
            }

            @Override
            public void onReady(final BleDevice connectDevice) {
                super.onReady(connectDevice);
                // Storing the device here is what lets write and disConnect work on it later.
                XkqBleCompont.this.connectDevice = connectDevice;
                // The page is told the connection succeeded only at this point, before
                // notifications are enabled.
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
                // Each notification from the device is handed to readDataToNative, which forwards
                // it to the page.
                Ble.getInstance().enableNotify(connectDevice, true, new BleNotifyCallback<BleDevice>() {
                    @Override
                    public void onChanged(BleDevice device, final BluetoothGattCharacteristic characteristic) {
                        characteristic.getUuid();
                        // Notification data is posted to the UI thread so readDataToNative and the
                        // WebView callback run there, with the value read as it arrives: the
                        // characteristic is reused for the next.
                        final byte[] value = characteristic.getValue();
                        webViewActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                readDataToNative(value);
                            }
                        });
                    }

                    @Override
                    public void onNotifySuccess(BleDevice device) {
                        super.onNotifySuccess(device);
                        WebLogUtils.d("onNotifySuccess: " + device.getBleName());
                    }
                });
            }
        });
    }

    public void write(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        String data = jsonDataBean.getJsJsonData().getData();
        // The data field is parsed as a hex string into the bytes to be written.
        byte[] dadaBytes = ByteUtils.hexStr2Bytes(data);
        // The write targets connectDevice, so connect must have reached onReady beforehand.
        Ble.getInstance().write(connectDevice, dadaBytes, new BleWriteCallback<BleDevice>() {
            @Override
            public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
            }

            @Override
            public void onWriteFailed(BleDevice device, int errorCode) {
                super.onWriteFailed(device, errorCode);
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "写入数据失败", Constants.BLEWRITEERROR, jsonDataBean);
            }
        });
    }

    public void disconnectXkqBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // This disconnects the XkqBleUtil connection. It is separate from disConnect, which
        // releases the Ble library connection held in connectDevice.
        XkqBleUtil.getInstance(handler, webViewActivity).disconnect();
    }

    /**
     * Nothing happens if no connection ever became ready. connectDevice is not cleared afterwards.
     */
    private void disConnect() {
        if (connectDevice != null)
            Ble.getInstance().disconnect(connectDevice);
    }


    /**
     * Only records the activity and bean, which readDataToNative then uses for incoming
     * notification data.
     */
    public void readData(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;

    }

    /**
     * Converts the bytes to hex text with StringUtil and sends it in the readData field. Data is
     * dropped when the activity or bean has not been set.
     */
    public void readDataToNative(byte[] value) {
        // 结果
        if (webViewActivity != null && jsonDataBean != null) {
            String dataStr = StringUtil.bytesToHexString(value);
            JsonDataBean.NativeJsonDataDetailBean dataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            dataDetailBean.setReadData(dataStr);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, dataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        }
    }

    public void released(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // The Ble library is released first, and the page is then sent a success callback.
        Ble.getInstance().released();
        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
    }
}
