/*
 * Abstract base for decoded responses; the TLV field with tag 2 fills the error reason that
 * getErrorReason returns.
 */
package com.mellario.moposns.client;

import com.mellario.commons.codec.bean.AbsInPacket;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

/**
 * 基础响应
 */
public abstract class BaseResponse extends AbsInPacket {

	@TLVAttribute(tag = 2)
	private String errorReason;//"错误原因"
	public String getErrorReason() {
		return errorReason;
	}
}
