/*
 * Wraps the list of domain request items as a single TLV field, so a whole request can be sent as
 * one object.
 */
package com.mellario.moposns.client.common;

import com.mellario.commons.codec.bean.annotation.ClassAttribute;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

import java.util.ArrayList;

/**
 * 域配置请求
 */
public class DomainConfigReqItems {

	/**
	 * ClassAttribute names the element class because the list's generic type is erased at runtime;
	 * a null list is left as it is.
	 */
	@TLVAttribute(tag = 600, description = "域请求项集和")
	@ClassAttribute(clazz = DomainConfigReqItem.class)
    private ArrayList<DomainConfigReqItem> domainConfigItemList;

	public ArrayList<DomainConfigReqItem> getDomainConfigItemList() {
		return domainConfigItemList;
	}

	public void setDomainConfigItemList(ArrayList<DomainConfigReqItem> domainConfigItemList) {
		this.domainConfigItemList = domainConfigItemList;
	}


}
