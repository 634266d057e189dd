package com.zalmevik.health.zzywb.network;

import io.reactivex.subscribers.DisposableSubscriber;

/**
 * Subscriber for RetrofitClient's streams: each item goes to onSuccessed, and every error reaches
 * onError as a ResponseThrowable.
 */
public abstract class BaseSubscriber<T> extends DisposableSubscriber<T> {

    public abstract void onSuccessed(T t);

    public abstract void onError(ResultExceptionUtils.ResponseThrowable responseThrowable);

    @Override
    public void onNext(T t) {
        onSuccessed(t);
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof ResultExceptionUtils.ResponseThrowable) {
            onError((ResultExceptionUtils.ResponseThrowable) e);
        } else {
            onError(new ResultExceptionUtils.ResponseThrowable(e));
        }
    }

    @Override
    public void onComplete() {

    }
}
