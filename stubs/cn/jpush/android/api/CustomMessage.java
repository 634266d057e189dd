/*
 * Stand-in for the JPush SDK's CustomMessage (not served by Maven Central): a pushed custom message
 * as the app's receiver reads it. There is no push server here, so a run or a test fills one and
 * hands it to the receiver's onMessage.
 */
package cn.jpush.android.api;

public class CustomMessage {
    /** The message body. */
    public String message;
    /** The message's extra fields, as JSON text. */
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{message=" + message + ", extra=" + extra + "}";
    }
}
