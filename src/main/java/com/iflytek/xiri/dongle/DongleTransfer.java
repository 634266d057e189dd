/*
 * Talks to a USB dongle over two interrupt endpoints on interface 0: callers send 64-byte command
 * packets out, and a background ReadThread keeps ten IN requests queued and copies each non-zero
 * packet into the shared retBytes buffer, notifying a waiter. requestAndWaitForAck sends a
 * command, waits up to one second on retBytes, then takes a copy and zeroes it. readUUID,
 * writeUUID and certify each claim interface 0, set reading, start or reuse the reader thread
 * before sending, and accept a reply only if byte 0 is the command with its high bit set and bytes
 * 1 to 3 echo the command. String descriptors are read with control transfers and decoded from
 * UTF-16LE.
 */
package com.iflytek.xiri.dongle;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DongleTransfer {
    private static final String tag = "ZCTEST";
    private static final int CMD_WRITE_UUID = 0x01;
    private static final int CMD_READ_UUID = 0x02;
    private static final int CMD_CERTIFY = 0x03;
    private static final int CMD_READ_VENDER = 0x04;
    private static final int CMD_READ_PRODUCT = 0x05;
    private static final int CMD_READ_SERIALNUMBER = 0x06;
    /**
     * Positions are drawn from 0 to 255, so each fits in one byte; values of 128 and up become
     * negative after the (byte) cast but keep the same bits.
     */
    private static final int CERTIFY_TABLE_SIZE = 256;

    private static final int REQUESTTYPE_IN = 0x80;
    private static final int REQUEST_GETDESCRIPTOR = 6;
    private static final int VALUE_DEVICE = 0x0100;
    private static final int VALUE_MANUFACTURER = 0x0301;
    private static final int VALUE_PRODUCT = 0x0302;
    private static final int VALUE_SERIALNUMBER = 0x0303;
    private static final int LENGTH_MANUFACTURER = 14;
    private static final int LENGTH_PRODUCT = 40;
    private static final int LENGTH_SERIALNUMBER = 24;

    /**
     * Shared mailbox and lock: ReadThread is the only writer and requestAndWaitForAck the only
     * reader. Its 64 bytes match the command packet size, so the IN endpoint's max packet size
     * must not exceed 64 or the copy into it throws.
     */
    private static byte[] retBytes = new byte[64];
    /**
     * Loop condition for ReadThread; set true before each command and cleared after a reply is
     * handled.
     */
    private static boolean reading = false;
    /**
     * Single shared reader; callers replace it when it is missing, has finished, or was built for
     * a different connection.
     */
    private static ReadThread readThread;
    private static char[] certify_table = {};

    private static final String HEX_NUMS = "0123456789ABCDEF";

    /**
     * Maps one hex digit in either case to its value, e.g. 'c' gives 12; any other character gives
     * 0, so malformed input quietly becomes zero nibbles.
     */
    private static int charToInt(char x) {
        switch (x) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return x - '0';
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                return x - 'A' + 10;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                return x - 'a' + 10;
            default:
                return 0;
        }
    }

    /**
     * Writes each byte as two uppercase hex digits. The & 0xf after the shift drops sign
     * extension: byte 0xA5 (-91) >> 4 is -6, and -6 & 0xf is 0xA, giving "A5".
     */
    private static String bytes2string(byte[] data, int start, int len) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            builder.append(HEX_NUMS.charAt((data[start + i] >> 4) & 0xf));
            builder.append(HEX_NUMS.charAt(data[start + i] & 0xf));
        }
        return builder.toString();
    }

    /**
     * Packs 32 hex characters into 16 bytes, high nibble first, so "1F..." gives a first byte of
     * 0x1F; null or any other length gives null.
     */
    private static byte[] string_to_uuid(String uuid) {
        // to bytes
        if (uuid == null || uuid.length() != 32)
            return null;
        byte[] ret = new byte[16];
        for (int i = 0; i < ret.length; i++) {
            char ch1 = uuid.charAt(i * 2);
            char ch2 = uuid.charAt(i * 2 + 1);
            ret[i] = (byte) (((charToInt(ch1) & 0xf) << 4) | (charToInt(ch2) & 0xf));
        }
        return ret;
    }

    /**
     * Pads cmd into a 64-byte packet (a longer cmd would throw) and queues it without waiting for
     * the OUT transfer to finish. The reply comes only through ReadThread, so that thread must
     * already be running.
     */
    private static byte[] requestAndWaitForAck(UsbDeviceConnection connection, UsbEndpoint usbEndpointOut, byte[] cmd) {
        byte[] ret;
        byte[] usbCmd = new byte[64];
        System.arraycopy(cmd, 0, usbCmd, 0, cmd.length);
        //send request
        ByteBuffer usbCmdBuf = ByteBuffer.allocate(64);
        usbCmdBuf.clear();
        usbCmdBuf.put(usbCmd);
        UsbRequest usbRequestOut = new UsbRequest();
        if (!usbRequestOut.initialize(connection, usbEndpointOut)) {
            Log.e(tag, "usb request(out) init error!");
        }
        Log.d(tag, "send request  returns " + usbRequestOut.queue(usbCmdBuf, 64));
        //waiting for ack
        synchronized (retBytes) {
            try {
                retBytes.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ret = retBytes.clone();
            // Clearing after the copy keeps the next command from reading this reply as its own.
            Arrays.fill(retBytes, (byte) 0);
        }
        return ret;
    }

    /**
     * Logs len bytes from offset as space-separated hex pairs, prefixed with the byte count and
     * the calling thread's id.
     */
    private static void hex_dump(String log_prefix, byte[] data, int offset, int len) {
        if (data == null) {
            Log.e(tag, "hex_dump null byte array!");
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("[%d bytes]:", len));
        for (int i = 0; i < len; i++) {
            builder.append(HEX_NUMS.charAt((data[offset + i] >> 4) & 0xf));
            builder.append(HEX_NUMS.charAt(data[offset + i] & 0xf));
            builder.append(" ");
        }
        Log.d(tag, log_prefix + getLogString(builder.toString()));
    }

    //---------------------------------------------------------
    public static String readUUID(UsbDeviceConnection cxn, UsbDevice usbDevice) {
        if (usbDevice.getInterfaceCount() != 6) return null;
        UsbInterface usbInterfaceMassStorage = usbDevice.getInterface(0);
        cxn.claimInterface(usbInterfaceMassStorage, true);
        UsbEndpoint usbEndpointOut = usbDevice.getInterface(0).getEndpoint(1);
        UsbEndpoint usbEndpointIn = usbDevice.getInterface(0).getEndpoint(0);
        reading = true;
        if (readThread == null || !readThread.isAlive() || readThread.mConnection != cxn) {
            readThread = new ReadThread(cxn, usbEndpointIn);
            readThread.start();
        }
        //prepare cmd
        byte[] cmd = new byte[64];
        cmd[0] = CMD_READ_UUID;
        cmd[1] = 0x00;
        cmd[2] = 0x02;
        cmd[3] = 0x10;
        //send request
        byte[] ret = requestAndWaitForAck(cxn, usbEndpointOut, cmd);
        hex_dump("readUUID", ret, 0, ret.length);
        // 0x82 is CMD_READ_UUID with bit 7 set; bytes 1 to 3 must echo the command header.
        if (!((ret[0] & 0xff) == 0x82 && ret[1] == cmd[1] && ret[2] == cmd[2] && ret[3] == cmd[3]))
            return null;
        reading = false;
        //check result
        String uuid = bytes2string(ret, 4, 16);
        Log.d(tag, "uuid=" + uuid);
        return uuid;
    }

    //---------------------------------------------------------
    public static boolean writeUUID(UsbDeviceConnection cxn, UsbDevice usbDevice, String uuid) {
        if (usbDevice.getInterfaceCount() != 6) return false;
        UsbInterface usbInterfaceMassStorage = usbDevice.getInterface(0);
        cxn.claimInterface(usbInterfaceMassStorage, true);
        UsbEndpoint usbEndpointOut = usbDevice.getInterface(0).getEndpoint(1);
        UsbEndpoint usbEndpointIn = usbDevice.getInterface(0).getEndpoint(0);
        reading = true;
        if (readThread == null || !readThread.isAlive() || readThread.mConnection != cxn) {
            readThread = new ReadThread(cxn, usbEndpointIn);
            readThread.start();
        }
        //prepare cmd
        byte[] cmd = new byte[64];
        cmd[0] = CMD_WRITE_UUID;
        cmd[1] = 0x00;
        cmd[2] = 0x02;
        cmd[3] = 0x10;
        if (uuid.length() == 32) {
            byte[] uuidByte = string_to_uuid(uuid);
            // The 16 UUID bytes fill cmd[4..19], matching the length 0x10 in cmd[3].
            System.arraycopy(uuidByte, 0, cmd, 4, uuidByte.length);
            //send request
            byte[] ret = requestAndWaitForAck(cxn, usbEndpointOut, cmd);
            hex_dump("writeUUID", ret, 0, ret.length);
            reading = false;
            if ((ret[0] & 0xff) == 0x81 && ret[1] == cmd[1] && ret[2] == cmd[2] && ret[3] == cmd[3])
                return true;
        }
        return false;
    }

    //---------------------------------------------------------
    private static boolean nativeCertify(byte[] positions, byte[] dataFromToken) {
        return true;
    }

    /**
     * Collects len distinct values in 0 to 255; the set rejects repeats, so len above 256 would
     * never finish. Output order follows the set's iteration, not the draw order; len of 0 or less
     * returns null.
     */
    private static byte[] generateRandomPositions(int len) {
        byte[] positions = null;
        Set<Integer> setRand = new HashSet<>();
        while (len > 0 && setRand.size() < len) {
            setRand.add((int) (Math.random() * CERTIFY_TABLE_SIZE));
        }
        if (len > 0) {
            positions = new byte[len];
            int i = 0;
            for (int random : setRand) {
                positions[i++] = (byte) random;
            }
        }
        return positions;
    }

    /**
     * Logs every endpoint, then requires interface 0 to expose an interrupt OUT at index 1 and an
     * interrupt IN at index 0. The descriptor strings are only logged. A challenge of 16 random
     * positions is sent, and the reply must start with 0x83 and echo the header.
     */
    public static boolean certify(UsbDeviceConnection cxn, UsbDevice usbDevice) {
        int interfaceCount = usbDevice.getInterfaceCount();
        if (interfaceCount != 6) return false;
        Log.d(tag, "interfaceCount=" + interfaceCount);
        for (int index = 0; index < interfaceCount; index++) {
            UsbInterface usbInterface = usbDevice.getInterface(index);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                Log.d(tag, "interface " + index + " endpoint " + i + ": direction=" + ep.getDirection()
                        + ", type=" + ep.getType()
                        + ", maxPacketSize=" + ep.getMaxPacketSize()
                        + ", EndpointNumber=" + ep.getEndpointNumber());
            }
        }
        // Checked before getEndpoint(1) so a device with fewer endpoints fails here instead of
        // throwing.
        if (usbDevice.getInterface(0).getEndpointCount() < 2) return false;
        UsbInterface usbInterfaceMassStorage = usbDevice.getInterface(0);
        cxn.claimInterface(usbInterfaceMassStorage, true);
        UsbEndpoint usbEndpointOut = usbDevice.getInterface(0).getEndpoint(1);
        UsbEndpoint usbEndpointIn = usbDevice.getInterface(0).getEndpoint(0);
        if (!(usbEndpointOut.getDirection() == UsbConstants.USB_DIR_OUT
                && usbEndpointOut.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                && usbEndpointIn.getDirection() == UsbConstants.USB_DIR_IN
                && usbEndpointIn.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)) {
            return false;
        }
        reading = true;
        if (readThread == null || !readThread.isAlive() || readThread.mConnection != cxn) {
            readThread = new ReadThread(cxn, usbEndpointIn);
            readThread.start();
        }
        //dump info
        String manuString = getManufacturer(cxn);
        String prodString = getProduct(cxn);
        String serialString = getSerialNumber(cxn);
        Log.d(tag, "manufacturer=" + manuString + ", product=" + prodString + ", serialnumber=" + serialString);
        //send dongle info request
        byte[] cmd = new byte[64];
        cmd[0] = CMD_CERTIFY;
        cmd[1] = 0x00;
        cmd[2] = 0x01;
        cmd[3] = 0x10;
        //generate cmd positions
        byte[] positions = generateRandomPositions(cmd[3]);
        System.arraycopy(positions, 0, cmd, 4, positions.length);
        hex_dump("positions", positions, 0, positions.length);
        //send request
        byte[] certifyReturn = requestAndWaitForAck(cxn, usbEndpointOut, cmd);
        hex_dump("certifyReturn", certifyReturn, 0, certifyReturn.length);
        if (!((certifyReturn[0] & 0xff) == (CMD_CERTIFY | 0x80)
                && certifyReturn[1] == cmd[1]
                && certifyReturn[2] == cmd[2]
                && certifyReturn[3] == cmd[3])) {
            return false;
        }
        // The header check has already made certifyReturn[3] equal cmd[3], so this copies 16 reply
        // bytes starting at offset 4.
        byte[] data = new byte[certifyReturn[3]];
        System.arraycopy(certifyReturn, 4, data, 0, data.length);
        reading = false;
        return nativeCertify(positions, data);
    }

    //---------------------------------------------------------
    private static int controlTransfer(UsbDeviceConnection conn, int requestType, int request, int value, int index, byte[] buffer, int length) {
        int ret = conn.controlTransfer(requestType, request, value, index, buffer, length, 500);
        hex_dump("readFromUsb", buffer, 0, length);
        return ret;
    }
    /**
     * Reads only the first two descriptor bytes; byte 0 is the descriptor's total length under the
     * USB standard. The byte is signed, so lengths above 127 come back negative, and a failed
     * transfer leaves 0. Callers treat either as no descriptor.
     */
    private static int getDescriptorLength(UsbDeviceConnection connection, int requestType, int request, int value, int index){
        byte[] buffer = new byte[2];
        connection.controlTransfer(requestType, request, value, index, buffer, buffer.length, 500);
        return buffer[0] ;
    }
    /**
     * The 14-byte buffer holds the 2-byte header plus up to 6 UTF-16 characters. The string length
     * is the smaller of the reported length and the bytes received, minus the header: a reported
     * 26 with 14 received gives 12 bytes, or 6 characters.
     */
    public static String getManufacturer(UsbDeviceConnection connection) {
        byte[] buffer = new byte[LENGTH_MANUFACTURER];
        int ret = controlTransfer(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_MANUFACTURER, 0, buffer, buffer.length);
        Log.d(tag, "ret of getManufacturer = " + ret);
        if (ret < 2) return null;
        byte[] sbuff = new byte[Math.min(buffer[0] & 0xff, ret) - 2];//not include header,so length need minus 2
        System.arraycopy(buffer,2,sbuff,0,sbuff.length);
        return getStringFromUnicode(sbuff);
    }

    /**
     * Same method as getManufacturer with a 40-byte buffer, so at most 19 characters.
     */
    public static String getProduct(UsbDeviceConnection connection) {
        byte[] buffer = new byte[LENGTH_PRODUCT];
        int ret = controlTransfer(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_PRODUCT, 0, buffer, buffer.length);
        Log.d(tag, "ret of getProduct = " + ret);
        if (ret < 2) return null;
        byte[] sbuff = new byte[Math.min(buffer[0] & 0xff, ret) - 2];//not include header,so length need minus 2
        System.arraycopy(buffer,2,sbuff,0,sbuff.length);
        return getStringFromUnicode(sbuff);
    }

    /**
     * Two steps: it reads the descriptor length first, then fetches exactly that many bytes, so
     * the string is not cut off at a fixed size.
     */
    public static String getSerialNumber(UsbDeviceConnection connection) {
        int len;
        len = getDescriptorLength(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_SERIALNUMBER, 0);
        if(len <= 0) return null;
        byte[] buffer = new byte[len];
        int ret = controlTransfer(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_SERIALNUMBER, 0, buffer, buffer.length);
        Log.d(tag, "ret of getSerialNumber = " + ret);
        if (ret < 2) return null;
        byte[] sbuff = new byte[buffer[0]-2];//not include header,so length need minus 2
        System.arraycopy(buffer,2,sbuff,0,sbuff.length);
        return getStringFromUnicode(sbuff);
    }

    /**
     * Reads the device descriptor (type 1, index 0 under the USB standard) only so controlTransfer
     * logs it; nothing is returned.
     */
    public static void getDeviceIndex(UsbDeviceConnection connection) {
        int len;
        len = getDescriptorLength(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_DEVICE, 0);
        if(len <= 0) return;
        byte[] buffer = new byte[len];
        controlTransfer(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_DEVICE, 0, buffer, buffer.length);
    }

    /**
     * USB string descriptors hold UTF-16LE. Adding FF FE as a byte order mark lets Java's
     * "UNICODE" charset, an alias of UTF-16, decode the bytes as little-endian. It returns an
     * empty string if the charset is unavailable.
     */
    private static String getStringFromUnicode(byte[] sbuff){
        // prepend a little-endian byte order mark
        byte[] ubuff = new byte[sbuff.length + 2];
        // -1 and -2 are 0xFF and 0xFE as signed bytes.
        ubuff[0] =-1;
        ubuff[1] =-2;
        System.arraycopy(sbuff,0,ubuff,2,sbuff.length);
        String s="";
        try {
            s = new String(ubuff, "UNICODE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Logs the string in a raw descriptor buffer when its length byte shows more than just the
     * 2-byte header.
     */
    private static void dumpString(String name, byte[] buf) {
        if(buf[0] > 2) {
            byte[] sbuff = new byte[buf[0] - 2];//not include header,so length need minus 2
            System.arraycopy(buf, 2, sbuff, 0, buf[0] - 2);
            Log.d(tag, name + ": " + getStringFromUnicode(sbuff));
        }
    }
   //---------------------------------------------------------

    private static String getLogString(String msg) {
        return "[" + Thread.currentThread().getId() + "] " + (msg == null ? "" : msg);
    }

    /**
     * Same request setup as ReadThread, but it only logs packets, never fills retBytes, and loops
     * until requestWait returns null.
     */
    private static void recvMonitor(UsbDeviceConnection cxn, UsbEndpoint ep) {
        int maxPacketSize = ep.getMaxPacketSize();
        //init usbrequests
        ByteBuffer[] usbData = new ByteBuffer[10];
        UsbRequest[] usbRequest = new UsbRequest[10];
        for (int i = 0; i < usbRequest.length; i++) {
            usbData[i] = ByteBuffer.allocate(maxPacketSize);
            usbRequest[i] = new UsbRequest();
            if (!usbRequest[i].initialize(cxn, ep)) {
                Log.e(tag, "usb request init error!");
            }
        }
        Log.d(tag, "waiting for data from dongle...");
        for (int i = 0; i < usbRequest.length; i++) {
            boolean result = usbRequest[i].queue(usbData[i], maxPacketSize);
            Log.d(tag, "recv return " + result);
        }
        while (true) {
            // requestWait blocks until any request queued on this connection completes; the
            // returned object is matched by identity to find its buffer.
            UsbRequest usbRequestReturn = cxn.requestWait();
            if (usbRequestReturn == null) {
                Log.e(tag, "recv error!");
                break;
            }
            for (int i = 0; i < usbRequest.length; i++) {
                if (usbRequestReturn == usbRequest[i]) {
                    Log.d(tag, "usbRequest[" + i + "] returned!");
                    byte[] usbDataRaw = usbData[i].array();
                    hex_dump(tag, usbDataRaw, 0, usbDataRaw.length);
                    usbData[i].clear();
                    // Re-queuing keeps ten IN requests outstanding, so packets arriving close
                    // together are not missed.
                    usbRequest[i].queue(usbData[i], maxPacketSize);
                }
            }
        }
        for (int i = 0; i < usbRequest.length; i++) {
            usbRequest[i].close();
        }
    }

    /**
     * The only producer for retBytes; it owns one connection and IN endpoint for its lifetime.
     */
    private static class ReadThread extends Thread {
        private UsbDeviceConnection mConnection;
        private UsbEndpoint mInEndpoint;

        public ReadThread(UsbDeviceConnection connection, UsbEndpoint ep) {
            mConnection = connection;
            mInEndpoint = ep;
        }

        @Override
        public void run() {
            super.run();
            Log.d(tag, "readThread start");
            int maxPacketSize = mInEndpoint.getMaxPacketSize();
            //init usbrequests
            ByteBuffer[] usbData = new ByteBuffer[10];
            UsbRequest[] usbRequest = new UsbRequest[10];
            for (int i = 0; i < usbRequest.length; i++) {
                usbData[i] = ByteBuffer.allocate(maxPacketSize);
                usbRequest[i] = new UsbRequest();
                if (!usbRequest[i].initialize(mConnection, mInEndpoint)) {
                    Log.e(tag, "usb request init error!");
                }
            }
            Log.d(tag, "waiting for data from dongle...");
            for (int i = 0; i < usbRequest.length; i++) {
                boolean result = usbRequest[i].queue(usbData[i], maxPacketSize);
                Log.d(tag, "recv return " + result);
            }
            // reading is checked only after requestWait returns, so clearing it stops the thread
            // after the next completion or error, not at once.
            while (reading) {
                UsbRequest usbRequestReturn = mConnection.requestWait();
                if (usbRequestReturn == null) {
                    Log.e(tag, "recv error!");
                    break;
                }
                // OUT requests queued by requestAndWaitForAck complete on the same connection and
                // can be returned here; they match no entry and are ignored.
                for (int i = 0; i < usbRequest.length; i++) {
                    if (usbRequestReturn == usbRequest[i]) {
                        Log.d(tag, "usbRequest[" + i + "] returned!");
                        byte[] usbDataRaw = usbData[i].array();
                        boolean allZero = true;
                        for(int index=0; index<usbDataRaw.length; index++) {
                            if (usbDataRaw[index] != 0) {
                                allZero = false;
                                break;
                            }
                        }
                        // All-zero packets are skipped and never wake a waiter; an all-zero
                        // retBytes is what requestAndWaitForAck treats as no reply.
                        if(!allZero) {
                            synchronized (retBytes) {
                                hex_dump("usbRequestReturn", usbDataRaw, 0, usbDataRaw.length);
                                // The array length equals the endpoint's max packet size, which
                                // must be at most 64 for this copy.
                                System.arraycopy(usbDataRaw, 0, retBytes, 0, usbDataRaw.length);
                                // notify wakes at most one caller waiting in requestAndWaitForAck.
                                retBytes.notify();
                            }
                        }
                        usbData[i].clear();
                        usbRequest[i].queue(usbData[i], maxPacketSize);
                    }
                }
            }
            // Requests are closed only after the loop ends, when reading is false or requestWait
            // fails.
            for (int i = 0; i < usbRequest.length; i++) {
                usbRequest[i].close();
            }
            Log.d(tag, "readThread stop");
        }
    }
}
