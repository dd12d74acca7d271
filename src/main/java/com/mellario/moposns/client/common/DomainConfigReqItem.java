/*
 * One entry of a domain config request, holding the domain type that is encoded as TLV tag 305.
 */
package com.mellario.moposns.client.common;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

/**
 * 域请求项
 *	List<DomainConfigReqItem>
 */
public class DomainConfigReqItem {

	@TLVAttribute(tag = 305)
	private int domainType;

	public int getDomainType() {
		return domainType;
	}

	public void setDomainType(int domainType) {
		this.domainType = domainType;
	}


}
