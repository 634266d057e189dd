/*
 * Stand-in for the BLE library's BleDevice (cn.com.heaton.blelibrary.ble, not served by Maven
 * Central): a device seen in a scan or connected through Ble, with its address, its name and
 * its connection state. Written from the project's callers; only the members they use.
 */
package cn.com.heaton.blelibrary.ble.model;

import android.bluetooth.BluetoothProfile;

public class BleDevice {

    private final String bleAddress;
    private final String bleName;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public BleDevice(String bleAddress, String bleName) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    /**
     * One of BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED.
     */
    public int getConnectionState() {
        return connectionState;
    }

    /** Set by Ble as the GATT connection changes. */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == BluetoothProfile.STATE_CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public String toString() {
        return "BleDevice{" + bleAddress + ", " + bleName + ", state " + connectionState + "}";
    }
}
