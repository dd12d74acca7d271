/*
 * Collects a merchant's order fields and turns them into a signed order string for the payment
 * SDK. Callers fill the fields through setters; getOrderString then URL-encodes the notify
 * address, signs eleven name/value pairs with merchantPasswd through MerchantSigner.sign, and
 * appends the query string built from the same pairs. The reserved fields may be URL-encoded when
 * set, and that encoded form is what is signed and sent.
 */
package com.mellario.pay.sdk;

import com.mellario.pay.MerchantSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SkyPaySignerInfo {

    /**
     * 应用Id
     */
    private String appId;
    /**
     * 应用名字
     */
    private String appName;
    /**
     * 应用版本，商户应用的版本号
     */
    private String appVersion;
    /**
     * 商户ID
     */
    private String merchantId;

    /**
     * 商户密码，用于计算签名
     */
    private String merchantPasswd;
    /**
     * 支付结果通知商户的地址
     */
    private String notifyAddress;
    /**
     * 商户订单号
     */
    private String orderId;
    /**
     * 支付类型
     */
    private String payType;
    /**
     * 订单价格
     */
    private String price;
    /**
     * 保留字段1
     */
    private String reserved1;
    /**
     * 保留字段2
     */
    private String reserved2;
    /**
     * 保留字段3
     */
    private String reserved3;

    /**
     * Encodes as UTF-8 URL form, so a space becomes '+'; with the flag false the text is stored
     * unchanged, and if UTF-8 is unsupported the catch keeps the original text.
     */
    private String urlEncode(String s, boolean urlEncode) {
        if (urlEncode) {
            try {
                s = URLEncoder.encode(s, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantPasswd() {
        return merchantPasswd;
    }

    public String getNotifyAddress() {
        return notifyAddress;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * A null notifyAddress leaves encodedUrl null, and that null goes into both calls. Both calls
     * get identical pairs in identical order; changing one list without the other makes the
     * signature cover content different from what the query string carries.
     */
    public String getOrderString() {
        String encodedUrl = null;
        if (notifyAddress != null) {
            try {
                encodedUrl = URLEncoder.encode(notifyAddress, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String sign = MerchantSigner.sign(merchantPasswd, new Object[] {"merchantId", merchantId, "appId",
                appId, "notifyAddress", encodedUrl, "appName", appName, "appVersion", appVersion,
                "payType", payType, "price", price, "orderId", orderId, "reserved1", reserved1,
                "reserved2", reserved2, "reserved3", reserved3});
        // The result is the signature, then "&", then the query string, so the signature always
        // comes first.
        sign += "&"
                + MerchantSigner.buildQueryString(new Object[] {"merchantId", merchantId, "appId", appId,
                        "notifyAddress", encodedUrl, "appName", appName, "appVersion", appVersion,
                        "payType", payType, "price", price, "orderId", orderId, "reserved1",
                        reserved1, "reserved2", reserved2, "reserved3", reserved3});
        return sign;
    }

    public String getPayType() {
        return payType;
    }

    public String getPrice() {
        return price;
    }

    public String getReserved1() {
        return reserved1;
    }

    public String getReserved2() {
        return reserved2;
    }

    public String getReserved3() {
        return reserved3;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantPasswd(String merchantPasswd) {
        this.merchantPasswd = merchantPasswd;
    }

    public void setNotifyAddress(String notifyAddress) {
        this.notifyAddress = notifyAddress;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * With true the stored value is encoded, e.g. "a b&c" becomes "a+b%26c", and getOrderString
     * signs and sends that encoded text as is.
     */
    public void setReserved1(String reserved1, boolean urlEncode) {
        this.reserved1 = urlEncode(reserved1, urlEncode);
    }

    /**
     * Same rule as setReserved1: the flag decides whether the stored, signed value is the
     * URL-encoded form.
     */
    public void setReserved2(String reserved2, boolean urlEncode) {
        this.reserved2 = urlEncode(reserved2, urlEncode);
    }

    /**
     * Same rule as setReserved1; with false the value is signed and sent exactly as given.
     */
    public void setReserved3(String reserved3, boolean urlEncode) {
        this.reserved3 = urlEncode(reserved3, urlEncode);
    }

    /**
     * Prints every field as stored but the password, which shows as ***, with notifyAddress
     * unencoded, unlike the form getOrderString signs.
     */
    @Override
    public String toString() {
        return "SkyPaySignerInfo [appId=" + appId + ", appName=" + appName + ", appVersion="
                + appVersion + ", merchantId=" + merchantId + ", merchantPasswd=***"
                + ", notifyAddress=" + notifyAddress + ", orderId=" + orderId + ", payType="
                + payType + ", price=" + price + ", reserved1=" + reserved1 + ", reserved2="
                + reserved2 + ", reserved3=" + reserved3 + "]";
    }

}
