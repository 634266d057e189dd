/*
 * Connects the version-check view to its model. checkVersion passes the token and product to an
 * AppVersionCheckModel made in the constructor, and the callback forwards either the payload or
 * the error message to the view. Each callback checks getView() again, because the result arrives
 * later and the view may be gone; nothing is forwarded then.
 */
package com.jalveno.himit2.network.version;

import com.zalmevik.health.zzywb.base.mvp.BasePresenter;
import com.zalmevik.health.zzywb.network.ResultExceptionUtils;
import com.zalmevik.health.zzywb.network.RxCallBack;
import com.jalveno.himit2.network.jsondata.AppVersionCheckData;

public class AppVersionCheckPresenter extends BasePresenter<IAppVersionCheckView> implements IAppVersionCheckPresenter {

    IAppVersionCheckModel versionCheckModel;

    public AppVersionCheckPresenter(IAppVersionCheckView view) {
        super(view);
        versionCheckModel = new AppVersionCheckModel();
    }

    @Override
    public void checkVersion(String token, String appProduct) {
        versionCheckModel.checkVersion(token, appProduct, new RxCallBack<AppVersionCheckData>() {
            @Override
            public void onSuccessed(AppVersionCheckData data) {
                if(getView() != null) {
                    // Passes the inner payload on as is, even if the response carried none.
                    getView().checkSuccess(data.getData());
                }
            }

            @Override
            public void onFailed(ResultExceptionUtils.ResponseThrowable t) {
                if(getView() != null) {
                    getView().checkFail(t.getMessage());
                }
            }
        });
    }

    @Override
    public void bind() {
        // do nothing
    }

    @Override
    public void unBind() {
        // do nothing
    }
}
