/*
 * Wraps the iFlytek cloud recognizer as a lazily built singleton that callers drive through start,
 * stop, cancel and uninit calls. The constructor registers the app id and creates the recognizer
 * with fixed cloud, JSON, Chinese and punctuation settings. The accent, endpoint and timeout
 * setters only store values, and startListening sends them to the recognizer at the start of each
 * session. Audio comes either from the microphone through startListening or is pushed through
 * writeAudio, and each switches the audio-source and endpoint-detection parameters for its own
 * mode. parseIatResult turns one JSON result into plain text, and after uninit the next
 * getInstance builds a new object.
 */
package com.norlaren.hispeech.speech;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 科大讯飞 语音识别 封装类
 */
public class IFlyTekRecognizer {

    private static final String logTag = "Hispeech_" + IFlyTekRecognizer.class.getSimpleName();

    /**
     * volatile so that the double-checked lock in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile IFlyTekRecognizer instance = null;

    private Context context = null;
    private SpeechRecognizer recognizer = null;
    /**
     * Session settings kept here and sent to the recognizer only by startListening; the vad values
     * are milliseconds and timeout is kept as a string because setParameter takes string values.
     */
    private String accent = "mandarin";
    private int vadBos = 15000;
    private int vadEos = 15000;
    private String timeout = "5000";

    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(logTag, "SpeechRecognizer init() code = " + code);
            // Any nonzero init code discards the recognizer, so stopListening, startListening and
            // cancelListening then throw NullPointerException instead of calling into a failed
            // engine.
            if (code != 0) {
                Log.e(logTag, "识别引擎初始化失败，错误码：" + code);
                recognizer = null;
            }
        }
    };

    private IFlyTekRecognizer(Context context) {
        Log.d(logTag, "IFlyTekRecognizer -- context: " + context);
        this.context = context;

        //1.创建SpeechUtility对象，初始化服务appid
        SpeechUtility.createUtility(this.context, "appid=" + "YOUR_APP_ID");

        //2.创建 SpeechRecognizer 对象，第二个参数: 本地识别时传 InitListener
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createRecognizer(this.context, initListener);

            //3.设置参数
            //清空参数
            recognizer.setParameter("params", null);
            //设置识别引擎:云端
            recognizer.setParameter("engine_type", "cloud");
            //设置返回结果格式
            recognizer.setParameter("result_type", "json");
            //设置语言
            recognizer.setParameter("language", "zh_cn");
            //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
            recognizer.setParameter("asr_ptt", "1");
            // 应用领域
            recognizer.setParameter("domain", "tv");
        }
    }

    /**
     * Only the first call's context is used; later calls return the existing instance until uninit
     * clears it.
     */
    protected static IFlyTekRecognizer getInstance(Context context) {
        if (instance == null) {
            synchronized (IFlyTekRecognizer.class) {
                if (instance == null) {
                    instance = new IFlyTekRecognizer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Joins the first candidate word of each "ws" entry, e.g.
     * {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]} gives "你好". Any parse error is printed and
     * the text built so far is returned, so malformed input yields a partial or empty string
     * rather than an exception.
     */
    public static String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    protected void stopListening() {
        Log.d(logTag, "stopListening");
        if (recognizer != null) {
            recognizer.stopListening();
        } else {
            Log.e(logTag, "SpeechRecognizer is null!");
            throw new NullPointerException("SpeechRecognizer is null!");
        }
    }

    /**
     * Takes effect only at the next startListening, not on a session already running.
     */
    protected void setTimeout(int timeout) {
        this.timeout = String.valueOf(timeout);
    }

    protected void setVadTimeouts(int vadBos, int vadEos) {
        this.vadBos = vadBos;
        this.vadEos = vadEos;
    }

    protected void startListening(RecognizerListener listener) {
        Log.d(logTag, "startListening");
        if (recognizer != null) {
            //设置口音
            recognizer.setParameter("accent", accent);
            //普通话使用 tv 领域，其他口音使用 iat 领域
            if (TextUtils.equals("mandarin", accent)) {
                recognizer.setParameter("domain", "tv");
            } else {
                recognizer.setParameter("domain", "iat");
            }

            // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
            recognizer.setParameter("vad_bos", String.valueOf(vadBos));
            // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
            recognizer.setParameter("vad_eos", String.valueOf(vadEos));
            // 设置超时时间
            recognizer.setParameter("timeout", timeout);
            // A microphone session with endpoint detection, whatever writeAudio set before.
            recognizer.setParameter("vad_enable", "1");
            recognizer.setParameter("audio_source", "1");

            //开始识别
            int ret = recognizer.startListening(listener);

            // A nonzero start code is only logged; no exception reaches the caller.
            if (ret != 0) {
                Log.e(logTag, "识别失败,错误码：" + ret);
            }
        } else {
            Log.e(logTag, "SpeechRecognizer is null!");
            throw new NullPointerException("SpeechRecognizer is null!");
        }
    }

    protected void setAccent(String accent) {
        this.accent = accent;
    }

    protected void writeAudio(byte[] PCMaudio, final int offset, final int length, RecognizerListener listener) {
        // Pushing audio turns off endpoint detection and selects an external audio source (-1).
        // startListening sets both back for the next microphone session.
        recognizer.setParameter("vad_enable", "0");
        recognizer.setParameter("audio_source", "-1");
        // Starts a session only when none is running, so consecutive chunks feed one session; the
        // start result is just logged.
        if (!recognizer.isListening()) {
            Log.d(logTag, "startListening: " + recognizer.startListening(listener));
        }

        int ret = recognizer.writeAudio(PCMaudio, offset, length);
        // A failed write is only logged, and the session stays open for the next chunk.
        if (ret != 0) {
            Log.e(logTag, "writeAudio error: " + ret);
        }
    }

    /**
     * Same null rule as stopListening, but calls cancel on the recognizer instead of
     * stopListening.
     */
    protected void cancelListening() {
        Log.d(logTag, "stopListening");
        if (recognizer != null ) {
            recognizer.cancel();
        } else {
            Log.e(logTag, "SpeechRecognizer is null!");
            throw new NullPointerException("SpeechRecognizer is null!");
        }
    }

    /**
     * Cancels any session before destroying the recognizer, and clears the singleton so a later
     * getInstance recreates SpeechUtility and the recognizer.
     */
    protected void uninit() {
        Log.d(logTag, "uninit");
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        context = null;
        instance = null;
    }
}
