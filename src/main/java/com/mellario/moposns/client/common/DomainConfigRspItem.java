/*
 * One entry of a domain config response, pairing the domain type (TLV tag 305, the same tag the
 * request item uses) with its URL under tag 307.
 */
package com.mellario.moposns.client.common;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

/**
 * 域配置响应项目
 */
public class DomainConfigRspItem {

	@TLVAttribute(tag = 305)
	private int domainType;

	@TLVAttribute(tag = 307)
	private String domainURL;

	public int getDomainType() {
		return domainType;
	}

	public void setDomainType(int domainType) {
		this.domainType = domainType;
	}


	public String getDomainURL() {
		return domainURL;
	}

	public void setDomainURL(String domainURL) {
		this.domainURL = domainURL;
	}


}
