/*
 * Wraps the version-check and APK download requests over RetrofitClient. checkVersion sends token
 * and appProduct with the request. A parsed answer whose resultCode fails ResultCode.check becomes
 * a failure, so the caller's success callback only sees accepted answers. download writes the file
 * through RetrofitClient and reports progress only through the given ProgressCallback.
 */
package com.jalveno.himit2.network.version;

import android.text.TextUtils;

import com.jalveno.himit2.network.HttpConfig;
import com.jalveno.himit2.network.ResultCode;
import com.jalveno.himit2.network.jsondata.AppVersionCheckData;
import com.zalmevik.health.zzywb.network.ResultExceptionUtils;
import com.zalmevik.health.zzywb.network.RetrofitClient;
import com.zalmevik.health.zzywb.network.RxCallBack;
import com.zalmevik.health.zzywb.network.RxUtils;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class AppVersionCheckModel implements IAppVersionCheckModel {

    /**
     * GET HttpConfig.RequestUrl.versionCheck()?token=..&appProduct=.. . The answer reaches
     * callback.onSuccessed only when ResultCode.check passes; any other resultCode reaches
     * onFailed with the server's message, or ResultCode's text for the code.
     */
    @Override
    public void checkVersion(String token, String appProduct, final RxCallBack<AppVersionCheckData> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("appProduct", appProduct);
        RetrofitClient.getInstance().getAsync(AppVersionCheckData.class, HttpConfig.RequestUrl.versionCheck(), params)
                .subscribe(RxUtils.getDefaultSubscriber(new RxCallBack<AppVersionCheckData>() {
                    @Override
                    public void onSuccessed(AppVersionCheckData data) {
                        if (ResultCode.check(data)) {
                            callback.onSuccessed(data);
                            return;
                        }
                        // The failure message falls back three times. A code of 5 with an empty
                        // message and no ResultCode text for that code gives "resultCode 5".
                        String msg = data.getMessage();
                        if (TextUtils.isEmpty(msg)) {
                            msg = ResultCode.getByErrorCode(data.getResultCode());
                        }
                        if (TextUtils.isEmpty(msg)) {
                            msg = "resultCode " + data.getResultCode();
                        }
                        // Wrapping it in a ResponseThrowable lets the caller's single onFailed
                        // handle both rejected answers and transport errors; its message is msg,
                        // and its builder stays null.
                        callback.onFailed(new ResultExceptionUtils.ResponseThrowable(new Throwable(msg)));
                    }

                    @Override
                    public void onFailed(ResultExceptionUtils.ResponseThrowable throwable) {
                        // Transport and parse errors are passed on unchanged.
                        callback.onFailed(throwable);
                    }
                }));
    }

    /**
     * Downloads url to filePath/saveVersion.apk; callback gets the progress in percent.
     */
    @Override
    public void download(String saveVersion, String url, String filePath, RetrofitClient.ProgressCallback callback) {
        // The file is named saveVersion plus ".apk", e.g. "2.1.0" becomes "2.1.0.apk" inside
        // filePath.
        RetrofitClient.getInstance().download(url, filePath, saveVersion + ".apk", callback)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object path) {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }
}
