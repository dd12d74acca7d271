/*
 * A lazily created, process-wide singleton that holds a concurrent map from url to whether its
 * part threads are running; getInstance is synchronized so only one instance is ever built.
 */
package com.mellario.android.download;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DownloadThreadStatus {
	public ConcurrentMap<String, Boolean> status = new ConcurrentHashMap<String, Boolean>();
	private static DownloadThreadStatus threadStatus = null;
	
	private DownloadThreadStatus(){
	}
	
	public static synchronized DownloadThreadStatus getInstance(){
		if(threadStatus == null){
			threadStatus = new DownloadThreadStatus();
		}
		return threadStatus;
	}
}
