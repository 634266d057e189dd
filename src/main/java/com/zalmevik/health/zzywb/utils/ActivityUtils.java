/*
 * Keeps one static, process-wide list of Activity references in the order they were added, and
 * offers helpers that finish, query or read that list. Entries enter only through addActivity and
 * leave only through removeActivity; finishing an activity does not remove it. The other helpers
 * build an Intent for a target class, attach at most one extra or bundle, and start it from the
 * given context. isDestroy and isActivityFinish apply the same lifecycle test to an Activity or a
 * Context.
 */
package com.zalmevik.health.zzywb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.zalmevik.health.zzywb.base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity工具类
 */
public class ActivityUtils {

    /**
     * Only needed to reach removeActivity, which is the one non-static method. getInstance creates
     * it on the first call.
     */
    private static ActivityUtils instance = null;
    /**
     * Shared by all callers. Order follows the addActivity calls, so the last entry is the most
     * recently added.
     */
    private static List<Activity> activityList = new ArrayList<Activity>();



    public static ActivityUtils getInstance() {
        if (instance == null) {
            instance = new ActivityUtils();
        }
        return instance;
    }

    /**
     * 添加Activity到堆栈。
     */
    public static void addActivity(Activity activity) {
        // Duplicates are not checked, so adding the same activity twice leaves two entries.
        activityList.add(activity);
    }

    /**
     * 结束所有Activity。
     */
    public static void exit() {
        // Only calls finish(); the entries stay in the list until removeActivity is called. exit
        // and finishAllActivity have the same body.
        for (Activity activity : activityList) {
            if (null != activity) {
                activity.finish();
            }
        }
    }

    /**
     * 结束指定类的Activity。
     */
    public static void finishActivity(Class<? extends BaseActivity> cls) {
        for (Activity activity : activityList) {
            // Matches the exact runtime class with ==, so subclasses of cls are not finished;
            // every instance of cls in the list is.
            if (null != activity && activity.getClass() == cls) {
                activity.finish();
            }
        }
    }

    /**
     * 结束所有Activity。
     */
    public static void finishAllActivity() {
        for (Activity activity : activityList) {
            if (null != activity) {
                activity.finish();
            }
        }
    }

    public static boolean isOpenActivity(Class<? extends BaseActivity> cls) {
        boolean isOpen = false;
        for (Activity activity : activityList) {
            // Also counts activities that are already finishing but not yet removed. The loop
            // keeps going after the first match.
            if (null != activity && activity.getClass() == cls) {
                isOpen = true;
            }
        }
        return isOpen;
    }

    public static BaseActivity getTopActivity() {
        List<Activity> list=getActivityList();
        BaseActivity baseActivity=null;
        // Returns null on an empty list; otherwise it returns the last-added entry, cast to
        // BaseActivity.
        if(list.size()>0){
           baseActivity = (BaseActivity) list.get(list.size()-1);
        }
        return baseActivity;
    }

    public static List<Activity> getActivityList() {
        // Returns the live static list, not a copy, so changes made by callers affect every other
        // helper.
        return activityList;
    }

    public void removeActivity(Activity activity) {
        // List.remove(Object) drops only the first matching entry, so one call removes one of any
        // duplicates. Call it through getInstance().
        activityList.remove(activity);
    }


    public static void startActivity(Context context, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }

    public static void startActivityForIntent(Context context, String key, String value, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        // String overload; the started activity reads the value with getStringExtra(key), while
        // the int overload below needs getIntExtra.
        intent.putExtra(key, value);
        context.startActivity(intent);
    }

    public static void startActivityForIntent(Context context, String key, int value, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        context.startActivity(intent);
    }

    public static void startActivityForSerializable(Context context,String key, Serializable value, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        context.startActivity(intent);
    }

    public static void startActivityForStringList(Context context, String key, ArrayList<String> value, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        intent.putStringArrayListExtra(key, value);
        context.startActivity(intent);
    }
    public static void startActivityForParcelableList(Context context, String key, ArrayList<? extends Parcelable> value, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        intent.putParcelableArrayListExtra(key, value);
        context.startActivity(intent);
    }

    public static void startActivityForBundle(Context context, Bundle bundle, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        // putExtras copies every entry of the bundle into the intent.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static boolean isDestroy(Activity mActivity) {
        // && binds tighter than ||, so isDestroyed (added in API 17) is only called on API 17 and
        // above; below that, only null and isFinishing are checked.
        if (mActivity == null || mActivity.isFinishing() || Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed()) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * 检查Activity知否销毁
     *
     * @param context
     * @return
     */
    public static boolean isActivityFinish(Context context) {
        // A null context casts to null and yields true; a non-null Context that is not an Activity
        // throws ClassCastException.
        Activity activity = (Activity) context;
        if (activity == null || activity.isFinishing() || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
            return true;
        }
        return false;
    }

}
