/*
 * Mutable node record: a name, a URL, a node type kept as a String, several integer arguments, a
 * one-byte token flag and a list of dependency names. Unlike MrpStartParam, its setters return
 * void, and nodeType and hasToken use String and byte where MrpStartParam uses int, so moving
 * values between the two needs conversion.
 */
package com.mellario.moposns.api.bean;

import java.util.List;

public class MrpSingleNode {
	private int arg;
	private int arg1;
	private int entryCode;
	private byte hasToken;
	/**
	 * Holds the caller's list as given, without a copy.
	 */
	private List<String> mrpDependences;
	private String mrpName;
	private String nodeType;
	private int unloadflag;
	private String url;
	
	public int getArg() {
		return arg;
	}
	public int getArg1() {
		return arg1;
	}
	public int getEntryCode() {
		return entryCode;
	}
	public byte getHasToken() {
		return hasToken;
	}
	public List<String> getMrpDependences() {
		return mrpDependences;
	}
	public String getMrpName() {
		return mrpName;
	}
	public String getNodeType() {
		return nodeType;
	}
	public int getUnloadflag() {
		return unloadflag;
	}
	public String getUrl() {
		return url;
	}
	public void setArg(int arg) {
		this.arg = arg;
	}
	public void setArg1(int arg1) {
		this.arg1 = arg1;
	}
	public void setEntryCode(int entryCode) {
		this.entryCode = entryCode;
	}
	public void setHasToken(byte hasToken) {
		this.hasToken = hasToken;
	}
	public void setMrpDependences(List<String> node) {
		this.mrpDependences = node;
	}
	public void setMrpName(String mrpName) {
		this.mrpName = mrpName;
	}
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}
	public void setUnloadflag(int unloadflag) {
		this.unloadflag = unloadflag;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
