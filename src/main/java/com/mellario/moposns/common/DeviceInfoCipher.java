/*
 * Encrypts device identifiers before they are reported. init derives one AES key for imsi and one
 * for imei, each the MD5 of the package name plus a suffix. Each encrypt call returns the
 * ciphertext as uppercase hex, so init must run first.
 */
package com.mellario.moposns.common;

import android.content.Context;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密上报的设备标识：imsi 和 imei 各用一把由应用包名派生的 AES 密钥，结果为十六进制串
 */
public class DeviceInfoCipher {
    private byte[] imsiKey;
    private byte[] imeiKey;

    /**
     * MD5 yields 16 bytes, which SecretKeySpec takes as an AES-128 key.
     */
    public void init(Context context) {
        imsiKey = md5(context.getPackageName() + ":imsi");
        imeiKey = md5(context.getPackageName() + ":imei");
    }

    /**
     * Takes the imsi and uses imsiKey; imei goes through encryptImei.
     */
    public String encrypt(String imsi) {
        return encrypt(imsiKey, imsi);
    }

    public String encryptImei(String imei) {
        return encrypt(imeiKey, imei);
    }

    // 空值不加密，原样返回
    private static String encrypt(byte[] key, String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Before init the key is null, so SecretKeySpec throws inside the try, and the caller
            // sees IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                // Two uppercase hex digits per byte: a 5-character value pads to one 16-byte block
                // and gives 32 characters.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
