/*
 * A download failure that carries a numeric code next to its message; the code is final and is set
 * only at construction.
 */
package com.mellario.android.download;

/**
 * 下载异常, code为IDownloadListener.onFail的错误码
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	/** 错误码 */
	public final int code;

	public DownloadException(int code, String message) {
		super(message);
		this.code = code;
	}
}
