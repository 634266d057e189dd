/*
 * Maps short action keys to Android system settings screens and opens the chosen screen. A static
 * initializer fills one shared map from each key to its settings Intent action string once, when
 * the class loads. `jump` then only reads that map: it looks up the caller's key, builds an Intent
 * with the matching action, and starts it from the given activity. A key that is not in the map
 * does nothing.
 */
package com.example.webviewlib.util;

import android.content.Intent;

import com.example.webviewlib.x5.X5WebViewActivity;

import java.util.HashMap;

public class SettingUtil {

    /**
     * Each key is the name of a settings action constant and each value is its action string. The
     * map is filled only in the static block below and only read afterwards, so every
     * `SettingUtil` instance shares the same entries.
     */
    private static HashMap<String , String> keyValueMap ;

    static{
        // The static block runs once when the class loads, so the map is complete before any call
        // to `jump`. Keys are matched exactly, so callers must pass them as written here. For
        // example, "ACTION_ADD_ACCOUNT" (not "ACTION_ADD_ACCOUNT_SETTINGS") maps to
        // "android.settings.ADD_ACCOUNT_SETTINGS".
        keyValueMap = new HashMap<>();
        // 无障碍功能设置活动。常量值：android.settings.ACCESSIBILITY_SETTINGS
        keyValueMap.put("ACTION_ACCESSIBILITY_SETTINGS","android.settings.ACCESSIBILITY_SETTINGS");
        // 添加帐户的设置。常量值：android.settings.ADD_ACCOUNT_SETTINGS
        keyValueMap.put("ACTION_ADD_ACCOUNT","android.settings.ADD_ACCOUNT_SETTINGS");
        // 显示在设备上设置飞行模式的设置。常量值：android.settings.AIRPLANE_MODE_SETTINGS
        keyValueMap.put("ACTION_AIRPLANE_MODE_SETTINGS","android.settings.AIRPLANE_MODE_SETTINGS");
        // APN 设置。常量值：android.settings.APN_SETTINGS
        keyValueMap.put("ACTION_APN_SETTINGS","android.settings.APN_SETTINGS");
        // 开发人员调试设置的设置。常量值：android.settings.APPLICATION_DEVELOPMENT_SETTINGS
        keyValueMap.put("ACTION_APPLICATION_DEVELOPMENT_SETTINGS","android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
        //显示已安装应用程序的设置。常量值：android.settings.APPLICATION_SETTINGS
        keyValueMap.put("ACTION_APPLICATION_SETTINGS","android.settings.APPLICATION_SETTINGS");
        //蓝牙设置。常量值：android.settings.BLUETOOTH_SETTINGS
        keyValueMap.put("ACTION_BLUETOOTH_SETTINGS","android.settings.BLUETOOTH_SETTINGS");
        //显示在设备上设置数据漫游的设置。常量值：android.settings.DATA_ROAMING_SETTINGS
        keyValueMap.put("ACTION_DATA_ROAMING_SETTINGS","android.settings.DATA_ROAMING_SETTINGS");
        //显示系统日期和时间设置的设置。常量值：android.settings.DATE_SETTINGS
        keyValueMap.put("ACTION_DATE_SETTINGS","android.settings.DATE_SETTINGS");
        //显示有关设备的相关信息的设置。常量值：android.settings.DEVICE_INFO_SETTINGS
        keyValueMap.put("ACTION_DEVICE_INFO_SETTINGS","android.settings.DEVICE_INFO_SETTINGS");
        //显示设置。常量值：android.settings.DISPLAY_SETTINGS
        keyValueMap.put("ACTION_DISPLAY_SETTINGS","android.settings.DISPLAY_SETTINGS");
        //输入法设置。常量值：android.settings.INPUT_METHOD_SETTINGS
        keyValueMap.put("ACTION_INPUT_METHOD_SETTINGS","android.settings.INPUT_METHOD_SETTINGS");
        //输入法子类型设置。常量值：android.settings.INPUT_METHOD_SUBTYPE_SETTINGS
        keyValueMap.put("ACTION_INPUT_METHOD_SUBTYPE_SETTINGS","android.settings.INPUT_METHOD_SUBTYPE_SETTINGS");
        //内部存储设置。常量值：android.settings.INTERNAL_STORAGE_SETTINGS
        keyValueMap.put("ACTION_INTERNAL_STORAGE_SETTINGS","android.settings.INTERNAL_STORAGE_SETTINGS");
        //语言区域选择的设置。常量值：android.settings.LOCALE_SETTINGS
        keyValueMap.put("ACTION_LOCALE_SETTINGS","android.settings.LOCALE_SETTINGS");
        //定位选项的设置。常量值：android.settings.LOCATION_SOURCE_SETTINGS
        keyValueMap.put("ACTION_LOCATION_SOURCE_SETTINGS","android.settings.LOCATION_SOURCE_SETTINGS");
        //显示设备上所有的应用程序包的设置。常量值：android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS
        keyValueMap.put("ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS","android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS");
        //管理应用程序的设置。常量值：android.settings.MANAGE_APPLICATIONS_SETTINGS
        keyValueMap.put("ACTION_MANAGE_APPLICATIONS_SETTINGS","android.settings.MANAGE_APPLICATIONS_SETTINGS");
        //存储卡设置。常量值：android.settings.MEMORY_CARD_SETTINGS
        keyValueMap.put("ACTION_MEMORY_CARD_SETTINGS","android.settings.MEMORY_CARD_SETTINGS");
        //选择网络运营商的设置。常量值：android.settings.NETWORK_OPERATOR_SETTINGS
        keyValueMap.put("ACTION_NETWORK_OPERATOR_SETTINGS","android.settings.NETWORK_OPERATOR_SETTINGS");
        //NFC 设置。常量值：android.settings.NFC_SETTINGS
        keyValueMap.put("ACTION_NFC_SETTINGS","android.settings.NFC_SETTINGS");
        //NFC 共享设置。常量值：android.settings.NFCSHARING_SETTINGS
        keyValueMap.put("ACTION_NFCSHARING_SETTINGS","android.settings.NFCSHARING_SETTINGS");
        //私密设置。常量值：android.settings.PRIVACY_SETTINGS
        keyValueMap.put("ACTION_PRIVACY_SETTINGS","android.settings.PRIVACY_SETTINGS");
        //快速启动设置。常量值：android.settings.QUICK_LAUNCH_SETTINGS
        keyValueMap.put("ACTION_QUICK_LAUNCH_SETTINGS","android.settings.QUICK_LAUNCH_SETTINGS");
        //安全设置。常量值：android.settings.SECURITY_SETTINGS
        keyValueMap.put("ACTION_SECURITY_SETTINGS","android.settings.SECURITY_SETTINGS");
        //系统设置的主要入口点。常量值：android.settings.SETTINGS
        keyValueMap.put("ACTION_SETTINGS","android.settings.SETTINGS");
        //声音设置。常量值：android.settings.SOUND_SETTINGS
        keyValueMap.put("ACTION_SOUND_SETTINGS","android.settings.SOUND_SETTINGS");
        //系统同步设置。常量值：android.settings.SYNC_SETTINGS
        keyValueMap.put("ACTION_SYNC_SETTINGS","android.settings.SYNC_SETTINGS");
        //用户字典设置。常量值：android.settings.USER_DICTIONARY_SETTINGS
        keyValueMap.put("ACTION_USER_DICTIONARY_SETTINGS","android.settings.USER_DICTIONARY_SETTINGS");
        //Wi-Fi IP 设置。常量值：android.settings.WIFI_IP_SETTINGS
        keyValueMap.put("ACTION_WIFI_IP_SETTINGS","android.settings.WIFI_IP_SETTINGS");
        //Wi-Fi 设置。常量值：android.settings.WIFI_SETTINGS
        keyValueMap.put("ACTION_WIFI_SETTINGS","android.settings.WIFI_SETTINGS");
        //无线设置。常量值：android.settings.WIRELESS_SETTINGS
        keyValueMap.put("ACTION_WIRELESS_SETTINGS","android.settings.WIRELESS_SETTINGS");

    }

    /**
     * Opens the settings screen for one key, using the given activity as the launch context. The
     * activity is only used when the key is found.
     */
    public void jump(X5WebViewActivity context, String action){
        // The lookup is exact and case-sensitive. "ACTION_WIFI_SETTINGS" gives
        // "android.settings.WIFI_SETTINGS", while "wifi" or a null action gives null, because no
        // null key is ever stored.
        String actionAdr = keyValueMap.get(action);
        // Unknown keys return silently, without telling the caller or the user.
        if (actionAdr == null) {
            return;
        }
        // The Intent carries only an action, so the system picks the activity that handles it. If
        // no activity handles it, `startActivity` throws `ActivityNotFoundException`, which is not
        // caught here.
        Intent intent = new Intent(actionAdr);
        context.startActivity(intent);
    }


}
