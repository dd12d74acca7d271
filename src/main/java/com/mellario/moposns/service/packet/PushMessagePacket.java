/*
 * TLV-decoded push message carrying an id, title, content, launch type, a target path with one
 * argument pair, and a polling interval. The accessors normalise raw values: the interval gets a
 * floor and the type string becomes an int.
 */
package com.mellario.moposns.service.packet;

import com.mellario.commons.codec.bean.AbsInPacket;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

public class PushMessagePacket extends AbsInPacket  {

	@TLVAttribute(tag = 71610001)
	public int id;
	
	@TLVAttribute(tag = 71610002)
	public String title;

	@TLVAttribute(tag = 71610003)
	public String content;
	
	@TLVAttribute(tag = 71610006)
	private String type;
	
	@TLVAttribute(tag = 71610010,description="单位秒")
	private int interval;
	
	/**
	 * A message with id 0 counts as disabled.
	 */
	public boolean isEnabled(){
		return id!=0;
	}

	@TLVAttribute(tag = 71610007)
	public String path;
	
	@TLVAttribute(tag = 71610008)
	public String argKey;
	
	@TLVAttribute(tag = 71610009)
	public String argValue;

	/**
	 * Interval in seconds, never below 30: a decoded 10 yields 30, while 120 yields 120.
	 */
	public int getInterval() {
		return Math.max(interval, 30);
	}

	/**
	 * Returns 0 when type is null or not a decimal integer; for example "3" gives 3 and "x" gives
	 * 0.
	 */
	public int getStartType() {
		int result = 0;
		try {
			result = Integer.valueOf(type);
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public String toString() {
		 // Prints the raw type and interval, not the values from getStartType or getInterval.
		 StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append("#id:").append(id).append("\n");
			sb.append("#标题:").append(title).append("\n");
			sb.append("#内容:").append(content).append("\n");
			sb.append("#启动类型:").append(type).append("\n");
			sb.append("#路径:").append(path).append("\n");
			sb.append("#参数key:").append(argKey).append("\n");
			sb.append("#参数value:").append(argValue).append("\n");
			sb.append("#间隔:").append(interval).append("\n");
			return sb.toString();
	}
	
}
