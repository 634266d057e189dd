/*
 * Stand-in for the JVerification SDK's JVerificationConfig (not served by Maven Central): keeps the
 * app key it is given.
 */
package cn.jiguang.verifysdk.api;

public class JVerificationConfig {
    private String jAppKey;

    public void setjAppKey(String jAppKey) {
        this.jAppKey = jAppKey;
    }
}
