/*
 * A single sub-domain entry: subDomainType (tag 308) names the command or its first path segment,
 * and subDomainURL (tag 307) is the domain those requests go to.
 */
package com.mellario.moposns.client.common;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

/**
 * 子域名项: 命令(或其第一段路径)走的域名
 */
public class DomainConfigRspConcurrencyItem {

	@TLVAttribute(tag = 308)
	private String subDomainType;

	@TLVAttribute(tag = 307)
	private String subDomainURL;

	public String getSubDomainType() {
		return subDomainType;
	}

	public void setSubDomainType(String subDomainType) {
		this.subDomainType = subDomainType;
	}

	public String getSubDomainURL() {
		return subDomainURL;
	}

	public void setSubDomainURL(String subDomainURL) {
		this.subDomainURL = subDomainURL;
	}

}
