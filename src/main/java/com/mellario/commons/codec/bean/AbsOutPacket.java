/*
 * Lets an outgoing packet act as an HTTP entity whose body is the packet itself. writeTo encodes
 * the packet with the shared TLV codec and writes the bytes to the stream. Every failure leaves
 * the method as an IOException, even though the signature declares none.
 */
package com.mellario.commons.codec.bean;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.BasicHttpEntity;

/**
 * AbsOutPacket.
 */ 
public abstract class AbsOutPacket extends BasicHttpEntity {

    public void writeTo(OutputStream writeTo) {
        try {
            if (writeTo != null) {
                byte[] data = CodecUtils.encode(this, CodecUtils.CODEC);
                if (data != null) {
                    writeTo.write(data, 0, data.length);
                    writeTo.flush();
                } else {
                    throw new TLVException("TLV编码时出现错误!");
                }
            }
        } catch (IOException e) {
            throw AbsOutPacket.<RuntimeException>rethrow(e);
        } catch (Exception e) {
            throw AbsOutPacket.<RuntimeException>rethrow(new IOException("writeTo:" + e.getMessage()));
        } 
    }

    /** 抛出受检异常而无需在方法签名中声明. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
