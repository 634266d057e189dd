/*
 * Event carrying one flag that says whether a web view should reload.
 */
package com.example.webviewlib.event;

public class ReloadWebviewEvent {
    public boolean isReload;

    public ReloadWebviewEvent(boolean isReload) {
        this.isReload = isReload;
    }

    public boolean getIsReload() {
        return isReload;
    }
}
