/*
 * Opens a USB dongle through Android's USB host API and claims one interface from it. A background
 * thread keeps ten asynchronous read requests queued on that interface's input endpoint and hands
 * each completed buffer to the subclass. openDongle must succeed first, because it sets the
 * connection and endpoints that the send and read helpers use. It also starts a timer that calls
 * heartBeat until heartBeat returns false. closeDevice stops the timer and releases the interface
 * and connection. Subclasses decide which device is valid, which interface index to claim, how
 * received data is handled and what a heartbeat does.
 */
package com.iflytek.xiri.dongle;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DongleBaseObj extends DeviceBase {

    private final static int DEFAULT_ACK_TIMEOUT = 500; // in ms
    private final static int DEFAULT_TIMEOUT_WRITE = 1000; // in ms

    /**
     * Heartbeat period in seconds. It is passed to heartBeat as is and multiplied by 1000 for the
     * timer period, so 5 gives 5000 ms.
     */
    private static final int HEART_BEAT_INTERVAL = 5;
    private static final String TAG = "DongleBaseObj";

    private UsbDeviceConnection mDongleConnection = null;

    private UsbInterface mInterfaceIsp = null;
    private UsbEndpoint mInEndpoint = null;
    private UsbEndpoint mOutEndpoint = null;
    private Timer mHeartBeatTimer = null;
    private DongleRecvThread mRecvThread = null;

    // 非重入函数
    public final boolean openDongle(int vid_pid, UsbManager manager,
            UsbDevice device, DeviceIspEvent evt) {
        // Returns false before any field is set when an argument is null or the subclass rejects
        // the device.
        if (null == manager || null == device) {
            return false;
        }

        if (!isDongleValid(device)) {
            return false;
        }

        // io method
        MyLog.say_d(TAG, "openDevice");
        mDongleConnection = manager.openDevice(device);

        if (mDongleConnection == null) {
            MyLog.say_e(TAG, "open usb device error!");
            return false;
        } else {
            MyLog.say_d(TAG, "open usb device ok");
        }

        // If the interface is missing or cannot be claimed, the connection is closed and the
        // fields are reset to null, so the send and read helpers report an invalid connection. The
        // second argument of claimInterface forces the claim even if a kernel driver holds the
        // interface.
        mInterfaceIsp = device.getInterface(getIspInterfaceIndex());

        if (null == mInterfaceIsp
                || !mDongleConnection.claimInterface(mInterfaceIsp, true)) {
            MyLog.say_e(TAG, "claim isp interface error!");
            mDongleConnection.close();
            mDongleConnection = null;
            mInterfaceIsp = null;
            return false;
        }

        // The code takes endpoint 0 as the input endpoint and endpoint 1 as the output endpoint.
        mInEndpoint = mInterfaceIsp.getEndpoint(0);
        mOutEndpoint = mInterfaceIsp.getEndpoint(1);

        mRecvThread = new DongleRecvThread(this, mDongleConnection,
                mInEndpoint);

        mRecvThread.start();

        // Any earlier timer is cancelled, so a repeated open does not leave two heartbeats
        // running.
        if (null != mHeartBeatTimer) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }

        mHeartBeatTimer = new Timer();
        // The first heartbeat runs at once (delay 0) and then every 5000 ms. A false result
        // cancels the timer from the timer thread itself.
        mHeartBeatTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                boolean ret = heartBeat(DongleBaseObj.HEART_BEAT_INTERVAL);
                if (false == ret) {
                    // 若返回false则停止心跳检测
                    mHeartBeatTimer.cancel();
                    mHeartBeatTimer = null;
                }
            }
        }, 0, DongleBaseObj.HEART_BEAT_INTERVAL * 1000);

        // The caller gets the base class result, although the connection, the receive thread and
        // the timer are already running at this point.
        return super.openDevice(vid_pid, device.getVendorId(),
                device.getProductId(), device.getDeviceName(), evt);
    }

    @Override
    public void closeDevice() {
        super.closeDevice();

        // Teardown runs only while a connection exists, so a second call does nothing here beyond
        // super.closeDevice().
        if(null != mDongleConnection) {
            if (null != mHeartBeatTimer) {
                mHeartBeatTimer.cancel();
                mHeartBeatTimer = null;
            }
    
            mDongleConnection.releaseInterface(mInterfaceIsp);
            mDongleConnection.close();
            mDongleConnection = null;
    
            mInterfaceIsp = null;
            mInEndpoint = null;
            mOutEndpoint = null;
    
            // The receive thread is not joined; only the reference to it is dropped.
            mRecvThread = null;
        }
    }

    protected abstract boolean isDongleValid(UsbDevice device);

    protected abstract int getIspInterfaceIndex();

    protected abstract void onRecvDongleData(byte[] szAllDataBuf,
            int nAllDataLen);

    protected abstract boolean heartBeat(int nSecond);

    protected final boolean sendPacketToDongle_Impl(byte[] sendBuf,
            int sendlen) {
        int ret = 0;
        boolean ok = false;
        if (null == mDongleConnection) {
            MyLog.say_e(TAG, "send pack error, usb connection is not valid!");
            return false;
        }

        MyLog.say_d(TAG, "send to dongle: ");
        MyLog.hex_dump(TAG, sendBuf);
        // Success requires bulkTransfer to report exactly sendlen bytes within 1000 ms. A short
        // write or a negative error code gives false.
        ret = mDongleConnection.bulkTransfer(mOutEndpoint,
                sendBuf, sendlen, DEFAULT_TIMEOUT_WRITE);

        MyLog.say_d(TAG, "write ret = " + ret);

        if (ret == sendlen) {
            ok = true;
        }

        return ok;
    }

    protected final byte[] readPacketFromDongle_Impl() {
        byte[] readBuf = null;
        int ret = 0;

        if (null == mDongleConnection) {
            MyLog.say_e(TAG, "read pack error, usb connection is not valid!");
            return readBuf;
        }

        // Reads one buffer the size of the endpoint's maximum packet, with a 500 ms timeout. It
        // returns null unless a full packet arrives. For example, on a 64-byte endpoint a 20-byte
        // reply gives null.
        int max_packet_size = mInEndpoint.getMaxPacketSize();
        byte[] tmp = new byte[max_packet_size];
        ret = mDongleConnection.bulkTransfer(
                mInEndpoint, tmp, tmp.length, DEFAULT_ACK_TIMEOUT);

        if (ret == max_packet_size) {
            // 读成功
            MyLog.say_d(TAG, "read from dongle: ");
            MyLog.hex_dump(TAG, tmp);

            readBuf = tmp;
        }

        return readBuf;
    }

    private class DongleRecvThread extends Thread {

        private DongleBaseObj mDongleObj = null;
        private UsbDeviceConnection mConn = null;
        private UsbEndpoint mIn = null;

        private final static int REQ_NUM = 10;

        public DongleRecvThread(DongleBaseObj obj, UsbDeviceConnection conn,
                UsbEndpoint in) {
            mDongleObj = obj;
            mConn = conn;
            mIn = in;
        }

        private void recvMonitor() {
            int max_packet_size = mIn.getMaxPacketSize();
            ByteBuffer[] inBuffers = new ByteBuffer[REQ_NUM];
            UsbRequest[] usbRequest = new UsbRequest[REQ_NUM];

            for (int i = 0; i < REQ_NUM; i++) {
                inBuffers[i] = ByteBuffer.allocate(max_packet_size);
                usbRequest[i] = new UsbRequest();
                // A failed initialize is only logged, and the remaining requests are still set up
                // and queued.
                if (!usbRequest[i].initialize(mConn, mIn)) {
                    MyLog.say_e(TAG, "usb request init error!");
                }
            }

            MyLog.say_d(TAG, "waiting for data from dongle...");

            for (int i = 0; i < REQ_NUM; i++)
                usbRequest[i].queue(inBuffers[i], max_packet_size);

            while (true) {
                // requestWait blocks until any queued request on this connection completes. A null
                // result ends the loop and closes all ten requests.
                UsbRequest request = mConn.requestWait();
                if (request == null) {
                    break;
                }

                for (int i = 0; i < REQ_NUM; i++) {
                    if (request == usbRequest[i]) {
                        MyLog.say_d(TAG, "usbRequest[" + i + "] returned!");
                        // The whole backing array is passed with its full length, whatever number
                        // of bytes arrived, so the subclass always sees max_packet_size bytes.
                        // Clearing the buffer and queuing it again keeps ten requests outstanding.
                        byte[] data = inBuffers[i].array();
                        mDongleObj.onRecvDongleData(data, data.length);
                        inBuffers[i].clear();
                        usbRequest[i].queue(inBuffers[i], max_packet_size);
                    }
                }
            }

            MyLog.say_e(TAG, "recv error!");

            for (int i = 0; i < REQ_NUM; i++) {
                usbRequest[i].close();
            }
        }

        public void run() {

            MyLog.say_d(TAG, "start monitor dongle isp input ...");

            recvMonitor();

            MyLog.say_d(TAG, "dongle recv thread finish");

            // The references are cleared once monitoring ends, so the finished thread no longer
            // holds the connection or the owning object.
            mDongleObj = null;
            mConn = null;
            mIn = null;
        }
    }
}
