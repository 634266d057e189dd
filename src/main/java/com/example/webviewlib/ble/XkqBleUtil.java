/*
 * Scans for nearby Bluetooth LE devices, connects over GATT to one of them, and exchanges
 * hex-encoded command frames with it, reporting each step to a caller-supplied Handler through
 * numbered messages. The scan callback parses each advertisement into a JsonObject, remembers the
 * BluetoothDevice, and posts the JSON if its name matches a fixed filter. connect() looks the MAC
 * up among those remembered devices, so a scan must have seen the device first. The GATT callback
 * then discovers services and retries discovery on a timer, binds one characteristic for reading
 * and writing, and enables notifications on it. Incoming values are turned into hex text, and
 * parseData routes them to the Handler by their first four hex digits.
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
import android.bluetooth.BluetoothManager;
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
import android.util.SparseArray;

import com.google.gson.JsonObject;
import com.zalmevik.health.zzywb.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class XkqBleUtil {

    private BluetoothGatt mBluetoothGatt;
    /**
     * Static and shared by all instances; it is refreshed by each call to hasBluetoothOrNot or
     * getBluetoothEnable, and the scan code uses it without another null check.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattCharacteristic mWriteCharacteristic, mReadCharacteristic;
    private static String TAG = "BluetoothUtil=>";
    private String mDeviceId = "";
    private String mDeviceName = "";
    /**
     * Filled by the scan callback and cleared when a new scan starts; connect() searches only this
     * list, using the first address match, and the same device can be added many times.
     */
    private List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    /**
     * Holds the lazily built ScanCallback as a plain Object so it can be cast for either scan API.
     */
    private Object mScanCompat = null;

    /**
     * Scan timeout in milliseconds (30 s); it sets the delay of the Handler's message 3.
     */
    private static long SCAN_PERIOD = 30000;

    private Handler mHandler;
    private static XkqBleUtil bluetoothUtil;

    /**
     * Set once services are found; together with the next two fields it stops the discovery retry
     * timer.
     */
    private boolean isRunOnServicesDiscovered;
    private boolean stopGetBluetoothService;
    private Timer getServiceTimer;
    private TimerTask getServiceTimerTask;
    /**
     * Counts discovery retries made by the timer; reset to 0 on each connect.
     */
    private int getBluetoothServiceTime;
    /**
     * Context and MAC saved by connect() so a status-133 retry can call it again from a timer
     * thread.
     */
    private Context retryContext;
    /**
     * Limits status-133 retries to 5; only attemptConnBle resets it, so retries issued through
     * connect keep counting.
     */
    private int retryConnBleCount = 0;
    private String retryBleMac = "";
    private static String SERVICE_UUID = "0000109b-0000-1000-8000-00805f9b34fb";

    private static String READ_WRITE_CHARACTERISTIC_UUID = "00000002-0000-1000-8000-00805f9b34fb";


    /**
     * Last hex string built from a read or notified value, before it goes to parseData.
     */
    private String receivedDeviceData;

    /**
     * The context argument is not stored; only the Handler is kept for all later messages.
     */
    public XkqBleUtil(Handler mHandler, Context context) {
        this.mHandler = mHandler;
        initScanPeriod();
    }

    /**
     * The Handler and context of the first call build the single instance, and arguments of later
     * calls are ignored.
     */
    public static XkqBleUtil getInstance(Handler mHandler, Context context) {
        if (bluetoothUtil == null) {
            synchronized (BluetoothUtil.class) {
                if (bluetoothUtil == null) {
                    bluetoothUtil = new XkqBleUtil(mHandler, context);
                }
            }
        }
        return bluetoothUtil;
    }

    private void initScanPeriod() {
        SCAN_PERIOD = 30 * 1000;
    }

    /**
     * True only when the system reports the Bluetooth LE feature.
     */
    public boolean checkBleEnable(Activity context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean hasBluetoothOrNot() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    public static boolean getBluetoothEnable() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    public void controlScanBleDevice(boolean enable, Activity context) {

        // Message 1 goes through handleMessage directly, so it runs at once on the calling thread
        // instead of being queued.
        if (!checkBleEnable(context)) {
            Message message = new Message();
            message.what = 1;
            mHandler.handleMessage(message);
            return;
        }

        // Besides checking the switch, this call sets mBluetoothAdapter, which the scan start and
        // stop below rely on.
        if (!getBluetoothEnable()) {
            return;
        }


        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }


        if (enable) {

            // Without every permission the scan does not start; request code 10005 is handed to
            // EasyPermissions, and the caller must start the scan again once permission is
            // granted.
            if (EasyPermissions.hasPermissions(context, perms)) {
                checkScanCompat();
                // Removing any pending message 3 before posting a new one means a restarted scan
                // times out SCAN_PERIOD after the last start, not the first.
                mHandler.removeMessages(3);
                mHandler.sendEmptyMessageDelayed(3, SCAN_PERIOD);

                // Clearing the list drops devices from earlier scans, so connect() only finds
                // devices seen in this scan.
                bluetoothDevices.clear();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan((ScanCallback) mScanCompat);
                } else {
                    mBluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) mScanCompat);
                }

            } else {
                EasyPermissions.requestPermissions(context, "申请蓝牙权限", 10005, perms);
            }


        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) mScanCompat);
            } else {
                mBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mScanCompat);
            }
        }

    }


    private void checkScanCompat() {
        if (mScanCompat == null) {
            // Built once and reused, so stopScan receives the same callback object that startScan
            // registered.
            mScanCompat = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    JsonObject object = new JsonObject();
                    BluetoothDevice bluetoothDevice = result.getDevice();
                    try {
                        SparseArray<byte[]> data = result.getScanRecord().getManufacturerSpecificData();
                        // Advertisements with no manufacturer data produce no JSON and no message.
                        if (data.size() == 0) {
                            return;
                        }
                        // Only the first manufacturer entry is read, and its bytes are decoded as
                        // UTF-8 text.
                        byte[] bytes = data.get(data.keyAt(0));
                        String str = new String(bytes, "utf8");
                        String devId = "";
                        String mac = "";
                        String wifiMac = "";
                        // A 26-character payload is split into fixed fields: chars 0-1 become
                        // devId with "02" in front, chars 2-13 the 12-char mac, chars 14-25 the
                        // 12-char wifiMac; e.g. "AB"+"112233445566"+"A1B2C3D4E5F6" gives devId
                        // "02AB". Any other length leaves all three empty.
                        if (!TextUtils.isEmpty(str) && str.length() == 26) {
                            devId = "02" + str.substring(0, 2);
                            mac = str.substring(2, 14);
                            wifiMac = str.substring(14);
                        }
                        object.addProperty("mac", mac);
                        object.addProperty("wifiMacStr", wifiMac);
                        if (!TextUtils.isEmpty(result.getScanRecord().getDeviceName())) {
                            object.addProperty("name", result.getScanRecord().getDeviceName());
                        } else {
                            object.addProperty("name", "");
                        }
                        object.addProperty("rssi", result.getRssi());
                        object.addProperty("devId", devId);

                        // The device is stored before the name filter runs, so connect() can also
                        // reach devices that were never posted to the Handler.
                        bluetoothDevices.add(bluetoothDevice);

                        checkDeviceName(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any parsing failure checkDeviceName gets null and returns at once, so
                        // nothing is posted.
                        checkDeviceName(null);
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
        }
    }

    private void checkDeviceName(JsonObject deviceJson) {
        if (deviceJson == null) {
            return;
        }
        // On a Gson string value, toString() returns the JSON form with quotes around it; the
        // contains() checks below still match inside the quotes.
        String devName = deviceJson.get("name").toString().trim();
        if (TextUtils.isEmpty(devName)) {
            return;
        }
        // Only names containing one of these fixed substrings are posted as message 2, with the
        // JSON as obj; every other name is dropped without a message.
        if (devName.contains("HisenseKE01") || devName.contains("Hisense") ||
                devName.contains("FD01") || devName.contains("TD01") || devName.contains("TE01") ||
                devName.contains("HIS") || devName.contains("HitachiPQ3") ||
                devName.contains("RAF-HAPC") || devName.contains("RAK-HAPC") ||
                devName.contains("VC01B")) {
            mHandler.sendMessage(Message.obtain(mHandler, 2, deviceJson));
        } else if (devName.contains("YORK15") || devName.contains("YORK17")) {
            mHandler.sendMessage(Message.obtain(mHandler, 2, deviceJson));
        }
    }

    public void attemptConnBle(String mac, Context context) {
        // Starting from zero gives a fresh set of up to 5 status-133 retries, unlike the direct
        // calls to connect made by the retry timer.
        retryConnBleCount = 0;
        connect(mac, context);
    }


    public void connect(String address, Context context) {

        if (!getBluetoothEnable()) {
            ToastUtils.showToast("蓝牙开关未开启");
            return;
        }

        // Accepts either colon form or bare hex and converts it to colon form, matching
        // BluetoothDevice.getAddress().
        String bleMac = formatBleMac(address);
        retryBleMac = bleMac;
        retryContext = context;
        BluetoothDevice device = null;
        for (int i = 0; i < bluetoothDevices.size(); i++) {
            if (bleMac.equals(bluetoothDevices.get(i).getAddress())) {
                device = bluetoothDevices.get(i);
                break;
            }
        }

        // An existing connection to the same device is torn down first, so the new connectGatt
        // starts from a clean GATT object.
        if (mBluetoothGatt != null && device != null && mBluetoothGatt.getDevice().toString().equals(device.toString())) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // Any other remaining GATT object is closed; it is disconnected first only if the system
        // lists the target MAC among GATT-connected devices.
        if (mBluetoothGatt != null) {
            for (BluetoothDevice bluetoothDevicegatt : ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectedDevices(BluetoothProfile.GATT)) {
                if (bluetoothDevicegatt.getAddress().equals(bleMac)) {
                    mBluetoothGatt.disconnect();
                }
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // Resets the discovery retry state so createGetBluetoothServiceTimer can run again for
        // this connection.
        isRunOnServicesDiscovered = false;
        stopGetBluetoothService = false;
        getBluetoothServiceTime = 0;

        // If the MAC was not seen in the current scan, no connection is made, though any previous
        // GATT object has already been closed.
        if (device != null) {
            // autoConnect is true and the LE transport is forced; the result arrives in
            // mGattCallback.onConnectionStateChange.
            mBluetoothGatt = device.connectGatt(context, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            device.toString().replaceAll(":", "");
        }
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Parses whitespace-separated hex bytes: "01 a0 FF" becomes {0x01, 0xA0, 0xFF}, where 0xFF is
     * stored as byte -1. A token that is not hex throws NumberFormatException to the caller before
     * anything is written.
     */
    public void sendCmdDataToBle(String cmdData) {
        String[] sendData = cmdData.split("\\s+");
        byte[] value = new byte[sendData.length];
        for (int k = 0; k < sendData.length; k++) {
            int n = Integer.parseInt(sendData[k], 16);
            value[k] = (byte) n;
        }
        writeCharacteristic(value);
    }

    /**
     * The argument is not used; the read result arrives in onCharacteristicRead and goes through
     * parseData.
     */
    public void readDataFromBle(String cmdData) {
        readCharacteristic();
    }

    private void writeCharacteristic(byte[] value) {
        // Does nothing until onServicesDiscovered has set the characteristic and while the GATT
        // object exists.
        if (mWriteCharacteristic != null && mBluetoothGatt != null && value != null) {
            try {
                BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
                characteristic.getWriteType();
                characteristic.setValue(value);
                mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the write tears down the connection, so the next write
                // needs a new connect.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        }
    }

    private void readCharacteristic() {
        // Like writes, a read is skipped before services are found, and a failure closes the
        // connection.
        if (mReadCharacteristic != null && mBluetoothGatt != null) {
            try {
                BluetoothGattCharacteristic characteristic = mReadCharacteristic;
                characteristic.getWriteType();
                mBluetoothGatt.readCharacteristic(mReadCharacteristic);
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
     * Called on Binder threads, not the Handler's thread; results reach the UI side only through
     * mHandler messages.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // After connecting, discovery starts at once and the timer repeats it in case
                    // onServicesDiscovered never arrives.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mDeviceId = gatt.getDevice().toString().replaceAll(":", "");
                        mDeviceName = gatt.getDevice().getName();
                        gatt.discoverServices();
                        createGetBluetoothServiceTimer(gatt);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Stops the discovery retry timer; message 5 reports the disconnect.
                        stopGetBluetoothService = true;
                        mHandler.sendEmptyMessage(5);
                    }
                } else {
                    // Any non-success status closes this GATT object and also sends message 5;
                    // only status 133 schedules a reconnect.
                    stopGetBluetoothService = true;
                    gatt.disconnect();
                    gatt.close();
                    // status 133: retry the connection a few times after a short delay
                    if (status == 133) {
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The count is checked when the timer fires, so after 5 retries
                                // further 133 failures only send message 5.
                                if (retryConnBleCount < 5) {
                                    retryConnBleCount++;
                                    connect(retryBleMac, retryContext);
                                }
                            }
                        }, 4 * 1000);
                    }
                    mHandler.sendEmptyMessage(5);
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Setting both flags stops createGetBluetoothServiceTimer from scheduling more
                // discovery attempts.
                stopGetBluetoothService = true;
                isRunOnServicesDiscovered = true;
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService service : gattServices) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        Log.d(TAG, "onServicesDiscovered()=>getCharacteristics()=>" + characteristic.getUuid());
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Asks for a 256-byte MTU; onMtuChanged only calls super, so the size the
                    // device grants is not used.
                    gatt.requestMtu(256);
                }
                mDeviceId = gatt.getDevice().getAddress().replaceAll(":", "");
                BluetoothGattService targetService = gatt.getService(UUID.fromString(SERVICE_UUID));
                // Without the expected service the connection is closed and message 4 is never
                // sent.
                if (targetService == null) {
                    gatt.disconnect();
                    gatt.close();
                    return;
                }
                // One UUID serves as both read and write characteristic, so both fields point to
                // the same object.
                mReadCharacteristic = targetService.getCharacteristic(UUID.fromString(READ_WRITE_CHARACTERISTIC_UUID));
                mWriteCharacteristic = targetService.getCharacteristic(UUID.fromString(READ_WRITE_CHARACTERISTIC_UUID));
                // Notifications on this characteristic drive onCharacteristicChanged, the main
                // path for device replies.
                setCharacteristicNotification(mReadCharacteristic, true);

                JsonObject data = new JsonObject();
                data.addProperty("mac", mDeviceId);
                data.addProperty("name", mDeviceName);

                // Message 4 tells the caller the link is ready; mac is the address without colons,
                // e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                mHandler.sendMessage(Message.obtain(mHandler, 4, data));
            }
        }


        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Values from a GATT object whose device differs from the current connection are
                // ignored.
                if (!gatt.getDevice().equals(mBluetoothGatt.getDevice())) {
                    return;
                }
                byte[] data = characteristic.getValue();
                int phy = 0;
                // With start index 0 this copies the whole value.
                byte[] data_T = Arrays.copyOfRange(data, phy, data.length);
                receivedDeviceData = MUtil.bytesToHexString(data_T);
                parseData(receivedDeviceData);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Same device guard as in onCharacteristicRead, so late notifications from an older
            // connection are dropped.
            if (!gatt.getDevice().equals(mBluetoothGatt.getDevice())) {
                return;
            }
            byte[] data = characteristic.getValue();
            int phy = 0;
            byte[] data_T = Arrays.copyOfRange(data, phy, data.length);
            receivedDeviceData = MUtil.bytesToHexString(data_T);
            parseData(receivedDeviceData);
        }

    };


    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        try {
            // Notifications are set up on the local side first; then every descriptor of the
            // characteristic gets the enable value written. Exceptions are swallowed, so a failure
            // here sends no message.
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            if (descriptors != null) {
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }

            }
        } catch (Exception e) {

        }
    }

    private void parseData(String receivedData) {
        if (receivedData == null || receivedData.length() == 0) {
            return;
        }
        // Spaces are removed so the frame header is always the first four hex digits; fewer than 8
        // digits (4 bytes) are ignored.
        String data = receivedData.replace(" ", "");
        if (data.length() < 8) {
            return;
        }

        String cmdHead = data.substring(0, 4);
        String cmdType = data.substring(4, 8);
        String cmdContent = data.substring(8);
        Message msg = new Message();
        // Frames starting "8001" or "8002" go out as message 10 and "8003" as message 6, each with
        // the whole stripped hex string as obj; any other header is dropped.
        switch (cmdHead) {
            case "8001":
                msg.what = 10;
                msg.obj = data;
                mHandler.sendMessage(msg);
                break;
            case "8002":
                msg.what = 10;
                msg.obj = data;
                mHandler.sendMessage(msg);
                break;
            case "8003":
                msg.what = 6;
                msg.obj = data;
                mHandler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    // Retries service discovery every 4 seconds, up to 5 times, until services are found
    private void createGetBluetoothServiceTimer(BluetoothGatt gatt) {
        // Each timer task increments the count, calls discoverServices again and schedules the
        // next task, so attempts stop after 5 or once a discovery success or disconnect sets a
        // stop flag.
        if (!isRunOnServicesDiscovered && getBluetoothServiceTime < 5 && !stopGetBluetoothService) {
            getServiceTimer = new Timer();
            getServiceTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getBluetoothServiceTime++;
                    gatt.discoverServices();
                    createGetBluetoothServiceTimer(gatt);
                }
            };
            getServiceTimer.schedule(getServiceTimerTask, 4 * 1000);
        }
    }

    // Turns a plain hex MAC ("AABBCCDDEEFF") into colon form ("AA:BB:CC:DD:EE:FF")
    private String formatBleMac(String address) {
        // Null or empty input gives an empty string, which matches no scanned address, so connect
        // makes no connection.
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        String mac = "";
        String bleMac = address;
        if (!address.contains(":")) {
            // Each odd index closes a two-character pair: "aabbccddeeff" builds
            // "aa:bb:cc:dd:ee:ff:" and the trailing colon is cut off below.
            for (int i = 0; i < address.length(); i++) {
                if (i % 2 != 0) {
                    mac += address.substring(i - 1, i + 1) + ":";
                }
            }
            bleMac = mac.substring(0, mac.length() - 1);
        }
        return bleMac;
    }

}
