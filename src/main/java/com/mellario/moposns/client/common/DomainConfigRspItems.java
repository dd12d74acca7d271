/*
 * Wrapper under response tag 601 that holds the returned domain items as a list under tag 600;
 * ClassAttribute supplies the element class that the erased generic can't.
 */
package com.mellario.moposns.client.common;

import com.mellario.commons.codec.bean.annotation.ClassAttribute;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

import java.util.ArrayList;

/**
 * 域配置响应
 */
public class DomainConfigRspItems {

	@TLVAttribute(tag = 600, description = "域响应项集和")
	@ClassAttribute(clazz = DomainConfigRspItem.class)
	private ArrayList<DomainConfigRspItem> domainConfigResponseItemList;

	public ArrayList<DomainConfigRspItem> getDomainConfigResponseItemList() {
		return domainConfigResponseItemList;
	}

	public void setDomainConfigResponseItemList(ArrayList<DomainConfigRspItem> domainConfigResponseItemList) {
		this.domainConfigResponseItemList = domainConfigResponseItemList;
	}

}
