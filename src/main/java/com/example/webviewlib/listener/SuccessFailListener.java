package com.example.webviewlib.listener;

public interface SuccessFailListener {
    void onSuccess(Object data);

    void onFail(Object msg);
}
