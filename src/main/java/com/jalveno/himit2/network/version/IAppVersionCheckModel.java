/*
 * Contract for the version data source: checkVersion reports the parsed response through an
 * RxCallBack, and download reports progress while saving a file to filePath.
 */
package com.jalveno.himit2.network.version;

import com.zalmevik.health.zzywb.network.RetrofitClient;
import com.zalmevik.health.zzywb.network.RxCallBack;
import com.jalveno.himit2.network.jsondata.AppVersionCheckData;

/**
 * APP版本检查数据管理规约
 */
public interface IAppVersionCheckModel {
    void checkVersion(String token, String appProduct, RxCallBack<AppVersionCheckData> callback);
    void download(String saveVersion, String url, String filePath, RetrofitClient.ProgressCallback callback);
}
