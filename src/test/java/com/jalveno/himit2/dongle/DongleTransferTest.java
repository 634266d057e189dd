/*
 * Checks that DongleTransfer reads the manufacturer and product strings from a USB connection's
 * string descriptors. Dongle fakes that connection: with no text every transfer fails and both
 * readers give null, and with a long text only the leading part is expected back.
 */
package com.jalveno.himit2.dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.usb.UsbDeviceConnection;

import com.iflytek.xiri.dongle.DongleTransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DongleTransferTest {

    /** A dongle that answers every descriptor request with the same string descriptor, or fails it when null. */
    private static class Dongle extends UsbDeviceConnection {
        private final byte[] descriptor;

        /**
         * Builds a USB string descriptor: byte 0 is the total length, byte 1 is 3, the string
         * descriptor type, and the UTF-16LE text follows. "Remote Control Maker" has 20
         * characters, so 40 text bytes plus 2 give a length of 42.
         */
        Dongle(String text) {
            super(null);
            if (text == null) {
                descriptor = null;
                return;
            }
            byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
            descriptor = new byte[chars.length + 2];
            descriptor[0] = (byte) descriptor.length;
            descriptor[1] = 3;
            System.arraycopy(chars, 0, descriptor, 2, chars.length);
        }

        @Override
        public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Returns -1 when there is no descriptor. Otherwise it copies only as many bytes as
            // the caller asked for and returns that count, so a short request gets the start of
            // the descriptor while byte 0 still reports the full length.
            if (descriptor == null) return -1;
            int n = Math.min(length, descriptor.length);
            System.arraycopy(descriptor, 0, buffer, 0, n);
            return n;
        }
    }

    @Test
    public void descriptorStringsSurviveAFailedOrLongerRequest() {
        assertNull(DongleTransfer.getManufacturer(new Dongle(null)));
        assertNull(DongleTransfer.getProduct(new Dongle(null)));
        // The expected results are the leading six and nineteen characters of the longer
        // descriptor texts.
        assertEquals("Remote", DongleTransfer.getManufacturer(new Dongle("Remote Control Maker")));
        assertEquals("Voice Remote Dongle", DongleTransfer.getProduct(new Dongle("Voice Remote Dongle With Microphone")));
    }
}
