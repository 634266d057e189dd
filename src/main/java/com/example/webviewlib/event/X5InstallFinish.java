/*
 * Marker event with no fields; its type alone signals that an X5 install finished.
 */
package com.example.webviewlib.event;

public class X5InstallFinish {

    public X5InstallFinish() {
    }
}
