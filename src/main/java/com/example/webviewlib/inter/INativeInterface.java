/*
 * Single-method contract: implementers receive one message string and return nothing to the
 * caller.
 */
package com.example.webviewlib.inter;

public interface INativeInterface {

    /**
     * 提供给网页调用的本地方法
     */
    public void nativeApi(String message);

}
