/*
 * Runs one speech recognition engine at a time behind a singleton, chosen by the engine type in a
 * SpeechConfig: types 1 and 2 use IFlyTekRecognizer, 3 uses IFlyTekClient, and 4 pairs ZtRecorder
 * with ZtSpeechRecognizer. Callers call getInstance, then setConfig, which builds that engine's
 * objects and adapters, then startRecognize with a RecognizerListener; stopRecognize,
 * cancelRecognize and unInit switch on the same stored engine type. Each engine's callbacks arrive
 * in an inner adapter that maps engine states and error codes onto this class's STATE_ and ERROR_
 * constants before forwarding them. When saveRecord is set, audio chunks from either adapter are
 * appended to a rotating PCM file that is closed on stop, cancel or error.
 */
package com.norlaren.hispeech.speech;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别功能入口<br/>
 * 支持讯飞和智听两大引擎，通过{@link SpeechConfig}，用户可以配置这些引擎的参数，详情查看{@link SpeechConfig}。<br/>
 *
 */
public class SpeechRecognizer {

    private static final String TAG = "Hispeech_" + SpeechRecognizer.class.getSimpleName();

    /**
     * Recordings go here only when the configured mic type is "galamic"; any other mic type writes
     * to /data/speech instead.
     */
    private static final String speechDir = Environment.getExternalStorageDirectory().getPath() + "/speech";
    /**
     * 状态常量，表示语音识别开始或结束
     */
    public static final int STATE_BEGIN = 1001;
    public static final int STATE_END = 1002;

    /**
     * 错误码，表示无网络错误或未识别到语音
     */
    public static final int ERROR_NETWORK = 1101;
    /**
     * iFlytek error codes without a mapping are forwarded unchanged, so listeners can receive
     * values other than these three.
     */
    public static final int ERROR_NODATA = 1102;
    public static final int ERROR_RECORD = 1103;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile SpeechRecognizer instance = null;

    /**
     * 包名白名单
     */
    private static final List<String> allowedPackages = Arrays.asList(
            "com.acme.ms.fly2tv",
            "com.example.hisvoicerecognitiondemo",
            "com.example.hispeechrecognitiondemo",
            "com.acme.ai.hiasst",
            "com.acmepartner.iez2",
            "com.acmesmart.easylink",
            "com.linkvendor.acmesmartinternal",
            "com.acmepartner.himit2",
            "com.acmepartner.iyes2"
    );

    /**
     * Set once by the constructor; setConfig builds no engine while it is null.
     */
    private Context context = null;

    private IFlyTekRecognizer iFlyTekRecognizer = null; // 讯飞语音识别引擎类
    private IFlyTekClient iFlyTekClient = null; // 讯飞语音识别对象
    private ZtSpeechRecognizer ztRecognizer = null; // 智听语音识别引擎类
    private ZtRecorder ztRecorder = null; // 智听录音机

    /**
     * Null until setConfig; saveRecordFile reads its mic type and engine 4 passes it to
     * ZtRecorder.startRecord, so both need setConfig first.
     */
    private SpeechConfig config = null;

    /**
     * Replaced on every startRecognize; the adapters null-check it before each forward.
     */
    private RecognizerListener listener = null;
    private IFlyTekRecognizerListener iFlyTekListener = null;
    private ZtSpeechListener ztListener = null;

    /**
     * Defaults to 1, so stop and cancel before setConfig take the iFlytek branch, where the null
     * checks make them do nothing.
     */
    private int engineType = 1;

    private boolean forceCallback = false; // 是否强制回调标志位，讯飞启动识别发生异常时置位，智听回调强制生效

    // Pcm录音相关
    private boolean saveRecord = false; // 是否录音，录音每次识别语音轮会保存到本地
    /**
     * Incremented modulo maxFileCount before each new file, so starting from 0 the names run rec-1
     * to rec-9, then rec-0, then rec-1 again, overwriting older files.
     */
    private int fileIndex = 0; // 录音索引号，当索引号超过最大值时，轮回
    private int maxFileCount = 10; // 最大文件数量
    /**
     * Null means no file is open: saveRecordFile opens one lazily on the first chunk and
     * stopSaveRecord closes and nulls it, so each round gets a new file.
     */
    private FileOutputStream outStream = null; // 文件输出流

    /**
     * Holds partial results keyed by their "sn" field; setConfig creates it as a LinkedHashMap so
     * concatenation follows insertion order, and startRecognize clears it each session.
     */
    private HashMap<String, String> resultMap = null; // 识别翻译结果存储表

    /**
     * 识别状态回调接口
     *
     */
    public interface RecognizerListener {
        /**
         * 音量和返回数据回调函数
         *
         * @param volume 返回当前音量值
         * @param data   音频数据
         */
        public void onVolume(int volume, byte[] data);

        /**
         * 返回识别状态，当前包括开始识别{@link #STATE_BEGIN}和结束识别{@link #STATE_END}
         *
         * @param state
         */
        public void onStatus(int state);

        /**
         * 返回识别结果
         *
         * @param text
         */
        public void onResult(String text, int lastFlag);

        /**
         * 当前错误码
         *
         * @param errorCode
         */
        public void onError(int errorCode);
    }

    /**
     * Forwards iFlytek callbacks to the caller's listener, collecting partial results in resultMap
     * and delivering only the joined text.
     */
    private class IFlyTekRecognizerListener implements com.iflytek.cloud.RecognizerListener {

        @Override
        public void onBeginOfSpeech() {
            Log.d(TAG, "IFlyTekRecognizerListener--onBeginOfSpeech");
            if (listener != null) {
                listener.onStatus(STATE_BEGIN);
            }
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "IFlyTekRecognizerListener--onEndOfSpeech");
            if (listener != null) {
                listener.onStatus(STATE_END);
            }
        }

        @Override
        public void onError(SpeechError error) {
            Log.d(TAG, "IFlyTekRecognizerListener--onError: " + error);
            Log.d(TAG, "IFlyTekRecognizerListener--ErrorCode: " + error.getErrorCode());
            // Any open recording file is closed before the error is reported.
            stopSaveRecord();
            if (listener != null) {
                // 讯飞错误码映射为本类错误码
                if (error.getErrorCode() == 10118) {
                    listener.onError(ERROR_NODATA);
                } else if (error.getErrorCode() == 20006) {
                    listener.onError(ERROR_RECORD);
                } else if (error.getErrorCode() == 20002
                        || error.getErrorCode() == 20001) {
                    listener.onError(ERROR_NETWORK);
                } else {
                    // Codes without a mapping pass through as raw iFlytek values.
                    listener.onError(error.getErrorCode());
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // The session id is only read for logging; nothing else uses it.
            String mSessoinId = "";
            if (obj != null && obj.containsKey("session_id")) {
                mSessoinId = obj.getString("session_id", "");
            }
            Log.d(TAG, "mSessoinId:" + mSessoinId);
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Text and sn come from the same result string; if it is not valid JSON, sn stays null
            // and the text is stored under a null key.
            String text = IFlyTekRecognizer.parseIatResult(results.getResultString());
            String sn = null;
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Putting an sn that is already present replaces its text but keeps its original
            // position, so a revised segment overwrites instead of duplicating.
            resultMap.put(sn, text);

            StringBuffer resultBuffer = new StringBuffer();
            // The joined text is rebuilt on every partial result but reaches the listener only
            // when isLast is true; for example sn 1 "你好" and sn 2 "世界" give "你好世界" with lastFlag
            // 1.
            for (String key : resultMap.keySet()) {
                resultBuffer.append(resultMap.get(key));
            }

            if (isLast) {
                text = resultBuffer.toString();
                Log.d(TAG, "IFlyTekRecognizerListener--onResult: " + text);
                if (listener != null) {
                    listener.onResult(text, 1);
                }
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            if (listener != null) {
                // The volume passed on is capped at 10, so 25 becomes 10; the data is saved even
                // when no listener is set.
                if (volume > 10) {
                    volume = 10;
                }
                listener.onVolume(volume, data);
            }
            saveRecordFile(data);
        }
    }

    /**
     * Every callback is ignored unless the engine type is 4 or forceCallback was set by a failed
     * iFlytek start.
     */
    private class ZtSpeechListener implements ZtSpeechRecognizer.RecognizerListener {

        @Override
        public void onError(int code) {
            Log.d(TAG, "ZtSpeechListener--onError: " + code);
            if (engineType == 4 || forceCallback) {
                // Codes other than these two are not forwarded, yet the recording file is still
                // closed.
                switch (code) {
                    case ZR_ERROR_NOVOICE:
                        if (listener != null) {
                            listener.onError(ERROR_NODATA);
                        }
                        break;
                    case ZR_ERROR_NETWORK:
                        if (listener != null) {
                            listener.onError(ERROR_NETWORK);
                        }
                        break;
                }
                stopSaveRecord();
            }
        }

        @Override
        public void onResult(String text) {
            Log.d(TAG, "ZtSpeechListener--onResult: " + text);
            if (engineType == 4 || forceCallback) {
                if (listener != null) {
                    // This path always reports lastFlag 0, whereas the iFlytek path sends 1.
                    listener.onResult(text, 0);
                }
            }
        }

        @Override
        public void onStatus(int code) {
            Log.d(TAG, "ZtSpeechListener--onStatus: " + code);
            if (engineType == 4 || forceCallback) {
                switch (code) {
                    // ZR_RECORD_STOP only closes the recording file; STATE_END is sent on ZR_STOP.
                    case ZR_RECORD_START:
                        if (listener != null) {
                            listener.onStatus(STATE_BEGIN);
                        }
                        break;
                    case ZR_RECORD_STOP:
                        stopSaveRecord();
                        break;
                    case ZR_STOP:
                        if (listener != null) {
                            listener.onStatus(STATE_END);
                        }
                        break;
                }
            }
        }

        @Override
        public void onVolume(int volume, byte[] data) {
            if (engineType == 4 || forceCallback) {
                if (listener != null) {
                    listener.onVolume(volume, data);
                }
                saveRecordFile(data);
            }
        }
    }

    /**
     * 构造函数
     *
     * @param context
     */
    private SpeechRecognizer(Context context) {
        // The whitelist check only logs a package that is not listed; the instance is still built
        // and the context stored.
        String packageName = context.getPackageName();
        boolean isAllowed = false;
        for (int i = 0; i < allowedPackages.size(); i++) {
            if (TextUtils.equals(allowedPackages.get(i), packageName)) {
                isAllowed = true;
                break;
            }
        }

        if (!isAllowed) {
            Log.e(TAG, "SpeechRecognizer -- packageName " + packageName + " is illegal！");
        }

        this.context = context;
    }

    /**
     * 保存音频文件
     *
     * @param data
     */
    private void saveRecordFile(byte[] data) {
        if (saveRecord) {
            Log.d(TAG, "saveRecordFile");

            String persistDir = "";
            // Needs config and its mic type to be non-null, so saving can only work after
            // setConfig.
            if (config.getMicType().equalsIgnoreCase("galamic")) {
                persistDir = speechDir;
            } else {
                persistDir = "/data/speech";
            }
            if (outStream == null) {
                File persistFolder = new File(persistDir);
                if (!persistFolder.exists()) {
                    persistFolder.mkdirs();
                }

                // Advanced only when a new file is opened, not for every chunk.
                fileIndex = (fileIndex + 1) % maxFileCount;
                File recordFile = new File(persistDir + "/rec-" + fileIndex + ".pcm");
                try {
                    recordFile.createNewFile();
                    outStream = new FileOutputStream(recordFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed write is printed and that chunk is lost; the stream stays open for later
            // chunks.
            if (outStream != null) {
                try {
                    outStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 结束音频保存
     */
    private void stopSaveRecord() {
        if (saveRecord) {
            Log.d(TAG, "stopSaveRecord");
            if (outStream != null) {
                try {
                    // Flushing before close pushes any buffered bytes out; nulling afterwards lets
                    // the next saveRecordFile open a fresh file.
                    outStream.flush();
                    outStream.close();
                    outStream = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "outStreamRecord is NULL! ");
            }
        }
    }

    /**
     * 获取语音识别单例对象
     *
     * @param context
     * @return
     */
    public static SpeechRecognizer getInstance(final Context context) {

        // Double-checked locking: only the first caller's context is used, and later contexts are
        // ignored until unInit(true) clears the instance.
        if (instance == null) {
            synchronized (SpeechRecognizer.class) {
                if (instance == null) {
                    instance = new SpeechRecognizer(context);
                }
            }
        }

        return instance;
    }

    /**
     * 取消语音识别
     */
    public void cancelRecognize() {
        Log.d(TAG, "cancelRecognize");

        // The recording file is closed first, whatever the engine type.
        stopSaveRecord();
        switch (engineType) {
            case 1:
            case 2:
                if (iFlyTekRecognizer != null) {
                    iFlyTekRecognizer.cancelListening();
                }
                break;
            case 3:
                if (iFlyTekClient != null) {
                    iFlyTekClient.cancel();
                }
                break;
            case 4:
                if (ztRecorder != null) {
                    ztRecorder.interruptRecord();
                }
                if (ztRecognizer != null) {
                    ztRecognizer.cancelRecognition();
                }
                break;
        }
    }

    /**
     * 配置参数，必须在初始化之后立即设置，它是创建语音识别引擎的必要条件
     *
     * @param config
     */
    public void setConfig(SpeechConfig config) {

        // context is null only if the instance was built with one; after unInit(true) callers get
        // a new instance from getInstance.
        if (context == null) {
            Log.e(TAG, "recognizer init failed!");
        } else {
            Log.d(TAG, "setConfig: version is 1.2");

            this.config = config;
            // The stored engine type decides the branch in every later start, stop, cancel, unInit
            // and writeAudio call.
            this.engineType = config.getEngineType();

            switch (this.engineType) {
                case 1:
                case 2:
                    // The recognizer is fetched again on every setConfig, and accent, VAD timeouts
                    // and network timeout are reapplied, while the adapter and resultMap are
                    // created only once.
                    iFlyTekRecognizer = IFlyTekRecognizer.getInstance(context);
                    if (iFlyTekListener == null) {
                        iFlyTekListener = new IFlyTekRecognizerListener();
                    }
                    if (resultMap == null) {
                        resultMap = new LinkedHashMap<String, String>();
                    }
                    iFlyTekRecognizer.setAccent(config.getAccent());
                    iFlyTekRecognizer.setVadTimeouts(config.getVadBos(), config.getVadEos());
                    iFlyTekRecognizer.setTimeout(config.getNetTimeOut());
                    break;
                case 3:
                    iFlyTekClient = IFlyTekClient.getInstance(context, null);
                    break;
                case 4:
                    // The recognizer and adapter are reused across setConfig calls; applyConfig
                    // pushes the new settings into the existing recognizer.
                    if (ztRecognizer == null) {
                        ztRecognizer = new ZtSpeechRecognizer();
                    }
                    ztRecorder = ZtRecorder.getInstance();
                    if (ztListener == null) {
                        ztListener = new ZtSpeechListener();
                    }
                    // 应用生效的配置
                    ztRecognizer.applyConfig(config);
                    break;
            }
        }
    }

    /**
     * 开启语音识别，如果是智听引擎，调用之后立即开始录音，录音最长15s。
     *
     * @param listener
     */
    public void startRecognize(RecognizerListener listener) {

        Log.d(TAG, "startRecognize");

        // A null listener is rejected before any state changes.
        if (listener == null) {
            Log.e(TAG, "RecognizerListener is null！");
            throw new NullPointerException("RecognizerListener is null！");
        }

        this.listener = listener;

        switch (this.engineType) {
            case 1:
            case 2:
                try {
                    // A NullPointerException here, such as resultMap or iFlyTekRecognizer being
                    // null, is caught and sets forceCallback, which makes ZtSpeechListener forward
                    // its callbacks.
                    resultMap.clear();
                    iFlyTekRecognizer.startListening(iFlyTekListener);
                    forceCallback = false;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    forceCallback = true;
                }
                break;
            case 4:
                // Returns at once; recording and recognition run on ZtRecorder's executor thread,
                // for at most 15 s.
                ztRecorder.startRecord(config, ztRecognizer, ztListener);
                break;
        }
    }

    /**
     * 停止语音识别
     */
    public void stopRecognize() {

        Log.d(TAG, "stopRecognize");

        // As in cancelRecognize, the recording file is closed before the engine is told to stop.
        stopSaveRecord();
        switch (this.engineType) {
            case 1:
            case 2:
                if (iFlyTekRecognizer != null) {
                    iFlyTekRecognizer.stopListening();
                }
                break;
            case 3:
                if (iFlyTekClient != null) {
                    iFlyTekClient.stop();
                }
                break;
            case 4:
                if (ztRecorder != null) {
                    ztRecorder.interruptRecord();
                }
                if (ztRecognizer != null) {
                    ztRecognizer.stopRecognition();
                }
                break;
        }
    }

    /**
     * 反初始化方法
     *
     * @param unInitAll 是否清理全部变量，这样下次使用将需要重新创建该单例类
     */
    public void unInit(boolean unInitAll) {
        Log.d(TAG, "unInit");

        // The engine is cancelled before its objects are released and dropped.
        cancelRecognize();
        switch (this.engineType) {
            case 1:
            case 2:
                if (resultMap != null) {
                    resultMap.clear();
                    resultMap = null;
                }
                if (iFlyTekRecognizer != null) {
                    iFlyTekRecognizer.uninit();
                    iFlyTekRecognizer = null;
                }
                iFlyTekListener = null;
                break;
            case 4:
                if (ztRecorder != null) {
                    ztRecorder.release();
                    ztRecorder = null;
                }
                ztRecognizer = null;
                ztListener = null;
                break;
        }

        // With unInitAll the singleton is cleared too, so the next getInstance rebuilds it with a
        // fresh whitelist check and context, and setConfig must be called again.
        if (unInitAll) {
            config = null;
            listener = null;
            instance = null;
            context = null;
        }
    }

    /**
     * 写入外部音频数据，仅讯飞引擎生效
     *
     * @param buffer    外部pcm数据
     * @param offset
     * @param length
     */
    public void writeAudio(byte[] buffer, int offset, int length) {
        // Calls for any engine type other than 1 or 2 are ignored.
        if (engineType == 1 || engineType == 2) {
            iFlyTekRecognizer.writeAudio(buffer, offset, length, iFlyTekListener);
        }
    }/* end of method writeAudio */
}
