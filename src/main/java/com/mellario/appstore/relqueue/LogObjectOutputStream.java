/*
 * Appends serialized objects to an existing file so that one ObjectInputStream can read them all
 * back.
 */
package com.mellario.appstore.relqueue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class LogObjectOutputStream extends ObjectOutputStream {
	public static File myFile = null;
	public LogObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}
	@Override
	protected void writeStreamHeader() throws IOException {
		// With myFile null no header is written; a non-empty file already holds a header, so only
		// a reset marker follows.
		if (myFile == null) {
			return;
		}
		// 不重复产生文件头
		if (myFile.exists() && (myFile.exists() && (myFile.length() != 0))) {
			super.reset();
		} else {
			super.writeStreamHeader();
		}
	}	
}
