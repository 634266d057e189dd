/*
 * Stand-in for the JVerification SDK's RequestCallback (not served by Maven Central): answers init
 * and dismissLoginAuthActivity with a code and a content.
 */
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T content);
}
