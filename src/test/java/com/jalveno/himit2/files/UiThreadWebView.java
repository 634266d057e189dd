/*
 * Stands in for the platform WebView under Robolectric: evaluateJavascript throws
 * IllegalStateException unless called on the main looper's thread, and otherwise hands the script
 * to RecordingWebView, so a test fails whenever the app runs page script from a background thread.
 */
package com.jalveno.himit2.files;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.jalveno.himit2.support.RecordingWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A web view that, like the platform's, refuses scripts from any thread but the UI thread. */
@Implements(WebView.class)
public class UiThreadWebView extends RecordingWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName()
                    + "'. All WebView methods must be called on the UI thread.");
        }
        super.evaluateJavascript(script, callback);
    }
}
