/*
 * Single-value bean whose toJson renders it through fastjson, for example {"value":3}.
 */
package com.mellario.moposns.service.packet.json;

import com.alibaba.fastjson.JSONObject;

public class CountBean {
	public int value;
	
	public String toJson(){
		return JSONObject.toJSONString(this);
	}

	public void setValue(int value) {
		this.value = value;
	}
}
