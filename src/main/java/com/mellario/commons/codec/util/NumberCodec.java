/*
 * Converts between integers and big-endian byte arrays of a chosen length, in both directions.
 */
package com.mellario.commons.codec.util;

/**
 * 整数与字节的互转, 网络字节序(高位在前).
 */
public class NumberCodec {

    public int bytes2Int(byte[] bytes, int byteLen) {
        // Truncates to the low 32 bits, so four FF bytes give -1.
        return (int) bytes2Long(bytes, byteLen);
    }

    public long bytes2Long(byte[] bytes, int byteLen) {
        long value = 0;
        // Stops at the shorter of byteLen and the array, so {0x01, 0x02} gives 258; past 8 bytes
        // only the last 8 survive.
        for (int i = 0; i < byteLen && i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public byte[] int2Bytes(int value, int byteLen) {
        return long2Bytes(value, byteLen);
    }

    public byte[] long2Bytes(long value, int byteLen) {
        byte[] bytes = new byte[byteLen];
        // Fills from the end and keeps the low byteLen bytes: int2Bytes(258, 2) gives {0x01,
        // 0x02}. A negative int is sign-extended first, so int2Bytes(-1, 4) gives FF FF FF FF.
        for (int i = byteLen - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }
}
