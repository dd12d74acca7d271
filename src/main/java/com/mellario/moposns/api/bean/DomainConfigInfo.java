/*
 * Holds one string per domain kind plus a session id as raw bytes. The DOMAIN_TYPE_ constants give
 * integer codes for six kinds, but nothing in this class maps a code to its field, so callers pick
 * the getter themselves. The codes are not contiguous: 1, 5, 6 and 8 have no constant.
 */
package com.mellario.moposns.api.bean;

public class DomainConfigInfo {

	public static final int DOMAIN_TYPE_COMMPROTOCOL = 0;
	public static final int DOMAIN_TYPE_DOWNLOADAPK = 2;
	public static final int DOMAIN_TYPE_DOWNLOADIMG = 3;
	public static final int DOMAIN_TYPE_DOWNLOADAPK_CHANNELID = 4;
	public static final int DOMAIN_TYPE_MRP = 7;
	public static final int DOMAIN_TYPE_PLUGIN = 9;

	private String DOMAIN_COMMPROTOCOL;
	private String DOMAIN_DOWNLOADAPK;
	private String DOMAIN_DOWNLOADAPK_CHANNELID;
	private String DOMAIN_DOWNLOADIMG;
	private String DOMAIN_MRP;
	private String DOMAIN_PLUGIN;
	/**
	 * Stored and returned as the caller's array, without a copy.
	 */
	private byte[] sessionId;

	public String getDOMAIN_COMMPROTOCOL() {
		return DOMAIN_COMMPROTOCOL;
	}

	public String getDOMAIN_DOWNLOADAPK() {
		return DOMAIN_DOWNLOADAPK;
	}

	public String getDOMAIN_DOWNLOADAPK_CHANNELID() {
		return DOMAIN_DOWNLOADAPK_CHANNELID;
	}

	public String getDOMAIN_DOWNLOADIMG() {
		return DOMAIN_DOWNLOADIMG;
	}

	public String getDOMAIN_MRP() {
		return DOMAIN_MRP;
	}

	public String getDOMAIN_PLUGIN() {
		return DOMAIN_PLUGIN;
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	public void setDOMAIN_COMMPROTOCOL(String dOMAIN_COMMPROTOCOL) {
		DOMAIN_COMMPROTOCOL = dOMAIN_COMMPROTOCOL;
	}

	public void setDOMAIN_DOWNLOADAPK(String dOMAIN_DOWNLOADAPK) {
		DOMAIN_DOWNLOADAPK = dOMAIN_DOWNLOADAPK;
	}

	public void setDOMAIN_DOWNLOADAPK_CHANNELID(String dOMAIN_DOWNLOADAPK_CHANNELID) {
		DOMAIN_DOWNLOADAPK_CHANNELID = dOMAIN_DOWNLOADAPK_CHANNELID;
	}

	public void setDOMAIN_DOWNLOADIMG(String dOMAIN_DOWNLOADIMG) {
		DOMAIN_DOWNLOADIMG = dOMAIN_DOWNLOADIMG;
	}

	public void setDOMAIN_MRP(String dOMAIN_MRP) {
		DOMAIN_MRP = dOMAIN_MRP;
	}

	public void setDOMAIN_PLUGIN(String dOMAIN_PLUGIN) {
		DOMAIN_PLUGIN = dOMAIN_PLUGIN;
	}

	public void setSessionId(byte[] sessionId) {
		this.sessionId = sessionId;
	}

}
