/*
 * Checks how a payment order is signed. The set fields become a URL-encoded query string in a
 * fixed order, with empty and null values dropped. The MD5 of that text followed by "&key=" and
 * the merchant password, written as 32 uppercase hex digits, is put in front of it.
 * MerchantSigner.sign must give the same signature from the already encoded name/value pairs, and
 * it refuses a pair without a value. A second test checks that the printed info shows fields but
 * not the password.
 */
package com.mellario.pay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellario.pay.MerchantSigner;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyPaySignerInfoTest {

    @Test
    public void signedOrderStartsWithMd5OfItsQueryStringAndMerchantKey() throws Exception {
        SkyPaySignerInfo info = new SkyPaySignerInfo();
        info.setMerchantPasswd("k3y");
        info.setMerchantId("m1");
        info.setAppId("a1");
        info.setNotifyAddress("http://shop.example/n?x=1");
        info.setAppName("game");
        info.setAppVersion("2");
        info.setPayType("1");
        info.setPrice("100");
        info.setOrderId("o42");
        info.setReserved1("a b&c", true);
        info.setReserved2("", false);
        // Empty and null values are left out of both the signed text and the query string.
        String query = "merchantId=m1&appId=a1&notifyAddress=http%3A%2F%2Fshop.example%2Fn%3Fx%3D1"
                + "&appName=game&appVersion=2&payType=1&price=100&orderId=o42&reserved1=a+b%26c";
        byte[] digest = MessageDigest.getInstance("MD5").digest((query + "&key=k3y").getBytes("utf-8"));
        // Signum 1 makes BigInteger read the digest bytes as unsigned, and %032X pads with leading
        // zeros, so a digest whose first byte is below 0x10 still gives 32 digits.
        String sign = String.format("%032X", new BigInteger(1, digest));

        // The expected order string is the signature, then "&", then the query, with reserved2
        // absent because its value was empty.
        assertEquals(sign + "&" + query, SkyPayServer.getInstance().getSignOrderString(info));
        // reserved2 is passed with a null value here and must be left out of the signed text just
        // as the empty value was left out above.
        assertEquals(sign, MerchantSigner.sign("k3y", "merchantId", "m1", "appId", "a1", "notifyAddress",
                "http%3A%2F%2Fshop.example%2Fn%3Fx%3D1", "appName", "game", "appVersion", "2", "payType", "1",
                "price", "100", "orderId", "o42", "reserved1", "a+b%26c", "reserved2", null));
    }

    @Test
    public void printedInfoHidesTheMerchantPassword() {
        SkyPaySignerInfo info = new SkyPaySignerInfo();
        info.setMerchantId("m1");
        info.setMerchantPasswd("k3y");

        assertTrue(info.toString().contains("merchantId=m1"));
        assertFalse(info.toString().contains("k3y"));
    }

    @Test(expected = RuntimeException.class)
    public void unpairedParametersAreRefused() {
        // "appId" has no value after it, so the names and values after the key do not pair up.
        MerchantSigner.sign("k3y", "merchantId", "m1", "appId");
    }
}
