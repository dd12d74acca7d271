/*
 * Static file helpers that report failure with codes (0 for success, -1 for failure) rather than
 * exceptions. copyFile and copyFromAssets each open an input stream and pass it to writeStream.
 * writeStream first calls ensureParentDirectory, which relies on ensureDirectory, then copies the
 * bytes. getFileState sorts a path into file, directory, missing or other, and copyFile uses it to
 * reject anything that is not a regular file.
 */
package com.ralnorio.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件读写工具类
 * 
 */
public final class FileUtils {

	/**
	 * 4个枚举元素，用于表示文件或目录的状态
	 */
	public enum FileState {
		FState_Dir("I am director!"), // 目录
		FState_File("I am file!"), // 文件
		FState_None("I am a ghost!"), // 文件或目录不存在
		FState_Other("I am not human!") // 未知状态 
		;
		/**
		 * Text returned by toString, so concatenating a constant prints this text rather than the
		 * constant name.
		 */
		private String description;

		private FileState(String description)
		{
			this.description = description;
		}

		public String toString()
		{
			return description;
		}
	}

	/**
	 * 判断SD卡是否可用
	 */
	public static boolean isExternalStorageMounted()
	{
		// Only a fully mounted volume counts, so a read-only mount returns false.
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		
	}
	
	
	/**
	 * 获取SD卡的根路径，以分隔符结尾
	 */
	public static String getExternalStoragePath()
	{
		// The trailing separator lets callers append a file name directly, e.g. "/sdcard" becomes
		// "/sdcard/".
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator;
	}
	public static String getFileName(String fullName)
	{
		// Takes everything after the last separator, e.g. "/a/b.txt" gives "b.txt". With no
		// separator, lastIndexOf gives -1, so the start is 0 and the whole string comes back. A
		// trailing separator gives "".
		return fullName.substring(fullName.lastIndexOf(File.separator) + 1,
				fullName.length());
	}
	
	/**
	 * Lists only the immediate subdirectories, without recursion, as absolute paths. Plain files
	 * are skipped, and a path that is not a directory gives an empty list.
	 */
	public static List<String> listSubDirectories(String dir)
	{   
	    List<String> dirs = new ArrayList<String>();
		SecurityManager checker = new SecurityManager();
		
		File path = new File(dir);
		checker.checkRead(dir);
		// 获取目录下的子目录
		if (path.isDirectory()&&path.listFiles()!=null) {
			for (File subFile : path.listFiles()) {     
				if(subFile!=null&&subFile.isDirectory()){
	                dirs.add(subFile.getAbsolutePath());
	            } 
			}
		}
		return dirs;   
	}
	
	/**
	 * 复制文件
	 * 
	 * @return 成功返回0，失败返回-1
	 */
	public static int copyFile(File target, File source)
	{
		// Stays -1 unless the source is a regular file and writeStream reports success. Missing
		// sources and directories leave the target untouched.
		int ret = -1;
		
		if (getFileState(source) == FileState.FState_File) {
			FileInputStream instream = null;
			try {
				instream = new FileInputStream(source);
				// Passing false for append truncates any existing target instead of adding to it.
				ret = writeStream(target, instream, false);
			} catch (Exception e) {
			} finally {
				// Close failures are swallowed, so they never change the returned code.
				try {
					instream.close();
				} catch (Exception e2) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * 从assets复制文件
	 * 
	 * @return 成功返回0，失败返回-1
	 */
	public static int copyFromAssets(Context context, String assetName, File target)
	{
		// Any failure, such as an asset name that is not packaged, falls to the catch and leaves
		// -1.
		int ret = -1;
		
		InputStream assetStream = null;
		try {
			AssetManager assets = context.getAssets();
			assetStream = assets.open(assetName);
			
			ret = writeStream(target, assetStream, false);
		} catch (Exception e) {
		} finally {
			try {
				assetStream.close();
			} catch (Exception e2) {
			}
		}
		return ret;
	}
	
	/**
	 * 将输入流写入文件，必要时创建父目录
	 * 
	 * @return 成功返回0，失败返回-1
	 */
	public static int writeStream(File target, InputStream source, boolean append)
	{
		FileOutputStream outstream = null;
		
		// A failure to create the parent is not checked here. It shows up as an exception from
		// FileOutputStream, which returns -1.
		ensureParentDirectory(target);
		try {
			outstream = new FileOutputStream(target, append);
			int read = 0;
			// Copies in 32 KB chunks until read returns -1. The input stream is not closed here;
			// copyFile and copyFromAssets close their own.
			byte[] bytes = new byte[1024 * 32];
			while ((read = source.read(bytes)) != -1) {
				outstream.write(bytes, 0, read);
			}
			outstream.flush();
		} catch (Exception e) {
			// The finally block still closes the output stream before this -1 reaches the caller.
			return -1;
		} finally {
			try {
				outstream.close();
			} catch (Exception e2) {
			}
		}
		return 0;
	}

	/**
	 * 判断当前文件或目录的状态
	 * 
	 * @param file
	 */
	public static FileState getFileState(File file)
	{
		// Existence is tested first, so FState_Other covers only entries that exist but are
		// neither a regular file nor a directory.
		if (!file.exists()) {
			return FileState.FState_None;
		} else {
			if (file.isFile()) {
				return FileState.FState_File;
			}

			else if (file.isDirectory()) {
				return FileState.FState_Dir;
			}

			else {
				return FileState.FState_Other;
			}
		}
	}

	/**
	 * 创建一个目录，只有在指定目录名不存在时才创建，如果有相同外名的文件也重建
	 * 
	 * @param path
	 * @return 如果创建失败，返回-1
	 */
	public static int createDirectory(String path)
	{
		return ensureDirectory(new File(path));
	}
	
	/**
	 * Returns 0 when the directory already exists or mkdirs creates it along with any missing
	 * ancestors. A non-directory at the path is deleted first. That delete's result is ignored, so
	 * if it fails, mkdirs fails too and -1 is returned.
	 */
	public static int ensureDirectory(File directory)
	{
		if (directory.exists()) {
			if (directory.isDirectory()) {
				return 0; // 说明本目录已经存在，不需要重建
			}
			
			directory.delete(); // 删除已经存在的文件
		}
		
		return directory.mkdirs() ? 0 : -1;
	}
	
	public static void ensureParentDirectory(File file)
	{
		// A bare name such as "a.txt" has no parent, and then nothing is created.
		File parent = file.getParentFile();
		
		if (parent != null) {
			ensureDirectory(parent);
		}
	}

	/**
	 * 重新命名文件
	 * 
	 * @param srcName
	 *            源文件名
	 * @param destName
	 *            目标文件名
	 */
	public static boolean renameFile(String srcName, String destName)
	{
		File srcFile = new File(srcName);
		File destFile = new File(destName);
		// Failure comes back as false rather than as an exception.
		return srcFile.renameTo(destFile);
	}
	
	/**
	 * To检查本地目录条件;
	 * @param dir
	 * @return
	 * 0:成功，1:目录不可写，2:目录不为空，3:目录不可删除
	 */
	public static int checkDirectory(String dir){
		// The checks run in order and the first failing one decides the code. A nonexistent path
		// fails canWrite and gives 1. Success deletes the empty directory, so a result of 0 means
		// it no longer exists.
		File dirFile = new File(dir);
		//检测目录是否可写
		if( !dirFile.canWrite() )return 1;
		//检测目录是否为空
		if(dirFile.list()!=null&&dirFile.list().length>0)return 2;
		//检测目录是否可删除
		if( !dirFile.delete() )return 3;
		
		return 0;
	}
	
	
	
}
