/*
 * Resolves the download size, pre-sizes the local file, splits the byte range into one to three
 * parts and fetches each part on its own DownloadThread, which writes into the shared file at that
 * part's offset. To resume, the per-part byte counts saved in the LogEntity shift each part's
 * start. Every chunk is reported through a ThreadListener callback that adds to atomic totals and
 * records per-part progress. When the end counter reaches zero, that callback decides between
 * success and failure and notifies the IDownloadListener. The calling thread joins all workers,
 * and the shared DownloadThreadStatus map marks the url true while parts run and false once they
 * finish.
 */
package com.mellario.android.download;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件下载实现
 */
public class DownloadSupport extends AbsDownload {

	private static final String TAG = "[DownloadSupport]";

	/**
	 * Creates a download
	 * 
	 * @param context
	 */
	public DownloadSupport(Context context) {
		super(context);
		disableConnectionReuseIfNecessary();
	}

	/**
	 * Workarounds for bug pre-Froyo.
	 */
	private void disableConnectionReuseIfNecessary() {
		// Work around pre-Froyo bugs in HTTP connection reuse.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			// This is a process-wide system property, so it turns off keep-alive for every
			// HttpURLConnection in the app, not only for this downloader.
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Blocks the caller until every part thread has ended; the outcome is delivered only through
	 * the listener callbacks.
	 */
	@Override
	final void down(final String url, final LogEntity downloadLog, int filesize,
			final IDownloadListener listener, final String downloadedExtension,
			final DownloadContext ctx) throws IOException {
		// The labeled block lets early failures leave with break filesize once the listener has
		// been told, so no threads are started.
		filesize:{
			
			// 获取将要下载文件的大小
			final DownloadEntity dentity = ctx.entity;
			// The size is probed only when the caller passes zero or less; a positive argument is
			// trusted as is.
			if (filesize <= 0) {
				int fileSize = getFileSize(url, downloadLog, ctx);
				// When both sizes are positive but differ, the entity's protolFileSize wins, and
				// the probed size is logged with error=true and succeedType 4.
				if ((ctx.entity.protolFileSize > 0) && (fileSize > 0) && (ctx.entity.protolFileSize!=fileSize)) {
					// 如果用户建议的文件大小不一致，则使用用户建议的文件大小
					filesize = ctx.entity.protolFileSize;
					DownloadUtils.saveDownloadLog(ctx.entity, downloadLog, fileSize, true, 4);
				} else {
					filesize = fileSize;
				}

				// A size still at zero or below after probing ends the download with code 1.
				if (filesize <= 0) {// 如果文件大小小于0，那么就直接结束
					listener.onFail(1, new Exception("\u672a\u77e5\u7684\u6587\u4ef6\u5927\u5c0f!"));
					break filesize;
				}
			}
			ctx.entity.filesize = filesize;
			DownloadThreadStatus.getInstance().status.put(url, true);
			
			downloadLog.filesize = filesize;
			// Example: 3,145,728 bytes gives two parts of 1,572,864 bytes each, unless the entity
			// forces a single thread.
			final int threadCount = (dentity.isSingleThreadDownload)?1:DownloadUtils.getThreadNum(filesize);
			// Integer division leaves the remainder to the last part, whose end is set to filesize
			// - 1 below; for 10 bytes over 3 parts the ranges are 0-2, 3-5 and 6-9.
			final int threadPartSize = filesize / threadCount;
			listener.onStart(diskLocation);

			RandomAccessFile tempFile = null;
			try {
				// 创建临时文件
				tempFile = new RandomAccessFile(downloadLog.location, "rw");
				// Pre-sizing lets each part thread seek straight to its own offset; this handle is
				// closed at once, and every part opens its own.
				tempFile.setLength(filesize);
			} catch (Exception e) {
				DownloadThreadStatus.getInstance().status.put(url, false);
				listener.onFail(2, new Exception("\u521b\u5efa\u4e34\u65f6\u6587\u4ef6\u5931\u8d25" + downloadLog.location));
				break filesize;
			} finally {
				closeRandomAccessFile(tempFile);
			}
			
			// Saved per-part counts are only meaningful for the same split, so a different part
			// count discards them and restarts from zero.
			if(downloadLog.getParts().size() != threadCount){
				Log.w(TAG, "\u5386\u53f2\u7ebf\u7a0b\u6570\u4e0e\u5f53\u524d\u8ba1\u7b97\u7684\u7ebf\u7a0b\u6570\u4e0d\u4e00\u81f4!\u91cd\u65b0\u4e0b\u8f7d..");
				downloadLog.getParts().clear();
				downloadLog.downloaded=0;
			}
			
			// The saved part counts are treated as the source of truth, and downloaded is reset to
			// their sum when the two disagree.
			int totaledInDownloadLog = 0;
			final ConcurrentMap<Integer, Integer> partsTmp = new ConcurrentHashMap<Integer, Integer>();
			for (int i = 0; i < threadCount; i++) {
				Integer part = downloadLog.getParts().get(i);
				totaledInDownloadLog += (part != null && part > 0) ? part : 0;
			}

			Log.w(TAG, "\u7ebf\u7a0b\u5206\u7247\u8ba1\u7b97\u7684\u4e0b\u8f7d\u5b57\u8282\u603b\u6570:" + totaledInDownloadLog+",\u5df2\u4e0b\u8f7d\u7684\u5b57\u8282\u6570:"+downloadLog.downloaded);
			if (downloadLog.downloaded != totaledInDownloadLog) {
				Log.e(TAG, "\u7ebf\u7a0b\u5206\u7247\u8ba1\u7b97\u7684\u4e0b\u8f7d\u5b57\u8282\u603b\u6570\u548c\u5df2\u4e0b\u8f7d\u7684\u4e0d\u7b26");
				downloadLog.downloaded = totaledInDownloadLog;
			}

			listener.onProcess(filesize, downloadLog.downloaded, 0, 0, downloadLog.location);

			final ErrorCode errorCode = new ErrorCode();
			// totaled includes bytes resumed from earlier runs, while currentTotaled counts only
			// this session's bytes, for rate reporting.
			final AtomicInteger totaled = new AtomicInteger(downloadLog.downloaded);
			final AtomicInteger currentTotaled = new AtomicInteger(0);
			final CountDownLatch lock = new CountDownLatch(threadCount);
			final AtomicBoolean isAbort = new AtomicBoolean(false);
			final List<DownloadThread> threads = new ArrayList<DownloadThread>(threadCount);
			final long beginTime = System.currentTimeMillis();
			// Counts down on each terminal callback; the callback that brings it to zero does the
			// final handling.
			final AtomicInteger threadEndCount = new AtomicInteger(threadCount);
			// 开始下载分片数据
			for (int i = 0; i < threadCount; i++) {
				Integer part = downloadLog.getParts().get(i);
				int length = ((part != null) && (part.intValue() > 0)) ? part.intValue() : 0;

				// A part resumes after the bytes it already holds: with a part size of 3 and 2
				// saved bytes, part index 1 starts at 5. A fully saved part gives startPos >
				// endPos and ends at once.
				int startPos = i * threadPartSize + length;
				// A separate handle per part keeps each thread's file pointer independent of the
				// others.
				final RandomAccessFile partFile = new RandomAccessFile(downloadLog.location, "rw");
				partFile.seek(startPos);
				int endPos = (i + 1) * threadPartSize - 1;
				if (i == threadCount - 1) {
					endPos = filesize - 1;
				}

				Log.d(TAG, "\u4e0b\u8f7d\u5206\u7247[" + (i + 1) + "]:" + startPos + "-" + endPos);

				final int threadNum = threadCount;
				DownloadThread thread = new DownloadThread(dentity, url, filesize, startPos, endPos, length, partFile, lock, isAbort, i,
						new ThreadListener() {
							@Override
							public void downloaded(int threadId, Throwable error, int readLen, int threadTotaled) {
								if (readLen > 0) {
									currentTotaled.addAndGet(readLen);
								}

								// Runs on worker threads, so the shared total is atomic;
								// downloadLog.downloaded mirrors it for saving and progress.
								int totalReadLen = totaled.addAndGet(readLen);
								downloadLog.downloaded = totalReadLen;
								if(threadTotaled > 0){
									// Keeps each part's cumulative count by thread id; these are
									// merged into the log at the end and become the next resume
									// offsets.
									partsTmp.put(threadId, threadTotaled);
								}
								// Network-type errors map to 4 and DownloadException to its own
								// code; DownloadComplete leaves the last recorded code untouched.
								if(error != null){
									if((error instanceof IOException) || (error instanceof MalformedURLException) || (error instanceof ProtocolException)){
										errorCode.lastErrorCode = 4;
									}else if(error instanceof DownloadException){
										errorCode.lastErrorCode = ((DownloadException)error).code;
									}
								}
								
								// A callback is terminal if it carries a throwable or if the total
								// has reached the file size.
								if(error != null || totalReadLen >= downloadLog.filesize){
									int count = threadEndCount.decrementAndGet();
									if(count >= 0){
										Log.i(TAG, "\u4e0b\u8f7d\u603b\u7ebf\u7a0b\u6570["+threadNum+"],\u7b49\u5f85["+("->"+count)+"]\u4e2d\u65ad.." + downloadLog.url);
									}
									if (Math.abs(count) == 0) {// 当所有的线程下载完成后
										// Success is judged by bytes received, not by the absence
										// of errors, because a part that finishes normally also
										// reports DownloadComplete.
										boolean result = totaled.get() >= downloadLog.filesize;
										Log.w(TAG, "\u4e0b\u8f7d\u5b8c\u6210\uff0c\u505a\u6700\u540e\u7684\u5904\u7406[" + result + "].." + downloadLog.url
												+ ",parts\uff1a" + String.valueOf(partsTmp) + ",downloadLog.filesize:"+downloadLog.filesize+",totaled:"+totalReadLen);
										//关闭这个线程打开的文件
										closeRandomAccessFile(partFile);
										downloadLog.addParts(partsTmp);
										if(error != null || result){
											if (result) {
												// 下载成功
												DownloadUtils.saveDownloadLog(dentity,downloadLog, totalReadLen);
												DownloadThreadStatus.getInstance().status.put(url, false);
												Log.d(TAG, "\u8bbe\u7f6e\u5206\u7247\u4e0b\u8f7d\u7ebf\u7a0b\u5168\u90e8\u7ed3\u675f\u3002"+url);
												// 下载成功，对下载的数据进行处理
												downloadCompletedHandler(ctx, downloadLog, downloadedExtension);
												// 下载完成!
												listener.onSuccess(downloadLog.filesize, downloadLog.location);
											} else {
												// 下载失败，将下载日志存在下载日志文件中
												saveDownloadLog(downloadLog);
												DownloadThreadStatus.getInstance().status.put(url,false);
												Log.d(TAG, "\u8bbe\u7f6e\u5206\u7247\u4e0b\u8f7d\u7ebf\u7a0b\u5168\u90e8\u7ed3\u675f\u3002"+url);
												// A normal end that falls short reports the last
												// real error code recorded by any part, or 0 if none
												// was.
												if (error instanceof DownloadComplete) {
													listener.onFail(errorCode.lastErrorCode, error);
												} else if((error instanceof IOException) || (error instanceof MalformedURLException) || (error instanceof ProtocolException)){
													listener.onFail(4, error);
												} else if(error instanceof DownloadException){
													listener.onFail(((DownloadException)error).code, error);
												} else {
													listener.onFail(0, error);
												}
											}
										}
									}
								} else {
									// Non-terminal chunks report running totals and the
									// milliseconds since the parts were started.
									listener.onProcess(downloadLog.filesize, downloadLog.downloaded, currentTotaled.get(),
											System.currentTimeMillis() - beginTime, downloadLog.location);
								}
							}
						});

				threads.add(thread);
				thread.start();
			}

			// If a join is interrupted, isAbort makes the remaining parts stop with code 3 after
			// their next read, and the loop keeps joining.
			for (DownloadThread thread : threads) {
				try {
					thread.join();
				} catch (Exception e) {
					isAbort.set(true);
				}
			}
		}
	}

	/**
	 * Thrown as a control signal when a part reaches its end or is interrupted, and passed to the
	 * callback as its terminal throwable.
	 */
	private static class DownloadComplete extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	private class DownloadThread extends Thread {
		/**
		 * Bytes of this part already in the file; it is seeded from the log, grows by each chunk
		 * and is reported as threadTotaled.
		 */
		private int length = 0;// 已经下载了多少
		private final int startPos;
		private final int endPos;
		private final RandomAccessFile partFile;
		private final CountDownLatch lock;
		private final ThreadListener listener;
		AtomicBoolean isAbort;
		private String url = null;
		private int filesize = 0;
		private int threadId = 0;
		private DownloadEntity dEntity;

		public DownloadThread(DownloadEntity dEntity, String url, int filesize, int startPos, int endPos, int length,
				RandomAccessFile partFile, CountDownLatch lock, AtomicBoolean isAbort,
				int threadId, ThreadListener listener) {
			this.dEntity = dEntity;
			this.url = url;
			this.filesize = filesize;
			this.startPos = startPos;
			this.endPos = endPos;
			this.partFile = partFile;
			this.lock = lock;
			this.listener = listener;
			this.isAbort = isAbort;
			this.threadId = threadId;
			this.length = length;
		}

		@Override
		public void run() {
			HttpURLConnection connection = null;
			InputStream input = null;
			try {
				if (startPos > endPos) {
					throw new DownloadComplete();
				}

				// With a master source, the inclusive byte range is read from local data instead
				// of the network.
				if (dEntity != null && dEntity.master != null) {
					input = new ByteArrayInputStream(dEntity.master.getDatas(startPos, endPos));
				} else {
					URL httpUrl = new URL(url);
					connection = (HttpURLConnection) httpUrl.openConnection();
					addRequestProperty(connection);
					// Both range bounds are inclusive, so bytes=5-9 asks for five bytes.
					connection.setRequestProperty("Range", "bytes=" + startPos + "" + "-" + endPos);
					connection.setRequestProperty("Accept-Ranges", "bytes");
					// 获得连接状态码
					if (!isVaildStatusCode(connection.getResponseCode())) {
						// Any status rejected by isVaildStatusCode ends this part with code 5.
						throw new DownloadException(5, "\u65e0\u6548\u7684\u54cd\u5e94\u7801[" + connection.getResponseCode() + "]!");
					}
					input = connection.getInputStream();
				}

				byte[] buffer = new byte[8192];
				int len = -1;
				while (true) {
					if(isInterrupted()) throw new DownloadComplete();
					
					len = input.read(buffer);
					if(len == -1) break;
					
					// Abort is checked after a read, so that chunk is dropped unwritten.
					if(isAbort.get()){
						throw new DownloadException(3,"\u4e0b\u8f7d\u7ebf\u7a0b\u4e2d\u65ad!"); 
					}
					
					try {
						partFile.write(buffer, 0, len);
					} catch (IOException e) {
						throw new DownloadException(6,"\u5199\u6587\u4ef6\u65f6\u51fa\u73b0IO\u9519\u8bef");
					}
					length += len;
					listener.downloaded(threadId, null, len, length);
					synchronized (this) {
						try {
							// Pauses up to 10 ms after each chunk, which slows every part.
							wait(10L);
						} catch (InterruptedException e) {
						}
					}
				}

				// 读到流末尾，下载完成
				throw new DownloadComplete();
			} catch (Exception e) {
				// Every exit, including a normal end, passes through here, giving exactly one
				// terminal callback with zero read length.
				lock.countDown();
				listener.downloaded(threadId, e, 0, length);
			} finally {
				closeRandomAccessFile(partFile);
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}

				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 退出错误码，需要根据退出错误码提供指导性的提示信息
	 */
	private class ErrorCode {
		/**
		 * Written by worker threads and read by whichever callback does the final handling.
		 */
		public int lastErrorCode = 0;
	}

	/**
	 * 线程监听器
	 */
	private interface ThreadListener {
		/**
		 * readedLen is positive for a chunk and 0 for the terminal call; th is null only for
		 * progress calls.
		 */
		void downloaded(int threadId, Throwable th, int readedLen, int threadTotaled);
	}
}
