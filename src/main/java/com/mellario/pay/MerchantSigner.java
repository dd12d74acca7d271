/*
 * Signs name/value pairs: buildQueryString joins them, the merchant key is appended as &key=, and
 * the UTF-8 bytes are hashed with MD5 and written as 32 uppercase hex characters.
 */
package com.mellario.pay;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MerchantSigner {
    private static Logger log = Logger.getLogger("[SkyPayMerchantSigner]");

    private static String buildSignature(String key, String qs) {
        return toHex(md5(toUtf8Bytes(String.valueOf(qs) + "&key=" + key))).toUpperCase();
    }

    /**
     * Logs the query string and the signature at info level before returning.
     */
    public static String sign(String key, Object... params) {
        String qs = buildQueryString(params);
        String sig = buildSignature(key, qs);
        Log.i("skymobipay", "sig：query paris = {" + qs + "},sig = {" + sig + "}");
        return sig;
    }

    private static String toHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (byte c : b) {
            // c is sign-extended to int, so >>> 4 followed by & 15 picks the high nibble; a byte
            // of -1 gives ff.
            sb.append("0123456789abcdef".charAt((c >>> 4) & 15));
            sb.append("0123456789abcdef".charAt(c & 15));
        }
        return sb.toString();
    }

    /**
     * Params alternate name and value; a null or odd-length array throws. Pairs whose value is
     * null or an empty string are dropped, and the rest are joined in order with & and no
     * encoding. For example (a,1,b,null,c,x) gives a=1&c=x, and an empty array gives the empty
     * string.
     */
    public static String buildQueryString(Object... params) {
        if (params == null || params.length % 2 != 0) {
            throw new RuntimeException("params参数不能为空，并且必须成对，2的倍数个");
        }
        String qs = "";
        int i = 0;
        while (i < params.length) {
            Object val = params[i + 1];
            if (!(val == null || "".equals(val))) {
                if (!qs.equals("")) {
                    qs = String.valueOf(qs) + "&";
                }
                qs = String.format("%s%s=%s", qs, params[i], params[i + 1]);
            }
            i += 2;
        }
        return qs;
    }

    static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] toUtf8Bytes(String s) {
        try {
            return s.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            return s.getBytes();
        }
    }

    private static byte[] md5(byte[] bytes) {
        return newMd5().digest(bytes);
    }
}
