/*
 * Wraps the native Encrypt and Decrypt calls in ByteCodec text encoding. encryptText encodes the
 * UTF-8 bytes, encrypts that text, then encodes the output again. decryptText undoes these steps
 * in reverse order. Null input or any exception gives null.
 */
package com.mellario.payment.android.util;

import com.mellario.pay.ByteCodec;

public class DataProcess {

    public native static String Encrypt(String data);

    public native static String Decrypt(String data);

    /**
     * 加密数据
     */
    public static String encryptText(String dataStr) {
        String encryStr = null;
        if (dataStr != null) {
            try {
                String base64Str = ByteCodec.encode(dataStr.getBytes("utf-8"));
                base64Str = Encrypt(base64Str);
                encryStr = ByteCodec.encode(base64Str.getBytes("utf-8"));
            } catch (Exception e) {

            }
        }
        return encryStr;
    }

    /**
     * 解密数据
     */
    public static String decryptText(String text) {
        String result = null;
        if (text != null) {
            try {
                byte[] encrypted = ByteCodec.decode(text);

                // Removes the outer encoding, decrypts, then removes the inner encoding, mirroring
                // encryptText step for step.
                byte[] plain = ByteCodec.decode(Decrypt(new String(encrypted)));
                result = new String(plain, "utf-8");
            } catch (Exception e) {

            }
        }
        return result;
    }
}
