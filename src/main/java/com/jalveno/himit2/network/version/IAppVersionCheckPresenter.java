package com.jalveno.himit2.network.version;

import com.zalmevik.health.zzywb.base.mvp.IBasePresenter;

/**
 * APP版本检查管理规约
 */
public interface IAppVersionCheckPresenter extends IBasePresenter {
    /**
     * 检查版本
     */
    void checkVersion(String token, String appProduct);

}
