/*
 * Stand-in for the BLE library's BleWriteCallback (cn.com.heaton.blelibrary.ble, not served by
 * Maven Central): what Ble.write reports, on the main thread. Written from the project's callers;
 * only the members they use.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleWriteCallback<T> {

    public abstract void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic);

    /** errorCode is the GATT status, or -1 when the write could not be started. */
    public void onWriteFailed(T device, int errorCode) {
    }
}
