/*
 * Stand-in for the JPush SDK's NotificationMessage (not served by Maven Central): a pushed
 * notification as the app's receiver reads it. A run or a test fills one and hands it to the
 * receiver, as the SDK would on a push.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    /** The notification's extra fields, as JSON text. */
    public String notificationExtras;
}
