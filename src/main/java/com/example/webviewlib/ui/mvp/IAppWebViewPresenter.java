/*
 * Presenter operations the view calls with activity results and event-bus beans;
 * AppWebViewPresenter forwards each one to the model.
 */
package com.example.webviewlib.ui.mvp;

import androidx.activity.result.ActivityResult;

import com.example.webviewlib.bean.JsonDataBean;
import com.zalmevik.health.zzywb.base.mvp.IBasePresenter;

public interface IAppWebViewPresenter extends IBasePresenter {
    void onActivityResult(ActivityResult result);

    void onEventBus(JsonDataBean dataBean);
}
