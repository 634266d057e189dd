package com.zalmevik.health.zzywb.base;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import okhttp3.Interceptor;

/**
 * Application base of the network library: the app gives its base address, certificate, request
 * interceptor and error hooks through the abstract methods.
 */
public abstract class BaseApplication extends Application {

    private static BaseApplication sInstance;

    /**
     * Handler on a background thread, for work that must not run on the main thread.
     */
    public Handler mThreadHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        HandlerThread handlerThread = new HandlerThread("BaseApplication");
        handlerThread.start();
        mThreadHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * The running application; null until its onCreate has run.
     */
    public static BaseApplication getContext() {
        return sInstance;
    }

    /**
     * Base address of the API, ending in "/".
     */
    public abstract String getBaseUrlApi();

    /**
     * Non-empty to make RetrofitClient trust only the certificate in the asset CA.cer.
     */
    public abstract String getCertificate();

    /**
     * Added to every request; null for none.
     */
    public abstract Interceptor getInterceptor();

    /**
     * Message for an HTTP error code; empty for the default one.
     */
    public abstract String handlerErrorMsg(int code);

    /**
     * Called with an answer outside 2xx.
     */
    public abstract boolean interceptorNetworkError(String url, int code, String message);

    /**
     * Called with each parsed result; true turns the success into an error.
     */
    public abstract boolean interceptorNetworkError(String url, Object result);

    public abstract void setLightMode(BaseActivity baseActivity);
}
