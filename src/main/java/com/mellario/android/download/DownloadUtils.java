/*
 * Static helpers that turn a url into a key safe for file names, choose a part count from a size,
 * and append download records to a text file when DownloadConfig.saveDownloadLog is on. The four
 * entity overloads take the url and protolFileSize from the entity and delegate to the String
 * overload, defaulting error to false and succeedType to 1.
 */
package com.mellario.android.download;

import java.io.FileWriter;
import java.util.Date;

final class DownloadUtils {
	private DownloadUtils(){
	}
	
	public static String formatUrl(String url) {
		// Deletes the listed punctuation, spaces and runs of plus signs; for example, "a.b/c?d=1"
		// becomes "abcd1".
		return url.replaceAll("[.:/,%?&= ]", "").replaceAll("[+]+", "");
	}

	/**
	 * Up to 1 MiB gives 1 part, over 1 MiB and up to 5 MiB gives 2, and anything larger gives 3;
	 * for example, 3,000,000 bytes gives 2.
	 */
	public static int getThreadNum(int fileSize) {
		// 计算线程数
		if (fileSize <= 1 * 1024 * 1024) {
			return 1;
		} else if (fileSize > 1 * 1024 * 1024 && fileSize <= 5 * 1024 * 1024) {
			return 2;
		} else {
			return 3;
		}
	}
	
	public static void saveDownloadLog(DownloadEntity<?> downloadEntity,LogEntity logEntity,int downloadFileSize){
		saveDownloadLog(downloadEntity.getUrl(), downloadEntity.protolFileSize, logEntity, downloadFileSize, false, 1);
	}
	
	public static void saveDownloadLog(DownloadEntity<?> downloadEntity,LogEntity logEntity,int downloadFileSize,int succeedType){
		saveDownloadLog(downloadEntity.getUrl(), downloadEntity.protolFileSize, logEntity, downloadFileSize, false, succeedType);
	}
	
	public static void saveDownloadLog(DownloadEntity<?> downloadEntity,LogEntity logEntity,int downloadFileSize,boolean error){
		saveDownloadLog(downloadEntity.getUrl(), downloadEntity.protolFileSize, logEntity, downloadFileSize, error, 1);
	}
	
	public static void saveDownloadLog(DownloadEntity<?> downloadEntity,LogEntity logEntity,int downloadFileSize,boolean error,int succeedType){
		saveDownloadLog(downloadEntity.getUrl(), downloadEntity.protolFileSize, logEntity, downloadFileSize, error, succeedType);
	}
	
	/**
	 * Appends one line per call to a fixed path; with a null logEntity its size and location print
	 * as null, and write errors are printed, not thrown.
	 */
	public static void saveDownloadLog(String url,int protolFileSize,LogEntity logEntity,int downloadFileSize,boolean error,int succeedType){
		if(DownloadConfig.saveDownloadLog){
    		FileWriter f = null;
            try{
            	f = new FileWriter("/mnt/sdcard/downloadlog.txt",true);
            	String text = null;
            	if(logEntity == null){
            		text = "date="+(new Date().toLocaleString())+", succeedType="+succeedType+", error="+error+", protolFileSize="+protolFileSize+", logEntityFileSize=null, downloadFileSize="+downloadFileSize+", location=null, url="+url + "\r\n";
            	}else{
            		text = "date="+(new Date().toLocaleString())+", succeedType="+succeedType+", error="+error+", protolFileSize="+protolFileSize+", logEntityFileSize="+logEntity.filesize+", downloadFileSize="+downloadFileSize+", location="+logEntity.location+", url="+url + "\r\n";
            	}
            	f.append(text);
            	f.flush();
            }catch(Exception e){
            	e.printStackTrace();
            }finally{
            	if(f != null){
            		try {
            			f.close();
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            	}
            }
    	}
	}
}
