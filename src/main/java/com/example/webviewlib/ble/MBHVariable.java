/*
 * String constants for the BLE layer: command names used in the frames' cmd field, each request
 * paired with its response, plus storage key names. parseData matches responses by substring, so
 * response names must stay distinct.
 */
package com.example.webviewlib.ble;

public class MBHVariable {

    public static final String CMD_SEARCH_DEVICE = "device_info_req";//查询设备信息

    public static final String CMD_SEARCH_DEVICE_RESPONSE = "device_info_res";//设备上报信息

    public static final String CMD_CONFIG_NETWORK = "set_network_req";//设置设备网络

    public static final String CMD_CONFIG_NETWORK_RESPONSE = "set_network_res";//设备网络状态响应

    /**
     * Real-time data frames are routed as message 9.
     */
    public static final String CMD_DATA_TRANS = "real_data";//上报实时数据

    public static final String CMD_SET_DEVICE = "device_set_req";//设置设备属性

    public static final String CMD_SET_DEVICE_RESPONSE = "device_set_res";//设置设备属性响应

    public static final String CMD_DEVICE_UPGRADE_RESPONSE = "upgrade_res";//设备升级状态响应

    public static final String CMD_DEVICE_WARNING_RESPONSE = "event_res";//设备警报信息上报

    public static final String PERMISSION_LOCATION = "permission_location";

    public static final String PERMISSION_STORAGE = "permission_storage";

    public static final String USERNAME = "username";//用户名

    public static final String TOKEN = "token";//授权码

    public static final String COOKIES = "cookies";
}
