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
    public static String decryptText(String string) {
        String result = null;
        if (string != null) {
            try {
                byte[] strTemp = ByteCodec.decode(string);

                byte[] strTemp1 = ByteCodec.decode(Decrypt(new String(strTemp)));
                result = new String(strTemp1, "utf-8");
            } catch (Exception e) {

            }
        }
        return result;
    }
}
