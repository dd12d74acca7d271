/*
 * Decoded reply to DomainConfigRequest, with a session id under tag 100, the domains for the
 * requested types under 601, and the per-command sub-domains under 602.
 */
package com.mellario.moposns.client;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;
import com.mellario.moposns.client.common.DomainConfigRspConcurrencyItems;
import com.mellario.moposns.client.common.DomainConfigRspItems;

/**
 * 域配置响应: 会话号, 各类型的域名, 以及按命令分流的子域名
 */
public class DomainConfigResponse extends BaseResponse {

	@TLVAttribute(tag = 100)
	private String sessionId;

	/**
	 * Each object field stays null until the decoder or a setter fills it, so readers should check
	 * before use.
	 */
	@TLVAttribute(tag = 601, description = "域响应项")
	private DomainConfigRspItems domainConfigResponseItems;

	@TLVAttribute(tag = 602, description = "子域名项")
	private DomainConfigRspConcurrencyItems domainConfigRespConcurrencyItems;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public DomainConfigRspItems getDomainConfigResponseItems() {
		return domainConfigResponseItems;
	}

	public void setDomainConfigResponseItems(DomainConfigRspItems domainConfigResponseItems) {
		this.domainConfigResponseItems = domainConfigResponseItems;
	}

	public DomainConfigRspConcurrencyItems getDomainConfigRespConcurrencyItems() {
		return domainConfigRespConcurrencyItems;
	}

	public void setDomainConfigRespConcurrencyItems(DomainConfigRspConcurrencyItems domainConfigRespConcurrencyItems) {
		this.domainConfigRespConcurrencyItems = domainConfigRespConcurrencyItems;
	}

}
