package com.example.webviewlib.listener;

public interface MvpCallback {
    void onSuccess(String data);

    void onError(String msg);
}
