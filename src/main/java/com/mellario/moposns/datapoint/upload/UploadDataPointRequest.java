/*
 * The outgoing packet for a log upload. Five header fields and the compressed body are each bound
 * to a TLV attribute tag, and the ResponseType annotation names the reply class. Apart from
 * getBody, which the uploader uses to log the compressed size, it has only setters.
 */
package com.mellario.moposns.datapoint.upload;

import com.mellario.android.httpclient.ext.ResponseType;
import com.mellario.commons.codec.bean.AbsOutPacket;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

@ResponseType(clazz = UploadDataPointResponse.class)
public class UploadDataPointRequest extends AbsOutPacket {
    /**
     * The tag numbers identify the fields in the encoded packet, so changing one changes what is
     * sent.
     */
    @TLVAttribute(tag = 100)
    private String sessionId;
    @TLVAttribute(tag = 83)
    private String channelId;
    @TLVAttribute(tag = 80)
    private int clientType;
    @TLVAttribute(tag = 2001)
    private int versionCode;
    @TLVAttribute(tag = 52)
    private int sdkVersion;
    /**
     * Holds the deflate output of one JSON chunk, produced in DataPointUploader.buildPacket.
     */
    @TLVAttribute(tag = 2033)
    private byte[] body;

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

}
