package com.zalmevik.health.zzywb.base.mvp;

/**
 * Holds the presenter's view until unBind.
 */
public class BasePresenter<V extends IBaseView> {

    private V mView;

    public BasePresenter(V view) {
        mView = view;
    }

    /**
     * Null after unBind.
     */
    public V getView() {
        return mView;
    }

    public void unBind() {
        mView = null;
    }
}
