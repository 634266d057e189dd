package com.example.webviewlib.ble;

/**
 * CRC-8 of the payload of a Mlily frame (0xFA, length high, length low, CRC8(payload), payload).
 * <p>
 * The device's polynomial is not named anywhere in the code, so this is the common CRC-8:
 * polynomial x^8 + x^2 + x + 1 (0x07), initial value 0x00, no reflection of input or output, no
 * final XOR (the variant also known as CRC-8/SMBUS; check value of "123456789" is 0xF4).
 */
public class CRC8 {

    /**
     * The CRC-8 of the first {@code length} bytes of {@code data}.
     */
    public static byte calcCheck(byte[] data, int length) {
        int crc = 0x00;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x80) != 0) {
                    crc = ((crc << 1) ^ 0x07) & 0xff;
                } else {
                    crc = (crc << 1) & 0xff;
                }
            }
        }
        return (byte) crc;
    }
}
