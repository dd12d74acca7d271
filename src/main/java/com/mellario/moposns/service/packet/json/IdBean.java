/*
 * Holds one id set at construction; toJson renders it through fastjson as {"id":n}.
 */
package com.mellario.moposns.service.packet.json;

import com.alibaba.fastjson.JSONObject;

public class IdBean {
	public int id;
	public IdBean(int id){
		this.id = id;
	}
	
	public String toJson(){
		return JSONObject.toJSONString(this);
	}

}
