package com.example.webviewlib.util;

import android.content.Context;
import android.provider.Settings;

import com.example.webviewlib.component.DeviceCompont;

public class VirtualNavigationUtil {
    /**
     * navigation_mode 2 is gesture navigation, which shows no virtual buttons.
     */
    public static boolean navigationGestureEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0) == 2;
    }

    public static int getVirtualBarHeight(Context context) {
        return DeviceCompont.getVirtualBarHeight(context);
    }
}
