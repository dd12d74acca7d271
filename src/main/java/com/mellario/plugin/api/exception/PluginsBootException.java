/*
 * Checked exception for plugin boot failures; each of its four constructors passes its message and
 * cause straight through to Exception.
 */
package com.mellario.plugin.api.exception;

public class PluginsBootException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginsBootException() {
		super();
	}

	public PluginsBootException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PluginsBootException(String detailMessage) {
		super(detailMessage);
	}

	public PluginsBootException(Throwable throwable) {
		super(throwable);
	}

}
