/*
 * Stand-in for the BLE library's BleConnectCallback (cn.com.heaton.blelibrary.ble, not served by
 * Maven Central): what Ble.connect reports, on the main thread. Written from the project's
 * callers; only the members they use.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

public abstract class BleConnectCallback<T> {

    /** The device's connection state changed (connecting, connected, disconnected). */
    public abstract void onConnectionChanged(T device);

    /** The connection could not be made or was lost; errorCode is the GATT status. */
    public void onConnectFailed(T device, int errorCode) {
    }

    /** Ble.disconnect was called while the device was still connecting. */
    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    /** Services are discovered: the device can now be written to and notify. */
    public void onReady(T device) {
    }
}
