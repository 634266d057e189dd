/*
 * Streams microphone PCM to a speech-recognition HTTP service and reports the recognized text.
 * Callers push chunks through queueAudio. A Handler on the creating thread moves each chunk into
 * 640-byte frames, either encoded with ZtCodec2 or kept raw, and adds them to encodedQueue. A
 * pooled AudioPostThread drains that queue in POST requests every 36 frames until stop or cancel.
 * It then sends one final request whose response body is the result. The two threads share the two
 * queues and the volatile flags, and applyConfig must run before startRecognition when frames are
 * to be encoded.
 */
package com.norlaren.hispeech.speech;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ztspeech.ztcodec.ZtCodec2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HiSpeech语音识别
 */

public class ZtSpeechRecognizer {

    private static final String logTag = "Hispeech_" + ZtSpeechRecognizer.class.getSimpleName();

    /**
     * Directory for the saved frame log when the mic type is "galamic"; it is resolved once, when
     * the class loads.
     */
    private static final String speechDir = Environment.getExternalStorageDirectory().getPath() + "/speech";

    // 编解码器
    private ZtCodec2 codec = null;
    /**
     * Zero means no encoder exists; applyConfig creates one, and releaseEncoder destroys it and
     * resets this to zero so a later applyConfig can create a fresh one.
     */
    private long encoderHandle = 0;

    /**
     * Frames ready to upload, filled on the handler thread and drained by sendRequest on the post
     * thread, so it must stay a concurrent queue.
     */
    private ConcurrentLinkedQueue<byte[]> encodedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Set by stopRecognition or cancelRecognition. The post loop and the handler read it from
     * other threads, which is why it is volatile.
     */
    private volatile boolean stopped = false;

    /**
     * These query values are sent in every request URL and keep these defaults until applyConfig
     * replaces them.
     */
    private String codecType = "opu";
    private String language = "chen";
    private String deviceId = "";
    private String micType = "galamic";
    private String resultMode = "0";
    /**
     * When true, incoming bytes are queued as 640-byte frames without passing through the encoder.
     */
    private boolean audioOpus = false;
    /**
     * Empty until the first successful response supplies a cookie; AudioPostThread clears it at
     * the start of each session.
     */
    private String sessionCookie = "";
    private int connectTimeout = 3000;
    private int readTimeout = 3000;
    /**
     * Cleared by cancelRecognition so the final response is read but not passed to onResult.
     */
    private volatile boolean resultEnabled = true;

    /**
     * Counts frames since the last upload trigger; postRequested is raised when it passes 35 and
     * is consumed by the post loop.
     */
    private int frameCount = 0;
    private volatile boolean postRequested = true;

    private FileOutputStream recordStream = null;
    private boolean recordEnabled = false;

    private ConcurrentLinkedQueue<byte[]> pcmQueue = new ConcurrentLinkedQueue<>();

    /**
     * Holds one frame of 320 16-bit samples; framePos keeps a partial frame across chunks, so
     * chunk sizes need not be multiples of 640.
     */
    private byte[] frameBuffer = new byte[640];
    private int framePos = 0;

    /**
     * Two worker threads; each startRecognition submits one AudioPostThread, which runs until the
     * session stops.
     */
    private ExecutorService executor = null;
    private ZtSpeechHandler handler = null;

    private RecognizerListener listener = null;

    /**
     * 状态回调接口
     */
    protected interface RecognizerListener {
        /**
         * Status codes passed to onStatus; a failed request reports ZR_ERROR_NETWORK through
         * onStatus, not onError.
         */
        int ZR_RECORD_START = 100;
        int ZR_RECORD_STOP = 101;
        int ZR_STOP = 102;
        int ZR_ERROR_NOVOICE = 103;
        int ZR_ERROR_NETWORK = 104;

        /**
         * 录音状态改变
         *
         * @param state 录音状态：开始，停止
         */
        void onStatus(int state);

        /**
         * 录音音量变化
         *
         * @param volume 音量
         * @param data 原始数据
         */
        void onVolume(int volume, byte[] data);

        /**
         * 识别结果
         *
         * @param text 识别文本
         */
        void onResult(String text);

        /**
         * 识别错误信息
         *
         * @param errno 错误代码
         */
        void onError(int errno);
    }

    /**
     * Bound to the Looper of the thread that builds the recognizer, so all framing and encoding
     * run there. It holds the recognizer weakly.
     */
    private static class ZtSpeechHandler extends Handler {

        WeakReference<ZtSpeechRecognizer> recognizerRef;

        ZtSpeechHandler(ZtSpeechRecognizer recognizer) {
            recognizerRef = new WeakReference<>(recognizer);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each 1100 message from queueAudio accounts for one pcmQueue chunk; audioOpus picks
            // raw framing or encoding.
            switch (msg.what) {
                case 1100:
                    // Once stopped, remaining messages are ignored and their chunks stay in
                    // pcmQueue until startRecognition clears it.
                    if (!recognizerRef.get().stopped) {
                        if (recognizerRef.get().audioOpus) {
                            recognizerRef.get().queueRawAudio(recognizerRef.get().pcmQueue.poll());
                        } else {
                            recognizerRef.get().processAudio(recognizerRef.get().pcmQueue.poll());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The no-argument Handler constructor needs a Looper on the calling thread, so the recognizer
     * must be built on such a thread.
     */
    protected ZtSpeechRecognizer() {
        handler = new ZtSpeechHandler(this);
        executor = Executors.newFixedThreadPool(2);
        codec = new ZtCodec2();
    }

    /**
     * Volume is the peak absolute sample divided by 400, capped at 10 and truncated; a value from
     * 0.5 up to 1 is raised to 1. Peak 200 gives 0.5, which becomes 1. Peak 1000 gives 2.5, which
     * becomes 2. Peak 6000 gives 15, which becomes 10. Peak 150 gives 0.375, which becomes 0.
     */
    private int calcVolume(short[] shorts) {
        float maxV = 0.0f;
        for (int i = 0; i < shorts.length; i++) {
            if (maxV < Math.abs(shorts[i])) {
                maxV = Math.abs(shorts[i]);
            }
        }
        float volume = maxV / 400.0f;
        if (volume > 10.0f) {
            volume = 10.0f;
        } else if (0.5f <= volume && volume < 1.0f) {
            volume = 1.0f;
        }
        return (int) volume;
    }

    /**
     * Uploads every frame queued so far in one POST. isLast adds z=1 and makes the response body
     * the recognition result; otherwise the body is read only to close the stream.
     */
    private void sendRequest(boolean isLast) {
        String urlStr = "";
        try {
            urlStr = String.format("%s&sc=%s&i=%s&deviceid=%s&mictype=%s&csr=%s&cs=97531&m=i",
                    "http://speech.example:87/speechtrans/servlet?&t=s2hn", codecType, language,
                    deviceId, micType, resultMode);
            if (isLast) {
                urlStr += "&z=1";
            }
            URL asrUrl = new URL(urlStr);
            Log.d(logTag, "asrUrl： " + asrUrl);
            HttpURLConnection conn = (HttpURLConnection) asrUrl.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setUseCaches(false);
            if (sessionCookie.length() > 0) {
                conn.setRequestProperty("Cookie", sessionCookie);
            }
            OutputStream outStream = conn.getOutputStream();
            // The body is a sequence of records: one byte holding the low 8 bits of the frame
            // length, then the frame bytes. Each frame also goes to saveRecord in the same form.
            while (!encodedQueue.isEmpty()) {
                byte[] item = encodedQueue.poll();
                outStream.write((byte) item.length);
                outStream.write(item, 0, item.length);
                saveRecord(item);
            }
            outStream.flush();
            // The cookie is looked for only while none is held, so later requests reuse the first
            // accepted value.
            if (sessionCookie.length() == 0) {
                int resCode = conn.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    String header = conn.getHeaderField("set-cookie");
                    if (header != null) {
                        int end = header.indexOf(";");
                        String cookieVal = end < 0 ? header : header.substring(0, end);
                        // A cookie is kept only if its value before the first ';' is longer than
                        // 10 characters; otherwise the next request tries again.
                        if (cookieVal.length() > 10) {
                            sessionCookie = cookieVal;
                        }
                    }
                    Log.d(logTag, "mSessionCookie: " + sessionCookie);
                }
            }
            InputStream inputStream = conn.getInputStream();
            if (isLast) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                    String line;
                    String result = "";
                    boolean sep = false;
                    // Response lines are joined with '\n' and no trailing newline, so "a", "b"
                    // becomes "a\nb".
                    while ((line = reader.readLine()) != null) {
                        if (!sep) {
                            sep = true;
                        } else {
                            result += "\n";
                        }
                        result += line;
                    }
                    // An empty body leaves sep false, so onResult is not called at all.
                    if (sep && resultEnabled) {
                        listener.onResult(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } else {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onStatus(RecognizerListener.ZR_ERROR_NETWORK);
        }
    }

    /**
     * Appends a frame to a local log file when recordEnabled is set; the file is opened on first
     * use and stays open until closeRecordStream.
     */
    private void saveRecord(byte[] data) {
        if (!recordEnabled) {
            return;
        }
        String dir;
        // The "galamic" mic type writes under external storage, and any other type writes under
        // /data/speech.
        if (micType.equalsIgnoreCase("galamic")) {
            dir = speechDir;
        } else {
            dir = "/data/speech";
        }
        if (recordStream == null) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
            File wav = new File(dir + "/2opu.opu");
            try {
                wav.createNewFile();
                // A new FileOutputStream truncates any existing file of this name, so each
                // recording session overwrites the previous log.
                recordStream = new FileOutputStream(wav);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (recordStream != null) {
            try {
                recordStream.write((byte) data.length);
                recordStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads little-endian 16-bit samples. For example, bytes 0x34, 0x12 give 0x1234. It stops when
     * fewer than two bytes remain in count or in the array, and an odd trailing byte is dropped.
     */
    private short[] bytesToShorts(byte[] in, int offset, int count) {
        short[] s = new short[count / 2];
        int index = 0;
        while (offset + 1 < in.length && count > 1) {
            int l = (in[offset] & 0xFF);
            l |= ((in[offset + 1] & 0xFF) << 8);
            offset += 2;
            count -= 2;
            s[index] = (short) l;
            ++index;
        }

        return s;
    }

    /**
     * Frames raw bytes without encoding; every full 640-byte frame gets a volume report and is
     * queued as a copy.
     */
    private void queueRawAudio(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; ++i) {
            frameBuffer[framePos] = data[i];
            ++framePos;
            if (framePos >= 640) {
                framePos = 0;
                short[] samples = bytesToShorts(frameBuffer, 0, 640);
                // The volume comes from the completed frame, but the whole incoming chunk is what
                // gets passed as the data.
                listener.onVolume(calcVolume(samples), data);
                // 复制一份，避免后续帧覆盖已入队的数据
                encodedQueue.add(frameBuffer.clone());
                ++frameCount;
                // The counter passes 35 on the 36th frame, so an upload is requested once every 36
                // frames and the count restarts at zero.
                if (frameCount > 35) {
                    postRequested = true;
                    frameCount = 0;
                }
            }
        }
    }

    /**
     * Encodes one 320-sample frame with the current encoder handle into a 256-byte scratch buffer
     * and queues a copy trimmed to the length the codec returned.
     */
    private byte[] encodeFrame(short[] samples) {
        byte[] encoded = new byte[256];
        int len = codec.encode(encoderHandle, samples, 0, encoded);
        byte[] with_no_padding = new byte[len];
        System.arraycopy(encoded, 0, with_no_padding, 0, len);
        encodedQueue.add(with_no_padding);
        return with_no_padding;
    }

    /**
     * Same framing as queueRawAudio, except each full frame is encoded before queuing, so
     * encoderHandle must already exist.
     */
    private void processAudio(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; ++i) {
            frameBuffer[framePos] = data[i];
            ++framePos;
            if (framePos >= 640) {
                framePos = 0;
                short[] samples = bytesToShorts(frameBuffer, 0, 640);
                listener.onVolume(calcVolume(samples), data);
                encodeFrame(samples);
                ++frameCount;
                if (frameCount > 35) {
                    postRequested = true;
                    frameCount = 0;
                }
            }
        }
    }

    /**
     * Flushes and closes the frame log and clears the stream so the next session reopens the file.
     */
    private void closeRecordStream() {
        if (recordEnabled) {
            if (recordStream != null) {
                try {
                    recordStream.flush();
                    recordStream.close();
                    recordStream = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(logTag, "outStreamRecord is NULL!");
            }
        }
    }

    /**
     * Ends the session but keeps results enabled, so the final request's text reaches onResult.
     */
    protected void stopRecognition() {
        Log.i(logTag, "stop");
        stopped = true;
        resultEnabled = true;
    }

    /**
     * Copies request parameters from the config. An encoder is created only for encoding mode and
     * only if none exists, so repeated calls reuse one handle.
     */
    protected void applyConfig(SpeechConfig config) {
        codecType = config.getCodec();
        language = config.getLanguage();
        deviceId = config.getDeviceId();
        micType = config.getMicType();
        resultMode = config.getResultMod();
        audioOpus = config.isAudioOpus();
        if (!audioOpus && encoderHandle == 0) {
            encoderHandle = codec.createEncoder();
        }
    }

    /**
     * Copies the first len bytes so later reuse of the caller's buffer cannot alter the queued
     * chunk, then wakes the handler.
     */
    protected void queueAudio(byte[] data, int len) {
        byte[] pcm = new byte[len];
        System.arraycopy(data, 0, pcm, 0, len);
        pcmQueue.add(pcm);
        handler.sendEmptyMessage(1100);
    }

    /**
     * Resets the stop flag and both queues before launching the upload loop; resultEnabled is left
     * as the last stop or cancel set it.
     */
    protected boolean startRecognition(RecognizerListener listener) {
        if (listener == null) {
            throw new NullPointerException("ZtSpeechListener is null!");
        }
        this.listener = listener;
        stopped = false;
        pcmQueue.clear();
        encodedQueue.clear();
        executor.execute(new AudioPostThread());
        return true;
    }

    /**
     * Ends the session with results disabled; the final request is still sent, but its text is
     * dropped.
     */
    protected void cancelRecognition() {
        Log.i(logTag, "cancel");
        stopped = true;
        resultEnabled = false;
    }

    /**
     * Called at the end of every AudioPostThread run, so encoding mode needs applyConfig again
     * before the next session.
     */
    protected void releaseEncoder() {
        if (encoderHandle != 0) {
            Log.d(logTag, "releaseEncoder");
            codec.destroyEncoder(encoderHandle);
            encoderHandle = 0;
        }
    }

    /**
     * Submitted to the executor as a Runnable, so it runs on a pool thread rather than as its own
     * thread.
     */
    private class AudioPostThread extends Thread {
        @Override
        public void run() {
            Log.i(logTag, "AudioPostThread start!");
            // Setting the flag here makes the first request go out at once, before any 36-frame
            // trigger.
            postRequested = true;
            sessionCookie = "";
            // The loop re-checks the flags continuously, with no wait between checks, until
            // stopped is set.
            while (!stopped) {
                if (postRequested) {
                    postRequested = false;
                    sendRequest(false);
                }
            }
            Log.d(logTag, "AudioPostThread break!");
            // The final request sends whatever frames remain, and only then are ZR_STOP, log
            // closing and encoder release done, in that order.
            sendRequest(true);
            listener.onStatus(RecognizerListener.ZR_STOP);
            closeRecordStream();
            releaseEncoder();
            Log.i(logTag, "AudioPostThread end!");
        }
    }
}
