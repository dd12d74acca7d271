/*
 * Describes a signed-in session: account name, nickname, a login flag, a numeric sky id and a
 * token as raw bytes. Setters return this for chaining. The constructors fill only account,
 * nickname and flag, leaving the sky id at 0 and the token null until they are set.
 */
package com.mellario.moposns.api.bean;

public class AccountLoginInfo {
	private String _account = null;
	private String _nickName = null;
	private byte[] _token;
	private boolean _isLogined = false;

	/**
	 * Zero until setSkyId is called; copyProperties carries it over.
	 */
	private long _skyId = 0;

	public AccountLoginInfo() {
		super();
	}

	public AccountLoginInfo(String account, String nick) {
		_account = account;
		_nickName = nick;
		// The two-argument form always starts logged out, and the three-argument form lets the
		// caller choose.
		_isLogined = false;
	}

	public AccountLoginInfo(String account, String nick, boolean isLogined) {
		_account = account;
		_nickName = nick;
		_isLogined = isLogined;
	}

	/**
	 * Returns a copy of account, login state, nick name and sky id (the token is not copied).
	 */
	public AccountLoginInfo copyProperties() {
		AccountLoginInfo copy = new AccountLoginInfo();
		copy.setAccount(getAccount()).setIsLogined(isLogined())
				.setNickName(getNickName()).setSkyId(getSkyId());
		return copy;
	}

	public String getAccount() {
		return _account;
	}

	public String getNickName() {
		return _nickName;
	}

	public long getSkyId() {
		return _skyId;
	}

	public byte[] getToken() {
		return _token;
	}

	public boolean isLogined() {
		return _isLogined;
	}

	public AccountLoginInfo setAccount(String account) {
		_account = account;
		return this;
	}

	public AccountLoginInfo setIsLogined(boolean isLogined) {
		_isLogined = isLogined;
		return this;
	}

	public AccountLoginInfo setNickName(String nick) {
		_nickName = nick;
		return this;
	}

	public AccountLoginInfo setSkyId(long skyId) {
		_skyId = skyId;
		return this;
	}

	/**
	 * Stores the caller's array as is; getToken returns that same array.
	 */
	public AccountLoginInfo setToken(byte[] token) {
		_token = token;
		return this;
	}
	
}
