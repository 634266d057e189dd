package com.jalveno.himit2.network.version;

import android.content.Context;

import com.zalmevik.health.zzywb.base.mvp.IBasePresenter;

/**
 * APP获取本地数据管理规约
 */
public interface IAppGetdataPresenter extends IBasePresenter {
    /**
     * 保存数据
     *
     * @param requestContext    当前上下文
     * @param filename    文件名
     * @param data    数据
     */
    void setSaveData(Context requestContext, String filename, String data);

    /**
     * 获取保存的数据
     *
     * @param requestContext    当前上下文
     * @param filename    文件名
     */
    void getSaveData(Context requestContext, String filename);
}
