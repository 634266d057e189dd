/*
 * Stand-in for the JPush SDK's JPushInterface (not served by Maven Central), written from the app's
 * callers: a small working replacement of the SDK's device side. Its state lives in the
 * SharedPreferences file "jpush_standin":
 * - init gives the device a registration id once ("registration_id") and keeps it across starts;
 * - the alias ("alias") and tags ("tags") are kept; each alias or tag call hands its result, with its
 *   sequence number, on the main thread to the app's receiver as onAliasOperatorResult or
 *   onTagOperatorResult. The receiver is the one the manifest declares for the action
 *   "cn.jpush.android.intent.RECEIVE_MESSAGE" in this package whose class extends
 *   JPushMessageReceiver; a new instance is made for each delivery, as for a manifest receiver;
 * - stopPush and resumePush switch the state isPushStopped reports ("push_stopped");
 * - setBadgeNumber keeps the number ("badge_number").
 * There is no push server here: a run or a test hands a CustomMessage or NotificationMessage to the
 * receiver itself, as the SDK would on a push.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_standin";
    private static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_STOPPED = "push_stopped";
    private static final String KEY_BADGE = "badge_number";
    private static boolean debugMode;

    /** What one delivery does with a receiver made for it. */
    private interface Delivery {
        void to(JPushMessageReceiver receiver, Context context);
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    /** Registers the device once; later starts keep the id already given. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_REGISTRATION_ID, null) != null) {
            return;
        }
        final String registrationId = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        log("registered " + registrationId);
        deliver(context, (receiver, appContext) -> receiver.onRegister(appContext, registrationId));
    }

    /** The id init gave this device, or "" before the first init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
        log("push stopped");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).apply();
        log("push resumed");
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        aliasResult(context, sequence);
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        aliasResult(context, sequence);
    }

    public static void getAlias(Context context, int sequence) {
        aliasResult(context, sequence);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet(KEY_TAGS, new HashSet<>(tags)).apply();
        tagResult(context, sequence);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> kept = keptTags(context);
        kept.removeAll(tags);
        prefs(context).edit().putStringSet(KEY_TAGS, kept).apply();
        tagResult(context, sequence);
    }

    public static void cleanTags(Context context, int sequence) {
        prefs(context).edit().remove(KEY_TAGS).apply();
        tagResult(context, sequence);
    }

    public static void getAllTags(Context context, int sequence) {
        tagResult(context, sequence);
    }

    public static void setBadgeNumber(Context context, int number) {
        prefs(context).edit().putInt(KEY_BADGE, number).apply();
    }

    /** The result carries the alias kept after the call (null when there is none). */
    private static void aliasResult(Context context, int sequence) {
        final JPushMessage message = new JPushMessage(sequence, 0, prefs(context).getString(KEY_ALIAS, null), null);
        log("alias result " + sequence + ": " + message.getAlias());
        deliver(context, (receiver, appContext) -> receiver.onAliasOperatorResult(appContext, message));
    }

    /** The result carries the tags kept after the call. */
    private static void tagResult(Context context, int sequence) {
        final JPushMessage message = new JPushMessage(sequence, 0, null, keptTags(context));
        log("tag result " + sequence + ": " + message.getTags());
        deliver(context, (receiver, appContext) -> receiver.onTagOperatorResult(appContext, message));
    }

    private static Set<String> keptTags(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_TAGS, Collections.<String>emptySet()));
    }

    /** Hands the delivery, on the main thread, to each receiver of this app declared for the action. */
    private static void deliver(Context context, final Delivery delivery) {
        final Context appContext = context.getApplicationContext();
        Intent query = new Intent(ACTION_RECEIVE_MESSAGE).setPackage(appContext.getPackageName());
        Handler main = new Handler(Looper.getMainLooper());
        for (ResolveInfo info : appContext.getPackageManager().queryBroadcastReceivers(query, 0)) {
            final JPushMessageReceiver receiver;
            try {
                Class<?> type = Class.forName(info.activityInfo.name, true, appContext.getClassLoader());
                if (!JPushMessageReceiver.class.isAssignableFrom(type)) {
                    continue;
                }
                receiver = (JPushMessageReceiver) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create receiver " + info.activityInfo.name, e);
            }
            main.post(() -> delivery.to(receiver, appContext));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void log(String text) {
        if (debugMode) {
            Log.d(TAG, text);
        }
    }
}
