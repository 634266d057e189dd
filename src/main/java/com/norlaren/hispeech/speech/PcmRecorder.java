/*
 * Captures 16 kHz mono 16-bit microphone audio and hands it to an IRecordListener in chunks. A
 * dedicated looper thread, started by the constructor, owns the AudioRecord and handles start,
 * read, stop and prepare-stop messages. Each chunk it reads is copied and posted to a handler on
 * the thread that created the recorder, which calls the listener there. Reading is a
 * self-reposting message, so it repeats until a stop message removes it; on stop the thread keeps
 * reading until the bytes delivered cover the elapsed recording time, then signals the data end.
 * When logEnabled is set, the raw PCM is also written to a timestamped file.
 */
package com.norlaren.hispeech.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.iflytek.mscjar.IPCMRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PcmRecorder implements IPCMRecorder {

    private static final String logTag = "Hispeech_" + PcmRecorder.class.getSimpleName();

    /**
     * Built on the first getPcmRecorder call and returned to every later caller.
     */
    private static PcmRecorder instance = null;
    private static byte[] silence = null;
    IRecordListener listener;
    /**
     * Written by the recording thread once its looper is ready and read by start and stop, which
     * spin until it is non-null; volatile makes that write visible to them.
     */
    private volatile Handler recordHandler;
    /**
     * Created in the constructor without an explicit looper, so it binds to the constructing
     * thread's looper and every listener callback runs on that thread.
     */
    private Handler mainHandler;
    /**
     * Start time and byte count of the current session, reset by openAudio and compared in both
     * stop paths to decide how much audio must still be drained.
     */
    private long recordStartTime = 0;
    private long dataCount = 0;

    public static final int TIME_READ_RECORDDATA = 50;

    /**
     * Codes 0 to 4 go to the recording thread's handler; 5, 6 and 10 go to mainHandler.
     */
    public static final int MSG_RECORDTHREAD_PREPARESTOP = 0;
    public static final int MSG_RECORDTHREAD_START = 1;
    public static final int MSG_RECORDTHREAD_STOP = 2;
    public static final int MSG_RECORDTHREAD_RELEASE = 3;
    public static final int MSG_RECORDTHREAD_READDATA = 4;

    public static final int MSG_MAIN_ONDATA = 5;
    public static final int MSG_MAIN_ONDATAEND = 6;
    public static final int MSG_MAIN_ONERROR = 10;

    /**
     * When true, each START also opens a new PCM log file.
     */
    boolean logEnabled = false;

    private Thread recordThread = new Thread(new Runnable() {
        private byte[] buffer = null;
        private AudioRecord audioRecord = null;

        @Override
        public void run() {
            // Looper.prepare must come before the Handler below is created on this thread; loop
            // then blocks here handling messages.
            Looper.prepare();

            // 3200 bytes is 100 ms of audio at 16000 samples per second and 2 bytes per sample,
            // the most one read can return.
            buffer = new byte[3200];

            recordHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {

                        case MSG_RECORDTHREAD_PREPARESTOP:
                            Log.d(logTag, " MSG_RECORDTHREAD_PREPARESTOP:" + System.currentTimeMillis());
                            prepareStopRecording();
                            break;

                        case MSG_RECORDTHREAD_START:
                            openAudio();
                            if (logEnabled) {
                                openLogFile();
                            }
                            break;

                        case MSG_RECORDTHREAD_STOP:
                            stopRecording();
                            break;

                        // Re-posts itself with no delay, so reads follow back to back; pacing
                        // comes from AudioRecord.read blocking until data is available.
                        case MSG_RECORDTHREAD_READDATA:
                            Log.d(logTag, "MSG_RECORDTHREAD_READDATA");
                            readRecordData(false, 0);
                            recordHandler.sendEmptyMessageDelayed(MSG_RECORDTHREAD_READDATA,
                                    0);
                            break;

                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
            };

            Looper.loop();

            // Reached only after the looper stops.
            audioRecord.release();
            audioRecord = null;
        }

        // Resets the counters, drops pending reads and releases any previous AudioRecord before
        // building a new one, so a repeated START does not leave two devices open.
        private void openAudio() {
            recordStartTime = System.currentTimeMillis();
            dataCount = 0;
            Log.d(logTag, "XiriOpenAudio:" + recordStartTime);
            recordHandler.removeMessages(MSG_RECORDTHREAD_READDATA);

            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;
            }

            int mininumBufferSize = AudioRecord.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // 32000 bytes holds one second of audio; the device minimum is used instead when it is
            // larger.
            int expectBufferSize = 32000;
            if (expectBufferSize < mininumBufferSize) {
                expectBufferSize = mininumBufferSize;
            }
            Log.d(logTag, "AudioRecord-create start");
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, expectBufferSize);
            Log.d(logTag, "AudioRecord-create end");

            // Both failure paths release the device and post MSG_MAIN_ONERROR, so the listener
            // gets onError and no reads are scheduled.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                mainHandler.sendEmptyMessage(MSG_MAIN_ONERROR);
            } else {
                Log.d(logTag, "startRecording start");
                audioRecord.startRecording();
                Log.d(logTag, "startRecording end");
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                    mainHandler.sendEmptyMessage(MSG_MAIN_ONERROR);
                } else {
                    // The first read runs 1 ms later and then keeps re-posting itself.
                    recordHandler.sendEmptyMessageDelayed(MSG_RECORDTHREAD_READDATA,
                            1);
                }
            }
        }

        // With last false it always returns false and just forwards the chunk. With last true it
        // reports completion unless fewer than needCount bytes have been delivered and this read
        // still produced data; e.g. needCount 32000, 28800 already delivered and a 3200-byte read
        // make dataCount 32000, so it returns true. A read of zero or less also ends the drain,
        // and exceptions are swallowed with the current flag returned.
        private boolean readRecordData(boolean last, long needCount) {
            boolean completed = last;
            try {
                if (audioRecord != null) {
                    long readtime = System.currentTimeMillis();
                    Log.d(logTag, "==>_mRecorder.read-Starttime");
                    int count = audioRecord.read(buffer, 0, buffer.length);
                    dataCount += count;
                    Log.d(logTag, "_mRecorder.read count is " + count);
                    Log.d(logTag, "<==_mRecorder.read-Endtime,Time_Engine-read-new-pcm"+(System.currentTimeMillis()-readtime));
                    if (completed) {
                        Log.d(logTag, "_mRecorder.read mDataCount:"+dataCount+",needCount:"+needCount);
                        if (dataCount < needCount) {
                            if (count > 0) {
                                completed = false;
                            }
                        }
                    }
                    if (count > 0) {
                        // Copies the chunk because buffer is reused by the next read while the
                        // main thread is still handling this message.
                        byte[] temp = new byte[count];
                        System.arraycopy(buffer, 0, temp, 0, count);
                        if (logStream != null) {
                            try {
                                logStream.write(temp, 0, temp.length);
                            } catch (IOException e) {
                                Log.w(logTag,
                                        "write log exception:" + e.getMessage());
                            }
                        }
                        Message msg = mainHandler.obtainMessage(MSG_MAIN_ONDATA);
                        msg.obj = temp;
                        mainHandler.sendMessage(msg);
                    }

                } else {
                    Log.d(logTag, "readRecordData null");
                }
            } catch (Exception e) {
            }
            return completed;
        }

        private void sendEmptyData() {
            Message msg = mainHandler.obtainMessage(MSG_MAIN_ONDATA);
            msg.obj = silence;
            mainHandler.sendMessage(msg);
        }

        private void stopRecording() {
            // Elapsed milliseconds times 16 samples per ms times 2 bytes, e.g. 1500 ms gives 48000
            // bytes that must be read before the device stops.
            long needDataCount = (System.currentTimeMillis() - recordStartTime) * 16L * 2L;
            recordHandler.removeMessages(MSG_RECORDTHREAD_READDATA);
            Log.d(logTag, "stopRecording:" + System.currentTimeMillis());
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    Log.d(logTag, "XiriStopAudio stopRecording");

                    // Drains buffered audio so the listener receives everything recorded up to the
                    // stop request before onDataEnd.
                    while (!readRecordData(true, needDataCount)) {
                        ;
                    }
                    sendEmptyData();
                    audioRecord.stop();
                    // Here onDataEnd is posted after the device stops; prepareStopRecording posts
                    // it before stopping.
                    mainHandler.sendEmptyMessage(MSG_MAIN_ONDATAEND);
                }
                // Released even when it was not recording, so the next START always creates a
                // fresh AudioRecord.
                audioRecord.release();
                audioRecord = null;
            }
        }

        // Same drain as stopRecording, but it first waits 5 ms, closes the log file on this thread
        // and posts the data end before stopping the device.
        private void prepareStopRecording() {
            Log.d(logTag, " __preparestopRecording:" + System.currentTimeMillis());
            long needDataCount = (System.currentTimeMillis() - recordStartTime) * 16L * 2L;
            recordHandler.removeMessages(MSG_RECORDTHREAD_READDATA);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e1) {

            }

            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    Log.d(logTag, "==> while (!__readRecordData(true)) starttime="+System.currentTimeMillis());
                    while (!readRecordData(true, needDataCount)) {
                        ;
                    }
                    Log.d(logTag, "<== while (!__readRecordData(true)) endtime="+System.currentTimeMillis());
                    if (logStream != null) {
                        try {
                            logStream.close();
                        } catch (IOException e) {
                        }
                        logStream = null;
                    }
                    sendEmptyData();
                    mainHandler.sendEmptyMessage(MSG_MAIN_ONDATAEND);
                    audioRecord.stop();
                    Log.d("ifly_timestamp", "XiriStopAudio preparestopRecording");
                }
                audioRecord.release();
                audioRecord = null;
            }
        }
    });

    private OutputStream logStream = null;

    /**
     * Must run on a thread with a Looper because mainHandler binds to it; the recording thread
     * starts last so mainHandler already exists when that thread posts to it.
     */
    private PcmRecorder(Context context) {

        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_MAIN_ONDATA:
                        // Null or empty payloads are dropped here, so a message from sendEmptyData
                        // reaches the listener only when it carries bytes.
                        byte[] buf = (byte[]) msg.obj;
                        if (buf != null && buf.length > 0) {
                            listener.onRecordData(buf, buf.length, -1);
                        }
                        break;

                    case MSG_MAIN_ONDATAEND:
                        Log.d(logTag, "MSG_MAIN_ONDATAEND:" + System.currentTimeMillis());
                        listener.onDataEnd();
                        break;

                    case MSG_MAIN_ONERROR:
                        listener.onError("录音设备出现问题，烦请稍候再试一下哦");
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }

            }
        };

        recordThread.start();
    }

    /**
     * Closes any previous log stream, then opens a new file named by the current millisecond time;
     * errors are ignored and leave logStream null, which turns logging off for that session.
     */
    private void openLogFile() {
        if (logStream != null) {
            try {
                logStream.close();
            } catch (Exception e) {
            }
            logStream = null;
        }

        try {
            long time = System.currentTimeMillis();
            File file = new File(
                    "/data/data/com.norlaren.speech.core.vidaa/app_pcmlog/recII-"
                            + time + ".pcm");
            if (!file.exists()) {
                file.createNewFile();
            }
            logStream = new FileOutputStream(file);
        } catch (Exception e) {
        }
    }

    public static PcmRecorder getPcmRecorder(Context context) {
        if (instance == null) {
            instance = new PcmRecorder(context);
        }
        return instance;
    }

    /**
     * Returns true at once; the drain and onDataEnd happen later on the recording thread.
     */
    @Override
    public Boolean preparestop() {
        Log.d(logTag, "PcmRecorder.Preparedtop:" + System.currentTimeMillis());
        recordHandler.sendEmptyMessage(MSG_RECORDTHREAD_PREPARESTOP);
        return true;
    }

    @Override
    public void release() {

    }

    /**
     * The listener is stored before START is queued, so every callback of this session reaches it.
     */
    public void start(IRecordListener listener) {
        this.listener = listener;
        Log.d(logTag, "PcmRecorder.Start:" + System.currentTimeMillis());
        // As in stop: the recording thread may not have built recordHandler yet.
        while (recordHandler == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e1) {

            }
        }
        recordHandler.sendEmptyMessage(MSG_RECORDTHREAD_START);
    }

    @Override
    public void start(IRecordListener listenerP, boolean flag) {

    }

    @Override
    public void stop() {
        // The log stream is closed from the caller's thread before STOP is queued, so the drain
        // run by STOP no longer writes to the file.
        if (logStream != null) {
            try {
                logStream.close();
            } catch (IOException e) {
            }
            logStream = null;
        }

        while (recordHandler == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e1) {

            }
        }
        Log.d(logTag, "PcmRecorder.Stop:" + System.currentTimeMillis());
        recordHandler.sendEmptyMessage(MSG_RECORDTHREAD_STOP);
    }
}
