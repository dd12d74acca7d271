/*
 * Stands in for the pay plugin's device and version data (outside code); SkyPayServer
 * .getThirdPayVersion reads the version of the plugin's third-party payment part.
 */
package com.mellario.pay.billing.v1.common.model;

public class PhoneInfo {

    public static final String ANDROID_PAY_3rd_VERSION = "3002";
}
