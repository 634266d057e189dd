/*
 * Sits between the view and AppWebViewModel. Both entry points delegate to a model that the
 * presenter creates itself, passing the presenter as the MvpCallback. Each success string from the
 * model is handed to the view's onCallback.
 */
package com.example.webviewlib.ui.mvp;

import androidx.activity.result.ActivityResult;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.listener.MvpCallback;
import com.zalmevik.health.zzywb.base.mvp.BasePresenter;

public class AppWebViewPresenter extends BasePresenter<IAppWebviewView> implements IAppWebViewPresenter, MvpCallback {

    private final IAppWebViewModel appWebViewModel;

    public AppWebViewPresenter(IAppWebviewView view) {
        super(view);
        appWebViewModel = new AppWebViewModel();
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        appWebViewModel.onActivityResult(result, this);
    }

    @Override
    public void onEventBus(JsonDataBean dataBean) {
        appWebViewModel.onEventBus(dataBean, this);
    }

    @Override
    public void onSuccess(String data) {
        getView().onCallback(data);
    }

    /**
     * Errors are dropped here, so the view's onError is never reached through this presenter.
     */
    @Override
    public void onError(String msg) {

    }

    @Override
    public void bind() {

    }
}
