/*
 * Stand-in for the JPush SDK's JPushMessage (not served by Maven Central): the result of an alias or
 * tag call, made by the JPushInterface stand-in and handed to the app's JPushMessageReceiver.
 */
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {
    private final int sequence;
    private final int errorCode;
    private final String alias;
    private final Set<String> tags;

    JPushMessage(int sequence, int errorCode, String alias, Set<String> tags) {
        this.sequence = sequence;
        this.errorCode = errorCode;
        this.alias = alias;
        this.tags = tags;
    }

    /** The sequence number the app passed with the call. */
    public int getSequence() {
        return sequence;
    }

    /** 0: the call succeeded. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The alias kept after an alias call; null for tag calls or when none is kept. */
    public String getAlias() {
        return alias;
    }

    /** The tags kept after a tag call; null for alias calls. */
    public Set<String> getTags() {
        return tags;
    }
}
