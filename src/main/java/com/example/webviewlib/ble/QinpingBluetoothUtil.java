/*
 * Scans for BLE advertisements from devices whose name contains a fixed marker and turns their
 * service data into sensor readings. Each reading is sent as a JSON object to a caller-supplied
 * Handler. It can then open a GATT connection to a device seen in a scan, subscribe to two
 * characteristics, request a Wi-Fi list and send Wi-Fi credentials split into 20-byte packets. All
 * results reach the caller as Handler messages: 2 is a scan reading, 4 means services are ready, 5
 * is a disconnect or failure, 10 is the Wi-Fi list and 11 is the provisioning result. The expected
 * order is: scan, connect to an address from a reading, wait for message 4, then write.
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
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.example.webviewlib.util.LogUtils;
import com.google.gson.JsonObject;
import com.zalmevik.health.zzywb.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The static bluetoothUtil instance, the static adapter and the device list are shared by the scan
 * path and the connection path.
 */
public class QinpingBluetoothUtil {


    /**
     * 数据传输相关
     */
    private static final String SERVICE_UUID = "22210000-554a-4546-5542-46534450464d";
    /**
     * Characteristic that myWrite writes to, inside the service named by SERVICE_UUID.
     */
    private static final String WRITE_CHARACTERISTIC_UUID = "0000000d-0000-1000-8000-00805f9b34fb";

    /**
     * Characteristic whose notifications carry the Wi-Fi list and the provisioning result, as
     * handled in onCharacteristicChanged.
     */
    private static final String CHARACTERISTIC_UUID = "0000000e-0000-1000-8000-00805f9b34fb";


    /**
     * 系统相关
     **/
    public final static String BASE_WRITE_CHARACTERISTIC_UUID = "00000001-0000-1000-8000-00805f9b34fb";
    /**
     * Notifications from this characteristic are matched in onCharacteristicChanged by the
     * "00000002" substring of their UUID.
     */
    public final static String BASE_READ_CHARACTERISTIC_UUID = "00000002-0000-1000-8000-00805f9b34fb";

    /**
     * The standard Client Characteristic Configuration descriptor; writing it turns notifications
     * or indications on or off at the device.
     */
    private final static String CHARACTERISTIC_NOTIFICATION_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private static final String TAG = "BluetoothUtil=>";

    /**
     * 青萍
     */
    private static final String QING_PING_SERVICE_UUID = "0000fdcd-0000-1000-8000-00805f9b34fb";


    /**
     * 蓝牙相关
     */
    private static QinpingBluetoothUtil bluetoothUtil;
    /**
     * Set through setActivity and passed back into controlScanBleDevice when the scan callbacks
     * stop scanning.
     */
    Activity mActivity;
    /**
     * Refreshed by every getBluetoothEnable call; the scan start and stop calls use whatever
     * adapter that call stored last.
     */
    private static BluetoothAdapter mBluetoothAdapter;

    /**
     * 打包，每20字节一包
     */
    private static final int PACK_MAX_DATA_LENGTH = 20;

    /**
     * This Handler receives every result message, so it must be set before scanning or connecting.
     */
    public QinpingBluetoothUtil(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Leaves mHandler null. This instance is also not the static one that sendDataWithPack writes
     * through.
     */
    public QinpingBluetoothUtil() {
    }

    /**
     * Lazily creates the shared instance. The handler argument is used only on the first call, and
     * later calls return the same object unchanged.
     */
    public static QinpingBluetoothUtil getInstance(Handler mHandler) {
        if (bluetoothUtil == null) {
            synchronized (QinpingBluetoothUtil.class) {
                if (bluetoothUtil == null) {
                    bluetoothUtil = new QinpingBluetoothUtil(mHandler);
                }
            }
        }
        return bluetoothUtil;
    }


    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }


    /**
     * Overwritten by each scan result, so it holds the most recently reported device rather than a
     * chosen one.
     */
    BluetoothDevice mBluetoothDevice;

    /**
     * Returns false when the device has no Bluetooth adapter or when the adapter is switched off.
     */
    public static boolean getBluetoothEnable() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }


    /**
     * Starts or stops a BLE scan, sharing one cached callback object between the two. Stopping
     * needs that same object because the platform matches scans by callback instance. Both
     * directions return early when Bluetooth is off.
     */
    public void controlScanBleDevice(boolean enable, Activity activity) {

        if (!getBluetoothEnable()) {
            return;
        }
        String[] perms;
        // Android 12 and later use the runtime Bluetooth permissions; older versions only check
        // fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};

        } else {
            perms = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};

        }
        if (enable) {
            if (EasyPermissions.hasPermissions(activity, perms)) {
                // Starting a scan empties the device list, so connect can only find devices
                // reported since this call.
                bluetoothDevices.clear();
                // Creates the callback only once, so a later stop call passes the same instance
                // that started the scan.
                checkScanCompat();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(((ScanCallback) mScanCompat));
                } else {
                    mBluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) mScanCompat);
                }
            } else {
                // Without the permissions no scan starts. The request is made with code 10005, and
                // the scan must be started again once the permissions are granted.
                EasyPermissions.requestPermissions(activity, "申请蓝牙权限", 10005, perms);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(((ScanCallback) mScanCompat));
            } else {
                mBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mScanCompat);
            }
        }
    }


    private Handler mHandler;

    /**
     * Holds either a ScanCallback or a LeScanCallback depending on API level, which is why it is
     * typed Object and cast at each use.
     */
    private Object mScanCompat = null;

    private void checkScanCompat() {
        if (mScanCompat == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanCompat = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        // Every result is added to bluetoothDevices before any name filtering, and
                        // the same device can be added more than once.
                        mBluetoothDevice = result.getDevice();
                        String name = mBluetoothDevice.getName();
                        bluetoothDevices.add(mBluetoothDevice);
                        if (result.getScanRecord().getServiceUuids() != null) {
                            for (int i = 0; i < result.getScanRecord().getServiceUuids().size(); i++) {
                            }
                        }
                        try {
                            // Only devices whose advertised name contains the marker are parsed.
                            // The return at the end of this block makes the first such device end
                            // the callback, whether or not its data matched.
                            if (null != name && name.contains("Qingping")) {
                                // Each service-data entry is turned into two-digit lowercase hex
                                // strings, so temList.get(n) is byte n. For example, byte 0x0e
                                // becomes "0e".
                                for (Map.Entry<ParcelUuid, byte[]> entry : result.getScanRecord().getServiceData().entrySet()) {
                                    String uuid = entry.getKey().toString();
                                    byte[] content = entry.getValue();
                                    if (content != null) {
                                        StringBuilder builder = new StringBuilder();
                                        List<String> temList = new ArrayList<String>();
                                        for (byte ss : content) {
                                            // 转为16进制
                                            String hex_ch = Integer.toHexString(ss & 0xFF).toLowerCase();
                                            if (hex_ch.length() < 2) {
                                                hex_ch = "0" + hex_ch;
                                            }
                                            String st = hex_ch + " ";
                                            builder.append(st);
                                            temList.add(hex_ch);
                                        }
                                        Log.d(TAG, "青萍设备的蓝牙广播数据:" + builder.toString());
                                        Log.d(TAG, "扫描到青萍设备MAC地址:" + result.getDevice().getAddress());
                                        // Only service data from QING_PING_SERVICE_UUID of at
                                        // least 24 bytes whose byte 1 is 0x0e or 0x24 is parsed.
                                        // Scanning stops first, so only the first matching
                                        // advertisement is sent as message 2.
                                        if (temList.size() >= 24 && ("0e".equals(temList.get(1)) || "24".equals(temList.get(1)))
                                                && QING_PING_SERVICE_UUID.equals(uuid)) {
                                            // Scanning stops before the message is built, so later
                                            // advertisements are not reported until a new scan
                                            // starts.
                                            controlScanBleDevice(false, mActivity);
                                            JsonObject object = new JsonObject();
                                            // "wifimac" is the advertiser's address without
                                            // colons, in upper case. For example,
                                            // aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
                                            String qingpingMac = result.getDevice().getAddress().replace(":", "").toUpperCase();
                                            // "mac" is taken from bytes 2 to 7 in reverse order.
                                            // For example, bytes 11 22 33 44 55 66 give
                                            // "665544332211" before upper-casing.
                                            String mac = temList.get(7) + temList.get(6) + temList.get(5) + temList.get(4) + temList.get(3) + temList.get(2);
                                            mac = mac.toUpperCase();
                                            // Each reading is two bytes, low byte first: byte 10 =
                                            // fa and byte 11 = 00 give "00fa", which is 250.
                                            // The temperature is signed; the other values are read
                                            // as unsigned, from 0 to 65535.
                                            int temInt = (short) Integer.parseInt(temList.get(11) + temList.get(10), 16);
                                            int humiInt = Integer.valueOf(temList.get(13) + temList.get(12), 16);
                                            int pm25Int = Integer.valueOf(temList.get(17) + temList.get(16), 16);
                                            int pm100Int = Integer.valueOf(temList.get(19) + temList.get(18), 16);
                                            // Bytes 14, 15, 20 and 21 are not read. The minimum
                                            // length of 24 keeps index 23 in range.
                                            int co2Int = Integer.valueOf(temList.get(23) + temList.get(22), 16);
                                            object.addProperty("wifimac", qingpingMac);
                                            object.addProperty("mac", mac);
                                            object.addProperty("name", name);
                                            object.addProperty("rssi", result.getRssi());
                                            // Dividing an integer by 10 at one decimal place is
                                            // always exact, so ROUND_DOWN never changes the value.
                                            // For example, 250 gives 25.0.
                                            object.addProperty("temp", new BigDecimal(temInt).divide(new BigDecimal(10), 1, BigDecimal.ROUND_DOWN));
                                            object.addProperty("humi", new BigDecimal(humiInt).divide(new BigDecimal(10), 1, BigDecimal.ROUND_DOWN));
                                            // Temperature and humidity are stored as numbers,
                                            // while the particle and CO2 values are stored as
                                            // strings.
                                            object.addProperty("pm25", pm25Int + "");
                                            object.addProperty("pm100", pm100Int + "");
                                            object.addProperty("co2", co2Int + "");
                                            mHandler.sendMessage(Message.obtain(mHandler, 2, object));
                                            return;
                                        }
                                    }
                                }
                                return;
                            }
                        } catch (Exception e) {
                            // Any parsing failure, such as a non-hex digit or a missing scan
                            // record, is printed and the result is skipped.
                            e.printStackTrace();
                        }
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
                // The pre-Lollipop callback only stops scanning when it sees a matching name. It
                // adds nothing to bluetoothDevices and sends no message, so connect cannot find
                // devices seen this way.
                mScanCompat = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        mBluetoothDevice = device;
                        String name = mBluetoothDevice.getName();
                        if (null != name && name.contains("Qingping")) {
                            controlScanBleDevice(false, mActivity);
                        }
                    }
                };
            }
        }
    }

    /**
     * Accepts the address with or without colons, looks it up among devices seen in the current
     * scan and opens GATT with auto-connect. The outcome arrives later through
     * mGattCallbackQingping.
     */
    public void connect(String mac, Context mContext) {


        // A toast is shown and nothing else happens when Bluetooth is off.
        if (!getBluetoothEnable()) {
            ToastUtils.showToast("蓝牙开关未开启");
            return;
        }

        try {
            // Inserts a colon after every pair of characters. For example, "A1B2C3D4E5F6" becomes
            // "A1:B2:C3:D4:E5:F6:", and the trailing colon is then cut off.
            if (!mac.contains(":")) {
                String tempMac = "";
                for (int i = 0; i < mac.length(); i++) {
                    if (i % 2 != 0) {
                        tempMac += mac.substring(i - 1, i + 1) + ":";
                    }
                }
                // The comparison below is case-sensitive, so the hex letters must already match
                // the case of the scanned address.
                mac = tempMac.substring(0, tempMac.length() - 1);
            }

            BluetoothDevice bluetoothDevice = null;

            // Only devices added by the Lollipop scan callback since the last scan start can be
            // matched; otherwise bluetoothDevice stays null and no connection is started.
            for (int i = 0; i < bluetoothDevices.size(); i++) {
                if (mac.equals(bluetoothDevices.get(i).getAddress())) {
                    bluetoothDevice = bluetoothDevices.get(i);
                    break;
                }
            }

            // A BluetoothDevice's string form is its address, so this skips reconnecting when a
            // GATT to the same device is already open.
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice().toString().equals(bluetoothDevice.toString())) {
                Log.d(TAG, "connect device false=>" + bluetoothDevice.toString());
                return;
            }
            Log.d(TAG, "connect device start=>" + System.currentTimeMillis());
            if (bluetoothDevice != null) {
                // With autoConnect set to true, the platform keeps trying to connect in the
                // background instead of failing quickly.
                this.mBluetoothGatt = bluetoothDevice.connectGatt(mContext, true, this.mGattCallbackQingping);
                String mDeviceId = bluetoothDevice.toString().replaceAll(":", "");
                Log.d(TAG, "connect device end=>" + System.currentTimeMillis() + " mDeviceId = " + mDeviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes and drops the GATT, so a later connect starts from scratch. When no GATT is open, the
     * resulting exception is caught and printed.
     */
    public void disconnect() {
        try {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 写特征
     */
    public void baseWrite(byte[] data) {
        // Needs a completed service discovery, which sets mBaseWriteCharacteristic. sendConfigWifi
        // uses this path for its two fixed command frames.
        mBaseWriteCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(mBaseWriteCharacteristic);
    }


    /**
     * 写特征
     */
    public boolean myWrite(byte[] data) {
        // Returns false before services are discovered or after disconnect(). True only means the
        // write was queued.
        if (mWriteCharacteristic == null || mBluetoothGatt == null) {
            return false;
        }

        // The value is staged on the characteristic object and then sent by writeCharacteristic.
        mWriteCharacteristic.setValue(data);

        return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }


    /**
     * Set by connect and also by every GATT callback. disconnect clears it, and myWrite checks it
     * before writing.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private BluetoothGattCharacteristic mBaseReadCharacteristic;
    private BluetoothGattCharacteristic mBaseWriteCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;


    /**
     * Enables local delivery of changes, then writes the configuration descriptor so the device
     * starts sending them. Notify is chosen over indicate when the characteristic supports both.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                               boolean enabled) {

        // If local registration fails, the descriptor is not written and the device is not told to
        // send updates.
        if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            BluetoothGattDescriptor clientConfig = characteristic
                    .getDescriptor(UUID.fromString(CHARACTERISTIC_NOTIFICATION_CONFIG));
            if (null != clientConfig) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    clientConfig
                            .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    clientConfig
                            .setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                // Descriptor writes complete asynchronously. This call only queues the write, and
                // its result is not checked.
                mBluetoothGatt.writeDescriptor(clientConfig);
            }
        }
    }



    /**
     * 回调方法
     */

    private List<BluetoothDevice> bluetoothDevices = new ArrayList<>();

    /**
     * Filled from the connected device on each state change and sent with message 4.
     */
    private String mDeviceId = "";
    private String mDeviceName = "";

    /**
     * Connection state changes lead to service discovery. Discovery then fetches the
     * characteristics, turns on notifications and sends message 4. Notifications from the device
     * carry the Wi-Fi list and the provisioning result.
     */
    private BluetoothGattCallback mGattCallbackQingping = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // The platform may call this on a binder thread. Messages are therefore sent through
            // mHandler rather than touching the UI directly.
            super.onConnectionStateChange(gatt, status, newState);
            try {
                // The device is recorded on every state change. A failed status or a clean
                // disconnect both release the GATT and send message 5.
                mDeviceId = gatt.getDevice().toString().replaceAll(":", "");
                mDeviceName = gatt.getDevice().getName();
                mBluetoothGatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // Service discovery is started only after a successful connect. Its result
                        // arrives in onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        disconnect();
                        mHandler.sendEmptyMessage(5);
                    }
                } else {
                    // A non-success status, such as a connection timeout, is handled like a
                    // disconnect: the GATT is closed and message 5 is sent.
                    disconnect();
                    mHandler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                LogUtils.writeLogNoCallBack(TAG + "蓝牙连接回调方法逻辑出错：" + e.getMessage());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceId = gatt.getDevice().getAddress().replaceAll(":", "");
                mBluetoothGatt = gatt;
                // With no services, no characteristics are set, and myWrite keeps returning false.
                if (gatt.getServices().size() == 0) {
                    return;
                }
                // The read, write and base characteristics are all looked up in the single service
                // named by SERVICE_UUID.
                BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
                mCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
                mBaseReadCharacteristic = service.getCharacteristic(UUID.fromString(BASE_READ_CHARACTERISTIC_UUID));
                mWriteCharacteristic = service.getCharacteristic(UUID.fromString(WRITE_CHARACTERISTIC_UUID));
                mBaseWriteCharacteristic = service.getCharacteristic(UUID.fromString(BASE_WRITE_CHARACTERISTIC_UUID));
                // mCharacteristic carries the Wi-Fi list and the provisioning replies, so it must
                // be subscribed before getWifiList or sendConfigWifi is used.
                setCharacteristicNotification(mCharacteristic, true);
                setCharacteristicNotification(mBaseReadCharacteristic, true);

                // Message 4 tells the caller that writes are now possible. It carries the address
                // without colons and the device name.
                JsonObject object = new JsonObject();
                object.addProperty("mac", mDeviceId);
                object.addProperty("name", mDeviceName);

                mHandler.sendMessage(Message.obtain(mHandler, 4, object));

            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                final byte[] value = characteristic.getValue();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // toHexString never returns null; an empty value becomes an empty string.
            String hexValue = toHexString(characteristic.getValue());
            String uuid = characteristic.getUuid().toString();
            if (hexValue != null) {
                try {
                    // Notifications are routed by a fixed 8-digit part of the characteristic UUID
                    // rather than the full UUID.
                    if (uuid.contains("00000002")) {

                        if (hexValue.equals("04ff010000")) {

                        } else if (hexValue.equals("04ff020000")) {
                        }
                    } else if (uuid.contains("0000000e")) {

                        // Either of these two exact replies counts as success. The 30-second
                        // timeout is cancelled, message 11 is sent with status true and the
                        // address, and the connection is closed.
                        if (hexValue.equals("04ff0100") || hexValue.equals("020101")) {
                            handler.removeCallbacks(runnableWifi);
                            try {
                                JsonObject object = new JsonObject();
                                object.addProperty("status", true);
                                object.addProperty("mac", gatt.getDevice().getAddress().replaceAll(":", ""));
                                mHandler.sendMessage(Message.obtain(mHandler, 11, object));
                                disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Hex characters 2 to 4 hold byte 1, so only frames whose byte 1 is 04
                            // are treated as Wi-Fi list data.
                            if (hexValue.subSequence(2, 4).equals("04")) {
                                if (wifiListSB == null) {
                                    wifiListSB = new StringBuffer();
                                }
                                // Bytes 4 onward are the text payload. They are decoded as UTF-8
                                // and appended to the running buffer.
                                String str = hexValue.substring(8, hexValue.length());
                                String data = new String(fromHexString(str), StandardCharsets.UTF_8);
                                wifiListSB.append(data);
                                // The list is complete when byte 2 equals byte 3. For example, a
                                // frame starting "0c040303" sends the buffer. The buffer object
                                // itself is the message payload.
                                if (hexValue.subSequence(4, 6).equals(hexValue.subSequence(6, 8))) {
                                    mHandler.sendMessage(Message.obtain(mHandler, 10, wifiListSB));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };


    /**
     * Shared by subpackageDataBytes and sendDataWithPack. mPackCount is set when the data is
     * split, and mPackIndex advances once per queued write.
     */
    private int mPackCount, mPackIndex;

    /**
     * Created on the thread that constructs this object, which must therefore have a Looper. It
     * runs both the packet pacing and the Wi-Fi timeout.
     */
    private Handler handler = new Handler();
    /**
     * Runs 100 ms after each queued packet write and sends the next packet.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mPackIndex++;
            sendDataWithPack();
        }
    };
    /**
     * getWifiList replaces this buffer rather than clearing it, so a buffer already sent in
     * message 10 is not changed by a new request.
     */
    private StringBuffer wifiListSB = new StringBuffer();


    /**
     * Sends message 11 with status false and an empty address. It fires 30 seconds after
     * sendConfigWifi unless a success notification removes it first.
     */
    Runnable runnableWifi = new Runnable() {
        @Override
        public void run() {
            try {
                JsonObject object = new JsonObject();
                object.addProperty("status", false);
                object.addProperty("mac", "");
                mHandler.sendMessage(Message.obtain(mHandler, 11, object));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * The reply arrives as frames on the notify characteristic, which onCharacteristicChanged
     * collects into wifiListSB.
     */
    public void getWifiList() {
        wifiListSB = new StringBuffer();
        byte[] values = new byte[]{0x01, 0x04};
        // The result of myWrite is ignored. If the characteristic is not ready, no request is sent
        // and no message 10 follows.
        myWrite(values);
    }


    /**
     * Sends two fixed command frames 500 ms apart, then the credentials packet after another 500
     * ms. Success is reported in message 11 by onCharacteristicChanged; otherwise runnableWifi
     * reports failure after 30 seconds.
     */
    public void sendConfigWifi(String ssid, String password) {
        try {
            // The timeout is armed before any write, so it also fires when a write throws inside
            // its delayed runnable.
            handler.postDelayed(runnableWifi, 30000);
            String endCode = "11013e4de816d0fe9b67c622fbe0d4dc4709";
            baseWrite(fromHexString(endCode));
            // new Handler() here uses the caller's Looper, so this method must be called from a
            // Looper thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String firstCode = "11023e4de816d0fe9b67c622fbe0d4dc4709";
                    baseWrite(fromHexString(firstCode));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both values are wrapped in quotes and joined by a comma, with no
                                // escaping. For example, ssid ab and password cd give "ab","cd",
                                // which is 9 bytes.
                                String json = "\"" + ssid + "\",\"" + password + "\"";
                                byte[] dataBytes = json.getBytes();
                                // The header is the payload length plus one, then a 1. For the
                                // 9-byte example it is {10, 1}, giving 11 bytes in one packet.
                                byte[] headBytes = new byte[]{(byte) (dataBytes.length + 1), 1};
                                ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
                                byteOS.write(headBytes);
                                byteOS.write(dataBytes);

                                byte[] res = byteOS.toByteArray();
                                subpackageDataBytes(res);
                                // The index is reset before the first send, so a previous
                                // transfer's position is not reused.
                                mPackIndex = 0;
                                sendDataWithPack();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);

                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<byte[]> mPackList = new ArrayList<>();

    private BluetoothGattService gattService;

    /**
     * 根据传入字节最大值，将字节列表分包
     *
     * @param data 要分包的字节数组
     */
    private void subpackageDataBytes(byte[] data) {
        // Splits the data into 20-byte packets plus a shorter final packet. For example, 45 bytes
        // give 45 / 20 = 2 with a remainder of 5, so there are 3 packets of 20, 20 and 5 bytes.
        // Exactly 40 bytes give 2 packets, and empty data gives none.
        mPackList.clear();
        mPackCount = data.length / (PACK_MAX_DATA_LENGTH);
        if (data.length % (PACK_MAX_DATA_LENGTH) != 0) {
            mPackCount++;
        }

        int start, end;
        for (int i = 0; i < mPackCount; i++) {
            start = i * PACK_MAX_DATA_LENGTH;
            end = start + PACK_MAX_DATA_LENGTH;
            byte[] subData;
            if (i == mPackCount - 1) {
                // 最后一包
                end = start + (data.length - start);
                // For the last packet, end becomes data.length, so its size is whatever remains
                // after the full packets.
                subData = new byte[end - start];
            } else {
                // 非最后一包
                subData = new byte[PACK_MAX_DATA_LENGTH];

            }
            int j = 0;
            for (int k = start; k < end; k++, j++) {
                subData[j] = data[k];
            }
            mPackList.add(subData);
        }
    }

    private void sendDataWithPack() {

        // 发送数据完成
        if (mPackIndex == mPackCount) {
            // Ends the chain once every packet has been queued. With zero packets it returns
            // immediately.
            return;
        }

        // The packet is turned into hex and back, which gives the same bytes as the stored packet.
        StringBuilder sendStr = new StringBuilder();
        for (byte b : mPackList.get(mPackIndex)) {
            // 1byte(8位) 转换到 16进制string
            String str = Integer.toHexString(b & 0xFF);
            if (str.length() < 2) {
                sendStr.append(0);
            }
            sendStr.append(str);
        }
        // Writes through the static bluetoothUtil instance, not necessarily this one.
        boolean isSuccess = bluetoothUtil.myWrite(fromHexString(sendStr.toString()));
        if (isSuccess) {
            // The next packet is scheduled only after a queued write. A false result from myWrite
            // stops the chain at the current packet.
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Expects an even-length string of hex digits. Each pair becomes one byte; for example, "0a1f"
     * gives {10, 31}.
     */
    public final byte[] fromHexString(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // An odd length makes charAt(i + 1) read past the end on the last pair.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Gives two lowercase hex digits per byte. For example, {0x04, (byte) 0xff} gives "04ff", and
     * null or empty input gives "".
     */
    public String toHexString(byte[] b) {
        StringBuilder buffer = new StringBuilder();
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    buffer.append('0');
                }
                buffer.append(hex);
            }
        }
        return buffer.toString();
    }

}
