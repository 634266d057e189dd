/*
 * Interprets server result codes. check accepts a response only when it is non-null and its code
 * is CODE_SUCCESS (0). getByErrorCode returns the stored message for 2003, 500 or 404, and null
 * for any other code, 0 included.
 */
package com.jalveno.himit2.network;

import com.jalveno.himit2.network.jsondata.BaseJsonData;

import java.util.HashMap;
import java.util.Map;

/**
 * 返回结果码中转
 */
public class ResultCode {
    /**响应结果的码(正确)*/
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_TOKEN_EXPIRE = 2003;   //token过期
    public static final int CODE_SERVER_ERROR = 500;   //服务器异常
    public static final int CODE_NOT_FIND = 404;   //找不到

    private static Map<Integer, String> sErrorCodeMap = new HashMap<Integer, String>();
    static{
        sErrorCodeMap.put(CODE_TOKEN_EXPIRE, "token过期，请重新登录");
        sErrorCodeMap.put(CODE_SERVER_ERROR, "服务器异常");
        sErrorCodeMap.put(CODE_NOT_FIND, "找不到");
    }

    public static boolean check(BaseJsonData jsonData){
        if(jsonData != null && jsonData.getResultCode() == CODE_SUCCESS){
            return true;
        }
        return false;
    }

    public static String getByErrorCode(int errorcode){
        return sErrorCodeMap.get(errorcode);
    }
}
