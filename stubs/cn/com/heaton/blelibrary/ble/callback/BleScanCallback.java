/*
 * Stand-in for the BLE library's BleScanCallback (cn.com.heaton.blelibrary.ble, not served by
 * Maven Central): what Ble.startScan reports, on the main thread. Written from the project's
 * callers; only the members they use.
 */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {

    /** One advertisement: the device (address, name), its rssi and the raw scan record. */
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStart() {
    }

    public void onStop() {
    }

    /** errorCode is the platform's ScanCallback.SCAN_FAILED_* code. */
    public void onScanFailed(int errorCode) {
    }
}
