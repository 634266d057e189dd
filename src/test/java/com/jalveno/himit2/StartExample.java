package com.jalveno.himit2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.jalveno.himit2.support.Page;
import com.jalveno.himit2.support.RecordingWebView;
import com.jalveno.himit2.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the program in its host (Robolectric creates TVApplication from the manifest), opens the
 * launcher screen and presses helloBtn, or types -Daddress into the four fields and presses
 * btn_next; then plays the page: each line of the -Dmessages file goes to the object registered on
 * the web view, and every JavaScript the app evaluates in reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String address = System.getProperty("address");
        if (address == null || address.isEmpty()) {
            main.findViewById(R.id.helloBtn).performClick();
        } else {
            int dot = address.indexOf('.');
            ((EditText) main.findViewById(R.id.et_content1)).setText(address.substring(0, dot));
            ((EditText) main.findViewById(R.id.et_content3)).setText(address.substring(dot + 1));
            main.findViewById(R.id.btn_next).performClick();
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("opened " + intent.getComponent().getShortClassName() + " on " + intent.getStringExtra("url"));
        X5WebViewActivity web = Page.open(intent);
        String messages = System.getProperty("messages");
        if (messages == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(messages), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("page> " + line);
            Page.bridge(web).nativeApi(line);
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : RecordingWebView.SCRIPTS) {
                System.out.println("app>  " + script);
            }
            RecordingWebView.SCRIPTS.clear();
        }
    }
}
