/*
 * Stand-in for the BLE library's Ble (cn.com.heaton.blelibrary.ble, not served by Maven Central):
 * a small working replacement built on android.bluetooth, written from the project's callers
 * (BluetoothCompont, MlilyBleCompont, QPBleCompont, XkqBleCompont, DeviceBleCompont), with only
 * the members they use.
 *
 * - init(context) must run once before anything else (TVApplication does it); until then a scan,
 *   a connect or a Bluetooth state query throws, as the library's would.
 * - startScan goes through the adapter's BluetoothLeScanner and reports each advertisement as a
 *   BleDevice (address, name) with its rssi and raw scan record.
 * - connect(address) opens a GATT connection, reports each state change to onConnectionChanged,
 *   discovers the services and then calls onServicesDiscovered and onReady. A connection that
 *   fails or drops before it is connected calls onConnectFailed with the GATT status.
 * - No UUID is named by the callers: once the services are discovered, the first characteristic
 *   that can notify (or indicate) and the first that can be written are chosen by their
 *   properties, passing over the standard GAP and GATT services (0x1800, 0x1801).
 * - enableNotify switches that characteristic's notifications on or off (writing its Client
 *   Characteristic Configuration descriptor) and passes each change to onChanged.
 * - write writes the bytes to the writable characteristic and reports onWriteSuccess or
 *   onWriteFailed from the device's answer.
 *
 * The platform calls the GATT and scan callbacks on its own threads; every callback to the
 * callers, and all of this class's state changes, run on the main looper.
 */
package cn.com.heaton.blelibrary.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class Ble {

    /** The Client Characteristic Configuration descriptor, which switches notifications. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID GATT_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    private static Ble instance;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private BluetoothManager bluetoothManager;

    private ScanCallback scanCallback;
    private BleScanCallback<BleDevice> bleScanCallback;

    /** Open connections by device address. */
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public static synchronized Ble getInstance() {
        if (instance == null) {
            instance = new Ble();
        }
        return instance;
    }

    /** Run once where the program starts; keeps the application context. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private BluetoothAdapter adapter() {
        return bluetoothManager.getAdapter();
    }

    /** True when the phone has Bluetooth LE. */
    public boolean isSupportBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() != null;
    }

    /** True when Bluetooth is on. */
    public boolean isBleEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    // ---- scanning ----

    public void startScan(final BleScanCallback<BleDevice> callback) {
        if (isScanning()) {
            stopScan();
        }
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Bluetooth is off (or absent): the platform gives no scanner.
            handler.post(() -> callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
            return;
        }
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                final ScanCallback self = this;
                handler.post(() -> {
                    if (scanCallback != self) {
                        return; // a result that arrived after the scan was stopped
                    }
                    BluetoothDevice device = result.getDevice();
                    ScanRecord record = result.getScanRecord();
                    String name = device.getName() != null ? device.getName()
                            : record != null ? record.getDeviceName() : null;
                    byte[] bytes = record != null && record.getBytes() != null ? record.getBytes() : new byte[0];
                    callback.onLeScan(new BleDevice(device.getAddress(), name), result.getRssi(), bytes);
                });
            }

            @Override
            public void onScanFailed(final int errorCode) {
                handler.post(() -> {
                    scanCallback = null;
                    bleScanCallback = null;
                    callback.onScanFailed(errorCode);
                });
            }
        };
        scanner.startScan(scanCallback);
        handler.post(callback::onStart);
    }

    public boolean isScanning() {
        return scanCallback != null;
    }

    public void stopScan() {
        if (scanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        final BleScanCallback<BleDevice> callback = bleScanCallback;
        scanCallback = null;
        bleScanCallback = null;
        handler.post(callback::onStop);
    }

    // ---- connections ----

    /** One GATT connection and what its callers asked of it. */
    private static class Connection {
        BleDevice device;
        BluetoothGatt gatt;
        BleConnectCallback<BleDevice> connectCallback;
        BleNotifyCallback<BleDevice> notifyCallback;
        BleNotifyCallback<BleDevice> pendingNotifyCallback;
        BleWriteCallback<BleDevice> writeCallback;
        BluetoothGattCharacteristic notifyCharacteristic;
        BluetoothGattCharacteristic writeCharacteristic;
        boolean wasConnected;
    }

    /** Connects to the device with this address (as the page gave it, e.g. "AA:BB:CC:DD:EE:FF"). */
    public void connect(String address, final BleConnectCallback<BleDevice> callback) {
        BluetoothAdapter adapter = adapter();
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
            final BleDevice bad = new BleDevice(address, null);
            handler.post(() -> callback.onConnectFailed(bad, BluetoothGatt.GATT_FAILURE));
            return;
        }
        BluetoothDevice remote = adapter.getRemoteDevice(address.toUpperCase());
        Connection old = connections.remove(remote.getAddress());
        if (old != null) {
            old.gatt.disconnect();
            old.gatt.close();
        }
        final Connection connection = new Connection();
        connection.device = new BleDevice(remote.getAddress(), remote.getName());
        connection.connectCallback = callback;
        connection.device.setConnectionState(BluetoothProfile.STATE_CONNECTING);
        connections.put(remote.getAddress(), connection);
        connection.gatt = remote.connectGatt(context, false, new GattCallback(connection));
        if (connection.gatt == null) {
            connections.remove(remote.getAddress());
            connection.device.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            handler.post(() -> callback.onConnectFailed(connection.device, BluetoothGatt.GATT_FAILURE));
            return;
        }
        handler.post(() -> callback.onConnectionChanged(connection.device));
    }

    /** Drops the connection to this device; a device still connecting gets onConnectCancel. */
    public void disconnect(BleDevice device) {
        if (device == null) {
            return;
        }
        final Connection connection = connections.remove(device.getBleAddress());
        if (connection == null) {
            return;
        }
        final boolean wasConnecting = connection.device.isConnecting();
        connection.gatt.disconnect();
        connection.gatt.close();
        connection.device.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        handler.post(() -> {
            if (wasConnecting) {
                connection.connectCallback.onConnectCancel(connection.device);
            }
            connection.connectCallback.onConnectionChanged(connection.device);
        });
    }

    /** The devices connected now. */
    public List<BleDevice> getConnectedDevices() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.device.isConnected()) {
                devices.add(connection.device);
            }
        }
        return devices;
    }

    /** Stops the scan and drops every connection; the library stays initialised. */
    public void released() {
        stopScan();
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    // ---- notify and write ----

    /**
     * Switches notifications of the device's notifying characteristic on or off; every value it
     * then notifies goes to callback.onChanged.
     */
    public void enableNotify(BleDevice device, boolean enable, BleNotifyCallback<BleDevice> callback) {
        Connection connection = device == null ? null : connections.get(device.getBleAddress());
        if (connection == null || connection.notifyCharacteristic == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = connection.notifyCharacteristic;
        connection.notifyCallback = enable ? callback : null;
        connection.gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            // Nothing to write on the device: notifications are on at this end only.
            final BleDevice bleDevice = connection.device;
            handler.post(() -> callback.onNotifySuccess(bleDevice));
            return;
        }
        boolean canNotify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : canNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        connection.pendingNotifyCallback = callback;
        connection.gatt.writeDescriptor(descriptor);
    }

    /** Writes the bytes to the device's writable characteristic. */
    public void write(BleDevice device, byte[] data, final BleWriteCallback<BleDevice> callback) {
        final Connection connection = device == null ? null : connections.get(device.getBleAddress());
        if (connection == null || connection.writeCharacteristic == null) {
            handler.post(() -> callback.onWriteFailed(device, -1));
            return;
        }
        connection.writeCallback = callback;
        connection.writeCharacteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(connection.writeCharacteristic)) {
            connection.writeCallback = null;
            handler.post(() -> callback.onWriteFailed(connection.device, -1));
        }
    }

    /** Chooses the notifying and the writable characteristic from the discovered services. */
    private static void chooseCharacteristics(Connection connection) {
        connection.notifyCharacteristic = null;
        connection.writeCharacteristic = null;
        for (BluetoothGattService service : connection.gatt.getServices()) {
            if (GAP_SERVICE.equals(service.getUuid()) || GATT_SERVICE.equals(service.getUuid())) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if (connection.notifyCharacteristic == null && (properties
                        & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    connection.notifyCharacteristic = characteristic;
                }
                if (connection.writeCharacteristic == null && (properties
                        & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    connection.writeCharacteristic = characteristic;
                }
            }
        }
    }

    /**
     * The platform's callbacks for one connection, using the two-argument overrides and
     * characteristic.getValue(); each is handed on to the main looper.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final Connection connection;

        GattCallback(Connection connection) {
            this.connection = connection;
        }

        /** False once the connection was dropped or replaced. */
        private boolean current() {
            return connections.get(connection.device.getBleAddress()) == connection;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(() -> {
                if (!current()) {
                    return;
                }
                BleDevice device = connection.device;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    connection.wasConnected = true;
                    device.setConnectionState(BluetoothProfile.STATE_CONNECTED);
                    connection.connectCallback.onConnectionChanged(device);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    connections.remove(device.getBleAddress());
                    gatt.close();
                    device.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                    if (!connection.wasConnected || status != BluetoothGatt.GATT_SUCCESS) {
                        connection.connectCallback.onConnectFailed(device, status);
                    }
                    connection.connectCallback.onConnectionChanged(device);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(() -> {
                if (!current()) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connection.connectCallback.onConnectFailed(connection.device, status);
                    disconnect(connection.device);
                    return;
                }
                chooseCharacteristics(connection);
                connection.connectCallback.onServicesDiscovered(connection.device, gatt);
                connection.connectCallback.onReady(connection.device);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> {
                BleNotifyCallback<BleDevice> callback = connection.pendingNotifyCallback;
                connection.pendingNotifyCallback = null;
                if (current() && callback != null && status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onNotifySuccess(connection.device);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The platform reuses the characteristic for the next notification, so the callers
            // get a copy holding this notification's value.
            final BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(
                    characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            changed.setValue(characteristic.getValue());
            handler.post(() -> {
                BleNotifyCallback<BleDevice> callback = connection.notifyCallback;
                if (current() && callback != null) {
                    callback.onChanged(connection.device, changed);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            handler.post(() -> {
                BleWriteCallback<BleDevice> callback = connection.writeCallback;
                connection.writeCallback = null;
                if (callback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onWriteSuccess(connection.device, characteristic);
                } else {
                    callback.onWriteFailed(connection.device, status);
                }
            });
        }
    }
}
