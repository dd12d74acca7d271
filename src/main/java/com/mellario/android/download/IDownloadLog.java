/*
 * Defines how a LogEntity is stored, and how it is read back or deleted by url.
 */
package com.mellario.android.download;

import java.io.IOException;

interface IDownloadLog {
	void write(LogEntity logEntity) throws IOException;
	LogEntity read(String url);
	void delete(String url);
}
