/*
 * Provides one shared semantic recognizer per process, which builds its engine only when the
 * calling app's package name matches an allow list. Each public call forwards to that engine with
 * the current config, and becomes a no-op, null or -1 when there is no engine. The config is
 * passed on every call rather than given to the engine once, so setConfig should come before
 * starting recognition or reporting devices. unInit releases the engine and clears the shared
 * instance, so the next getInstance builds a new one and repeats the package check.
 */
package com.norlaren.hispeech.semantics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hispeech提供语义分析接口
 */
public class SemanticRecognizer {

    private final static String TAG = "Hispeech_" + SemanticRecognizer.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile SemanticRecognizer instance = null;

    private final static List<String> ALLOWED_PACKAGES = Arrays.asList(
            "com.zalmevik.ms.fly2tv",
            "com.example.hisvoicerecognitiondemo",  // 语音识别demo
            "com.example.hispeechrecognitiondemo",  // 语音语义demo
            "com.zalmevik.ai.hiasst",
            "com.jalveno.iez2",
            "com.hismart.easylink",
            "com.juconnect.hismartinternal",
            "com.example.hissemanticrecognitiondemo",
            "com.android.smartbath",
            "com.hmct.voiceassist",
            "com.jalveno.himit2",
            "com.jalveno.iyes2",
            "com.zalmevik.vr.launcher"
    );
    
    private SemanticConfig config = null;
    private SemanticEngine engine = null;

    /**
     * The engine stays null for an unlisted package and nothing throws, so callers see only the
     * error log and methods that do nothing.
     */
    private SemanticRecognizer(Context context) {
        final String packageName = context.getPackageName();
        boolean legal = false;
        for (String allow : ALLOWED_PACKAGES) {
            if (TextUtils.equals(allow, packageName)) {
                legal = true;
                break;
            }
        }
        if (legal) {
            engine = new SemanticEngine();
        } else {
            Log.e(TAG, "SemanticRecognizer -- packageName " + packageName + " is illegal！");
        }
    }

    /**
     * The context matters only when the instance is first created; later calls ignore it, even
     * from another package.
     */
    public static SemanticRecognizer getInstance(Context context) {
        if (instance == null) {
            synchronized (SemanticRecognizer.class) {
                if (instance == null) {
                    instance = new SemanticRecognizer(context);
                }
            }
        }
        return instance;
    }

    /**
     * 取消语义采样，取消语义识别
     */
    public void cancelRecognize() {
        Log.d(TAG, "cancelRecognize");
        if (engine != null) {
            engine.cancel();
        }
    }

    public String getTipsServlet() {
        return engine != null ? engine.getTips(config) : null;
    }

    /**
     * 上报设备列表
     * @param devices JSON数组, 每项包含 wifiID, deviceID, deviceType, deviceSubType, nickName
     * @return 语义引擎的返回值; 参数错误或未初始化: -1
     */
    public int reportDevices(String devices) {
        Log.d(TAG, "reportDevices");
        // Stays -1 when parsing fails or no engine exists.
        int status = -1;
        try {
            JSONArray jsonArray = new JSONArray(devices);
            JSONArray devicesNew = new JSONArray();
            // getJSONObject throws for any element that is not an object, which aborts the whole
            // report with -1.
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("wifiID", jsonArray.getJSONObject(i).optString("wifiID"));
                jsonObj.put("deviceID", jsonArray.getJSONObject(i).optString("deviceID"));

                String dType = jsonArray.getJSONObject(i).optString("deviceType", "");
                String dSubType = jsonArray.getJSONObject(i).optString("deviceSubType", "");
                // A subtype of the text "null" is dropped, so type "AC" with subtype "null" is
                // sent as "AC", while subtype "01" gives "AC01".
                if(dSubType.equals("null")){
                    dSubType = "";
                }

                jsonObj.put("deviceType", dType+dSubType);
                jsonObj.put("nickName", jsonArray.getJSONObject(i).optString("nickName"));
                devicesNew.put(jsonObj);
            }
            if (engine != null) {
                status = engine.reportDevices(devicesNew.toString(), config);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * 设置语义配置
     */
    public void setConfig(SemanticConfig config) {
        Log.d(TAG, "setConfig: version is 1.3.2");
        this.config = config;
    }

    /**
     * 开始语义识别，结果通过listener返回
     */
    public void startRecognize(String flag, RecognizerListener listener) {
        Log.d(TAG, "startRecognize: " + flag);
        if (engine != null) {
            engine.start(flag, listener, config);
        }
    }

    /**
     * 释放语义引擎
     */
    public void unInit() {
        Log.d(TAG, "unInit");
        if (engine != null) {
            engine.release();
        }
        // Clearing the static instance lets a later getInstance rerun the package check; nulling
        // engine also leaves this old object doing nothing.
        instance = null;
        config = null;
        engine = null;
    }

    public interface RecognizerListener {
        /**
         * 返回识别结果
         *
         * @param b      结果标志
         * @param result 结果
         */
        void onResult(Boolean b, String result);

        /**
         * 识别异常
         *
         * @param e error
         */
        void onException(Exception e);

    }

}
