/*
 * Model side of the web view screen; both operations hand their JSON result to the given
 * MvpCallback instead of returning it.
 */
package com.example.webviewlib.ui.mvp;

import androidx.activity.result.ActivityResult;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.listener.MvpCallback;

public interface IAppWebViewModel {
    void onActivityResult(ActivityResult result, MvpCallback listener);

    void onEventBus(JsonDataBean jsonDataBean,MvpCallback listener);
}
