package com.jalveno.himit2.mlily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.example.webviewlib.ble.CRC8;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays a Mlily band over Robolectric's Bluetooth shadows: offers the band's service, takes the app's writes (holding
 * each acknowledgement until {@link #receive()}), decodes the app's frames and answers in the same framing.
 */
final class MlilyDevice {
    static final UUID SERVICE = UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212");
    static final UUID WRITE = UUID.fromString("00000002-3c17-d293-8e48-14fe2e4da212");
    static final UUID NOTIFY = UUID.fromString("00000003-3c17-d293-8e48-14fe2e4da212");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final BluetoothGattCharacteristic write =
            new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    final BluetoothGattCharacteristic notify =
            new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    /** Every write the app made, in order; {@link #acked} of them acknowledged. */
    final List<byte[]> packets = new ArrayList<>();
    final List<byte[]> descriptorWrites = new ArrayList<>();
    int acked;
    BluetoothGatt gatt;
    private BluetoothGattCallback app;

    MlilyDevice(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            ShadowBluetoothGatt shadow = shadowOf(g);
            app = shadow.getGattCallback();
            shadow.addDiscoverableService(service);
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
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    descriptorWrites.add(d.getValue());
                    app.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    packets.add(c.getValue().clone()); // acknowledged later, by ack()
                }
            });
        });
    }

    /** The band accepts the connection. */
    void connect() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Acknowledges the oldest unacknowledged write. */
    void ack() {
        acked++;
        app.onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
    }

    /** Acknowledges writes until the app stops writing; returns the one whole frame received, decoded. */
    JsonObject receive() {
        while (acked < packets.size()) {
            ack();
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            all.write(packet, 0, packet.length);
        }
        packets.clear();
        acked = 0;
        byte[] bytes = all.toByteArray();
        assertEquals("frame head", (byte) 0xFA, bytes[0]);
        int length = (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff);
        assertEquals("length = payload + 1", bytes.length - 3, length);
        byte[] payload = Arrays.copyOfRange(bytes, 4, bytes.length);
        assertEquals("CRC8 of the payload", CRC8.calcCheck(payload, payload.length), bytes[3]);
        return JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A frame as the band sends it. */
    static byte[] frame(String cmd, JsonObject params) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        json.addProperty("ts", System.currentTimeMillis() / 1000L);
        json.add("params", params);
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xFA);
        frame.write((payload.length + 1) >> 8);
        frame.write((payload.length + 1) & 0xff);
        frame.write(CRC8.calcCheck(payload, payload.length));
        frame.write(payload, 0, payload.length);
        return frame.toByteArray();
    }

    /** One notification per chunk. */
    void notifyApp(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            notify.setValue(chunk);
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    /** Answers with a frame in 20-byte notifications. */
    void answer(String cmd, JsonObject params) {
        byte[] frame = frame(cmd, params);
        for (int i = 0; i < frame.length; i += 20) {
            notifyApp(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }
}
