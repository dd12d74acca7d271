/*
 * Wrapper the response holds under tag 602, with the sub-domain entries as a list under tag 600.
 */
package com.mellario.moposns.client.common;

import com.mellario.commons.codec.bean.annotation.ClassAttribute;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

import java.util.ArrayList;

/**
 * 子域名配置响应
 */
public class DomainConfigRspConcurrencyItems {

	/**
	 * ClassAttribute names the element type because the list's generic argument is erased at
	 * runtime, leaving the codec no other way to know what to build for each entry.
	 */
	@TLVAttribute(tag = 600, description = "子域名项集和")
	@ClassAttribute(clazz = DomainConfigRspConcurrencyItem.class)
	private ArrayList<DomainConfigRspConcurrencyItem> domainConfigRespConcurrencyUrlItemList;

	public ArrayList<DomainConfigRspConcurrencyItem> getDomainConfigRespConcurrencyUrlItemList() {
		return domainConfigRespConcurrencyUrlItemList;
	}

	public void setDomainConfigRespConcurrencyUrlItemList(
			ArrayList<DomainConfigRspConcurrencyItem> domainConfigRespConcurrencyUrlItemList) {
		this.domainConfigRespConcurrencyUrlItemList = domainConfigRespConcurrencyUrlItemList;
	}

}
