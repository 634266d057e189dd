package com.example.webviewlib.listener;

public interface PermissionResultListener {
    void onSuccess();

    void onFail();
}
