/*
 * Defines per-url lock markers that can be set, released, tested and all cleared at once.
 */
package com.mellario.android.download;

interface ILockFile {
	void lock(String url);
	void release(String url);
	boolean isExist(String url);
	void clear();
}
