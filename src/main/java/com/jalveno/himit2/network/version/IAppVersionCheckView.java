package com.jalveno.himit2.network.version;

import com.zalmevik.health.zzywb.base.mvp.IBaseView;
import com.jalveno.himit2.network.jsondata.AppVersionCheck;

/**
 * APP版本检查view
 */
public interface IAppVersionCheckView extends IBaseView {
    /**
     * 检查成功
     */
    void checkSuccess(AppVersionCheck appVersionCheck);

    /**
     * 失败
     */
    void checkFail(String msg);
}
