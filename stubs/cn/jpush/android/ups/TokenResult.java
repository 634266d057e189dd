/*
 * Stand-in for the JPush SDK's TokenResult (not served by Maven Central): the answer of a
 * JPushUPSManager call.
 */
package cn.jpush.android.ups;

public class TokenResult {
    private final int returnCode;

    TokenResult(int returnCode) {
        this.returnCode = returnCode;
    }

    /** 0: the call succeeded. */
    public int getReturnCode() {
        return returnCode;
    }
}
