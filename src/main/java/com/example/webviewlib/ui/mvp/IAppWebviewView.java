/*
 * Callbacks the presenter uses; onCallback receives the serialized JSON built by the model.
 */
package com.example.webviewlib.ui.mvp;

import com.zalmevik.health.zzywb.base.mvp.IBaseView;

public interface IAppWebviewView extends IBaseView {
    void onCallback(String data);

    void onError();
}
