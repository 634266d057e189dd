package com.jalveno.himit2.network.jsondata;

/**
 * Common frame of the server's answers: {"resultCode":0,"message":"..",...}. A resultCode of
 * ResultCode.CODE_SUCCESS (0) means success.
 */
public abstract class BaseJsonData<T> {

    int resultCode;
    String message;

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public abstract T obtainUIModel();
}
