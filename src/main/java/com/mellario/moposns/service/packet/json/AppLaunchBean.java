/*
 * Mutable bean rendered to JSON by fastjson through toJson; status defaults to -1 and type to 1.
 */
package com.mellario.moposns.service.packet.json;

import com.alibaba.fastjson.JSONObject;

public class AppLaunchBean {
	public String title;
	public int status = -1;
	public int count;
	public int type = 1;
	
	public String toJson(){
		return JSONObject.toJSONString(this);
	}
}
