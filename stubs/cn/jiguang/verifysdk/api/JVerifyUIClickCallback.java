/*
 * Stand-in for the JVerification SDK's JVerifyUIClickCallback (not served by Maven Central): called
 * when a custom view added to the login page is tapped.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
