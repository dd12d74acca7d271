/*
 * Encryption of the texts the pay SDK sends to the pay server, through the native cipher of
 * DataProcess (loaded by ChannelInfo.loadNativeLibs).
 */
package com.mellario.pay.plugin.common.util;

import com.mellario.payment.android.util.DataProcess;

public class LocalDataDecrptyImp {

    /** Null when the text is null or the native cipher isn't loaded. */
    public String netEncrypt(String text) {
        return DataProcess.encryptText(text);
    }
}
