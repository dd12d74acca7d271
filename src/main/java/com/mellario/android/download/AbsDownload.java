/*
 * Base class for a resumable HTTP file downloader built around a per-URL LogEntity stored through
 * IDownloadLog. download reads the log and answers at once if the file is already complete. If the
 * file or its folder has vanished, it resets the log. Otherwise it chooses a folder, checks free
 * space, may probe the size over HTTP, and sets a ".tmp" location before passing control to the
 * subclass's down. Subclasses finish through downloadCompletedHandler, which renames the temp file
 * and saves the log. DOWNLOAD_DIR_NAME is static, so changing it in one instance changes later
 * downloads in every instance.
 */
package com.mellario.android.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public abstract class AbsDownload implements IDownload {

	/** LOG标识 */
	static final String TAG = "adownload";

	/**
	 * Suffix used by the three-argument download.
	 */
	private static final String DEFAULT_DOWNLOAD = ".apk";

	/** 下载临时文件的后缀 */
	static final String DEFAULT_TEMP_DOWNLOAD = ".tmp";

	/** 下载保存地址名称，如:/你的全路径 */
	String diskLocation = DISK_SDCARD;

	static final String PARAMS_CONTENT_TYPE = "text/html; charset=UTF-8";
	static final String PARAMS_USER_AGENT = "Android";
	static final String PARAMS_PRAGMA = "no-cache";
	static final String PARAMS_CONNECTION = "Keep-Alive";
	static final String PARAMS_ACCEPT = "*/*";
	static final String PARAMS_ACCEPT_LANGUAGE = "zh-CN";
	static final String PARAMS_SKY_CONTENT_VERSION = "1";
	static final String PARAMS_CONTENT_TYPE2 = "application/octet-stream";
	/**
	 * Subfolder appended to the base folder, except for a custom location. It is cleared when a
	 * custom path is used, and replaced by setDownloadRelativelyPath. The change persists for all
	 * later calls.
	 */
	private static String DOWNLOAD_DIR_NAME = File.separator + "_skydownload";
	Context context;

	IDownloadLog idownloadLog = null;

	/** 构造函数必须传入上下文 */
	public AbsDownload(final Context context) {
		this.context = context;
		// Each instance gets its own log store built from the context.
		this.idownloadLog = new DownloadLog(context);
	}

	/**
	 * 检查下载成功的文件路径
	 * 
	 * @param logEntity
	 */
	private void checkFile4HistorySuccessed(final DownloadContext downloadContext,
			final LogEntity logEntity) {
		// Moves an already finished file to match the caller's custom name or folder. Each
		// successful rename updates location and saves the log. Example:
		// "/sd/_skydownload/abc.apk" with customName "game.apk" becomes
		// "/sd/_skydownload/game.apk"; a customLocation "/data/x" then makes it
		// "/data/x/game.apk".
		if (StringUtils.isNotBlank(downloadContext.entity.customName)
				&& !logEntity.location.endsWith(downloadContext.entity.customName)) {
			File newFile = new File(StringUtils.substringBeforeLast(logEntity.location, File.separator)
					+ File.separator + downloadContext.entity.customName);
			if (rename4File(logEntity.location, newFile)) {
				logEntity.location = newFile.getAbsolutePath();
				saveDownloadLog(logEntity);
			}
		}

		if (StringUtils.isNotBlank(downloadContext.entity.customLocation)
				&& !logEntity.location.startsWith(downloadContext.entity.customLocation)) {

			File newFile = new File(downloadContext.entity.customLocation,
					StringUtils.substringAfterLast(logEntity.location, File.separator));
			if (rename4File(logEntity.location, newFile)) {
				logEntity.location = newFile.getAbsolutePath();
				saveDownloadLog(logEntity);
			}
		}
	}

	/**
	 * 判断磁盘空间是否能容纳这个文件
	 * 
	 * @param path
	 * @param fileSize
	 */
	private synchronized static boolean isCanAccommodate(final String path,
			final long fileSize) {
		// An unknown size (0 or less) is assumed to fit. Otherwise the free space must exceed the
		// size plus 10 MB, so a 50 MB file needs more than 60 MB free.
		boolean canAccommodate = true;
		if (fileSize > 0) {
			StatFs statFs = new StatFs(path);
			long blockSize = statFs.getBlockSize();
			// 磁盘剩余空间要大于预下载的文件大小,且多出至少10M
			if ((fileSize + 10 * 1024 * 1024) > (statFs.getAvailableBlocks() * blockSize)) {
				canAccommodate = false;
			}
		}
		return canAccommodate;
	}

	/**
	 * 定制化下载位置或名称
	 * 
	 * @param downloadContext
	 */
	private boolean isCustom(final DownloadContext downloadContext) {
		// Checks for null at every level, so callers may pass a null context here.
		return null != downloadContext
				&& null != downloadContext.entity
				&& (StringUtils.isNotBlank(downloadContext.entity.customLocation) || StringUtils.isNotBlank(downloadContext.entity.customName));
	}

	/**
	 * 本地文件是否存在
	 * 
	 * @param filepath
	 */
	static boolean isExists(final String filepath) {
		// Blank paths return false before any File is built.
		if (StringUtils.isBlank(filepath)) {
			return false;
		}
		return new File(filepath).exists();
	}

	/**
	 * 重命名文件
	 * 
	 * @param oldfilepath
	 * @param newfile
	 */
	private synchronized boolean rename4File(final String oldfilepath, final File newfile) {
		// The existing target is deleted before the input checks, so it is gone even when this
		// method then returns false.
		if (newfile != null && newfile.exists()) {
			newfile.delete();
		}
		if (StringUtils.isBlank(oldfilepath) || newfile == null) {
			return false;
		}
		File oldDownloadedTempFilepath = new File(oldfilepath);
		return oldDownloadedTempFilepath.renameTo(newfile);
	}

	/**
	 * 添加连接需要的附加参数
	 * 
	 * @param conn
	 * @throws ProtocolException
	 */
	protected void addRequestProperty(final HttpURLConnection conn) throws ProtocolException {
		// Sets 15-second connect and read timeouts and a GET with no request body that follows
		// redirects. Asking for identity encoding keeps Content-Length equal to the bytes actually
		// received.
		conn.setUseCaches(false);
		conn.setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setRequestMethod("GET");
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Content-Type", PARAMS_CONTENT_TYPE);
		conn.setRequestProperty("User-Agent", PARAMS_USER_AGENT);
		conn.setRequestProperty("Pragma", PARAMS_PRAGMA);
		conn.setRequestProperty("Accept-Language", PARAMS_ACCEPT_LANGUAGE);
		conn.setRequestProperty("Accept", PARAMS_ACCEPT);
		conn.setRequestProperty("Connection", PARAMS_CONNECTION);
		conn.setRequestProperty("Sky-Content-Version", PARAMS_SKY_CONTENT_VERSION);
		conn.setRequestProperty("Content-Type", PARAMS_CONTENT_TYPE2);
		conn.setRequestProperty("Accept-Encoding", "identity");
	}

	/**
	 * 关闭文件流
	 * 
	 * @param rFile
	 */
	void closeRandomAccessFile(final RandomAccessFile rFile) {
		// Close errors are ignored so cleanup never throws.
		if (null != rFile) {
			try {
				rFile.close();
			} catch (final Exception ignore) {
			}
		}
	}

	/**
	 * 实现下载
	 * 
	 * @param url
	 *            下载地址
	 * @param logEntity
	 *            下载日志
	 * @param threadCount
	 *            下载线程数,未指定时为文件大小
	 * @param listener
	 *            下载回调接口
	 * @param suffix
	 *            文件后缀
	 * @param context
	 *            其它扩展参数
	 */
	abstract void down(String url, LogEntity logEntity, int threadCount,
			IDownloadListener listener, final String suffix, final DownloadContext context)
			throws IOException;

	/**
	 * 下载
	 * 
	 * @param url
	 * @param threadCount
	 *            下载线程数
	 * @param listener
	 *            下载回调接口
	 */
	@Override
	public void download(final String url, final int threadCount, final IDownloadListener listener) {
		// Uses ".apk" as the file suffix.
		download(url, threadCount, listener, DEFAULT_DOWNLOAD);
	}

	/**
	 * 下载
	 * 
	 * @param url
	 * @param threadCount
	 *            下载线程数
	 * @param listener
	 *            下载回调接口
	 * @param app
	 *            文件后缀
	 */
	@Override
	public void download(final String url, final int threadCount, final IDownloadListener listener,
			final String app) {
		try {
			final DownloadContext downloadContext = new DownloadContext();
			downloadContext.entity = new DownloadEntity<Object>(url);
			download(url, threadCount, listener, app, downloadContext);
		} catch (final IOException e) {
			listener.onFail(4, e);
		}
	}

	/**
	 * 下载
	 * 
	 * @param url
	 * @param threadCount
	 *            下载线程数
	 * @param listener
	 *            下载回调接口
	 * @param app
	 *            文件后缀
	 * @param downloadContext
	 *            其它扩展参数
	 */
	@Override
	public void download(final String url, final int threadCount, final IDownloadListener listener,
			final String app, final DownloadContext downloadContext) throws IOException {
		// Without a context or entity, download as the four-argument overload does.
		if (null == downloadContext || null == downloadContext.entity) {
			download(url, threadCount, listener, app);
			return;
		}
		// The log lookup is keyed by URL. Its result is used without a null check.
		LogEntity logEntity = idownloadLog.read(url);
		if (StringUtils.isNotBlank(logEntity.location) && logEntity.downloaded > 0) {
			Log.d(TAG, "已下载的字节数:" + logEntity.downloaded + ",url:" + url);
		}

		// 本地文件存在,且大小相同,说明已完成下载,直接回调
		if (isExists(logEntity.location) && logEntity.downloaded == logEntity.filesize
				&& logEntity.filesize > 0) {
			Log.d(TAG, "文件[" + logEntity.location + "]已下载完成,不需要再重新下载!" + url
					+ ",文件信息:" + logEntity.location);
			// 定制化下载位置或名称(当已下载完成,且又指定了定制位置或名称执行此处代码)
			if (isCustom(downloadContext)) {
				checkFile4HistorySuccessed(downloadContext, logEntity);
			}
			// 下载成功,添加下载日志
			DownloadUtils.saveDownloadLog(downloadContext.entity, logEntity, logEntity.filesize,
					false, 2);
			listener.onSuccess(logEntity.filesize, logEntity.location);
			return;
		}

		// 有已下载的数据但文件被移走
		// 或原来使用的文件目录不见了
		if ((logEntity.downloaded > 0 && !isExists(logEntity.location))
				|| (logEntity.location != null && !isExists(StringUtils
						.substringBeforeLast(logEntity.location, File.separator)))) {
			Log.w(TAG, "文件被删除或下载位置变化," + logEntity.location);
			resetDownloadLog(logEntity);
		}

		// Stays 0 unless the size is probed. It becomes down's count argument when threadCount is
		// 0 or less.
		int fileSize = 0;

		// Only picks a new location when none is recorded, so a resumed download keeps its earlier
		// temp path.
		if (StringUtils.isBlank(logEntity.location)) {

			// 开始设置下载路径
			String diskLocation = null;
			String dirName = DOWNLOAD_DIR_NAME;
			// 如果有定制路径,则使用定制路径
			if (isCustom(downloadContext) && StringUtils.isNotBlank(downloadContext.entity.customLocation)) {
				// 定制化下载位置,不使用相对目录DOWNLOAD_DIR_NAME
				// The custom folder is the final folder, for this download only.
				diskLocation = downloadContext.entity.customLocation;
				dirName = "";
			} else {
				diskLocation = getDownloadRelativePath();
			}

			// A blank base or too little space fails with code -1 before anything is created.
			if (StringUtils.isBlank(diskLocation) || !isCanAccommodate(diskLocation, logEntity.filesize)) {
				// 磁盘没有空间
				listener.onFail(-1,
						new Exception("磁盘空间不足![" + diskLocation + ",filesize:" + logEntity.filesize + "]"));
				return;
			}
			// The final folder is the base plus the subfolder, e.g. "/storage/emulated/0" +
			// "/_skydownload".
			File downloadDir = new File(diskLocation + dirName);
			if (!downloadDir.exists()) {
				// A freshly created folder skips the size probe and the existing-file search, so
				// fileSize stays 0.
				boolean error = !downloadDir.mkdirs();
				if (error) {
					listener.onFail(2, new Exception("创建下载目录失败[" + downloadDir.getAbsolutePath() + "]!"));
					return;
				}
			} else {
				// The size is probed only when no positive thread count was given.
				if (threadCount <= 0) {
					fileSize = getFileSize(url, logEntity, downloadContext);

					// 协议文件大小与http返回的文件大小不一致的处理
					if (downloadContext.entity.protolFileSize > 0 && fileSize > 0
							&& downloadContext.entity.protolFileSize != fileSize) {
						// 发生此种情况,报告远程日志
						DownloadUtils.saveDownloadLog(downloadContext.entity, logEntity, fileSize, true, 4);
						// On a mismatch the size from downloadContext.entity wins; the mismatch is
						// recorded first with code 4.
						fileSize = downloadContext.entity.protolFileSize;
					}

					if (fileSize <= 0) {

						listener.onFail(1, new Exception("未知的文件大小!"));
						return;
					}

					// 此文件可能已经下载,但没有下载日志记录
					final File f = new File(downloadDir,
							isCustom(downloadContext) && StringUtils.isNotBlank(downloadContext.entity.customName)
									? downloadContext.entity.customName
									: DownloadUtils.formatUrl(url) + app);

					// A file of the expected size with no log entry is accepted as complete and
					// recorded with code 3.
					if (f.exists() && f.length() == fileSize) {
						Log.d(TAG, "虽然无下载历史日志,但在特定目录下直接找到了已下载的文件,不需要重新下载!" + url);
						logEntity.location = f.getAbsolutePath();
						logEntity.filesize = fileSize;
						logEntity.downloaded = fileSize;
						// 此种情况,记录日志
						DownloadUtils.saveDownloadLog(downloadContext.entity, logEntity,
								logEntity.filesize, false, 3);
						listener.onSuccess(logEntity.filesize, logEntity.location);
						return;
					}
				}
			}

			// 此处赋值,主要是在无有效下载记录,但有文件临时文件的情况,主要用于续传
			if (isCustom(downloadContext) && StringUtils.isNotBlank(downloadContext.entity.customName)) {
				String fileName = StringUtils.substringBeforeLast(downloadContext.entity.customName, ".");

				logEntity.location = downloadDir.getAbsolutePath() + File.separator + fileName + DEFAULT_TEMP_DOWNLOAD;
			} else {
				logEntity.location = downloadDir.getAbsolutePath() + File.separator
						+ DownloadUtils.formatUrl(url) + DEFAULT_TEMP_DOWNLOAD;
			}
		}
		Log.d(TAG, "开始下载[downloaded:" + logEntity.downloaded + "],临时文件:" + logEntity.location + ",url:" + url);
		// A positive threadCount is passed as is. Otherwise the probed size is passed, e.g.
		// threadCount 0 with a 2,000,000-byte file passes 2,000,000.
		down(url, logEntity, threadCount <= 0 ? fileSize : threadCount, listener, app, downloadContext);
	}

	@Override
	public void download(final String url, final IDownloadListener listener) {
		// A thread count of 0 selects the size-probe path.
		download(url, 0, listener);
	}

	@Override
	public void download(final String url, final IDownloadListener listener, final String app) {
		download(url, 0, listener, app);
	}

	/**
	 * 下载完成时处理业务
	 * 
	 * @param logEntity
	 * @param suffix
	 *            文件后缀
	 * @return 下载文件的路径
	 */
	String downloadCompletedHandler(final DownloadContext context, final LogEntity logEntity,
			final String suffix) {
		// 重命名后合并完成
		boolean renamed = false;
		File newFile = null;
		// If the location already ends with the suffix, it is kept as it is. Otherwise the ".tmp"
		// part is replaced and the file renamed, e.g. ".../abc.tmp" with ".apk" becomes
		// ".../abc.apk".
		if (logEntity.location.endsWith(suffix)) {
			renamed = true;
			newFile = new File(logEntity.location);
		} else {
			newFile = new File(StringUtils.substringBeforeLast(logEntity.location, DEFAULT_TEMP_DOWNLOAD) + suffix);
			renamed = rename4File(logEntity.location, newFile);
		}

		// If the rename fails, location stays at the temp path, yet the entry is still marked
		// complete and saved.
		if (renamed) {
			logEntity.location = newFile.getAbsolutePath();
		}
		logEntity.downloaded = logEntity.filesize;
		saveDownloadLog(logEntity);
		return logEntity.location;
	}

	IDownloadLog getDownloadLog() {
		return idownloadLog;
	}

	/**
	 * 下载的相对路径,如果SD卡不可用,将下载在系统保存目录
	 * 
	 * diskLocation 1:默认支持SD卡下载,0,依赖于本地磁盘而不使用sd卡 返回下载的绝对路径
	 */
	String getDownloadRelativePath() {
		// A value of one character or fewer is a mode flag. "1" or "2" prefers the SD card root.
		// Anything else, or an unmounted card, stores "0" and returns the app's internal files
		// folder, so a fallback becomes sticky. A longer value is a folder path, created on
		// demand, and a RuntimeException is thrown if it cannot be made.
		if (diskLocation == null || diskLocation.length() <= 1) {
			if (DISK_SDCARD.equals(diskLocation) || DISK_SDCARD2.equals(diskLocation)) {
				String sdPath = getSDPath();
				if (!StringUtils.isBlank(sdPath)) {
					return sdPath;
				}
			}
			diskLocation = DISK_PHONE;
			return context.getFilesDir().getAbsolutePath();
		} else {
			// 用户自定义下载路径
			File tempDir = new File(diskLocation);
			if (!tempDir.exists() && !tempDir.mkdirs()) {
				throw new RuntimeException("无效的路径[" + diskLocation + "]!");
			}
			// 用户自定义路径,不使用相对目录
			DOWNLOAD_DIR_NAME = "";
			return tempDir.getAbsolutePath();
		}
	}

	/**
	 * 获取文件大小,使用与断点续传
	 * 
	 * @param url
	 * @param logEntity
	 */
	protected int getFileSize(final String url, final LogEntity logEntity,
			final DownloadContext downloadContext) {
		final DownloadEntity entity = downloadContext.entity;
		int fileSize = 0;

		// The master's size is used only while the log has no size yet. Otherwise a connection is
		// opened and its headers are read.
		if (entity != null && entity.master != null && logEntity.filesize <= 0) {
			fileSize = entity.master.getFilesize();
		} else {
			try {
				final URL downloadURL = new URL(url);
				final HttpURLConnection conn = (HttpURLConnection) downloadURL.openConnection();

				// 添加请求参数
				addRequestProperty(conn);

				final Map<String, List<String>> headers = conn.getHeaderFields();
				if (null != headers) {
					// Content-Length is read only for an empty, octet-stream or APK content type.
					// Other types are recorded with code 4 and give 0.
					if (conn.getContentType() == null || conn.getContentType().equals("")
							|| conn.getContentType().equals("application/octet-stream")
							|| conn.getContentType().equals("application/vnd.android.package-archive")) {
						for (final Map.Entry<String, List<String>> header : headers.entrySet()) {
							final String key = header.getKey();

							if (null == key || !"Content-Length".equalsIgnoreCase(key)) {
								continue;
							}

							if (header.getValue() != null && header.getValue().size() > 0) {
								try {
									// A value that does not fit in an int fails to parse and
									// leaves 0. Any connection error also leaves 0.
									fileSize = Integer.parseInt(header.getValue().get(0));
								} catch (final Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// 下载失败,添加日志
						DownloadUtils.saveDownloadLog(url, 0, null, 0, true, 4);
						Log.w(TAG, "文件头格式不符" + conn.getContentType());
						fileSize = 0;
					}
				}
				conn.disconnect();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		Log.w(TAG, "预下载文件的大小:" + fileSize + ",url:" + url);
		return fileSize;
	}

	/**
	 * 获取本地SD卡的路径
	 * 
	 * @return SD卡不可用时返回null
	 */
	String getSDPath() {
		String sdStatus = Environment.getExternalStorageState();
		// true if external storage exists
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}

	/**
	 * 是否是正确的下载反馈状态
	 * 
	 * @param responseCode
	 */
	boolean isVaildStatusCode(final int responseCode) {

		Log.d(TAG, "下载返回码:" + responseCode);
		// Accepts 200, 206 for a partial range, 301 and 302. Every other code is rejected.
		switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_PARTIAL:
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP: {
				return true;
			}

		}
		return false;
	}

	/**
	 * 重置下载日志,并返回,
	 * 
	 * @param logEntity
	 */
	LogEntity resetDownloadLog(final LogEntity logEntity) {
		Log.w(TAG, "重置下载日志!");
		// Write failures are ignored. The same object is returned after being reset.
		logEntity.reset();

		try {
			idownloadLog.write(logEntity);
		} catch (final Exception e) {
		}

		return logEntity;
	}

	/**
	 * 保存下载日志
	 * 
	 * @param logEntity
	 */
	synchronized void saveDownloadLog(final LogEntity logEntity) {
		try {
			// With at most one part, part 0 is set to the overall downloaded count so the part map
			// matches total progress. The method is synchronized so concurrent savers do not
			// interleave.
			if (logEntity.getParts().size() <= 1) {
				logEntity.getParts().put(0, logEntity.downloaded);
			}
			Log.w(TAG, "保存下载[" + logEntity.url + "]日志:" + logEntity.toString());
			idownloadLog.write(logEntity);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载保存地址,  参数相对路径,默认默认是key=0:手机内置,1:SD卡(默认)
	 * 
	 * @param diskLocation
	 */
	public void setDiskLocation(final String diskLocation) {
		// A blank value is rejected. Accepted values are interpreted by getDownloadRelativePath as
		// a flag or a folder path.
		if (StringUtils.isBlank(diskLocation)) {
			throw new RuntimeException("参数不能为空!");
		}
		this.diskLocation = diskLocation;
	}

	/**
	 * 下载相对路径,如果参数不以(/)为首,则自动加上分隔符,默认_skydownload
	 * 
	 * @param downloadRelativePath
	 */
	public AbsDownload setDownloadRelativelyPath(final String downloadRelativePath) {
		// A blank value becomes "", which leaves just the separator. "games" becomes "/games" and
		// "/games" is kept. Returns this so calls can be chained.
		String path = downloadRelativePath;
		if (StringUtils.isBlank(path)) {
			path = "";
		}
		if (StringUtils.startsWithIgnoreCase(path, "/")) {
			DOWNLOAD_DIR_NAME = path;
		} else {
			DOWNLOAD_DIR_NAME = File.separator + path;
		}

		return this;
	}
}
