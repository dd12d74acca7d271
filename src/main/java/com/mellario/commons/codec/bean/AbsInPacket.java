package com.mellario.commons.codec.bean;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

/**
 * AbsInPacket.
 */
public abstract class AbsInPacket {

    @TLVAttribute(tag = 1)
    private int respCode = 0;

    /** <code>data</code> 初始化数据. */
    public byte[] data = null;

    /**
     * 获取响应吗.
     * @return 获取值.
     */
    public int getRespCode() {
        return respCode;
    }

    /**
     * 设置值.
     * @param code 要设置的值.
     */
    public void setRespCode(int code) {
        this.respCode = code;
    }
}
