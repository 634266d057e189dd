/*
 * Marker event with no fields; its type alone signals that scanning resumes.
 */
package com.example.webviewlib.event;

public class ResumeScanEvent {

    public ResumeScanEvent() {
    }
}
