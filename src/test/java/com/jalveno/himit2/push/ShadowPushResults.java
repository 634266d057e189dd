package com.jalveno.himit2.push;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * Records the alias and tag results that reach the base receiver (the app's receiver calls super),
 * with the class of the receiver they were handed to.
 */
@Implements(value = JPushMessageReceiver.class, isInAndroidSdk = false)
public class ShadowPushResults {
    /** One delivered result. */
    public static final class Result {
        public final Class<?> receiver;
        public final String kind;
        public final JPushMessage message;

        Result(Class<?> receiver, String kind, JPushMessage message) {
            this.receiver = receiver;
            this.kind = kind;
            this.message = message;
        }
    }

    public static final List<Result> RESULTS = new ArrayList<>();

    @RealObject
    private JPushMessageReceiver real;

    @Implementation
    public void onAliasOperatorResult(Context context, JPushMessage message) {
        RESULTS.add(new Result(real.getClass(), "alias", message));
    }

    @Implementation
    public void onTagOperatorResult(Context context, JPushMessage message) {
        RESULTS.add(new Result(real.getClass(), "tag", message));
    }
}
