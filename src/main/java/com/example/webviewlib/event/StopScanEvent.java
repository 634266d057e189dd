/*
 * Event holding one string that is set only by its setter; until then it is null.
 */
package com.example.webviewlib.event;

public class StopScanEvent {

    private String stopScan;

    public String getStopScan() {
        return stopScan;
    }

    public void setStopScan(String stopScan) {
        this.stopScan = stopScan;
    }
}
