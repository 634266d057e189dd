/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a single background thread and queues each
 * read into a ZtSpeechRecognizer, reporting progress through that recognizer's listener.
 * startRecord stores the recognizer and listener and submits the one reused AudioRecordThread to a
 * single-thread executor; the static running flag refuses a second start until that run ends. The
 * loop ends on interruptRecord, a read error or 15 s of audio, then releases the AudioRecord and
 * reports ZR_RECORD_STOP. Before each read a RecHandler watchdog is posted that forces a stop if
 * the read has not returned within 6 s.
 */
package com.norlaren.hispeech.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 录音类
 */
public class ZtRecorder {

    private static final String TAG = "Hispeech_" + ZtRecorder.class.getSimpleName();

    private static volatile ZtRecorder instance = null;

    /**
     * True only while audioRecord.read is in progress; the watchdog acts only when it is still
     * set.
     */
    private static volatile boolean reading = false;

    // 录音参数设置
    private static int sampleRate = 16000;
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static int frameMillis = 10;
    /**
     * 16000 * 2 * 10 / 1000 = 320 bytes, i.e. 10 ms of 16-bit mono audio, used as the lower bound
     * for the buffer size.
     */
    private static int frameBytes = sampleRate * 2 * frameMillis / 1000;

    /**
     * 16000 * 2 * 15 = 480000 bytes.
     */
    private static int maxBytes = sampleRate * 2 * 15; // 最大录音时长为15s

    /**
     * Created on the executor thread and nulled there or by the watchdog on the handler's thread,
     * hence volatile.
     */
    private volatile AudioRecord audioRecord = null;

    /**
     * Set by startRecord before submitting and cleared when the run ends, so overlapping starts
     * are refused.
     */
    private static volatile boolean running = false;

    private ExecutorService executor = null;
    /**
     * Used only as a Runnable: the executor calls its run on the executor's own thread, so this
     * Thread is never started itself.
     */
    private AudioRecordThread recordThread = null;

    private ZtSpeechRecognizer recognizer = null;

    private ZtSpeechRecognizer.RecognizerListener listener = null;

    private RecHandler handler = null;

    private int audioSource = MediaRecorder.AudioSource.MIC; // 录音源为麦克风
    private int bufferSize = 0;

    private ZtRecorder() {
        executor = Executors.newSingleThreadExecutor();
        recordThread = new AudioRecordThread();

        // Twice the platform minimum; each read asks for this many bytes.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2;

        // A Handler made with the no-argument constructor binds to the looper of the thread that
        // first calls getInstance.
        handler = new RecHandler(this);
    }

    protected static ZtRecorder getInstance() {
        if (instance == null) {
            synchronized (ZtRecorder.class) {
                if (instance == null) {
                    instance = new ZtRecorder();
                }
            }
        }

        return instance;
    }

    /**
     * Always reports ZR_RECORD_STOP and clears running, even when no AudioRecord exists, so a
     * failed creation still lets startRecord run again; listener must be set.
     */
    private void releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
            Log.d(TAG, "AudioRecord release end!");
        }
        listener.onStatus(ZtSpeechRecognizer.RecognizerListener.ZR_RECORD_STOP);
        running = false;
    }

    protected void startRecord(SpeechConfig config, ZtSpeechRecognizer recognizer, ZtSpeechRecognizer.RecognizerListener listener) {
        if (config.getCodec().equalsIgnoreCase("opu")) {

        }
        // A start while a run is in progress is reported as ZR_ERROR_NOVOICE and not queued.
        if (running) {
            listener.onError(ZtSpeechRecognizer.RecognizerListener.ZR_ERROR_NOVOICE);
        } else {
            this.recognizer = recognizer;
            this.listener = listener;
            // Clearing the stop flag before submitting keeps an earlier interruptRecord from
            // ending the new run.
            recordThread.resetState();
            // Set on the caller's thread before execute, so an immediate second call already sees
            // it.
            running = true;
            executor.execute(recordThread);
        }
    }

    protected void interruptRecord() {
        // Only raises a flag; the loop notices it at its next check, after the current read
        // returns.
        recordThread.interruptNow();
    }

    protected void release() {
        interruptRecord();
        // The loop ends at its next check and releases the AudioRecord while the handler and
        // listener are still set; the executor's thread then ends.
        executor.shutdown();
        try {
            // Waits at most 1 s for the run to finish.
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Drops any pending watchdog message so none fires after the fields below are nulled.
        handler.removeCallbacksAndMessages(null);

        handler = null;
        listener = null;
        recognizer = null;
        recordThread = null;
        executor = null;
        audioRecord = null;
        // Clearing the singleton makes the next getInstance build a new executor, thread and
        // handler.
        instance = null;
    }

    /**
     * One run: create the AudioRecord if needed, start recording and recognition, read until
     * stopped, then release.
     */
    private class AudioRecordThread extends Thread {
        private volatile boolean stopRequested = false; // 外部可能需要中断录音

        public void interruptNow() {
            stopRequested = true;
        }

        public void resetState() {
            stopRequested = false;
        }

        @Override
        public void run() {
            // Created lazily under the class lock, and skipped if a stop was already requested.
            if (audioRecord == null) {
                synchronized (ZtRecorder.class) {
                    if (audioRecord == null && !stopRequested) {
                        // The buffer is at least frameBytes, 320 bytes, even if bufferSize is
                        // smaller.
                        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, Math.max(bufferSize, frameBytes));
                    }
                }
            }

            // Still null here when creation was skipped, so the run ends through
            // releaseAudioRecord.
            if (audioRecord == null) {
                Log.e(TAG, "AudioRecord is null!");
                releaseAudioRecord();
                resetState();
            } else {
                if (stopRequested) {
                    releaseAudioRecord();
                    resetState();
                    Log.d(TAG, "AudioRecord is interrupted!");
                } else {
                    int state = audioRecord.getState();
                    Log.d(TAG, "audioRecord.getState(): " + state);
                    if (state == AudioRecord.STATE_INITIALIZED) {
                        audioRecord.startRecording();
                        Log.d(TAG, "AudioRecordThread start!");
                        // The recognizer starts after recording begins and before the first read.
                        recognizer.startRecognition(listener);

                        byte[] audioData = new byte[bufferSize];
                        int readSize = 0;

                        int recordSize = 0;

                        listener.onStatus(ZtSpeechRecognizer.RecognizerListener.ZR_RECORD_START);

                        // Also ends when the watchdog's releaseAudioRecord nulls audioRecord.
                        while (null != audioRecord) {
                            if (stopRequested) {
                                Log.w(TAG, "AudioRecordThread.interrupted!");
                                break;
                            }

                            // avoid read blocked
                            reading = true;
                            // Removing before re-posting keeps a single timeout pending, timed
                            // from the start of this read.
                            handler.removeMessages(ZtRecorder.RecHandler.WHAT_READ_TIMEOUT);
                            handler.sendEmptyMessageDelayed(ZtRecorder.RecHandler.WHAT_READ_TIMEOUT, 6000);

                            readSize = audioRecord.read(audioData, 0, bufferSize);

                            handler.removeMessages(ZtRecorder.RecHandler.WHAT_READ_TIMEOUT);
                            reading = false;

                            // Only ERROR_INVALID_OPERATION ends the loop; other read results are
                            // counted and queued only when positive.
                            if (AudioRecord.ERROR_INVALID_OPERATION == readSize) {
                                Log.w(TAG, "AudioRecord.ERROR_INVALID_OPERATION, break while!");
                                break;
                            }
                            // Each full read adds bufferSize bytes; once the total reaches 480000
                            // the loop ends, and the read that crossed the limit is not queued.
                            recordSize += readSize;
                            if (recordSize >= maxBytes) { // 录音15s超时，跳出循环
                                Log.w(TAG, "Record lasts 15s timeout, break while!");
                                break;
                            }
                            if (readSize > 0) {
                                recognizer.queueAudio(audioData, readSize);
                            }
                        }

                        // Normal exit path: release, report ZR_RECORD_STOP and clear the stop flag
                        // for the next run.
                        releaseAudioRecord();
                        resetState();
                        Log.i(TAG, "AudioRecordThread end!");
                    } else {
                        Log.e(TAG, "录音设备初始化失败");
                        audioRecord.release();
                        audioRecord = null;
                        // An initialization failure reports ZR_ERROR_NOVOICE and clears running
                        // directly, without ZR_RECORD_STOP.
                        listener.onError(ZtSpeechRecognizer.RecognizerListener.ZR_ERROR_NOVOICE);
                        running = false;
                    }
                }
            }
        }
    }

    /**
     * Holds the recorder only weakly, so the handler does not keep it reachable.
     */
    private static class RecHandler extends Handler {

        WeakReference<ZtRecorder> recorderRef = null;

        public static final int WHAT_READ_TIMEOUT = 4001;

        RecHandler(ZtRecorder recorder) {
            recorderRef = new WeakReference<ZtRecorder>(recorder);
        }

        @Override
        public void handleMessage(Message msg) {
            ZtRecorder recorder = recorderRef.get();

            switch (msg.what) {
                case RecHandler.WHAT_READ_TIMEOUT:
                    // The timeout message is removed after every read, so it is only handled while
                    // a read has gone 6 s without returning.
                    if (reading) {
                        recorder.listener.onError(ZtSpeechRecognizer.RecognizerListener.ZR_ERROR_NOVOICE);
                        recorder.releaseAudioRecord();
                        Log.d(TAG, "Force recorder to stop!");
                    }
                    break;
            }

        }
    }

}
