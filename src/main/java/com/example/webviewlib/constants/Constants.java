/*
 * Shared constants for the library: int codes for scan results, the request code and the JPUSH
 * alias and tag, string keys, and three-digit status codes held as strings.
 */
package com.example.webviewlib.constants;

public class Constants {

    public static final String NOFILEPATH = "未发现文件";
    /**
     * SCANSUCCESS and NATIVESUCCESS both hold 200, but one is an int and the other a String, so
     * they never compare equal directly.
     */
    public static final int SCANSUCCESS = 200;
    public static final int SCANCANCEL = 300;
    public static final int JPUSHALIAS = 501;
    public static final int JPUSHTAG = 502;
    public static final int REQUESTCODE = 1;
    public static final String STORAGENAME = "STORAGENAME";
    public static final String WEBURL = "webUrl";
    public static final String SHADEURL = "shadeUrl";
    public static final String REALMNAME = "CalendarPro.realm";
    public static final String SPKEY = "spkey";

    /**
     * From here on the fields are not final, so they are not compile-time constants and cannot
     * serve as switch case labels.
     */
    public static String SHAREURL = "shareUrl";
    public static String SCANDATA = "scanData";
    public static String JSONDATABEAN = "jsonDataBean";

    public static String ENTER = "enter";
    public static String CANCEL = "cancel";

    public static String NATIVEERROR = "401";
    public static String NATIVENOPERMISSION = "403";//无权限

    public static String NATIVESUCCESS = "200";//成功
    public static String WXLOGINERROR = "201";//微信登录失败

    public static String NOBLEERROR = "301";//未打开蓝牙
    public static String BLECONNECTERROR = "302";//蓝牙连接失败
    public static String BLEWRITEERROR = "303";//蓝牙写入失败
}
