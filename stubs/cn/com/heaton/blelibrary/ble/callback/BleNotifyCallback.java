/*
 * Stand-in for the BLE library's BleNotifyCallback (cn.com.heaton.blelibrary.ble, not served by
 * Maven Central): what Ble.enableNotify reports, on the main thread. Written from the project's
 * callers; only the members they use.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleNotifyCallback<T> {

    /** The device notified a new value; it is characteristic.getValue(). */
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    /** The device accepted the change of its notification setting. */
    public void onNotifySuccess(T device) {
    }
}
