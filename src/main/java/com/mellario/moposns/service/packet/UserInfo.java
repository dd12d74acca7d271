/*
 * TLV-mapped user record holding an id, user name, nickname, age and sex under tags 0 to 4,
 * exposed through getters. userId has no getter, and toString shows only name, nickname and sex.
 */
package com.mellario.moposns.service.packet;

import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

public class UserInfo{
	
	@TLVAttribute(tag = 0)
	private int userId = 0;
	
	@TLVAttribute(tag = 1)
	private String userName;
	
	@TLVAttribute(tag = 2)
	private String nickName;
	
	@TLVAttribute(tag = 3)
	private int age;
	
	@TLVAttribute(tag = 4)
	private byte sex;
	
	public byte getSex() {
		return sex;
	}

	public int getAge() {
		return age;
	}

	public String getName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	@Override
	public String toString() {
        return "name:"+getName()+",nickName:"+getNickName()+",usex:"+getSex();		
	}
	
}
