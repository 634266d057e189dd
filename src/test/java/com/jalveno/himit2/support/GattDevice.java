package com.jalveno.himit2.support;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BLE device played over Robolectric's Bluetooth shadows: it advertises to the scans the app has running, takes the
 * app's GATT connection (the shadow's connection interceptor), offers one service with the characteristics the test
 * gives, records what the app writes, answers reads and notifies values, plain or in Mlily frames.
 * <p>
 * It stands between the shadow GATT and the app's callback as the radio. It answers inside the app's call, but posts
 * connection changes to the main looper, as the platform reports them later from its own thread (an app may close
 * its GATT right after disconnect()). With {@link #holdAcks} each write's acknowledgement waits for {@link #ack()}.
 */
public final class GattDevice {
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static int count;

    /** A write the device received: the characteristic's UUID and the bytes. */
    public record Write(String uuid, byte[] value) {
    }

    public final BluetoothDevice device;
    public final BluetoothGattService service;
    /** Characteristic writes, in order (the app may write from its own threads). */
    public final List<Write> writes = new CopyOnWriteArrayList<>();
    /** Configuration descriptor writes, by the characteristic's UUID. */
    public final List<Write> descriptorWrites = new ArrayList<>();
    public boolean holdAcks;
    /** The device's answer to a write. */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    /** Answered to every read (null: the characteristic's value). */
    public byte[] held;
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int acked;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Bluetooth on, LE present and the Bluetooth and location permissions granted. */
    public static void phoneReady() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A device with its own address (unique in the run, also in its last two bytes). */
    public GattDevice(String name, String service) {
        this(String.format("C0:FF:EE:%02X:%02X:%02X", ++count, count >> 8, count & 0xff), name, service);
    }

    public GattDevice(String address, String name, String service) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.service = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Adds a characteristic, its value empty; one that notifies has a configuration descriptor. */
    public GattDevice characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.setValue(new byte[0]);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return this;
    }

    public BluetoothGattCharacteristic get(String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    public String address() {
        return device.getAddress();
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(c);
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                main.post(() -> app.onConnectionStateChange(g, status, state));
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
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                descriptorWrites.add(new Write(d.getCharacteristic().getUuid().toString(), d.getValue().clone()));
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(new Write(c.getUuid().toString(), c.getValue().clone()));
                if (!holdAcks) {
                    app.onCharacteristicWrite(g, c, writeStatus);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (held != null) {
                    c.setValue(held);
                }
                app.onCharacteristicRead(g, c, status);
            }
        });
    }

    /** Accepts the connection the app opened. */
    public void connect() {
        shadowOf(gatt).notifyConnection(address());
    }

    /** The connection fails with this GATT status. */
    public void failConnection(int status) {
        main.post(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The last write received, or null. */
    public Write last() {
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    public List<byte[]> writesTo(String uuid) {
        List<byte[]> list = new ArrayList<>();
        for (Write w : writes) {
            if (w.uuid.equals(uuid)) {
                list.add(w.value);
            }
        }
        return list;
    }

    /** What the app last wrote to a characteristic's configuration descriptor. */
    public byte[] config(String uuid) {
        byte[] value = null;
        for (Write w : descriptorWrites) {
            value = w.uuid.equals(uuid) ? w.value : value;
        }
        return value;
    }

    /** Acknowledges the oldest unacknowledged write (with {@link #holdAcks}; the test thread plays the platform's). */
    public void ack() {
        app.onCharacteristicWrite(gatt, get(writes.get(acked++).uuid), writeStatus);
    }

    /**
     * Acknowledges writes until the app stops writing and forgets them; returns the payload of the one whole Mlily
     * frame they made, its head, length and CRC8 checked.
     */
    public String receiveFrame() {
        while (acked < writes.size()) {
            ack();
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Write w : writes) {
            all.write(w.value, 0, w.value.length);
        }
        writes.clear();
        acked = 0;
        byte[] bytes = all.toByteArray();
        String payload = new String(bytes, 4, bytes.length - 4, StandardCharsets.UTF_8);
        assertArrayEquals("0xFA, length (payload + 1), CRC8, payload", frame(payload), bytes);
        return payload;
    }

    /** A Mlily frame: 0xFA, length (payload + 1) high and low, CRC8 of the payload, payload. */
    public static byte[] frame(String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xFA;
        frame[1] = (byte) ((payload.length + 1) >> 8);
        frame[2] = (byte) (payload.length + 1);
        frame[3] = CRC8.calcCheck(payload, payload.length);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    /** One notification per value (the test thread plays the platform's). */
    public void notify(String uuid, byte[]... values) {
        BluetoothGattCharacteristic c = get(uuid);
        for (byte[] value : values) {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        }
    }

    /** Notifies a frame in 20-byte pieces. */
    public void notifyFrame(String uuid, byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            notify(uuid, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }

    /**
     * One advertisement to every scan running on the phone's LE scanner, its record the pieces joined (no pieces: no
     * record); returns how many scans heard it.
     */
    public int advertise(int rssi, byte[]... pieces) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] piece : pieces) {
            raw.write(piece, 0, piece.length);
        }
        ScanRecord record = pieces.length == 0 ? null : ScanRecord.parseFromBytes(raw.toByteArray());
        List<ScanCallback> scans = new ArrayList<>(scanCallbacks());
        for (ScanCallback scan : scans) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, rssi, 0));
        }
        return scans.size();
    }

    public static Set<ScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** An AD structure: length, type, data. */
    public static byte[] ad(int type, byte[] data) {
        byte[] s = new byte[data.length + 2];
        s[0] = (byte) (data.length + 1);
        s[1] = (byte) type;
        System.arraycopy(data, 0, s, 2, data.length);
        return s;
    }

    /** The complete local name. */
    public static byte[] name(String name) {
        return ad(0x09, name.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] hex(String hex) {
        hex = hex.replace(" ", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
