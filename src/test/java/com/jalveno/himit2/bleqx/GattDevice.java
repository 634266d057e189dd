package com.jalveno.himit2.bleqx;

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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A BLE device double: advertises through the LE scanner's registered callbacks, accepts the app's GATT connection
 * (Robolectric's connection interceptor), offers its service, records what the app writes and notifies or holds
 * values as a device would.
 */
final class GattDevice {
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final String address;
    final BluetoothGattService service;
    /** Characteristic UUID and bytes of every write the device received, in order. */
    final List<Object[]> writes = new ArrayList<>();
    /** Characteristic UUID and value of every descriptor write the device received. */
    final List<Object[]> descriptorWrites = new ArrayList<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;

    /** A phone with Bluetooth LE, switched on, the Bluetooth and location permissions granted. */
    static void hostReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    GattDevice(String address, String name, String serviceUuid) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    GattDevice characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return this;
    }

    BluetoothGattCharacteristic get(String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(c);
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(new Object[]{c.getUuid().toString(), c.getValue().clone()});
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                descriptorWrites.add(new Object[]{d.getCharacteristic().getUuid().toString(), d.getValue().clone()});
                app.onDescriptorWrite(g, d, status);
            }
        });
    }

    /** The device takes the app's connection. */
    void connected() {
        shadowOf(gatt).notifyConnection(address);
    }

    /** The device notifies a value on a characteristic (the app reads characteristic.getValue()). */
    void notify(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = get(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    List<byte[]> writesTo(String uuid) {
        List<byte[]> list = new ArrayList<>();
        for (Object[] w : writes) {
            if (w[0].equals(uuid)) {
                list.add((byte[]) w[1]);
            }
        }
        return list;
    }

    /** Plays one advertisement to every scan callback the app has registered; returns how many heard it. */
    int advertise(int rssi, byte[]... adStructures) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] ad : adStructures) {
            raw.write(ad.length);
            raw.write(ad, 0, ad.length);
        }
        ScanRecord record = ScanRecord.parseFromBytes(raw.toByteArray());
        ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
        List<ScanCallback> callbacks = new ArrayList<>(scanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    static java.util.Set<ScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** AD structure: the type byte followed by the data. */
    static byte[] ad(int type, byte[] data) {
        byte[] s = new byte[data.length + 1];
        s[0] = (byte) type;
        System.arraycopy(data, 0, s, 1, data.length);
        return s;
    }

    static byte[] name(String name) {
        return ad(0x09, name.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] hex(String hex) {
        hex = hex.replace(" ", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
