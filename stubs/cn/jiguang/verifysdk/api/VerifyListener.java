/*
 * Stand-in for the JVerification SDK's VerifyListener (not served by Maven Central): answers
 * loginAuth and getToken with a code, a content and the carrier.
 */
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
