/*
 * Stand-in for the JVerification SDK's AuthPageEventListener (not served by Maven Central): events
 * of the login page. The stand-in shows no page, so it sends none.
 */
package cn.jiguang.verifysdk.api;

public interface AuthPageEventListener {
    void onEvent(int cmd, String msg);
}
