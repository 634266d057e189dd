/*
 * Shared constants grouped by use: device name strings, Bluetooth reply command tags, a Bluetooth
 * status number, integer message ids, and string callback names.
 */
package com.example.webviewlib.util;

/**
 * 声明全局变量
 */
public class GlobalVariable {
    public static final String DEVICE_PREFIX = "Hi-MLILY-";

    public static final String DEVICE_DOUBLE = "Mlily_DM";

    //蓝牙消息回复命令
    public static final class BleCmdTag {
        /**
         * Tags are strings, not numbers, so they compare by text with equals.
         */
        public static final String TAG_BT_CMD_REPLY_GET_STATUS = "8003";//主动上报
        public static final String TAG_BT_CMD_REPLY_CONNECT = "8002";//连接上主动回复
        public static final String TAG_BT_REPLY_SCAN = "8001";
    }

    /**
     * 蓝牙常量
     */
    public static final class BleStatus {
        public final static int BLE_ERROR_133 = 133;
    }


    /**
     * 消息
     */
    public static final class HandlerMsg {
        //用于检测权限
        public static final int MSG_WHAT_NO_BLE = 1;
        /**
         * Ids are plain ints and nothing here checks that they are distinct, so each new id should
         * be compared with all the existing values in this class.
         */
        public static final int MSG_WHAT_FOUND_BLE = 2;

        //蓝牙部分
        public static final int MSG_WHAT_STOP_FOUND_BLE = 3;
        public static final int MSG_BLE_CONNECTED = 4;
        public static final int MSG_BLE_DISCONNECTED = 5;
        public static final int MSG_SET_DEVICE_RESULT = 6;

        public static final int MSG_SEARCH_INFO = 7;

        //主界面发起配网
        public static final int MSG_CONFIG_WIFI = 8;

        //wifi部分
        public static final int MSG_UPDATE_MONITOR = 9;
        public static final int MSG_CHECK_WIFI_CONNECT = 6;
        public static final int MSG_SCAN_WIFI_LIST = 10;

        public static final int MSG_QINGPING_WIFILIST = 10;
        public static final int MSG_QINGPING_WIFICONN = 11;

        public static final int MSG_WHAT_BLE_ENABLE = 125;


        public static final int MSG_READ_DATA = 20;
    }

    //回调方法
    public static final class CallBackType {
        /**
         * Renaming a Java constant leaves its string value unchanged, while editing the value
         * changes it for every place that uses the constant.
         */
        public static final String CALLBACK_CONNECT = "callbackConnect";
        /**
         * 读取数据回调
         */
        public static final String CALLBACK_MSG_READ_DAT = "callbackReadData";
        //设置 url  (主动发起)
        public static final String CALLBACK_SET_URL = "callbackSetUrl";

        //获取蓝牙设备列表（主动发起）
        public static final String CALLBACK_GET_BLE_LIST = "callbackGetBleList";

        //获取wifi列表
        public static final String CALLBACK_GET_WIFI_LIST = "callbackGetWifiList";
        //清平设备连接wifi
        public static final String CALLBACK_CONN_WIFI_QINGPING = "callbackConnWifiQingping";

        //获取设备版本信息
        public static final String CALLBACK_GET_VERSION = "callbackGetVersion";

        //获取设备bssid
        public static final String CALLBACK_BSSID = "callbackBssid";

        //配网
        public static final String CALLBACK_SET_NET = "callbackSetNet";

        //获取设备详细信息
        public static final String CALLBACK_GET_INFO = "callbackGetInfo";

        //获取总开关，震动强度接口
        public static final String CALLBACK_GET_SHAKE_SWITCH = "callbackGetShakeSwitch";
        /**
         * The shake settings come as get and set pairs, one pair for the switch and one for the
         * strength.
         */
        public static final String CALLBACK_GET_SHAKE_STRENGTH = "callbackGetShakeStrength";
        public static final String CALLBACK_SET_SHAKE_SWITCH = "callbackSetShakeSwitch";
        public static final String CALLBACK_SET_SHAKE_STRENGTH = "callbackSetShakeStrength";

    }


}
