/*
 * Holds one account's credentials and login preferences as a mutable bean whose setters each
 * return the same instance, so values can be chained in one expression as copyProperties does. A
 * plain password and a separate encrypted byte form are both kept, and nothing here derives one
 * from the other.
 */
package com.mellario.moposns.api.bean;

public class AccountInfo {

	private String _account;
	private String _password;
	private String _token;
	private boolean _isAutoLogin;
	private boolean _isSavePassword;
	/**
	 * Held by reference: setEncryptedPassword stores the caller's array and getEncryptedPassword
	 * hands that same array back, so only copyProperties yields independent bytes.
	 */
	private byte[] _encryptedPassword;

	/**
	 * Returns a copy of this account; the encrypted password bytes are cloned.
	 */
	public AccountInfo copyProperties() {
		AccountInfo copy = new AccountInfo();
		// The chain works because every setter returns this; the strings are shared with the copy,
		// which is harmless since String is immutable.
		copy.setAccount(_account).setPassword(_password).setToken(_token)
				.setAutoLogin(_isAutoLogin).setSavePassword(_isSavePassword)
				.setEncryptedPassword(
						_encryptedPassword != null ? _encryptedPassword.clone()
								: null);
		return copy;
	}

	public String getAccount() {
		return _account;
	}

	public byte[] getEncryptedPassword() {
		return _encryptedPassword;
	}

	public String getPassword() {
		return _password;
	}

	public String getToken() {
		return _token;
	}

	public boolean isAutoLogin() {
		return _isAutoLogin;
	}

	public boolean isSavePassword() {
		return _isSavePassword;
	}

	public AccountInfo setAccount(String account) {
		_account = account;
		return this;
	}

	public AccountInfo setAutoLogin(boolean autoLogin) {
		_isAutoLogin = autoLogin;
		return this;
	}

	public AccountInfo setEncryptedPassword(byte[] mixedPassword) {
		_encryptedPassword = mixedPassword;
		return this;
	}

	public AccountInfo setPassword(String password) {
		_password = password;
		return this;
	}

	public AccountInfo setSavePassword(boolean savePassword) {
		_isSavePassword = savePassword;
		return this;
	}

	public AccountInfo setToken(String token) {
		_token = token;
		return this;
	}
}
