/*
 * Shows toasts centred on screen through one shared Toast. It is created lazily from an
 * application context and then reused, so each call replaces the text shown instead of queueing a
 * new toast. Overloads without a duration use SHORT, and those without a context use
 * BaseApplication.getContext().
 */
package com.zalmevik.health.zzywb.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.zalmevik.health.zzywb.base.BaseApplication;

public class ToastUtils {

    static Toast mToast = null;

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ToastUtils() {
        throw new AssertionError();
    }

    public static Toast showToast(Context context, int resId) {
        return showToast(context, resId, Duration.SHORT);
    }

    public static Toast showToast(Context context, int resId, Duration duration) {
        if (context == null) {
            return null;
        }
        return showToast(context, context.getString(resId), duration);
    }

    public static Toast showToast(Context context, String text) {
        return showToast(context, text, Duration.SHORT);
    }

    public static Toast showToast(String text) {
        return showToast(BaseApplication.getContext(), text, Duration.SHORT);
    }

    public static Toast showToast(int resId) {
        Context context = BaseApplication.getContext();
        return showToast(context, context.getString(resId), Duration.SHORT);
    }

    public static Toast showToast(Context context, String text, Duration duration) {
        if (context == null) {
            return null;
        }
        // Built only once, so later calls reuse the first context's application context.
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), text,  duration == Duration.SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        }
        // Any exception from updating or showing the toast is printed and swallowed, and the
        // shared toast is still returned.
        try {
            mToast.setText(text);
            // LONG maps to LENGTH_LONG and SHORT maps to LENGTH_SHORT.
            mToast.setDuration(duration == Duration.SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mToast;
    }

    public enum Duration {
        SHORT,
        LONG
    }
}
