/*
 * Runs the host side of a remote-control link that talks framed binary packets over a Unix socket
 * connection, with no dongle in between. init opens the connection, whose receive callback feeds
 * onRecvRemoteData; that method gathers bytes, finds each frame by its 4-byte signature and hands
 * it to runCommand. runCommand treats device-status, voice-data and key-event reports as
 * unsolicited events, and treats every other command number as a reply to a request. Public
 * operations build a request with packBleCommandBytes and block in
 * transferDataCommandToDeviceAndWaitFeedback until the reply with the same token arrives or the
 * timeout passes. Device status, voice recording state and the pending-reply table are shared
 * between the caller threads and the receive path.
 */
package com.iflytek.xiri.dongle;

import android.os.Bundle;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Remote(non Dongle) manager: recv remote control biz base on bluetooth unix socket server
 * Remote ble plug or unplug event: recv device status 0x80
 **/
public class VendorRemoteBle extends DeviceBase {
    /*
     * Debug Tag
     */
    private static final String TAG = "VendorRemoteBle";

    /*
     * Ble connection server address
     */
    private static final String SERVER_ADDR = "/tmp/iflytek_ble_8431060cd56c47228782aa2e772a31b2";


    /*
	 * Ble command head define
	 *  0 - 3  : signature "0xF2 0xE0 0xD1 0xC5"
	 *  4 - 5  : version "0x00 0x00"
	 *  6 - 7  : src type "0x00 0x00" 
	 *  8 - 11 : call id
	 *  12 - 13: bytes len
	 *  14 - l1: service data, l1 = (14 + bytes_len)
	 */
    private static final byte[] BLE_SIGNATURE = new byte[]{(byte) 0xF2, (byte) 0xE0, (byte) 0xD1, (byte) 0xC5};
    /**
     * Fixed header size; the little-endian length at bytes 12-13 counts only what follows these 14
     * bytes.
     */
    private static final int BLE_PACKET_HEADER_LEN = 14;

    /**
     * Reply wait in milliseconds for ordinary requests.
     */
    private static final int DEFAULT_COMMAND_TIMEOUT = 3000;
    /**
     * IR learning waits ten times longer, since the reply comes only once the remote has captured
     * a code.
     */
    private static final int DEFAULT_LEARN_IR_CODE_TIMEOUT = 30000;

	/*
	 * Ble Cmd Def
	 */
    private static final int BLE_CMD_HEADER_LEN = 4;

    // Device status
    private static final int BLE_CMD_DEVICE_STATUS = 0;
    /**
     * Values of the status field in a 0x80 report; any other value is stored but matches no case
     * in onDeviceStatusChange.
     */
    private static final int DEVICE_STATUS_CLOSE = 0;
    private static final int DEVICE_STATUS_OPEN_SLEEP = 1;
    private static final int DEVICE_STATUS_OPEN_AWAKE = 2;

    // Voice
    private static final int BLE_CMD_START_VOICE_RECORD = 1;
    private static final int BLE_CMD_STOP_VOICE_RECORD = 2;
    /**
     * Low nibble of the first voice payload byte; type 0 ends recording, and types 1 and 2 are
     * both handled as data.
     */
    private static final int VOICE_PACK_TYPE_STOP = 0;
    private static final int VOICE_PACK_TYPE_NORMAL = 1;
    private static final int VOICE_PACK_TYPE_NEED_ACK = 2; //ingore

    // IR
    private static final int BLE_CMD_SEND_IR = 5;
    private static final int BLE_CMD_SAVE_IR = 6;
    private static final int BLE_CMD_READ_IR = 7;
    private static final int BLE_CMD_DELETE_IR = 8;
    private static final int BLE_CMD_READ_IR_INFO = 9;

    private static final int BLE_CMD_START_LEARN_IR = 10;
    private static final int BLE_CMD_STOP_LEARN_IR = 11;

    // UUID
    private static final int BLE_CMD_SAVE_UUID = 16;
    private static final int BLE_CMD_READ_UUID = 17;
    private static final int BLE_CMD_READ_MARKET_INFO = 18;

    // key define
    private static final int BLE_CMD_SET_ISP_KEY = 21;
    private static final int BLE_CMD_REMOVE_ISP_KEY = 22;
    private static final int BLE_CMD_CHANGE_HID_KEY_CODE = 23;
    private static final int BLE_CMD_QUERY_HID_KEY_CODE = 24;
    private static final int BLE_CMD_RESTORE_HID_KEY_CODE = 25;
    private static final int BLE_CMD_RESTORE_ALL_HID_KEYS = 26;

    // Feedback command name
    private static final String FEEDBACK_CMDNO = "cmd_no";
    private static final String RET_CODE = "ret_code";
    private static final String RET_BYTES = "ret_bytes";

    /*
     * Ble Cmd Report
     */
    private static final int BLE_CMD_REPORT_DEVICE_STATUS = 0x80;
    private static final int BLE_CMD_REPORT_VOICE_DATA = 0x81;
    private static final int BLE_CMD_REPORT_ISP_KEY_EVENT = 0x82;


    /*
     * Class inner define
     */
    private static final int BMH_CHARSET_SIZE = 256;


    /*
     * Vendor Remote Event Handler
     */
    public static interface VendorRemoteBleEvent {
        public void onRemoteDeviceConnectionChange(boolean bRCConnected);
    }

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static VendorRemoteBle instance = null;

    /**
     * Creates the instance lazily; once it exists, every call returns the same object.
     */
    public static VendorRemoteBle getInstance() {
        if (instance == null)
            instance = new VendorRemoteBle();
        return instance;
    }

    /**
     * Device ID passed to openDevice when a status report says the remote is open; set by init.
     */
    private int mAssignedDeviceID = -1;

    /**
     * Callbacks raised when this class opens or closes the device after status reports or a lost
     * connection.
     */
    public static interface DeviceOpenCloseEvent {
        public void onDeviceOpen();

        public void onDeviceClose();
    }

    private DeviceOpenCloseEvent mDeviceOpenCloseEvent = null;
    private DeviceBase.DeviceIspEvent mDeviceIspEventCallBack = null;

    /**
     * Null until init and again after uninit; sendDataToDevice_impl reports failure while it is
     * null.
     */
    private BaseConnectionUnix mConnection = null;

    /**
     * Last status value reported by the remote; getRCStatus reads it.
     */
    private int mDeviceStatus = 0;

    /**
     * Reassembly buffer for bytes from the connection; mRecvBuferLen counts its valid bytes
     * starting at index 0.
     */
    private byte[] mRecvBuffer = new byte[0x1000];
    private int mRecvBuferLen = 0;

    /**
     * Number of requests waiting for a reply; isWorking reports true while it is above zero.
     */
    private int mWorkCount = 0;


    /**
     * 256-byte in-memory store behind readFromDongle and writeToDongle, split into 8 sections of
     * 32 bytes.
     */
    private byte[] m_sudoDongleSection = new byte[BMH_CHARSET_SIZE];

    /**
     * Counter that gives each request a call ID; replies echo it in header bytes 8-11.
     */
    private int mFeedbackToken = 0;
    /**
     * Maps a call ID to the Bundle its sender waits on; runCommand fills that Bundle in and wakes
     * the sender.
     */
    private SparseArray<Bundle> mFeedbackWaitList = new SparseArray<Bundle>();

    /**
     * Boyer-Moore-Horspool shift table for the signature, indexed by byte value and built in the
     * constructor.
     */
    private int[] skip = new int[BMH_CHARSET_SIZE];

    /**
     * Builds the Horspool shift table. Every byte starts with a shift of 4, the signature length.
     */
    private VendorRemoteBle() {
        int BLE_SIGNATURE_LEN = BLE_SIGNATURE.length;
        for (int i = 0; i < BMH_CHARSET_SIZE; i++) {
            skip[i] = BLE_SIGNATURE_LEN;
        }

        // The last signature byte is left out, so 0xC5 keeps a shift of 4. The loop gives 0xF2 a
        // shift of 3, 0xE0 a shift of 2 and 0xD1 a shift of 1.
        BLE_SIGNATURE_LEN--;
        for (int i = 0; i < BLE_SIGNATURE_LEN; i++) {
            skip[BLE_SIGNATURE[i] & 0xFF] = BLE_SIGNATURE_LEN - i;
        }

        for (int i = 0; i < m_sudoDongleSection.length; i++) {
            m_sudoDongleSection[i] = 0;
        }
    }

    /**
     * Returns the index of the first signature in the buffer, or -1 if there is none.
     */
    private int locateOnePacketCommand(byte[] bytesArray, int bytesLen) {
        return BMHSearch_BleSignature(bytesArray, bytesLen, 0);
    }

    /**
     * Builds a request frame: the signature, version 0, source type 0, the call ID, a length, a
     * 2-byte device ID of 0, the 2-byte command number, then the payload. All multi-byte fields
     * are little-endian. Returns null if the stream throws.
     */
    private byte[] packBleCommandBytes(int cmdNo, int feedbackToken, byte[] bytes, int bytesLen) {
        byte[] packetBytes = null;

        // A null array or a negative length sends an empty payload, so bytes is never read in that
        // case.
        if (bytes == null || bytesLen < 0)
            bytesLen = 0;

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outStream);

            dataStream.write(BLE_SIGNATURE);
            dataStream.writeShort(0);
            dataStream.writeShort(0);
            // DataOutputStream writes big-endian, so the value is byte-reversed to put it on the
            // wire little-endian; runOnePacketCommand decodes it the same way.
            dataStream.writeInt(Integer.reverseBytes(feedbackToken));
            // The length covers the 4-byte device/command header plus the payload. For example, a
            // 16-byte UUID gives 20, written as 0x14 0x00.
            dataStream.writeShort(Short.reverseBytes((short) (BLE_CMD_HEADER_LEN + bytesLen)));

            dataStream.writeShort(Short.reverseBytes((short) 0));
            dataStream.writeShort(Short.reverseBytes((short) cmdNo));

            if (bytesLen > 0)
                dataStream.write(bytes, 0, bytesLen);

            dataStream.close();

            outStream.flush();
            packetBytes = outStream.toByteArray();
            outStream.close();
        } catch (IOException e) {
            MyLog.say_e(TAG, "pack ble comand bytes exception, " + e.getMessage());
        }

        return packetBytes;
    }

    /**
     * Returns the next call ID. It is only called from the synchronized transfer method, so two
     * requests never draw the same value at once.
     */
    private int getFeedbackTokenNumber() {
        return mFeedbackToken++;
    }

    /**
     * Registers the Bundle a sender will wait on; the list lock keeps the receive thread's lookups
     * consistent.
     */
    private void addFeedbackLockToList(int feedbackToken, Bundle feedbackLock) {
        synchronized (mFeedbackWaitList) {
            mFeedbackWaitList.put(feedbackToken, feedbackLock);
        }
    }

    /**
     * Drops the waiter for a call ID, so a later reply with that ID is logged as not waiting.
     */
    private void removeFeedbackLockFromList(int feedbackToken) {
        synchronized (mFeedbackWaitList) {
            mFeedbackWaitList.remove(feedbackToken);
        }
    }

    /**
     * Returns the waiting Bundle for a call ID, or null if no sender is waiting.
     */
    private Bundle getFeedbackLockFromList(int feedbackToken) {
        synchronized (mFeedbackWaitList) {
            return mFeedbackWaitList.get(feedbackToken);
        }
    }

    /**
     * Horspool search for the signature from offset up to data_len. It compares backwards from i,
     * the position of the last signature byte. On a mismatch it jumps by the shift of the byte at
     * i; on a full match it returns the start index k + 1. For example, with 00 F2 E0 D1 C5: i=3
     * holds D1, a mismatch, so i moves by 1 to 4, all four bytes match, and 1 is returned.
     */
    private int BMHSearch_BleSignature(byte[] bytesArray, int data_len, int offset) {
        int sig_len = BLE_SIGNATURE.length;
        int sig_last = sig_len - 1;
        int i = offset + sig_last;

        while (i < data_len) {
            int j = sig_last;
            int k = i;

            while (j >= 0 && bytesArray[k] == BLE_SIGNATURE[j]) {
                j--;
                k--;
            }

            if (j >= 0)
                i += skip[bytesArray[i] & 0xFF];
            else
                return k + 1;
        }

        return -1;
    }

    /**
     * Decodes one frame that starts at index 0. Returns the number of bytes it used, or -1 when
     * fewer than 14 header bytes, or fewer payload bytes than declared, are present yet.
     */
    private int runOnePacketCommand(byte[] recvChunk, int recvChunkLen) {
        int totalReadBytes = -1;

        if (recvChunkLen >= BLE_PACKET_HEADER_LEN) {
            // Payload length, little-endian from bytes 12-13. For example, 0x18 0x00 means 24
            // payload bytes.
            int packLen = ((recvChunk[12] & 0xFF) | ((recvChunk[13] & 0xFF) << 8));
            // An incomplete frame is left in place so the caller can wait for more bytes.
            if (packLen <= (recvChunkLen - BLE_PACKET_HEADER_LEN)) {
                int version = ((recvChunk[4] & 0xFF) | ((recvChunk[5] & 0xFF) << 8));
                int feedbackToken = ((recvChunk[8] & 0xFF) | ((recvChunk[9] & 0xFF) << 8)
                        | ((recvChunk[10] & 0xFF) << 16) | ((recvChunk[11] & 0xFF) << 24));

                try {
                    // The stream covers exactly the declared payload, so runCommand cannot read
                    // into the next frame.
                    ByteArrayInputStream cmdStream = new ByteArrayInputStream(recvChunk, BLE_PACKET_HEADER_LEN, packLen);
                    runCommand(version, feedbackToken, cmdStream);
                    cmdStream.close();
                } catch (IOException ex) {
                }


                // The frame counts as used even when runCommand failed, so a bad frame is skipped
                // and not decoded again.
                totalReadBytes = BLE_PACKET_HEADER_LEN + packLen;
            }
        }

        return totalReadBytes;
    }

    /**
     * Decodes a payload: a little-endian device ID and command number, then a body that depends on
     * the command. Frames with a nonzero version are dropped.
     */
    private void runCommand(int version, int feedbackToken, ByteArrayInputStream cmdCahrIStream) {
        if (version != 0) {
            MyLog.say_e(TAG, "unsupport ble command, version=" + version);
            return;
        }

        // Taken before any read, so it is the whole payload length; the reply branch sizes its
        // data from it.
        final int availableLen = cmdCahrIStream.available();
        try {
            DataInputStream cmdDataIStream = new DataInputStream(cmdCahrIStream);

            // DataInputStream reads big-endian, so each short is reversed and masked to get the
            // unsigned little-endian value.
            int deviceId = cmdDataIStream.readShort();
            deviceId = Short.reverseBytes((short) deviceId) & 0xFFFF;

            int cmdNo = cmdDataIStream.readShort();
            cmdNo = Short.reverseBytes((short) cmdNo) & 0xFFFF;

            // if is Recv CMD
            switch (cmdNo) {
                case BLE_CMD_REPORT_DEVICE_STATUS:
                {
                    // A status report carries three little-endian shorts: the status, then vid,
                    // then pid.
                    int deviceStatus = cmdDataIStream.readShort();
                    deviceStatus = Short.reverseBytes((short) deviceStatus) & 0xFFFF;

                    int vid = cmdDataIStream.readShort();
                    vid = Short.reverseBytes((short) vid) & 0xFFFF;

                    int pid = cmdDataIStream.readShort();
                    pid = Short.reverseBytes((short) pid) & 0xFFFF;

                    onDeviceStatusChange(deviceId, deviceStatus, vid, pid);
                }
                break;

                case BLE_CMD_REPORT_VOICE_DATA: {
                    // Voice packets are only used after startIspVoiceRecord got a success reply;
                    // at other times they are logged and dropped.
                    if(bIsVoiceRecording) {
                        int wordNo = cmdDataIStream.readByte() & 0xFF;

                        // High nibble is the codec, low nibble the packet type. For example, 0x11
                        // selects codec 1 and packet type 1 (data).
                        int codecType = (wordNo >> 4) & 0x0F;
                        int packType = wordNo & 0x0F;

                        switch (packType) {
                            case VOICE_PACK_TYPE_STOP: {
                                MyLog.say_d(TAG, "voice record finish!");
                                // The finish callback runs first; then the callback is reset to
                                // the ignore handler and recording is marked off, so later packets
                                // are dropped.
                                mRecvVoiceDataEvent.onRecordFinish();
                                restoreVoiceDataEventCallback();
                                bIsVoiceRecording = false;
                            }
                            break;

                            case VOICE_PACK_TYPE_NORMAL:
                            case VOICE_PACK_TYPE_NEED_ACK: {
                                switch (codecType) {
                                    case 0: //ico
                                    {
                                        // Each data packet holds a little-endian length, one
                                        // skipped byte, then 40 bytes of data. readFully throws
                                        // EOFException if fewer than 40 bytes remain, and the
                                        // catch at the end of this method logs it.
                                        int voicePackLen = cmdDataIStream.readShort();
                                        voicePackLen = Short.reverseBytes((short) voicePackLen) & 0xFFFF;

                                        cmdDataIStream.skipBytes(1); // voice pack type

                                        // The same 40-byte array is refilled by every packet, so
                                        // the callback must use or copy it before the next one
                                        // arrives.
                                        cmdDataIStream.readFully(icoCodecVoiceBuffer);
                                        mRecvVoiceDataEvent.onRecvData(DeviceBase.DEVICE_VOICE_CODEC.ico_codec, icoCodecVoiceBuffer, icoCodecVoiceBuffer.length, voicePackLen);
                                    }
                                    break;

                                    case 1: //siren7
                                    {
                                        int voicePackLen = cmdDataIStream.readShort();
                                        voicePackLen = Short.reverseBytes((short) voicePackLen) & 0xFFFF;

                                        cmdDataIStream.skipBytes(1); // voice pack type

                                        cmdDataIStream.readFully(sirent7CodecVoiceBuffer);
                                        mRecvVoiceDataEvent.onRecvData(DeviceBase.DEVICE_VOICE_CODEC.siren7_codec, sirent7CodecVoiceBuffer, sirent7CodecVoiceBuffer.length, voicePackLen);
                                    }
                                    break;

                                    default: {
                                        MyLog.say_e(TAG, "unsupport voice codec type: " + codecType);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    } else
                        MyLog.say_d(TAG, "ignore voice data packet, it is not recording now");
                }
                break;

                case BLE_CMD_REPORT_ISP_KEY_EVENT: {
                    // Key events carry two single bytes: the key index, used as an ordinal of
                    // DongleKeyDefines, and the event code.
                    int keyIndex = cmdDataIStream.readByte() & 0xFF;
                    int keyEvent = cmdDataIStream.readByte() & 0xFF;

                    DongleKeyDefines[] keyDefines = DongleKeyDefines.values();
                    // Indexes that are past the enum's size are logged and not delivered.
                    if(keyIndex < keyDefines.length)
                        onRecvIspKeyEvent(keyDefines[keyIndex], keyEvent);
                    else
                        MyLog.say_e(TAG, "unknown dongle key index: " + keyIndex);
                }
                break;

                // else run feedback cmd
                default: {
                    byte[] retBytes = null;

                    // Every reply begins with a little-endian int result code.
                    int retCode = cmdDataIStream.readInt();
                    retCode = Integer.reverseBytes(retCode);

                    // Data is copied only on success. It is what remains after the 4-byte
                    // device/command header and the 4-byte code; for example, a 24-byte payload
                    // gives 16 bytes. Failures, or replies with no data, leave RET_BYTES null.
                    if (retCode == 0 && availableLen > 8) {
                        retBytes = new byte[availableLen - 8];

                        cmdDataIStream.readFully(retBytes);
                    }

                    // Matches the reply to a sender by call ID. A reply that arrives after its
                    // sender timed out finds nothing here.
                    Bundle feedbackLock = getFeedbackLockFromList(feedbackToken);
                    if (feedbackLock != null) {
                        int postCmdNo = feedbackLock.getInt(FEEDBACK_CMDNO, -1);
                        // The reply must echo the command number posted with that call ID. If it
                        // does not, the reply is logged and the sender runs into its timeout.
                        if (cmdNo == postCmdNo) {
                            // The monitor is needed for notify. It also makes this thread wait
                            // until the sender is in wait(), because the sender holds the same
                            // monitor from before it sends.
                            synchronized (feedbackLock) {
                                feedbackLock.putInt(RET_CODE, retCode);
                                feedbackLock.putByteArray(RET_BYTES, retBytes);

                                feedbackLock.notify();
                            }
                        } else {
                            MyLog.say_e(TAG, "feedback cmdno incorrect! pack=" + cmdNo + ", expected=" + postCmdNo);
                        }
                    } else {
                        MyLog.say_e(TAG, "feedback is not waiting: " + feedbackToken);
                    }
                }
                break;
            }

            cmdDataIStream.close();
        } catch (IOException e) {
            MyLog.say_e(TAG, "run command exception, " + e.getMessage());
        }
    }

    /**
     * Only a lost connection has an effect here: an open device is closed and the close callback
     * fires. Reconnecting opens nothing until a status report arrives.
     */
    private void onRemoteConnectionChange(boolean bIsConnected) {
        MyLog.say_d(TAG, "remote unix connection change = " + bIsConnected);
        if (!bIsConnected) {
            if (isDeviceReady()) {
                closeDevice();
                if (mDeviceOpenCloseEvent != null)
                    mDeviceOpenCloseEvent.onDeviceClose();
            }
        }
    }

    /**
     * Applies a status report: status 0 closes an open device, and statuses 1 and 2 open it or
     * report sleep and wake to a device that is already open.
     */
    private void onDeviceStatusChange(final int deviceId, final int deviceStatus, final int vid, final int pid) {
        MyLog.say_d(TAG, String.format("on device status change, device=%d, device status=%d, vid=0x%04X, pid=0x%04X", deviceId, deviceStatus, vid, pid));

        // Stored before the switch, so getRCStatus follows every report, including unknown values,
        // which read as 0.
        mDeviceStatus = deviceStatus;
        switch (mDeviceStatus) {
            case DEVICE_STATUS_CLOSE: {
                if (isDeviceReady()) {
                    closeDevice();
                    if (mDeviceOpenCloseEvent != null)
                        mDeviceOpenCloseEvent.onDeviceClose();
                }
            }
            break;

            case DEVICE_STATUS_OPEN_SLEEP:
            case DEVICE_STATUS_OPEN_AWAKE: {
                if (!isDeviceReady()) {
                    //block recv thread after sending OPEN remote ble cmd.
                    new Thread(new Runnable() {
                        public void run() {
                            // Runs on its own thread so this receive callback returns at once. A
                            // reply wait on this thread would stall the very path that delivers
                            // replies.
                            boolean ret = openDevice(mAssignedDeviceID, vid, pid, "ble without dongle", mDeviceIspEventCallBack);
                            if (ret) {
                                if (mDeviceOpenCloseEvent != null)
                                    mDeviceOpenCloseEvent.onDeviceOpen();

                                // A remote reported as sleeping is opened without a status report;
                                // only the awake status also reports 1.
                                if (deviceStatus == DEVICE_STATUS_OPEN_AWAKE)
                                    recvRcStatusChange(1);        // after awake, report rc open
                            }
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            // Device already open: sleep reports 0 and awake reports 1, also off
                            // the receive thread.
                            recvRcStatusChange(deviceStatus == DEVICE_STATUS_OPEN_SLEEP ? 0 : 1);        // report rc open or rc close
                        }
                    }).start();
                }
            }
            break;
        }
    }

    /**
     * Appends incoming bytes to the reassembly buffer, then takes out and runs every complete
     * frame. Leftover partial data stays at the front for the next call.
     */
    private void onRecvRemoteData(byte[] bytesArray, int bytesLen) {
        MyLog.say_d(TAG, "recv remote ble data:");


        // Bytes that do not fit the 4096-byte buffer are dropped, not kept for later.
        if ((mRecvBuferLen + bytesLen) > mRecvBuffer.length) {
            bytesLen = mRecvBuffer.length - mRecvBuferLen;
        }

        for (int i = 0; i < bytesLen; i++)
            mRecvBuffer[mRecvBuferLen + i] = bytesArray[i];
        mRecvBuferLen += bytesLen;

        while (true) {
            int cmdOffset = locateOnePacketCommand(mRecvBuffer, mRecvBuferLen);
            if (cmdOffset == -1)
                break;

            // Bytes before the signature cannot belong to a frame, so they are discarded by
            // shifting the rest to index 0.
            if (cmdOffset != 0) {
                mRecvBuferLen -= cmdOffset;
                for (int i = 0; i < mRecvBuferLen; i++)
                    mRecvBuffer[i] = mRecvBuffer[cmdOffset + i];
            }

            // Stops on -1, keeping the partial frame at the front until more bytes arrive.
            int cmdLen = runOnePacketCommand(mRecvBuffer, mRecvBuferLen);
            if (cmdLen == -1)
                break;

            mRecvBuferLen -= cmdLen;
            for (int i = 0; i < mRecvBuferLen; i++) {
                mRecvBuffer[i] = mRecvBuffer[cmdLen + i];
            }
        }

        // A full buffer that still holds no complete frame is discarded, so new data can be taken
        // in.
        if (mRecvBuferLen == mRecvBuffer.length)
            mRecvBuferLen = 0;
    }

    /**
     * Send-completion callback; it only logs the result and the call ID.
     */
    private void onSendRemoteData(boolean bRet, int dataToken) {
        MyLog.say_d(TAG, "send remote ble data, bRet=" + bRet + ", user data=" + dataToken);
    }

    /**
     * Returns false before init or after uninit. Otherwise the result is whatever the connection
     * reports for the send.
     */
    private boolean sendDataToDevice_impl(byte[] bytesArray, int bytesLen, int feedbackToken) {
        if (mConnection == null)
            return false;
        else
            return mConnection.sendDataToDriver(bytesArray, bytesLen, feedbackToken);
    }


    /**
     * Same request path, using the 3-second default timeout.
     */
    private Bundle transferDataCommandToDeviceAndWaitFeedback(int cmdNo, byte[] bytesArray, int bytesLen) {
        return transferDataCommandToDeviceAndWaitFeedback(cmdNo, bytesArray, bytesLen, DEFAULT_COMMAND_TIMEOUT);
    }

    /**
     * Sends one request and blocks until a matching reply or the timeout. The method lock allows
     * only one request in flight, so other callers wait here. The Bundle it returns is null only
     * when packing failed. On a timeout, a failed send or an interrupt it carries no RET_CODE, so
     * callers' getInt(RET_CODE, -1) yields -1.
     */
    private synchronized Bundle transferDataCommandToDeviceAndWaitFeedback(int cmdNo, byte[] bytesArray, int bytesLen, int timeoutMS) {
        Bundle fReturnBundle = null;

        int token = getFeedbackTokenNumber();
        byte[] packBytes = packBleCommandBytes(cmdNo, token, bytesArray, bytesLen);
        if (packBytes == null) {
            MyLog.say_e(TAG, "pack command bytes error, cmdno=" + cmdNo);
        } else {
            mWorkCount++;

            fReturnBundle = new Bundle();
            fReturnBundle.putInt(FEEDBACK_CMDNO, cmdNo);
            // Registered before sending, so even an immediate reply finds its waiter.
            addFeedbackLockToList(token, fReturnBundle);

            // Holding the Bundle's monitor through the send and the wait means the receive
            // thread's notify cannot happen before wait begins.
            synchronized (fReturnBundle) {
                if (sendDataToDevice_impl(packBytes, packBytes.length, token)) {
                    try {
                        // If the send failed, this wait is skipped and the method returns at once
                        // with an empty result.
                        fReturnBundle.wait(timeoutMS);
                    } catch (InterruptedException e) {

                    }
                }
                // Removed in every case, so the table never keeps entries for finished requests.
                removeFeedbackLockFromList(token);
            }

            mWorkCount--;
        }

        return fReturnBundle;
    }


    /**
     * True from a successful startIspVoiceRecord until runCommand handles a stop-type voice
     * packet.
     */
    private boolean bIsVoiceRecording = false;
    private void restoreVoiceDataEventCallback()
    {
        setRecvVoiceDataEventCallback(null);
    }
    /**
     * Never null: setRecvVoiceDataEventCallback puts the ignore handler in place of null.
     */
    private VoiceDataEvent mRecvVoiceDataEvent = ignoreVoiceDataEvent;
    private void setRecvVoiceDataEventCallback(VoiceDataEvent event) {
        if (event == null)
            mRecvVoiceDataEvent = ignoreVoiceDataEvent;
        else
            mRecvVoiceDataEvent = event;
    }

    /**
     * Fixed 40-byte buffers; every voice data packet must have at least 40 bytes after its 3-byte
     * prefix.
     */
    private byte[] icoCodecVoiceBuffer = new byte[40];
    private byte[] sirent7CodecVoiceBuffer = new byte[40];


    /**
     * Asks the remote to learn an IR code, waiting up to 30 seconds. The reply gives the frequency
     * in bytes 0-1 (little-endian), the type in byte 2, and the code from byte 8 on. For example,
     * 0x38 0x94 gives freq 0x9438 = 37944. Returns the result code, or -1 on a null argument, a
     * timeout or a reply shorter than 8 bytes.
     */
    @Override
    /*
     * interface method
     */
    public int learnIrCode(IrCodeDataAssist.IrCodeDataInfo irCodeData) {
        int retCode = -1;

        MyLog.say_d(TAG, "learn ir code ...");

        if (irCodeData == null)
            MyLog.say_e(TAG, "learnIrCode, irCodeData is null!");
        else {
            Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_START_LEARN_IR, null, 0, DEFAULT_LEARN_IR_CODE_TIMEOUT);
            if (feedbackBundle != null) {
                retCode = feedbackBundle.getInt(RET_CODE, -1);
                byte[] retBytes = feedbackBundle.getByteArray(RET_BYTES);

                if (retCode == 0) {
                    if (retBytes == null || retBytes.length < 8) {
                        MyLog.say_e(TAG, "learnIrCode, ir bytes format is error!");
                        retCode = -1;
                    } else {
                        irCodeData.freq = ((retBytes[1] & 0xFF) << 8) | (retBytes[0] & 0xFF);
                        irCodeData.type = retBytes[2] & 0xFF;
                        irCodeData.irCodeBytes = new byte[retBytes.length - 8];
                        System.arraycopy(retBytes, 8, irCodeData.irCodeBytes, 0, irCodeData.irCodeBytes.length);
                    }
                }

                MyLog.say_d(TAG, "learn ir retcode = " + retCode);
            }
        }

        return retCode;
    }


    /*
     * overwrite parent method
     */
    @Override
    public DongleTypes getDeviceType() {
        return DongleTypes.remote_iflytek_ble;
    }

    ;

    /**
     * Reports 1 only when the last status was awake; closed, sleeping and unknown values give 0.
     */
    @Override
    protected int getRCStatus() {
        return (mDeviceStatus == DEVICE_STATUS_OPEN_AWAKE) ? 1 : 0;
    }

    ;

    /**
     * True while at least one request is waiting for its reply.
     */
    @Override
    public boolean isWorking() {
        return mWorkCount > 0;
    }

    ;

    /**
     * Creates and starts the connection only on the first call; later calls only replace the
     * device ID and callbacks. Its three callbacks send received data, send results and connection
     * changes into this class.
     */
    public void init(int assignedDeviceID, DeviceOpenCloseEvent event, DeviceBase.DeviceIspEvent ispCallBack) {
        if (mConnection == null) {
            mConnection = new BaseConnectionUnix();
            mConnection.initConnection(SERVER_ADDR, new BaseConnectionUnix.ConnectionDataEvent() {
                public void onRecvData(byte[] bytesArray, int bytesLen) {
                    onRecvRemoteData(bytesArray, bytesLen);
                }

                public void onSendData(boolean bRet, int iProcessIndex) {
                    onSendRemoteData(bRet, iProcessIndex);
                }

                public void onConnectStatusChange(boolean connected) {
                    onRemoteConnectionChange(connected);
                }
            });
        }

        mAssignedDeviceID = assignedDeviceID;
        mDeviceIspEventCallBack = ispCallBack;
        mDeviceOpenCloseEvent = event;
    }

    /**
     * Stops the connection. Later requests fail to send and come back without a result code, until
     * init runs again.
     */
    public void uninit() {
        if (mConnection != null) {
            mConnection.stopConnection();
            mConnection = null;
        }
    }

    /**
     * Changes the HID code of a key. It converts the scan code first and sends nothing if no HID
     * code maps to it. The payload is the key ordinal (2 bytes, little-endian) followed by the HID
     * code (4 bytes, big-endian).
     */
    @Override
    public boolean changeKeyScanCode(DongleKeyDefines key, int scanCode) {
        boolean ret = false;

        MyLog.say_d(TAG, "change hid key code, key = " + key + ", new scan code=" + scanCode);

        int hidKeyCode = KeyCodeAssist.convertScanCodeToHidKeyCode(scanCode);
        if (hidKeyCode == -1)
            MyLog.say_e(TAG, "changeKeyScanCode error, no hid key code mapped to scan code " + scanCode);
        else {
            byte[] bytesArray = new byte[6];

            bytesArray[0] = (byte) (key.ordinal() & 0xFF);
            bytesArray[1] = (byte) ((key.ordinal() >> 8) & 0xFF);

            // Unlike the ordinal just before it, the HID code goes most significant byte first.
            bytesArray[2] = (byte) ((hidKeyCode >> 24) & 0xFF);
            bytesArray[3] = (byte) ((hidKeyCode >> 16) & 0xFF);
            bytesArray[4] = (byte) ((hidKeyCode >> 8) & 0xFF);
            bytesArray[5] = (byte) (hidKeyCode & 0xFF);

            Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_CHANGE_HID_KEY_CODE, bytesArray, bytesArray.length);
            if (feedbackBundle != null) {
                int retCode = feedbackBundle.getInt(RET_CODE, -1);

                MyLog.say_d(TAG, "change scan key code, retcode = " + retCode);

                if (retCode == 0)
                    ret = true;
            }
        }

        return ret;
    }

    /**
     * Reads a key's HID code and converts it back to a scan code. Returns -1 on any failure, or
     * when the reply has fewer than 4 bytes.
     */
    @Override
    public int queryKeyScanCode(DongleKeyDefines key) {
        int scanKeyCode = -1;

        MyLog.say_d(TAG, "query hid key code, key = " + key);

        byte[] bytesArray = new byte[2];

        bytesArray[0] = (byte) (key.ordinal() & 0xFF);
        bytesArray[1] = (byte) ((key.ordinal() >> 8) & 0xFF);

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_QUERY_HID_KEY_CODE, bytesArray, bytesArray.length);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);
            byte[] retBytes = feedbackBundle.getByteArray(RET_BYTES);

            MyLog.say_d(TAG, "query scan key code, retcode = " + retCode);

            if (retCode == 0) {
                if (retBytes == null || retBytes.length < 4) {
                    MyLog.say_e(TAG, "query hid key code error: invalid ret bytes!");
                } else {
                    // The first four reply bytes are passed in order; any bytes after them are
                    // ignored.
                    int hidKeyCode = KeyCodeAssist.generateHidKeyCode(
                            retBytes[0],
                            retBytes[1],
                            retBytes[2],
                            retBytes[3]
                    );

                    scanKeyCode = KeyCodeAssist.convertHidKeyCodeToScanCode(hidKeyCode);
                }
            }
        }

        return scanKeyCode;
    }

    /**
     * Sends nothing and always returns -1.
     */
    @Override
    public int queryKeyIspMode(DongleKeyDefines key) {
        int ispMode = -1;

        MyLog.say_d(TAG, "query key isp mode, key = " + key);

        return ispMode;
    }

    /**
     * Marks a key for ISP reporting, sending its ordinal as 2 little-endian bytes; true only on
     * result code 0.
     */
    @Override
    public boolean setKeyIspMode(DongleKeyDefines key) {
        boolean ret = false;

        MyLog.say_d(TAG, "set key isp mode, key = " + key);

        byte[] bytesArray = new byte[2];

        bytesArray[0] = (byte) (key.ordinal() & 0xFF);
        bytesArray[1] = (byte) ((key.ordinal() >> 8) & 0xFF);

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_SET_ISP_KEY, bytesArray, bytesArray.length);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);

            MyLog.say_d(TAG, "set key isp mode, retcode = " + retCode);

            if (retCode == 0)
                ret = true;
        }

        return ret;
    }

    /**
     * Sends an empty-payload reset for all keys; true only on result code 0.
     */
    @Override
    public boolean restoreAllKeyScanCodes() {
        boolean ret = false;

        MyLog.say_d(TAG, "restore all rc key scan codes ...");

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_RESTORE_ALL_HID_KEYS, null, 0);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);

            MyLog.say_d(TAG, "restore all rc key scan codes, retcode = " + retCode);

            if (retCode == 0)
                ret = true;
        }

        return ret;
    }

    /**
     * Resets one key's HID code. The reply data is dumped to the log whether or not it is null.
     */
    @Override
    public boolean restoreKeyScanCode(DongleKeyDefines key) {
        boolean ret = false;

        MyLog.say_d(TAG, "restore key scan code, key = " + key);

        byte[] bytesArray = new byte[2];

        bytesArray[0] = (byte) (key.ordinal() & 0xFF);
        bytesArray[1] = (byte) ((key.ordinal() >> 8) & 0xFF);

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_RESTORE_HID_KEY_CODE, bytesArray, bytesArray.length);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);
            byte[] retBytes = feedbackBundle.getByteArray(RET_BYTES);

            MyLog.say_d(TAG, "restore key scan code, retcode = " + retCode);
            MyLog.hex_dump(TAG, retBytes);

            if (retCode == 0)
                ret = true;
        }

        return ret;
    }

    /**
     * Removes a key from ISP reporting, using the same ordinal payload as setKeyIspMode.
     */
    @Override
    public boolean restoreKeyIspMode(DongleKeyDefines key) {
        boolean ret = false;

        MyLog.say_d(TAG, "restore key isp mode, key = " + key);

        byte[] bytesArray = new byte[2];

        bytesArray[0] = (byte) (key.ordinal() & 0xFF);
        bytesArray[1] = (byte) ((key.ordinal() >> 8) & 0xFF);

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_REMOVE_ISP_KEY, bytesArray, bytesArray.length);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);

            MyLog.say_d(TAG, "restore key isp mode, retcode = " + retCode);

            if (retCode == 0)
                ret = true;
        }

        return ret;
    }

    /**
     * Sends the given bytes unchanged as the IR payload; a null array sends an empty payload.
     */
    @Override
    public boolean sendIrCode(byte[] bytesArray) {
        boolean ret = false;

        MyLog.say_d(TAG, "send ir code ...");

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_SEND_IR, bytesArray, bytesArray == null ? 0 : bytesArray.length);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);

            MyLog.say_d(TAG, "send ir code, retcode=" + retCode);

            if (retCode == 0)
                ret = true;
        }

        return ret;
    }


    /**
     * Reads only the frequency and type stored for a key, using the same reply layout as
     * learnIrCode. Any nonzero or missing result code, or a reply under 8 bytes, becomes 6. -1 is
     * returned only for a null argument or a packing failure.
     */
    @Override
    /*
     * implements interface
     */
    public int readIrInfoFromRC(int keyIndex, IrCodeDataAssist.IrCodeDataInfo irCodeData) {
        int ret = -1;

        MyLog.say_d(TAG, "trying to read rc ir info, key = " + keyIndex);

        if (irCodeData == null)
            MyLog.say_e(TAG, "readIrInfoFromRC error, irCodeData is null!");
        else {
            // Cleared because this command never fills in code bytes, so old data cannot be
            // mistaken for the key's code.
            irCodeData.irCodeBytes = null;
            byte[] bytesArray = new byte[2];

            bytesArray[0] = (byte) (keyIndex & 0xFF);
            bytesArray[1] = (byte) ((keyIndex >> 8) & 0xFF);

            Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_READ_IR_INFO, bytesArray, bytesArray.length);
            if (feedbackBundle != null) {
                ret = feedbackBundle.getInt(RET_CODE, -1);
                byte[] retBytes = feedbackBundle.getByteArray(RET_BYTES);

                if (ret == 0) {
                    if (retBytes == null || retBytes.length < 8) {
                        MyLog.say_e(TAG, "readIrInfoFromRC, ir bytes format is error!");
                        ret = 6;
                    } else {
                        irCodeData.freq = ((retBytes[1] & 0xFF) << 8) | (retBytes[0] & 0xFF);
                        irCodeData.type = retBytes[2] & 0xFF;

                    }
                } else
                    ret = 6;

                MyLog.say_d(TAG, "read ir info retcode = " + ret);

            }
        }

        return ret;
    }

    /**
     * Reads the full IR record for a key: frequency, type and the code bytes from offset 8.
     * Returns -1 on a short reply, a timeout or a null argument, or else the remote's result code.
     */
    @Override
    public int readIrFromRC(int keyIndex, IrCodeDataAssist.IrCodeDataInfo irCodeData) {
        int ret = -1;

        MyLog.say_d(TAG, "trying to read rc ir, key = " + keyIndex);

        if (irCodeData == null)
            MyLog.say_e(TAG, "readIrFromRC error, irCodeData is null!");
        else {
            byte[] bytesArray = new byte[2];

            bytesArray[0] = (byte) (keyIndex & 0xFF);
            bytesArray[1] = (byte) ((keyIndex >> 8) & 0xFF);

            Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_READ_IR, bytesArray, bytesArray.length);
            if (feedbackBundle != null) {
                ret = feedbackBundle.getInt(RET_CODE, -1);
                byte[] retBytes = feedbackBundle.getByteArray(RET_BYTES);

                if (ret == 0) {
                    if (retBytes == null || retBytes.length < 8) {
                        MyLog.say_e(TAG, "readIrFromRC, ir bytes format is error!");
                        ret = -1;
                    } else {
                        irCodeData.freq = ((retBytes[1] & 0xFF) << 8) | (retBytes[0] & 0xFF);
                        irCodeData.type = retBytes[2] & 0xFF;
                        irCodeData.irCodeBytes = new byte[retBytes.length - 8];
                        System.arraycopy(retBytes, 8, irCodeData.irCodeBytes, 0, irCodeData.irCodeBytes.length);
                    }
                }

                MyLog.say_d(TAG, "read ir retcode = " + ret);

            }
        }

        return ret;
    }

    @Override
    public boolean saveIrToRC(int keyIndex, byte[] irCodeBytes) {
        boolean ret = false;

        MyLog.say_d(TAG, "trying to save ir to rc, key = " + keyIndex);

        if (irCodeBytes == null) {
            MyLog.say_e(TAG, "trying to save null ir code data");
        } else {
            // The payload is the key index (2 bytes, little-endian) followed by the code bytes
            // unchanged.
            byte[] bytesArray = new byte[irCodeBytes.length + 2];

            bytesArray[0] = (byte) (keyIndex & 0xFF);
            bytesArray[1] = (byte) ((keyIndex >> 8) & 0xFF);

            System.arraycopy(irCodeBytes, 0, bytesArray, 2, irCodeBytes.length);

            Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_SAVE_IR, bytesArray, bytesArray.length);
            if (feedbackBundle != null) {
                int retCode = feedbackBundle.getInt(RET_CODE, -1);

                MyLog.say_d(TAG, "save ir retcode = " + retCode);

                if (retCode == 0)
                    ret = true;
            }
        }

        return ret;
    }

    /**
     * Deletes the IR code stored for a key index; true only on result code 0.
     */
    @Override
    public boolean deleteIrFromRC(int keyIndex) {
        boolean ret = false;

        MyLog.say_d(TAG, "trying to del rc ir, key = " + keyIndex);

        byte[] bytesArray = new byte[2];

        bytesArray[0] = (byte) (keyIndex & 0xFF);
        bytesArray[1] = (byte) ((keyIndex >> 8) & 0xFF);

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_DELETE_IR, bytesArray, bytesArray.length);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);

            MyLog.say_d(TAG, "delete ir retcode = " + retCode);

            if (retCode == 0)
                ret = true;
        }

        return ret;
    }

    /**
     * Never contacts the remote; returns a fixed string encoded with the platform default charset.
     */
    @Override
    public byte[] readDongleMarketInfo() {
        byte[] bytesArray = new String("SUDO_A_1000").getBytes();
        return bytesArray;
    }

    /**
     * Returns the raw reply data on success. This is null on failure or timeout, or when the reply
     * held only the result code.
     */
    @Override
    public byte[] readRCMarketInfo() {
        byte[] retBytes = null;

        MyLog.say_d(TAG, "trying to read rc market info ...");

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_READ_MARKET_INFO, null, 0);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);

            MyLog.say_d(TAG, "read rc market info, retcode = " + retCode);

            if (retCode == 0)
                retBytes = feedbackBundle.getByteArray(RET_BYTES);
        }

        return retBytes;
    }

    /**
     * Same request and return rules as readRCMarketInfo, using the read-UUID command.
     */
    @Override
    public byte[] readRCUUID() {
        byte[] retBytes = null;

        MyLog.say_d(TAG, "trying to read uuid from rc ...");

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_READ_UUID, null, 0);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);

            MyLog.say_d(TAG, "read rc uuid, retcode = " + retCode);

            if (retCode == 0)
                retBytes = feedbackBundle.getByteArray(RET_BYTES);
        }

        return retBytes;
    }

    /**
     * A null uuid returns false without sending anything.
     */
    @Override
    public boolean saveUUIDToRC(byte[] uuid) {
        boolean ret = false;

        MyLog.say_d(TAG, "trying to save uuid to rc ...");

        if (uuid != null) {
            Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_SAVE_UUID, uuid, uuid.length);
            if (feedbackBundle != null) {
                int retCode = feedbackBundle.getInt(RET_CODE, -1);

                if (retCode == 0)
                    ret = true;
            }
        }

        return ret;
    }

    // the local dongle section is split into 8 blocks of 32 bytes
    @Override
    public byte[] readFromDongle(int sectionIndex) {
        // Returns a copy of one 32-byte section, or null for an index outside 0-7. The data is
        // held only in this object's memory.
        byte[] bytesArray = null;

        if (sectionIndex >= 0 && sectionIndex <= 7) {
            bytesArray = new byte[32];
            int offset = sectionIndex * 32;
            for (int i = 0; i < 32; i++)
                bytesArray[i] = m_sudoDongleSection[offset + i];
        }

        return bytesArray;
    }


    /**
     * Copies at most 32 bytes into the section. Shorter data leaves the rest of the section
     * unchanged, and null data writes nothing but still returns true. Only an index outside 0-7
     * returns false.
     */
    @Override
    public boolean writeToDongle(int sectionIndex, byte[] data) {
        boolean ret = false;

        if (sectionIndex >= 0 && sectionIndex <= 7) {
            int length = data == null ? 0 : data.length;
            if (length > 32)
                length = 32;

            int offset = sectionIndex * 32;
            for (int i = 0; i < length; i++)
                m_sudoDongleSection[offset + i] = data[i];

            ret = true;
        }

        return ret;
    }

    /**
     * Key simulation is not supported on this link; always returns false.
     */
    @Override
    public boolean simulateKeyEvent(int keyCode, int mode) {
        MyLog.say_e(TAG, "not support key simulate!");
        return false;
    }

    /************************************************************************
     * Ble Isp Cmd                                                        *
     ************************************************************************/

    @Override
    public boolean startIspVoiceRecord(VoiceDataEvent event) {
        // Starts recording on the remote. Only a success reply sets the recording flag and
        // installs the caller's callback; otherwise the flag is cleared.
        boolean ret = false;

        MyLog.say_d(TAG, "start isp voice recording...");

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_START_VOICE_RECORD, null, 0);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);

            MyLog.say_d(TAG, "startIspVoiceRecord, retcode=" + retCode);
            bIsVoiceRecording = (retCode == 0);
            if(bIsVoiceRecording)
                setRecvVoiceDataEventCallback(event);
            ret = bIsVoiceRecording;
        }

        return ret;
    }

    @Override
    public boolean stopIspVoiceRecord() {
        // Only sends the stop request. The recording flag and callback stay as they are until
        // runCommand receives the stop-type voice packet.
        boolean ret = false;

        MyLog.say_d(TAG, "stop isp voice recording");

        Bundle feedbackBundle = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_STOP_VOICE_RECORD, null, 0);
        if (feedbackBundle != null) {
            int retCode = feedbackBundle.getInt(RET_CODE, -1);
            if (retCode == 0)
                ret = true;
        }

        return ret;
    }

}
