/*
 * Stand-in for the Jiguang SDK's JCollectionAuth (not served by Maven Central): keeps the app's
 * data-collection consent in the push stand-in's SharedPreferences file "jpush_standin"
 * ("collection_auth"). The stand-in collects nothing either way.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).edit().putBoolean("collection_auth", auth).apply();
    }
}
