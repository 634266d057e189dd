/*
 * Wraps the iFlytek cloud SpeechSynthesizer in a process-wide singleton that speaks text or
 * renders it to a file. Each startSpeaking call applies voice, timeout and audio parameters, then
 * routes engine callbacks through an inner listener. That listener uses a speaking flag so the
 * caller's SynthesizerListener gets at most one end or error per begin. A failed engine init
 * leaves the engine null, which startSpeaking reports through onError, and unInit tears everything
 * down so getInstance builds a new instance.
 */
package com.norlaren.hispeech.synthesizer;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;

/**
 * 语音合成引擎
 */
public class Synthesizer {

    protected static final String logTag = "Hispeech_" + Synthesizer.class.getSimpleName();

    // 单例模式
    private static volatile Synthesizer instance = null;

    /**
     * Holds the application context passed in by getInstance, not the caller's context.
     */
    private Context context = null;
    private SynthesizerListener synthesizerListener = null;

    // 科大讯飞-语音合成引擎
    private SpeechSynthesizer speechSynthesizer = null;
    /**
     * Bridges engine callbacks to synthesizerListener; unInit clears it.
     */
    private IFlyTekSynthesizerListener iflyTekSynthesizerListener = null;

    /**
     * When true, startSpeaking writes PCM to a file instead of playing it.
     */
    private boolean recordable = false;
    private String voiceName = "xiaoyan";
    /**
     * Timeout in milliseconds, kept as a string because setParameter takes string values.
     */
    private String netTimeOut = "5000";

    /**
     * Set when speaking begins and cleared by whichever of onCompleted or the cancel event comes
     * first, so only one end or error is reported per begin.
     */
    private volatile boolean speaking = false;

    /**
     * A nonzero init code drops the engine reference, so later calls skip the engine and
     * startSpeaking reports the failure.
     */
    private InitListener initListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(logTag, "InitListener init() code = " + code);
            if (code != 0) {
                Log.e(logTag, "合成引擎初始化失败，错误码：" + code);
                speechSynthesizer = null;
            }
        }
    };

    // 官方发音人列表
    // 普通话
    public static final String VOICE_CHEN_PT_YOUNG_MALE_XIAOYU = "xiaoyu";       // 小宇 青年男声
    public static final String VOICE_CHEN_PT_YOUNG_FEMALE_XIAOYAN = "xiaoyan";   // 小燕 青年女声
    public static final String VOICE_CHEN_PT_YOUNG_FEMALE_XIAOQI = "xiaoqi";     // 小琪 青年女声
    public static final String VOICE_CHEN_PT_YOUNG_FEMALE_XIAOFENG = "vixf";     // 小峰
    public static final String VOICE_CH_PT_CHILD_FEMALE_NANNAN = "nannan";       // 楠楠 儿童女声
    public static final String VOICE_CH_PT_CHILD_MALE_XIAOXIN = "xiaoxin";       // 小新 儿童男声
    public static final String VOICE_CH_PT_OLD_MALE_LAOSUN = "vils";             // 老孙 老年男声
    // 广东话
    public static final String VOICE_CHEN_GUANGDONG_YOUNG_FEMALE_XIAOMEI = "xiaomei"; // 小美 青年女声
    // 四川话
    public static final String VOICE_CH_SICHUAN_YOUNG_FEMALE_XIAORONG = "xiaorong"; // 小蓉 青年女声
    // 台湾话
    public static final String VOICE_CHEN_TAIWAN_YOUNG_FEMALE_XIAOLIN = "xiaolin";   // 小林 青年女声

    /**
     * Double-checked locking on the volatile field builds at most one instance until unInit clears
     * it.
     */
    public static Synthesizer getInstance(Context context) {
        // 双重检测
        if (instance == null) {
            synchronized (Synthesizer.class) {
                if (instance == null) {
                    instance = new Synthesizer(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Registers the SDK app id before creating the synthesizer, because the synthesizer is created
     * through that utility.
     */
    private Synthesizer(Context context) {
        this.context = context;
        // 初始化科大讯飞-语音合成引擎
        SpeechUtility.createUtility(this.context, "appid=" + "YOUR_IFLYTEK_APP_ID");
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);
        iflyTekSynthesizerListener = new IFlyTekSynthesizerListener();
    }

    /**
     * 暂停播放，暂停后可调用Synthesizer.resumeSpeaking()方法恢复合成
     */
    public void pauseSpeaking() {
        Log.d(logTag, "pauseSpeaking");
        if (speechSynthesizer != null) {
            speechSynthesizer.pauseSpeaking();
        }
    }

    /**
     * 继续播放。必须在暂停播放时调用有效
     */
    public void resumeSpeaking() {
        Log.d(logTag, "resumeSpeaking");
        if (speechSynthesizer != null) {
            speechSynthesizer.resumeSpeaking();
        }
    }

    /**
     * Converts seconds to milliseconds, so 5 becomes "5000"; it takes effect on the next
     * startSpeaking.
     */
    public void setNetTimeOut(int second) {
        netTimeOut = String.valueOf(second * 1000);
    }

    public void setRecordable(boolean recordable) {
        this.recordable = recordable;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    /**
     * 开始语音合成
     *
     * @param text 合成文本
     * @params listener 回调接口
     */
    public void startSpeaking(String text, SynthesizerListener listener) {
        if (listener == null) {
            Log.e(logTag, "SynthesizerListener is null!");
            throw new NullPointerException("SynthesizerListener is null!");
        }
        // The listener is replaced on every call, so callbacks still pending from an earlier
        // synthesis go to the newest listener.
        synthesizerListener = listener;
        // The engine is null after a failed init or after unInit.
        if (speechSynthesizer == null) {
            Log.e(logTag, "IFlySynthesizer init failed!");
            if (synthesizerListener != null) {
                synthesizerListener.onError("IFlySynthesizer init failed!");
            }
        } else {
            // 清空参数
            speechSynthesizer.setParameter("params", null);
            // 使用在线合成
            speechSynthesizer.setParameter("engine_type", "cloud");
            speechSynthesizer.setParameter("request_audio_focus", "false");

            // Parameters are applied anew on every call, so setter changes take effect on the next
            // startSpeaking.
            speechSynthesizer.setParameter("voice_name", voiceName);
            speechSynthesizer.setParameter("speed", "50");
            speechSynthesizer.setParameter("pitch", "50");
            speechSynthesizer.setParameter("volume", "50");

            // 设置播放器音频流类型
            speechSynthesizer.setParameter("stream_type", "3");

            // 设置是否需要焦点 [true. 需要；false. 不需要；]
            speechSynthesizer.setParameter("request_audio_focus", "true");

            speechSynthesizer.setParameter("text_encoding", "gbk");
            speechSynthesizer.setParameter("timeout", netTimeOut);
            if (recordable) {
                Log.d(logTag, "startRecording");
                // Synthesis to a file plays nothing, so the engine gives no speak-begin; it begins here.
                iflyTekSynthesizerListener.onSpeakBegin();
                // The output file sits at the external storage root and is named with the current
                // time in milliseconds plus ".pcm".
                speechSynthesizer.synthesizeToUri(text, Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".pcm", iflyTekSynthesizerListener);
            } else {
                Log.d(logTag, "startSpeaking");
                Log.d(logTag, "text: " + text);
                speechSynthesizer.startSpeaking(text, iflyTekSynthesizerListener);
            }
        }
    }

    /**
     * 停止语音合成
     */
    public void stopSpeaking() {
        Log.d(logTag, "stopSpeaking");
        if (speechSynthesizer != null) {
            speechSynthesizer.stopSpeaking();
        }
    }

    /**
     * 释放语音合成资源
     */
    public void unInit() {
        Log.d(logTag, "unInit");
        if (speechSynthesizer != null) {
            speechSynthesizer.stopSpeaking();
            speechSynthesizer.destroy();
            speechSynthesizer = null;
        }
        iflyTekSynthesizerListener = null;
        context = null;
        synthesizerListener = null;
        instance = null;
    }

    /**
     * 语音合成回调接口
     *
     * 说明：以SpeechSynthesizer引擎通知的合成状态为准
     */
    public interface SynthesizerListener {

        void onSpeakBegin();

        void onSpeakEnd();

        void onError(String message);
    }

    /**
     * 科大讯飞-语音合成回调接口
     */
    private class IFlyTekSynthesizerListener implements com.iflytek.cloud.SynthesizerListener {

        /**
         * Marks speaking so the matching onCompleted or cancel event can report the end.
         */
        @Override
        public void onSpeakBegin() {
            Log.d(logTag, "onSpeakBegin");
            speaking = true;
            if (synthesizerListener != null) {
                synthesizerListener.onSpeakBegin();
            }
        }

        @Override
        public void onBufferProgress(int progress, int beginPos, int endPos, String info) {

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakProgress(int progress, int beginPos, int endPos) {

        }

        /**
         * While speaking, an error code becomes onError and success becomes onSpeakEnd. If
         * speaking was already cleared, only an error is passed on.
         */
        @Override
        public void onCompleted(SpeechError error) {
            Log.d(logTag, "onCompleted: " + speaking);
            // 播放完毕
            if (speaking) {
                speaking = false;
                Log.d(logTag, "onSpeakEnd");
                if (synthesizerListener != null) {
                    if (error != null) {
                        synthesizerListener.onError(String.valueOf(error.getErrorCode()));
                    } else {
                        synthesizerListener.onSpeakEnd();
                    }
                }
            } else if (error != null && synthesizerListener != null) {
                synthesizerListener.onError(String.valueOf(error.getErrorCode()));
            }
        }

        /**
         * A cancel after begin ends the utterance with onSpeakEnd, and the flag stops a later
         * onCompleted from reporting it again.
         */
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 21002: 合成取消事件
            if (eventType == 21002) {
                Log.d(logTag, "onEvent--EVENT_TTS_CANCEL: " + speaking);
                // 播放完毕
                if (speaking) {
                    speaking = false;
                    Log.d(logTag, "onSpeakEnd");
                    if (synthesizerListener != null) {
                        synthesizerListener.onSpeakEnd();
                    }
                }
            }
        }
    }

}
