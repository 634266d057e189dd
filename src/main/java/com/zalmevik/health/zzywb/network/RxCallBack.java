/*
 * Base type for request callbacks: subclasses must implement onSuccessed and onFailed, and may
 * override handResult, which does nothing by default.
 */
package com.zalmevik.health.zzywb.network;

/**
 * 描    述：回调
 */
public abstract class RxCallBack<T> {


    public void handResult(T t,RxBuilder.Builder rb ,boolean isSuccess ){

    }

    /**
     * 请求成功
     *
     */
    public abstract void onSuccessed(T data);

    /**
     * 请求失败
     */
    public abstract void onFailed(ResultExceptionUtils.ResponseThrowable throwable);
}
