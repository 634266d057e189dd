/*
 * Connects a web page shown in X5WebViewActivity to Bluetooth LE devices in two separate ways. The
 * QP methods delegate to QinpingBluetoothUtil and get their results back as Handler messages.
 * startBle, connect, write and the methods after them drive the Ble library directly through its
 * callbacks. Both ways end in onFinishCallback, which answers the page with a detail bean and a
 * status constant tied to a JsonDataBean request. Most entry methods first store the calling
 * activity and request in fields, and asynchronous results are answered with whatever pair is
 * stored when they arrive, so a later call redirects the replies of earlier ones.
 */
package com.example.webviewlib.component;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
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
import com.example.webviewlib.ble.QinpingBluetoothUtil;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.StringUtil;
import com.example.webviewlib.util.WebLogUtils;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 青瓶蓝牙模块组件-自定义的蓝牙模块
 */
public class QPBleCompont extends  BaseCompont{

    /**
     * Created on the first getInstance call and then reused by every caller of getInstance.
     */
    private static QPBleCompont bluetoothCompont;
    /**
     * Gates message 9: device info is forwarded only while this is true, and it is reset to false
     * after one report.
     */
    private boolean queryBleInfo =false;
    /**
     * Copied into the "mac" property of the replies for messages 7, 8 and 9.
     */
    private String bleDevId; //连接成功的设备ID
    /**
     * The page and request most recently passed to an entry method; the handler and
     * readDataToNative answer through these and send nothing while either is null.
     */
    private X5WebViewActivity webViewActivity;
    private JsonDataBean jsonDataBean;
    /**
     * Both maps are replaced with empty ones on every scanQPBle call.
     */
    private Map<String, Timer> timerMap;
    private Map<String, TimerTask> timerTaskMap;

    /**
     * Builds the instance on first use, which also creates its handler on the calling thread, then
     * returns the same object.
     */
    public static QPBleCompont getInstance(){
        if (bluetoothCompont == null ){
            bluetoothCompont = new QPBleCompont();
        }
        return bluetoothCompont;
    }

    /**
     * Turns a handler result into a page reply. A reply is sent only when isSuccess is true and
     * funName is one of the four names matched below; any other combination returns without
     * calling onFinishCallback. Each matched branch builds a fresh detail bean and replies with
     * ENTER and NATIVESUCCESS on the stored request.
     */
    private void sendCallBackRes(String funName, JsonObject responseJson, boolean isSuccess, String result) {
        if (isSuccess) {
            if (TextUtils.isEmpty(funName)) {
                return;
            } else if (funName.equals("callbackGetBleList")) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setBle(responseJson);
                if (webViewActivity!=null&&jsonDataBean!=null){
                    onFinishCallback(webViewActivity.mWebView,Constants.ENTER,nativeJsonDataDetailBean,"",Constants.NATIVESUCCESS,jsonDataBean);
                }
            } else if (funName.equals("callbackConnect")) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setBle(responseJson);
                if (webViewActivity!=null&&jsonDataBean!=null) {
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            } else if (funName.equals("callbackGetWifiList")) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                // Unlike the other branches, this one sends the raw result string, not
                // responseJson.
                nativeJsonDataDetailBean.setWifi(result);
                if (webViewActivity!=null&&jsonDataBean!=null) {
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            } else if (funName.equals("callbackConnWifiQingping")) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setBle(responseJson);
                if (webViewActivity!=null&&jsonDataBean!=null) {
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            }
        }
    }


    /**
     * The no-argument Handler attaches to the Looper of the thread that builds the singleton, so
     * handleMessage runs on that thread. msg.what is a code sent through QinpingBluetoothUtil, and
     * the type of msg.obj depends on that code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.v("BluetoothUtil=>", "MHandler=>" + msg.what);
            switch (msg.what) {
                // Code 3 asks the util to stop the scan it is running.
                case 3:
                    // finish scanning
                    QinpingBluetoothUtil.getInstance(handler).controlScanBleDevice(false,webViewActivity);

                    break;
                // Code 2 carries one scan result as a JsonObject, forwarded as callbackGetBleList.
                case 2:
                    //json返回给前端
                    JsonObject result_changed = (JsonObject) msg.obj;
                    sendCallBackRes("callbackGetBleList", result_changed,true,"");
                    break;
                // Code 1 builds an error object but passes isSuccess false, which sendCallBackRes
                // does not forward.
                case 1:
                    //扫描失败，返回错误信息
                    JsonObject result_fail = new JsonObject();
                    result_fail.addProperty("error", "当前手机不支持低功耗蓝牙功能");
                    sendCallBackRes("callbackGetBleList", result_fail,false,"");
                    break;
                case 4:
                    JsonObject connected = (JsonObject) msg.obj;
                    sendCallBackRes("callbackConnect", connected,true,"");
                    break;

                // Code 7 carries a device reply whose "params" object selects the callback names.
                // One message can hold several of shake_s, shake_v and version and then produces
                // one call per key present.
                case 7:
                    JsonObject response = (JsonObject) msg.obj;
                    response.addProperty("mac",bleDevId);
                    JsonObject params = response.getAsJsonObject("params");

                    if(params.has("shake_s")) {
                        sendCallBackRes("callbackGetShakeSwitch", response,true,"");
                    }
                    if(params.has("shake_v")){
                        sendCallBackRes("callbackGetShakeStrength", response,true,"");
                    }
                    if(params.has("version")){
                        sendCallBackRes("callbackGetVersion", response,true,"");
                    }

                    break;
                // Code 8 is a network setup result. If sending throws, the same object is sent
                // again with the exception text in "error" and isSuccess false.
                case 8:
                    try {
                        JsonObject apnet = (JsonObject) msg.obj;
                        apnet.addProperty("mac",bleDevId);
                        sendCallBackRes("callbackSetNet", apnet,true,"");
                    }catch (Exception e){
                        e.printStackTrace();
                        JsonObject apnet = (JsonObject) msg.obj;
                        apnet.addProperty("error","蓝牙配网失败："+e.getMessage());
                        sendCallBackRes("callbackSetNet", apnet,false,"");
                    }
                    break;
                // Code 6 carries a string map in which key1 names the setting and result is "1" or
                // "0". For example, key1 "shake_v" with result "1" sends callbackSetShakeStrength
                // with the strength-set text. Any other result value sends nothing. All branches
                // write into the same jsonObject.
                case 6:
                    Map<String, String> result = (HashMap<String, String>) msg.obj;
                    JsonObject jsonObject = new JsonObject();
                    if ("shake_s".equals(result.get("key1"))) {
                        if ("1".equals(result.get("result"))) {
                            jsonObject.addProperty("shake_s", "蓝牙震动开关开启成功");
                            sendCallBackRes("callbackSetShakeSwitch", jsonObject,true,"");
                        } else if ("0".equals(result.get("result"))) {
                            jsonObject.addProperty("shake_s", "蓝牙震动开关开启失败");
                            sendCallBackRes("callbackSetShakeSwitch", jsonObject,false,"");
                        }
                    }
                    if ("shake_v".equals(result.get("key1"))) {
                        if ("1".equals(result.get("result"))) {
                            jsonObject.addProperty("shake_s", "蓝牙震动强度设置成功");
                            sendCallBackRes("callbackSetShakeStrength", jsonObject,true,"");
                        } else if ("0".equals(result.get("result"))) {
                            jsonObject.addProperty("shake_s", "蓝牙震动强度设置失败");
                            sendCallBackRes("callbackSetShakeStrength", jsonObject,false,"");
                        }
                    }
                    if ("server_url".equals(result.get("key1"))) {
                        if ("1".equals(result.get("result"))) {
                            jsonObject.addProperty("set_url", "设置路由器地址成功");
                            sendCallBackRes("callbackSetUrl", jsonObject,true,"");
                        } else if ("0".equals(result.get("result"))) {
                            jsonObject.addProperty("set_url", "设置路由器地址失败");
                            sendCallBackRes("callbackSetUrl", jsonObject,false,"");
                        }
                    }
                    break;

                // Code 10 carries network names joined by commas; the unsplit text of msg.obj is
                // what goes out as the result argument.
                case 10:
                    //convert wifi list
                    String[] wifiList = msg.obj.toString().split(",");

                    JsonObject wifiListJson = new JsonObject();
                    for(String s:wifiList){
                        wifiListJson.addProperty("", s);
                    }
                    sendCallBackRes("callbackGetWifiList", wifiListJson,true,msg.obj.toString());

                    break;
                // Code 11 is a network connect result. If sending throws, an "error" property is
                // added and the object is sent again as a failure.
                case 11:
                    //send callback
                    JsonObject wifi = (JsonObject) msg.obj;
                    try {
                        sendCallBackRes("callbackConnWifiQingping", wifi,true,"");
                    }catch (Exception e){
                        e.printStackTrace();
                        wifi.addProperty("error","蓝牙配网失败："+e.getMessage());
                        sendCallBackRes("callbackConnWifiQingping", wifi,false,"");
                    }
                    break;
                // Code 9 is device info; it is handled only while queryBleInfo is set and consumes
                // that flag.
                case 9:
                    //send callback
                    JsonObject device = (JsonObject) msg.obj;
                    if (queryBleInfo){
                        try {
                            device.addProperty("mac",bleDevId);
                            sendCallBackRes("callbackGetInfo", device,false,"");
                        }catch (Exception e){
                            device.addProperty("error","蓝牙设备信息获取失败："+e.getMessage());
                            sendCallBackRes("callbackGetInfo", device,false,"");
                        }
                        queryBleInfo = false;
                    }

                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Starts a scan through the util and stores the page and request, so the scan results arriving
     * as message 2 answer this request. The timer maps are reset here.
     */
    public void scanQPBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        this.webViewActivity =webViewActivity;
        this.jsonDataBean = jsonDataBean;
        timerMap = new HashMap<>();
        timerTaskMap = new HashMap<>();
        QinpingBluetoothUtil.getInstance(handler).controlScanBleDevice(true,webViewActivity);
    }

    /**
     * Stops the util scan; the stored pair now points at this request for any message that arrives
     * later.
     */
    public void stopScanQPBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        this.webViewActivity =webViewActivity;
        this.jsonDataBean =jsonDataBean;
        QinpingBluetoothUtil.getInstance(handler).controlScanBleDevice(false,webViewActivity);
    }

    /**
     * Stops scanning before connecting to the mac given in the request; the connection result
     * comes back as message 4.
     */
    public void connectQPBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        this.webViewActivity =webViewActivity;
        this.jsonDataBean =jsonDataBean;
        String connectMacStr = jsonDataBean.getJsJsonData().getMac();
        QinpingBluetoothUtil.getInstance(handler).controlScanBleDevice(false, webViewActivity);
        QinpingBluetoothUtil.getInstance(handler).connect(connectMacStr, webViewActivity);

    }

    /**
     * Only stores the pair and asks the util to disconnect; no reply is sent from here.
     */
    public void disconnectQPBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        this.webViewActivity =webViewActivity;
        this.jsonDataBean =jsonDataBean;
        QinpingBluetoothUtil.getInstance(handler).disconnect();
    }

    /**
     * Asks the util for nearby networks; the list comes back as message 10.
     */
    public void getQPWIFI(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        this.webViewActivity =webViewActivity;
        this.jsonDataBean =jsonDataBean;
        QinpingBluetoothUtil.getInstance(handler).getWifiList();
    }

    /**
     * Sends the ssid and pwd from the request to the device through the util.
     */
    public void setQPWIFI(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        this.webViewActivity =webViewActivity;
        this.jsonDataBean =jsonDataBean;
        String ssid = jsonDataBean.getJsJsonData().getSsid();
        String pwd = jsonDataBean.getJsJsonData().getPwd();
        QinpingBluetoothUtil.getInstance(handler).sendConfigWifi(ssid, pwd);
    }

    /**
     * 扫描蓝牙设备，并将每个扫描结果回调给网页
     * @param webViewActivity
     * @param jsonDataBean
     */
    public void startBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        // Drops any link left by connect before scanning. Unlike the QP methods, this path answers
        // through its parameters and leaves the stored fields unchanged.
        disConnect();
        try {
            // Each onLeScan call sends its own reply to the page, so one startBle request receives
            // many callbacks.
            Ble.getInstance().startScan(new BleScanCallback<BleDevice>() {
                @Override
                public void onLeScan(BleDevice device, int rssi, byte[] scanRecord) {
                    String devId = "";
                    String wifiMacStr = "";
                    try {
                        String scaninfo = new String(scanRecord,"utf8");
                        String macStr = device.getBleAddress();
                        // Only a record that decodes to exactly 26 characters yields ids. devId
                        // becomes "01" plus its first two characters, and wifiMacStr becomes the
                        // 12 characters from index 14 to 25. A record of any other length leaves
                        // both as empty strings.
                        if (!TextUtils.isEmpty(scaninfo) && scaninfo.length()==26){
                            String firstTemp = scaninfo.substring(0,2);
                            devId = "01"+firstTemp;
                            wifiMacStr = scaninfo.substring(14);
                        }
                        JsonDataBean.NativeJsonDataDetailBean bleDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                        bleDetailBean.setMac(macStr);
                        bleDetailBean.setWifiMacStr(wifiMacStr);
                        bleDetailBean.setName(device.getBleName()==null?"":device.getBleName());
                        bleDetailBean.setRssi(rssi+"");
                        bleDetailBean.setDevId(devId);
                        // The reply holds the device address, the name (empty when null), the rssi
                        // as text and the two ids.
                        onFinishCallback(webViewActivity.mWebView,Constants.ENTER,bleDetailBean,"",Constants.NATIVESUCCESS,jsonDataBean);
                        WebLogUtils.d("设备名称："+device.getBleName()+"连接地址："+device.getBleAddress()+"scanRecord:"+new String(scanRecord,"utf8"));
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
        }catch (UndeclaredThrowableException e){
            WebLogUtils.d("异常信息："+e.getMessage());
        }

    }
   /**
    * Set in onReady of connect; write and disConnect act on this device.
    */
   private  BleDevice connectDevice;
    /**
     * Connects to the address in the request's data field after stopping any scan and dropping the
     * previous link. Success is reported from onReady, after services are ready, not when the link
     * first comes up. A failure replies with BLECONNECTERROR, and a cancel replies with CANCEL.
     * This method does not store the page and request, so notification data goes to the pair
     * stored by an earlier call such as readData.
     */
    public void connect(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        if (Ble.getInstance().isScanning()){
            Ble.getInstance().stopScan();
        }
        disConnect();
        String address = jsonDataBean.getJsJsonData().getData();
        Ble.getInstance().connect(address, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                WebLogUtils.d("onConnectionChanged: " +device.getConnectionState()+Thread.currentThread().getName());
                if (!device.isConnected() && !device.isConnecting()) {
                    device.isDisconnected();
                }

            }

            @Override
            public void onConnectFailed(BleDevice device, int errorCode) {
                super.onConnectFailed(device, errorCode);
                onFinishCallback(webViewActivity.mWebView,Constants.ENTER,new JsonDataBean.NativeJsonDataDetailBean(),"连接异常",Constants.BLECONNECTERROR,jsonDataBean);
            }

            @Override
            public void onConnectCancel(BleDevice device) {
                super.onConnectCancel(device);
                onFinishCallback(webViewActivity.mWebView,Constants.CANCEL,new JsonDataBean.NativeJsonDataDetailBean(),"蓝牙连接取消",Constants.NATIVESUCCESS,jsonDataBean);
            }

            @Override
            public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
                super.onServicesDiscovered(device, gatt);
            }
            @Override
            public void onReady(final BleDevice device) {
                super.onReady(device);
                // Stored before the success reply, so a write sent by the page in answer to it
                // finds the device.
                connectDevice = device;
                onFinishCallback(webViewActivity.mWebView,Constants.ENTER,new JsonDataBean.NativeJsonDataDetailBean(),"",Constants.NATIVESUCCESS,jsonDataBean);
                // Notifications are enabled only after the page has been told the connection
                // succeeded.
                Ble.getInstance().enableNotify(device,true,new BleNotifyCallback<BleDevice>() {
                    @Override
                    public void onChanged( BleDevice device, final BluetoothGattCharacteristic characteristic) {
                        WebLogUtils.d("onChanged==uuid:"+characteristic.getUuid().toString());
                        WebLogUtils.d("readDataonChanged==data:" + ByteUtils.toHexString(characteristic.getValue()));
                        // Each notification is moved to the UI thread before it reaches
                        // readDataToNative, which calls into the WebView, with its value read as it
                        // arrives: the characteristic is reused for the next.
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
                        WebLogUtils.d("onNotifySuccess: "+device.getBleName());
                    }
                });
            }
        });

    }

    /**
     * Needs a connect that reached onReady first, because connectDevice is only set there. The
     * data field is parsed as hex text into the bytes to send. Both outcomes reply through the
     * final parameters rather than the stored fields.
     */
    public void write(final X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        byte[] sendData = ByteUtils.hexStr2Bytes(jsonDataBean.getJsJsonData().getData()) ;
        Ble.getInstance().write(connectDevice, sendData,new BleWriteCallback<BleDevice>() {

            @Override
            public void onWriteSuccess( BleDevice device,  BluetoothGattCharacteristic characteristic) {
                WebLogUtils.d("写入数据成功..."+ByteUtils.toHexString(characteristic.getValue()));
                onFinishCallback(webViewActivity.mWebView,Constants.ENTER,new JsonDataBean.NativeJsonDataDetailBean(),"",Constants.NATIVESUCCESS,jsonDataBean);
            }

            @Override
            public void onWriteFailed( BleDevice device, int failedCode) {
                super.onWriteFailed(device, failedCode);
                WebLogUtils.d("写入数据失败..."+failedCode);
                onFinishCallback(webViewActivity.mWebView,Constants.ENTER,new JsonDataBean.NativeJsonDataDetailBean(),"写入数据失败",Constants.BLEWRITEERROR,jsonDataBean);
            }
        });
    }

    /**
     * Replies with success immediately after requesting the disconnect, without waiting for the
     * link to drop.
     */
    public void disConnect(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean){
        disConnect();
        onFinishCallback(x5WebViewActivity.mWebView,Constants.ENTER,new JsonDataBean.NativeJsonDataDetailBean(),"",Constants.NATIVESUCCESS,jsonDataBean);
    }

    /**
     * Does nothing when no connect has reached onReady.
     */
    private void disConnect() {
        if (connectDevice!=null){
            Ble.getInstance().disconnect(connectDevice);
        }

    }
    /**
     * Sends no reply of its own. It only registers this page and request as the target of later
     * notification data from readDataToNative.
     */
    public void readData(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        this.webViewActivity =webViewActivity;
        this.jsonDataBean =jsonDataBean;
    }

    /**
     * Called on the UI thread for each notification. The bytes are sent as hex text in readData,
     * and they are dropped while no page and request are stored.
     */
    public void readDataToNative(byte[] bytes){
        if (webViewActivity!=null&&jsonDataBean!=null){
                String retureValue = StringUtil.bytesToHexString(bytes);
                JsonDataBean.NativeJsonDataDetailBean detailBean = new JsonDataBean.NativeJsonDataDetailBean();
                detailBean.setReadData(retureValue);
                onFinishCallback(webViewActivity.mWebView,Constants.ENTER,detailBean,"",Constants.NATIVESUCCESS,jsonDataBean);
        }
    }

    /**
     * Releases the Ble library and then replies with success on the given request.
     */
    public void released(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean){
        Ble.getInstance().released();
        onFinishCallback(x5WebViewActivity.mWebView,Constants.ENTER,new JsonDataBean.NativeJsonDataDetailBean(),"",Constants.NATIVESUCCESS,jsonDataBean);
}

}
