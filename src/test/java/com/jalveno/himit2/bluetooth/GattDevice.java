package com.jalveno.himit2.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.example.webviewlib.ble.CRC8;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * A BLE device for the Bluetooth tests, played over Robolectric's Bluetooth shadows: it advertises
 * to the scans the app has running, takes the app's GATT connection, answers a read with the value
 * it holds, keeps what the app writes and notifies values, plain or in Mlily frames.
 * <p>
 * One service with three characteristics: {@link #notifier} (notify only), {@link #control} (write
 * only) and {@link #data} (write, read, notify); the two that notify have a configuration descriptor.
 * <p>
 * It stands between the shadow GATT and the app's callback as the radio: the shadow answers inside
 * the app's call, the platform later on its own thread, so its answers are posted to the main looper.
 */
final class GattDevice {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static int count;

    final BluetoothDevice device;
    final BluetoothGattCharacteristic notifier;
    final BluetoothGattCharacteristic control;
    final BluetoothGattCharacteristic data;
    /** Answered to every read. */
    byte[] held = new byte[0];
    /** The device's answer to a write. */
    int writeStatus = BluetoothGatt.GATT_SUCCESS;
    /** The last bytes written and their characteristic. */
    volatile UUID writtenTo;
    volatile byte[] written;
    BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Bluetooth on, LE present and the Bluetooth and location permissions granted. */
    static void phoneReady() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A device with its own address (unique in the run, also in its last two bytes). */
    GattDevice(String name) {
        count++;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("C0:FF:EE:%02X:%02X:%02X", count, count >> 8, count & 0xff));
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifier = add(service, 1, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        control = add(service, 2, BluetoothGattCharacteristic.PROPERTY_WRITE);
        data = add(service, 3, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadowOf(device).setGattConnectionInterceptor(connection -> {
            gatt = connection;
            app = shadowOf(connection).getGattCallback();
            shadowOf(connection).addDiscoverableService(service);
            shadowOf(connection).setGattCallback(new Radio());
        });
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, int n, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(String.format("0000fff%d-0000-1000-8000-00805f9b34fb", n)), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    String address() {
        return device.getAddress();
    }

    /** What the device last had written to the configuration descriptor of a characteristic. */
    byte[] config(BluetoothGattCharacteristic characteristic) {
        return characteristic.getDescriptor(CONFIG).getValue();
    }

    /** One advertisement to every scan running on the phone's LE scanner. */
    void advertise(int rssi, byte[] record) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Accepts the connection the app opened. */
    void connect() {
        shadowOf(gatt).notifyConnection(address());
    }

    /** The connection fails with this GATT status. */
    void failConnection(int status) {
        main.post(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Notifies a value on a characteristic (the test thread plays the platform's). */
    void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** Notifies a frame in 20-byte pieces. */
    void notifyFrame(BluetoothGattCharacteristic characteristic, byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            notify(characteristic, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }

    /** A Mlily frame: 0xFA, length (payload + 1) high and low, CRC8 of the payload, payload. */
    static byte[] frame(String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xFA;
        frame[1] = (byte) ((payload.length + 1) >> 8);
        frame[2] = (byte) (payload.length + 1);
        frame[3] = CRC8.calcCheck(payload, payload.length);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    private final class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            main.post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writtenTo = characteristic.getUuid();
            written = characteristic.getValue().clone();
            main.post(() -> app.onCharacteristicWrite(g, characteristic, writeStatus));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                characteristic.setValue(held);
                app.onCharacteristicRead(g, characteristic, status);
            });
        }
    }
}
