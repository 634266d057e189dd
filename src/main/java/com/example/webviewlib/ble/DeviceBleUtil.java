/*
 * Scans for BLE devices, connects to one picked by its advertised name, and exchanges framed JSON
 * messages with it. Every result goes to the Handler given at construction, as a Message whose
 * what code names the event. Scan callbacks fill a shared static device list, and connect can only
 * find devices that an earlier scan put there. After connecting, the GATT callback discovers
 * services, looks up the characteristics from the supplied UUIDs and enables notifications.
 * Notified bytes are then reassembled into frames, checked by CRC, parsed as JSON and routed by
 * their cmd field.
 */
package com.example.webviewlib.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.util.StringUtil;
import com.example.webviewlib.util.WebLogUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmevik.health.zzywb.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class DeviceBleUtil {

    private static final String TAG = "WWW";

    /**
     * Payload of the most recent frame whose CRC matched; each later valid frame overwrites it.
     */
    private String receivedDeviceData;//真实接收到的数据

    /**
     * Retry count used by createGetBluetoothServiceTimer; connect resets it to 0, and retries stop
     * once it reaches 5.
     */
    private int getBluetoothServiceTime;//计算当前重连次数

    /**
     * Set when service discovery succeeds and cleared by connect; a true value ends the retry
     * timer chain.
     */
    private boolean isRunOnServicesDiscovered;//onServicesDiscovered()是否运行

    private Timer getServiceTimer;//当发现误差时及时重连

    private TimerTask getServiceTimerTask;

    private BluetoothGatt mBluetoothGatt;

    private String mDeviceId = "";//当前连接的蓝牙mac地址

    private String mDeviceName = ""; //当前连接的蓝牙名称

    /**
     * Reassembly buffer for one frame: start byte, two-byte big-endian length, CRC byte, then
     * payload. It is replaced by a fresh 1024-byte array after every complete or rejected frame.
     */
    private byte[] totalBytes = new byte[1024];//拼接收到的数据包

    /**
     * Number of frame bytes stored so far, which is also the next write index into totalBytes.
     */
    private int recLen = 0;//已接收的字节数

    /**
     * Read from bytes 1 and 2 once three bytes have arrived; it counts the CRC byte plus the
     * payload.
     */
    private int dataLen = 0;//数据包中声明的数据长度

    /**
     * Scan length in milliseconds, applied through delayed Handler message 3.
     */
    private static final long SCAN_PERIOD = 30 * 1000;

    /**
     * Static and refreshed by every getBluetoothEnable call; scanning depends on that call having
     * run first.
     */
    private static BluetoothAdapter mBluetoothAdapter;

    /**
     * Filled by both scan callbacks and cleared only when a scan starts; every result is appended,
     * so the same device can appear more than once.
     */
    public static List<BluetoothDevice> bluetoothDevices = new ArrayList<>();

    /**
     * Set during service discovery; writeCharacteristic sends through it.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;//写入特征

    /**
     * Set during service discovery; its notifications are enabled there, and readCharacteristic
     * reads it.
     */
    private BluetoothGattCharacteristic mCharacteristic;//接收特征

    /**
     * UUID set stored by connect and read in onServicesDiscovered; when null, no characteristics
     * are resolved.
     */
    private JsonDataBean.JsJsonData.ServiceUuid service;

    private BluetoothGattService gattService;
    /**
     * Leaves mHandler unset, yet every reporting path posts to mHandler.
     */
    public DeviceBleUtil() {
    }

    private static DeviceBleUtil instance = null;

    /**
     * Lazy singleton with a double check; only the Handler passed on the first call is kept, and
     * later arguments are ignored.
     */
    public static DeviceBleUtil getInstance(Handler mHandler) {
        if (instance == null) {
            synchronized (DeviceBleUtil.class) {
                if (instance == null) {
                    instance = new DeviceBleUtil(mHandler);
                }
            }
        }
        return instance;
    }

    private Handler mHandler;

    public DeviceBleUtil(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * 检查设备是否支持蓝牙BLE功能
     */
    private boolean checkBleEnable(Activity activity) {
        //返回Boolean 如果设备支持BLE则为true
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    }

    /**
     * 检测是否开启蓝牙
     */
    public static boolean getBluetoothEnable() {

        // 蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Also caches the default adapter in the static field; returns false when the device has
        // no adapter.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }


    /**
     * 控制扫描
     */
    public void controlScanBleDevice(boolean enableScan, Activity activity) {

        if (!checkBleEnable(activity)) {

            // Without BLE support, message 1 is handled synchronously on the calling thread
            // through handleMessage instead of being queued.
            Message message = new Message();
            message.what = 1;
            mHandler.handleMessage(message);
            return;
        }
        // Returns silently when Bluetooth is off.
        if (!getBluetoothEnable()){
            return;
        }

        String[] permissionList;
        // Android 12 and later need the runtime scan and connect permissions; older versions ask
        // for fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList = new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }

        if (enableScan) {

            // 扫描蓝牙设备
            if (EasyPermissions.hasPermissions(activity, permissionList)) {
                Log.e(TAG, "啊啊啊啊啊啊onSuccess");
                // Must run first so mScanCompat exists before it is cast below.
                checkScanCompat();
                // 经过预先设定的扫描周期后，停止扫描
                mHandler.removeMessages(3);
                // Removing any pending message 3 first restarts the 30-second window when scanning
                // is started again.
                mHandler.sendEmptyMessageDelayed(3, SCAN_PERIOD);
                bluetoothDevices.clear();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The cast follows the same SDK check that checkScanCompat used to pick the
                    // callback type.
                    mBluetoothAdapter.getBluetoothLeScanner().startScan((ScanCallback) mScanCompat);
                } else {
                    mBluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) mScanCompat);
                }
            } else {
                // Request code 10005; the permission result goes back to the activity, and
                // scanning does not start on this call.
                EasyPermissions.requestPermissions(activity, "申请蓝牙权限", 10005, permissionList);
            }
        } else {
            // 停止扫描
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stopping uses the same callback object that start registered, which the scanner
                // needs in order to match the scan.
                mBluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) mScanCompat);
            } else {
                mBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mScanCompat);
            }
        }
    }

    /**
     * Created once and then reused, so start and stop always pass the same instance.
     */
    private Object mScanCompat = null;

    /**
     * 对下面的扫描回调进行兼容性处理
     * 现主要是对 5.0 和  18 以下的回调处理
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkScanCompat() {
        // Later calls keep the existing callback.
        if (mScanCompat != null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mScanCompat = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    JsonObject deviceInfo = new JsonObject();
                    final BluetoothDevice device = result.getDevice();
                    bluetoothDevices.add(device);
                    // This path strips the colons, so "AA:BB:CC:DD:EE:FF" is reported as
                    // "AABBCCDDEEFF"; the legacy path below keeps them.
                    deviceInfo.addProperty("mac",device.getAddress().replace(":",""));
                    if (device.getName() != null){
                        deviceInfo.addProperty("name",device.getName());
                    }else {
                        // A null name becomes "", which makes checkDeviceName drop the result,
                        // though the device stays in the list.
                        deviceInfo.addProperty("name","");
                    }
                    deviceInfo.addProperty("rssi",result.getRssi());
                    checkDeviceName(deviceInfo);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        } else {
            mScanCompat = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    bluetoothDevices.add(device);
                    JsonObject deviceInfo = new JsonObject();
                    // The MAC address is sent with its colons.
                    deviceInfo.addProperty("mac",device.getAddress());
                    if (device.getName() != null){
                        deviceInfo.addProperty("name",device.getName());
                    }else {
                        deviceInfo.addProperty("name","");
                    }
                    deviceInfo.addProperty("rssi",rssi);
                    checkDeviceName(deviceInfo);
                }
            };
        }
    }
    /**
     * 蓝牙名称不为空时回调扫描结果
     */
    private void checkDeviceName(JsonObject deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        // Unnamed devices are not reported.
        if (TextUtils.isEmpty(deviceInfo.get("name").getAsString())) return;
        // Posted as message 2 with the device JSON as obj.
        mHandler.sendMessage(Message.obtain(mHandler,2,deviceInfo));
    }


    /**
     * 连接蓝牙
     *
     * @param deviceInfo 蓝牙名称(方便调试)
     */
    @SuppressLint("MissingPermission")
    public void connect(String deviceInfo,JsonDataBean.JsJsonData.ServiceUuid service,Context context) {
        // Stored before the checks, so it is kept even when the call returns early.
        this.service = service;
        if (!getBluetoothEnable()){
            ToastUtils.showToast("蓝牙开关未开启");
            return;
        }
        if (!StringUtil.isNotNull(deviceInfo)){
            ToastUtils.showToast("无效的蓝牙名称");
            return;
        }
        BluetoothDevice device = null;
        // Finds the first listed device whose name equals the argument exactly.
        for (int i = 0;i<bluetoothDevices.size();i++){
            if (deviceInfo.equals(bluetoothDevices.get(i).getName())){
                device = bluetoothDevices.get(i);
                break;
            }
        }
        if (device == null) return;//如果当前名称在list里面没有找到蓝牙设备
        // Does nothing when a GATT for the same device is already held; disconnect must run first
        // to reconnect.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().toString().equals(device.toString())) {
            return;
        }
        // Clears the retry state for the new connection.
        isRunOnServicesDiscovered = false;
        getBluetoothServiceTime = 0;
        if (device != null) {
            // autoConnect is true; the GATT is stored at once and replaced again by the callbacks.
            mBluetoothGatt = device.connectGatt(context, true, mGattCallback);
            deviceInfo = device.toString().replaceAll(":", "");
        }
    }

    /**
     * 取消连接
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            // Closing releases the client, and clearing the field lets connect reach the same
            // device again.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            try {
                for (int i=0; i<gatt.getServices().size(); i++){
                }

                // Device id and name are refreshed on every state change; the id drops its colons.
                mDeviceId = gatt.getDevice().toString();

                mDeviceId = mDeviceId.replaceAll(":","");

                mDeviceName = gatt.getDevice().getName();

                mBluetoothGatt = gatt;

                // Only a success status with CONNECTED starts discovery; a success status with
                // DISCONNECTED, or any failure status, closes the GATT and posts message 5.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        //连接成功 去发现蓝牙设备
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        //断开连接
                        //外部回调
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        mHandler.sendEmptyMessage(5);
                    }
                } else {
                    //连接失败
                    mBluetoothGatt.close();
                    // This field was just set to gatt, so it is non-null here; all exceptions in
                    // this handler are swallowed.
                    mBluetoothGatt = null;
                    mHandler.sendEmptyMessage(5);
                }
            }catch (Exception e){

            }
        }


        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isRunOnServicesDiscovered = true;
                // Recomputed from the address with the colons removed.
                mDeviceId = gatt.getDevice().getAddress();
                mDeviceId = mDeviceId.replaceAll(":", "");
                mBluetoothGatt = gatt;

                if (service != null){
                    gattService = mBluetoothGatt.getService(UUID.fromString(service.getServiceUUID()));
                    // If the requested service is missing, the GATT is torn down and message 4 is
                    // not posted.
                    if (gattService == null) {
                        gatt.disconnect();
                        gatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    mWriteCharacteristic = gattService.getCharacteristic(UUID.fromString(service.getWriteUUID()));
                    mCharacteristic = gattService.getCharacteristic(UUID.fromString(service.getWriteUUID()));
                }

                if (mCharacteristic != null) {
                    // Notifications are enabled only when the receive characteristic was found.
                    setCharacteristicNotification(mCharacteristic, true);
                }

                //外部回调
                JsonObject object = new JsonObject();
                object.addProperty("mac",mDeviceId);
                object.addProperty("name",mDeviceName);
                WebLogUtils.d("蓝牙链接成功22"+object);
                // Message 4 carries mac and name; it is also posted when no UUID set was given.
                mHandler.sendMessage(Message.obtain(mHandler,4,object));
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                // Decoded with the platform default charset and posted as message 20.
                String text = new String(value);
                JsonObject object = new JsonObject();
                object.addProperty("data",text);
                mHandler.sendMessage(Message.obtain(mHandler,20,object));
            }
        }

        /***
         * 写入回调
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            characteristic.getValue();
        }

        /**
         * 收内容的回调
         * @param gatt
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Ignores notifications that come from any device other than the current GATT.
            if (!gatt.getDevice().equals(mBluetoothGatt.getDevice())){
                return;
            }
            byte[] RecData = characteristic.getValue();
            String hexStr = MUtil.bytesToHexString(RecData);

            // Bytes are handled one at a time, so a frame may span several notifications, and one
            // notification may finish a frame and start the next.
            for (int i=0; i<RecData.length; i++){
                totalBytes[recLen] = RecData[i];
                recLen++;

                if (recLen == 1){
                    // The first byte must equal MUtil.intToByte(250); otherwise the buffer resets
                    // and the rest of this notification is dropped.
                    if (RecData[i] != MUtil.intToByte(250)){
                        totalBytes = new byte[1024];
                        recLen = 0;
                        break;
                    }
                }

                if (recLen == 3){
                    // For example, bytes 0x00 0x05 give dataLen 5.
                    dataLen = ((totalBytes[1]&0xff)<<8)|(totalBytes[2]&0xff);//两个字节数据长度转成int
                }

                // With dataLen 5, the frame completes at recLen 8: CRC at index 3 and payload at
                // indices 4 to 7.
                if (recLen >= dataLen + 3){
                    if (recLen >= 4){

                        // The CRC8 covers only the payload and is compared with byte 3.
                        byte[] checkData = Arrays.copyOfRange(totalBytes, 4, recLen);
                        byte crc = CRC8.calcCheck(checkData,checkData.length);
                        byte CRC = totalBytes[3];

                        // The buffer resets before the comparison, so a frame with a bad CRC is
                        // discarded and the next byte must be a new start byte.
                        recLen = 0;
                        totalBytes = new byte[1024];

                        if (CRC == crc){
                            receivedDeviceData = new String(checkData);
                        }else {
                            continue;
                        }
                        // The payload text is decoded with the default charset and parsed as JSON.
                        parseData(receivedDeviceData);
                    }
                }
            }
        }
    };

    /**
     * 写数据
     *
     * @param bytes
     */
    @SuppressLint("MissingPermission")
    public void writeCharacteristic(byte[] bytes) {
        // Silent no-op until service discovery has set the write characteristic and a GATT is
        // held.
        if (mWriteCharacteristic == null || mBluetoothGatt == null || bytes == null) {
            return;
        }
        mWriteCharacteristic.setValue(bytes);
        try {
            // Only queues the write; its outcome arrives in onCharacteristicWrite.
            mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        } catch (Exception e) {
            // Any exception tears the connection down, so a later write needs connect again.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            e.printStackTrace();
        }

    }

    /**
     * 读数据
     *
     * @param bytes
     */
    @SuppressLint("MissingPermission")
    public void readCharacteristic(byte[] bytes) {
        if (mCharacteristic == null || mBluetoothGatt == null || bytes == null) {
            return;
        }
        // The bytes are set as the characteristic value before the read; the result comes back
        // through onCharacteristicRead as message 20.
        mCharacteristic.setValue(bytes);
        try {
            mBluetoothGatt.readCharacteristic(mCharacteristic);
        } catch (Exception e) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            e.printStackTrace();
        }

    }

    /**
     * @param enable 启用或禁用来自指定特征的通知。
     */
    @SuppressLint("MissingPermission")
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                               boolean enable) {

        // Turns on local notification delivery, then writes the enable or disable value into every
        // descriptor of the characteristic.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        if (descriptors != null) {
            for (BluetoothGattDescriptor descriptor : descriptors) {
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    private void parseData(String deviceData){

        JsonParser parser = new JsonParser();
        JsonObject data = parser.parse(deviceData).getAsJsonObject();
        // toString gives the JSON text, so a string value keeps its quotes; the contains checks
        // below still match it.
        String cmd = data.get("cmd").toString();
        JsonObject params = data.getAsJsonObject("params");
        String status = "";
        String percent = "";
        if (TextUtils.isEmpty(cmd)) return;
        // Routing: network status goes to 8, device info to 7, real-time data to 9 and setting
        // responses to 6. Warning and upgrade frames only read fields and post nothing.
        if (cmd.contains(MBHVariable.CMD_CONFIG_NETWORK_RESPONSE)) {
            //设备网络状态响应
            status = params.get("status").toString();
            mHandler.sendMessage(Message.obtain(mHandler,8,data));
        } else if (cmd.contains(MBHVariable.CMD_SEARCH_DEVICE_RESPONSE)) {
            //查询设备信息
            mHandler.sendMessage(Message.obtain(mHandler,7,data));
        } else if (cmd.contains(MBHVariable.CMD_DEVICE_WARNING_RESPONSE)) {
            //设备警报信息
            status = params.get("event").toString();
        } else if (cmd.contains(MBHVariable.CMD_DEVICE_UPGRADE_RESPONSE)) {
            //设备升级状态
            status = params.get("status").toString();
            percent = params.get("percent").toString();
            if (!"failed".equals(status)){
            }else if ("successed".equals(status)){
            }
        } else if (cmd.contains(MBHVariable.CMD_DATA_TRANS)) {
            //上报实时数据
            mHandler.sendMessage(Message.obtain(mHandler,9,data));
        } else if (cmd.contains(MBHVariable.CMD_SET_DEVICE_RESPONSE)){
            //设置设备属性
            mHandler.sendMessage(Message.obtain(mHandler,6,data));
        }
    }

    private void createGetBluetoothServiceTimer(final BluetoothGatt gatt) {
        // Each pass schedules discoverServices after 4 seconds and re-arms itself. The chain stops
        // once discovery succeeds or after 5 attempts.
        if (isRunOnServicesDiscovered || getBluetoothServiceTime >= 5) {
            return;
        }
        // Each pass creates a new Timer.
        getServiceTimer = new Timer();
        getServiceTimerTask = new TimerTask() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                getBluetoothServiceTime++;
                gatt.discoverServices();
                createGetBluetoothServiceTimer(gatt);
            }
        };
        getServiceTimer.schedule(getServiceTimerTask, 4 * 1000);
    }

    //外部调用
    public void deviceStateIsDisconnected(String deviceId) {
    }
}
