/*
 * Manages a Bluetooth LE link to one device. It scans for devices whose names carry one of two
 * markers, connects by MAC to a device that scan found, and exchanges JSON commands in frames made
 * of a 0xFA header byte, a two-byte length, a checksum byte and the payload. Outgoing frames are
 * cut into 20-byte packets and sent one per write callback. Incoming notifications are reassembled
 * byte by byte, checked and routed by cmd. Every result reaches the host only as a Message code on
 * the Handler, and DeviceBleUtil's device list links scanning to connect.
 */
package com.example.webviewlib.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.webviewlib.util.WebLogUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmevik.health.zzywb.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class BluetoothUtil {

    private static final String TAG = "WWW";
    /**
     * Largest packet written in one characteristic write; subpackageDataBytes cuts every outgoing
     * frame into pieces of at most this many bytes.
     */
    private static final int PACK_MAX_DATA_LENGTH = 20;
    /**
     * Scan timeout in milliseconds, delivered as a delayed message 3 so the host can stop the
     * scan.
     */
    private static final long SCAN_PERIOD = 30000;
    /**
     * Service looked up after discovery; a device lacking it is disconnected.
     */
    private static final String SERVICE_UUID = "0000e0ff-3c17-d293-8e48-14fe2e4da212";
    /**
     * Characteristic whose notifications carry device frames into onCharacteristicChanged.
     */
    private static final String CHARACTERISTIC_UUID = "00000003-3c17-d293-8e48-14fe2e4da212";
    /**
     * Characteristic that receives the app's outgoing packets.
     */
    private static final String WRITE_CHARACTERISTIC_UUID = "00000002-3c17-d293-8e48-14fe2e4da212";

    /**
     * Static and refreshed by every getBluetoothEnable call; the scan code relies on that call
     * having set it before use.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Retry state for service discovery used by createGetBluetoothServiceTimer; connect resets the
     * counter and the flag for each new link.
     */
    private Timer getServiceTimer;
    private TimerTask getServiceTimerTask;
    private int getBluetoothServiceTime;
    private boolean isRunOnServicesDiscovered;
    private BluetoothGatt mBluetoothGatt;
    private String mDeviceId = "";
    private String mDeviceName = "";
    private BluetoothGattCharacteristic mCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Reassembly buffer for one incoming frame. recLen counts the bytes stored so far, and dataLen
     * holds the length field once three bytes have arrived; all three persist across
     * notifications.
     */
    private byte[] totalBytes = new byte[1024];
    private int recLen = 0;
    private String receivedDeviceData;
    private int dataLen = 0;
    /**
     * Packet-sending state: while mIsSendDataPack is true, each write callback sends
     * mPackList[mPackIndex] until mPackIndex reaches mPackCount.
     */
    private boolean mIsSendDataPack;
    private int mPackCount;
    private int mPackIndex = 0;
    private List<byte[]> mPackList = new ArrayList<>();
    /**
     * Receiver of every result, told apart by the Message what code.
     */
    private Handler mHandler;
    /**
     * Holds a ScanCallback on API 21 and later or a LeScanCallback before that, built once by
     * checkScanCompat; stopping a scan must pass the same object that started it.
     */
    private Object mScanCompat = null;
    private static BluetoothUtil bluetoothUtil;

    public BluetoothUtil(Handler handler) {
        this.mHandler = handler;
    }


    /**
     * Returns the shared instance, creating it under the class lock on the first call. The Handler
     * of that first call is kept, and handlers passed on later calls are ignored.
     */
    public static BluetoothUtil getInstance(Handler handler) {
        if (bluetoothUtil == null) {
            synchronized (BluetoothUtil.class) {
                if (bluetoothUtil == null) {
                    bluetoothUtil = new BluetoothUtil(handler);
                }
            }
        }
        return bluetoothUtil;
    }

    /**
     * Reports whether the hardware supports Bluetooth LE at all, regardless of whether the adapter
     * is switched on.
     */
    private boolean checkBleEnable(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Reloads the default adapter into the static field and reports true only when the adapter
     * exists and is switched on.
     */
    public static boolean getBluetoothEnable() {
        //初始化BluetoothAdapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Starts or stops the LE scan. Without LE support the handler gets message 1 synchronously
     * through handleMessage, and with the adapter off the method returns silently. Starting needs
     * every listed runtime permission. If any is missing, it requests them with code 10005 and
     * does not scan, so the caller must call again after the grant.
     */
    public void controlScanBleDevice(boolean enable, Activity activity) {
        if (!checkBleEnable(activity)) {
            Message message = new Message();
            message.what = 1;
            mHandler.handleMessage(message);
            return;
        }
        if (!getBluetoothEnable()) {
            return;
        }
        String[] blePermissionList;
        // API 31 and later give Bluetooth runtime permissions of their own, so the list depends on
        // the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            blePermissionList = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        } else {
            blePermissionList = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }
        if (enable) {
            if (EasyPermissions.hasPermissions(activity, blePermissionList)) {
                checkScanCompat();
                //设置超时停止搜索
                mHandler.removeMessages(3);
                mHandler.sendEmptyMessageDelayed(
                        3,
                        SCAN_PERIOD);
                // Clearing the shared list means connect only finds devices reported by this scan.
                DeviceBleUtil.bluetoothDevices.clear();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(((ScanCallback) mScanCompat));
                } else {
                    mBluetoothAdapter.startLeScan(((BluetoothAdapter.LeScanCallback) mScanCompat));
                }
            } else {
                EasyPermissions.requestPermissions(activity,
                        "申请蓝牙权限",
                        10005,
                        blePermissionList);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(((ScanCallback) mScanCompat));
            } else {
                mBluetoothAdapter.stopLeScan(((BluetoothAdapter.LeScanCallback) mScanCompat));
            }
        }
    }

    /**
     * Builds the scan callback once for the SDK level. Both variants record each device in the
     * shared list and hand a JSON of mac, name and rssi to checkDeviceName.
     */
    private void checkScanCompat() {
        if (mScanCompat == null) {
            //5.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanCompat = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        BluetoothDevice device;
                        JsonObject deviceJson = new JsonObject();
                        device = result.getDevice();
                        DeviceBleUtil.bluetoothDevices.add(device);
                        // This path strips colons from the MAC while the pre-5.0 path keeps them;
                        // connect accepts both forms.
                        deviceJson.addProperty("mac", device.getAddress().replace(":", ""));
                        deviceJson.addProperty("name", device.getName());
                        deviceJson.addProperty("rssi", result.getRssi());
                        checkDeviceName(deviceJson);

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
                //不到5.0
                mScanCompat = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi,
                                         final byte[] scanRecord) {

                        DeviceBleUtil.bluetoothDevices.add(device);
                        JsonObject deviceJson = new JsonObject();
                        deviceJson.addProperty("mac", device.getAddress());

                        // A null name is stored as an empty string here, so checkDeviceName always
                        // receives a string value.
                        if (device.getName() != null) {
                            deviceJson.addProperty("name", device.getName());
                        } else {
                            deviceJson.addProperty("name", "");
                        }

                        deviceJson.addProperty("rssi", rssi);
                        checkDeviceName(deviceJson);
                    }
                };
            }
        }
    }

    /**
     * Forwards a scanned device to the handler as message 2 only when its name contains one of two
     * markers. get("name").toString() yields the JSON form with quotes included, so the test uses
     * contains. A name stored as JSON null prints as null and matches neither marker.
     */
    private void checkDeviceName(JsonObject deviceJson) {
        if (deviceJson == null) {
            return;
        }
        String deviceName = deviceJson.get("name").toString();
        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.contains("Hi-MLILY-") ||
                    deviceName.contains("Mlily_DM")) {
                mHandler.sendMessage(Message.obtain(mHandler,
                        2, deviceJson));
            }
        }
    }

    /**
     * Opens a GATT link to a device from the latest scan. It does nothing when the adapter is off
     * (showing a toast), when the address matches no scanned device, or when the current gatt
     * already belongs to that device. autoConnect is true, and results arrive in mGattCallback.
     */
    public void connect(String macAddress, Context context) {
        if (!getBluetoothEnable()) {
            ToastUtils.showToast("蓝牙开关未开启");
            return;
        }
        //地址不带冒号时，每两位补一个冒号
        if (!macAddress.contains(":")) {
            String s = "";
            int i;
            for (i = 0; i < macAddress.length(); i++) {
                if (i % 2 != 0) {
                    s += (macAddress.substring(i - 1, i + 1)) + ":";
                }
            }
            macAddress = s.substring(0, s.length() - 1);
        }
        BluetoothDevice device = null;
        for (int i = 0; i < DeviceBleUtil.bluetoothDevices.size(); i++) {
            if (macAddress.equals(DeviceBleUtil.bluetoothDevices.get(i).getAddress())) {
                device = DeviceBleUtil.bluetoothDevices.get(i);
                break;
            }
        }
        if (device == null) {
            return;
        }

        // BluetoothDevice.toString returns the device address, so this compares MACs.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().toString().equals(device.toString())) {
            return;
        }

        // Resets the discovery-retry state used by createGetBluetoothServiceTimer for the new
        // link.
        isRunOnServicesDiscovered = false;
        getBluetoothServiceTime = 0;

        if (device != null) {
            WebLogUtils.d("mWriteCharacteristic:链接次数");
            mBluetoothGatt = device.connectGatt(context, true, mGattCallback);
        }
    }

    /**
     * Disconnects and releases the gatt; with no open gatt it does nothing.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Sends Wi-Fi credentials as a set_network_req frame; the device answers with set_network_res,
     * which parseData reports as message 8.
     */
    public void sendConfigWifi(String wifiSSID, String wifiKEY) {
        Map params = new HashMap();
        params.put("SSID", wifiSSID);
        params.put("KEY", wifiKEY);

        // ts is Unix time in seconds.
        long ts = System.currentTimeMillis() / 1000L;

        String createJson = createJson("set_network_req", ts, params);
        WebLogUtils.d("mWriteCharacteristic" + wifiSSID);
        byte[] bytes = createJson.getBytes();
        byte b = CRC8.calcCheck(bytes, bytes.length);
        // The length field is the payload's byte count plus one for the CRC byte, split big-endian
        // into b1 (high) and b2 (low). For 45 bytes the field is 46, giving b1 = 0 and b2 = 46.
        int length = bytes.length;
        byte b1 = MUtil.intToByte((length + 1) >> 8 & 0xff);
        byte b2 = MUtil.intToByte((length + 1) & 0xff);

        byte[] modelArray = {
                MUtil.intToByte(250), b1, b2, b,
        };

        // Header and payload are joined and split into packets, then the first packet is written
        // and onCharacteristicWrite sends the rest. The flag must be set before that first write
        // so the callback continues the chain.
        byte[] BytesAr = MUtil.addBytes(modelArray, bytes);
        subpackageDataBytes(BytesAr);
        mIsSendDataPack = true;
        sendDataWithPack();
    }

    //设置蓝牙服务器url
    public void settingBluetoothSeverUrl(String serverUrl) {
        // Builds the same frame as sendConfigWifi, but with cmd device_set_req and a server_url
        // param; the device_set_res reply becomes message 6.
        Map dataMap = new HashMap();
        dataMap.put("server_url", serverUrl);

        long ts = System.currentTimeMillis() / 1000L;

        String createJson = createJson("device_set_req", ts, dataMap);
        WebLogUtils.d("server_url"+createJson);

        byte[] bytes = createJson.getBytes();
        byte b = CRC8.calcCheck(bytes, bytes.length);
        int length = bytes.length;
        byte b1 = MUtil.intToByte((length + 1) >> 8 & 0xff);
        byte b2 = MUtil.intToByte((length + 1) & 0xff);

        byte[] modelArray = {
                MUtil.intToByte(250), b1, b2, b,
        };

        byte[] BytesAr = MUtil.addBytes(modelArray, bytes);
        subpackageDataBytes(BytesAr);
        mIsSendDataPack = true;
        sendDataWithPack();
    }

    //设置蓝牙震动时间位移
    public void settingBluetoothShakesS(String shake_s) {
        // Same frame as settingBluetoothSeverUrl, carrying shake_s instead; its reply is also
        // message 6.
        Map dataMap = new HashMap();
        dataMap.put("shake_s", shake_s);

        long ts = System.currentTimeMillis() / 1000L;

        String createJson = createJson("device_set_req", ts, dataMap);
        byte[] bytes = createJson.getBytes();
        byte b = CRC8.calcCheck(bytes, bytes.length);
        int length = bytes.length;
        byte b1 = MUtil.intToByte((length + 1) >> 8 & 0xff);
        byte b2 = MUtil.intToByte((length + 1) & 0xff);

        byte[] modelArray = {
                MUtil.intToByte(250), b1, b2, b,
        };

        byte[] BytesAr = MUtil.addBytes(modelArray, bytes);
        subpackageDataBytes(BytesAr);
        mIsSendDataPack = true;
        sendDataWithPack();
    }

    //设置蓝牙震动频率
    public void settingBluetoothShakesV(String shake_v) {
        // Same frame again, carrying shake_v; its reply is also message 6.
        Map dataMap = new HashMap();
        dataMap.put("shake_v", shake_v);

        long ts = System.currentTimeMillis() / 1000L;

        String createJson = createJson("device_set_req", ts, dataMap);
        byte[] bytes = createJson.getBytes();
        byte b = CRC8.calcCheck(bytes, bytes.length);
        int length = bytes.length;
        byte b1 = MUtil.intToByte((length + 1) >> 8 & 0xff);
        byte b2 = MUtil.intToByte((length + 1) & 0xff);

        byte[] modelArray = {
                MUtil.intToByte(250), b1, b2, b,
        };

        byte[] BytesAr = MUtil.addBytes(modelArray, bytes);
        subpackageDataBytes(BytesAr);
        mIsSendDataPack = true;
        sendDataWithPack();
    }

    //查找蓝牙震动时间位移
    public void findBluetoothShakesS() {
        getBluetoothInfo("shake_s");
    }

    //查找蓝牙震动频率
    public void findBluetoothShakesV() {
        getBluetoothInfo("shake_v");
    }

    //查找蓝牙版本
    public void findBluetoothVersion() {
        getBluetoothInfo("version");
    }

    //根据key获取蓝牙信息
    public void getBluetoothInfo(final String key) {
        // Builds and sends a device_info_req frame for the given key on the handler's thread;
        // replies come back as message 7. Here b1 is the low byte and b2 the high byte, and the
        // array puts b2 first, so the header order matches the other senders.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Map dataMap = new HashMap();
                dataMap.put("key", key);

                long ts = System.currentTimeMillis();

                String createJson = createJson("device_info_req", ts / 1000L, dataMap);
                byte[] bytes = createJson.getBytes();
                byte b = CRC8.calcCheck(bytes, bytes.length);
                int length = bytes.length;
                byte b1 = MUtil.intToByte((length + 1) & 0xff);
                byte b2 = MUtil.intToByte((length + 1) >> 8 & 0xff);

                byte[] modelArray = {
                        MUtil.intToByte(250), b2, b1, b,
                };

                byte[] BytesAr = MUtil.addBytes(modelArray, bytes);
                subpackageDataBytes(BytesAr);
                mIsSendDataPack = true;
                sendDataWithPack();
            }
        });
    }

    /**
     * Receives all GATT events for the link. Android calls these on a binder thread, and handler
     * messages carry the results to the host.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            try {
                Log.d(TAG, "onConnectionStateChange()=>status = " + status + " newState = " + newState);
                Log.e(TAG, "onConnectionStateChange()=>status = " + status + " newState = " + newState);

                // The id and name are kept for the message 4 that onServicesDiscovered sends.
                mDeviceId = gatt.getDevice().getAddress().replaceAll(":", "");
                mDeviceName = gatt.getDevice().getName();
                mBluetoothGatt = gatt;

                // A non-success status and a clean disconnect both report message 5 and close the
                // gatt here.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // Service discovery must finish before characteristics can be looked up;
                        // its result arrives in onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        mHandler.sendEmptyMessage(5);
                    }
                } else {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    mHandler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // On success it resolves the fixed service and both characteristics, enables
            // notifications and sends message 4 with mac and name. A device without the service is
            // dropped with no message, and a failed discovery status sends nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stops createGetBluetoothServiceTimer from scheduling further discovery attempts.
                isRunOnServicesDiscovered = true;
                mDeviceId = gatt.getDevice().getAddress().replaceAll(":", "");
                mBluetoothGatt = gatt;
                BluetoothGattService service = gatt.getService(UUID.fromString(BluetoothUtil.SERVICE_UUID));
                if (service == null) {
                    gatt.disconnect();
                    gatt.close();
                    mBluetoothGatt = null;
                    return;
                }
//                接收通知
                mCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
//                写入数据
                mWriteCharacteristic = service.getCharacteristic(UUID.fromString(WRITE_CHARACTERISTIC_UUID));
                // Notifications must be on before the device's replies can reach
                // onCharacteristicChanged.
                setCharacteristicNotification(mCharacteristic, true);
                JsonObject deviceJson = new JsonObject();
                deviceJson.addProperty("mac", mDeviceId);
                deviceJson.addProperty("name", mDeviceName);
                WebLogUtils.d("蓝牙链接成功11" + deviceJson);
                mHandler.sendMessage(Message.obtain(mHandler, 4, deviceJson));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.getValue();
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Each finished write triggers the next packet, so packets go out strictly one at a
            // time. The flag is cleared on the callback that follows the last packet.
            if (mIsSendDataPack) {
                sendDataWithPack();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Notifications from any device other than the current gatt's are ignored.
            if (!gatt.getDevice().equals(mBluetoothGatt.getDevice())) {
                return;
            }

            // Bytes are consumed one at a time, so a frame can start, continue or end anywhere
            // inside a notification.
            byte[] _data = characteristic.getValue();
            for (int i = 0; i < _data.length; i++) {
                byte tmpB = _data[i];
                // A frame longer than the 1024-byte buffer is discarded together with the rest of
                // this notification.
                if (recLen >= totalBytes.length) {
                    //缓冲区已满，丢弃当前帧
                    totalBytes = new byte[1024];
                    recLen = 0;
                    break;
                }
                totalBytes[recLen++] = tmpB;
                // A frame whose first byte is not the 0xFA header resets the buffer and drops the
                // rest of that notification. A frame may span several notifications, since recLen
                // and totalBytes persist between calls.
                if (recLen == 1
                        && (tmpB != MUtil.intToByte(0xFA))) {
                    totalBytes = new byte[1024];
                    recLen = 0; //帧头校验，不是指定直接过滤
                    break;
                } else if (recLen == 3) {
                    //得出数据长度
                    dataLen = 0;
                    // dataLen counts the payload bytes plus the checksum byte, read big-endian
                    // from bytes 1 and 2.
                    dataLen |= (totalBytes[1] & 0xff) << 8;
                    dataLen |= (totalBytes[2]) & 0xff;
                } else {
                    // 判断是否收完  (剩下的 )数据长度和crc校验 
                    if (recLen < (dataLen + 3)
                            || (recLen < 4)) {
                        // The recLen < 4 guard matters at recLen 2, when dataLen still holds the
                        // previous frame's value.
                        continue;
                    } else {

                        // A frame is complete when recLen reaches dataLen + 3. Example: a 45-byte
                        // payload has dataLen 46 and completes at recLen 49, with bytes 4 to 48 as
                        // payload and byte 3 as the checksum.
                        byte[] realByte = Arrays.copyOfRange(totalBytes, 4, recLen);
                        byte calcCheck = CRC8.calcCheck(realByte, realByte.length);
                        byte CRCByte = totalBytes[3];
                        // The buffer is reset before parsing, so bytes after this frame in the
                        // same notification start a new frame. A checksum mismatch drops the frame
                        // with no message.
                        recLen = 0;
                        totalBytes = new byte[1024];
                        if (CRCByte == calcCheck) {
                            receivedDeviceData = new String(realByte);
                            parseData(receivedDeviceData);
                        }
                    }
                }
            }
        }
    };

    /**
     * While no discovery has succeeded, schedules discoverServices again after 4 seconds and
     * reschedules itself until five retries have run. Each attempt creates a new Timer.
     */
    private void createGetBluetoothServiceTimer(final BluetoothGatt gatt) {
        if (!isRunOnServicesDiscovered && getBluetoothServiceTime < 5) {
            getServiceTimer = new Timer();
            getServiceTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getBluetoothServiceTime++;
                    gatt.discoverServices();
                    createGetBluetoothServiceTimer(gatt);
                }
            };
            getServiceTimer.schedule(getServiceTimerTask, 1000 * 4);
        }
    }

    public void deviceStateIsDisconnected(String destroyOrPasue) {
    }

    /**
     * Writes one packet to the write characteristic. When the characteristic, gatt or data is
     * missing, nothing is written and no write callback follows, so the packet chain does not
     * advance. If the write throws, the link is torn down.
     */
    private void writeCharacteristic(byte[] byteCharacteristic) {
        if (mWriteCharacteristic == null || mBluetoothGatt == null || byteCharacteristic == null) {
        } else {
            mWriteCharacteristic.setValue(byteCharacteristic);
            try {
                mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            } catch (Exception e) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                e.printStackTrace();
            }
        }


    }

    /**
     * Enables the notification locally, then writes the enable value to every descriptor of the
     * characteristic so the device starts sending notifications.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        //设置特征的通知模式
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
        //设置描述监听数据返回
        if (descriptorList != null) {
            for (BluetoothGattDescriptor dp : descriptorList) {
                dp.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(dp);
            }
        }
    }

    /**
     * Parses a checked frame's JSON and routes it by cmd, each message carrying the whole object:
     * set_network_res goes to message 8, device_info_res to 7, real_data to 9 and device_set_res
     * to 6. cmd comes from toString with quotes included, hence contains rather than equals.
     * Malformed JSON or a missing cmd throws from here into onCharacteristicChanged.
     */
    private void parseData(String receivedDeviceData) {
//        {"cmd":"set_network_res","ts":1663241213,"params":{"status":"successed"}}

        JsonObject jsonObject = new JsonParser().parse(receivedDeviceData).getAsJsonObject();
        String cmd = jsonObject.get("cmd").toString();
        JsonObject params = jsonObject.getAsJsonObject("params");
        WebLogUtils.d("cmd的值1:" + cmd);
        if (!TextUtils.isEmpty(cmd)) {
            if (cmd.contains("set_network_res")) {
                //2.wifi配网反馈
                mHandler.sendMessage(Message.obtain(mHandler, 8, jsonObject));
            } else if (cmd.contains("device_info_res")) {
                //4.设备信息反馈
                mHandler.sendMessage(Message.obtain(mHandler, 7, jsonObject));
            } else if (cmd.contains("event_res")) {
                //↑5.设备通知信息
            } else if (cmd.contains("upgrade_res")) {
                //↑6.升级结果反馈
                String status = params.get("status").toString();
                String percent = params.get("percent").toString();
                switch (status) {
                    case "failed":

                        break;
                    case "successed":


                        break;
                }
            } else if (cmd.contains("real_data")) {
                //实时数据
                mHandler.sendMessage(Message.obtain(mHandler, 9, jsonObject));
            } else if (cmd.contains("device_set_res")) {
                //APP发送设备配置命令的反馈
                WebLogUtils.d("cmd的值:" + cmd);
                mHandler.sendMessage(Message.obtain(mHandler, 6, jsonObject));
            }
        }


    }

    /*
     * 将发送的内容转化为JsonObject
     * {“cmd”:”set_network_req”,”ts”:1588402570,”params”:{“SSID”:”abcd”,”KEY”:”abcdefg”}}
     *
     * cmd                 |输入| 命令标识
     * ts                  |输入| 命令发送uinx时间截(s)
     * params              |输入| key/value列表
     * */
    private String createJson(String cmd, long ts, Map params) {
        // Wraps params as a JSONObject and nests it under params, next to cmd and ts. On
        // JSONException it returns an empty string.
        JSONObject jsonObject = new JSONObject(params);
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", cmd);
            json.put("ts", ts);
            json.put("params", jsonObject);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    //分包处理
    private synchronized void subpackageDataBytes(byte[] dataBytes) {
        // Resetting the index and list discards any packets of an earlier send that are still
        // queued. Both methods hold the lock, as onCharacteristicWrite sends from another thread.
        mPackIndex = 0;
        mPackList.clear();

        // The packet count is the length divided by 20, rounded up. Example: a 49-byte frame gives
        // two full packets plus one, so 3, and the last holds 49 - 40 = 9 bytes.
        mPackCount = dataBytes.length / PACK_MAX_DATA_LENGTH;
        if (dataBytes.length % PACK_MAX_DATA_LENGTH != 0) {
            mPackCount += 1;
        }

        for (int i = 0; i < mPackCount; i++) {
            int startIndex = i * PACK_MAX_DATA_LENGTH;
            int endIndex = startIndex + PACK_MAX_DATA_LENGTH;
            byte[] data;
            // Only the last packet may be shorter, and endIndex is trimmed to match so the copy
            // stays within the frame.
            if (i == mPackCount - 1) {
                data = new byte[dataBytes.length - i * PACK_MAX_DATA_LENGTH];
                endIndex = startIndex + data.length;
            } else {
                data = new byte[PACK_MAX_DATA_LENGTH];
            }

            for (int j = startIndex; j < endIndex; j++) {
                data[j - startIndex] = dataBytes[j];
            }
            mPackList.add(data);
        }
    }

    /**
     * Writes the packet at mPackIndex and advances the index. Once every packet has gone out, the
     * next call clears mIsSendDataPack and writes nothing.
     */
    private synchronized void sendDataWithPack() {
        if (mPackIndex == mPackCount) {
            mIsSendDataPack = false;
            return;
        }
        byte[] bytes = mPackList.get(mPackIndex);
        writeCharacteristic(bytes);
        mPackIndex++;
    }
}
