/*
 * Stand-in for the JVerification SDK's PreLoginListener (not served by Maven Central): answers
 * preLogin with a code, a content and two further details (null from the stand-in).
 */
package cn.jiguang.verifysdk.api;

public interface PreLoginListener {
    void onResult(int code, String content, String operator, String extra);
}
