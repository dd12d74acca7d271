/*
 * Base for a named consumer of a shared blocking queue that can save unprocessed messages to a
 * file and reload them. The constructor binds the queue from QueuesHolder and sets up the
 * persistence directory. start reloads saved messages, then runs this Runnable on a single named
 * thread. destroy stops that thread and writes what is left in the queue, which persistenceWrite
 * appends through LogObjectOutputStream and restore later reads back before deleting the file.
 */
package com.mellario.appstore.relqueue;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.springframework.util.StringUtils;

public abstract class QueueConsumer implements Runnable {
	protected final static String TAG = "QueueConsumer";
	protected ExecutorService executor;
	protected Object persistenceLock = new Object();
	protected boolean persistence = false;
	protected BlockingQueue queue = null;
	private String persistencePath = null;

	protected Context context = null;
	// 队列名称
	protected String queueName;

	/**
	 * 构造函数: 队列名称命名规则:包名.队列名
	 * 
	 * <pre>
	 * 当一个应用程序中使用多个队列来处理批处理事件的话，
	 * 建议做有效的区分。
	 * 例如使用上传日志的作为定时批处理的，结束日志作为即时批处理的话
	 * 可以定义命名上传日志的队列名为com.xxx.upload.b
	 * 结束日志队列名为com.xxx.upload.r
	 * </pre>
	 * @param context Context
	 * @param queueName 队列名称
	 */
	public QueueConsumer(Context context, String queueName) {
		this.context = context;
		// Blank names are rejected because the name keys both the shared queue and the persistence
		// file.
		if (StringUtils.isBlank(queueName)) {
			throw new IllegalArgumentException("队列名称不能为空!");
		}
		this.queueName = queueName;
		queue = QueuesHolder.getQueue(queueName);
		initPersistencePath();
	}

	/**
	 * 获取持久化日志的路径
	 * 
	 * @return
	 */
	protected abstract String getExceptionPersistencePath();

	/**
	 * 初始化持久化路径,并确保该目录存在
	 */
	private void initPersistencePath() {
		String persistenceDir = getExceptionPersistencePath();
		// A null path leaves persistence false, which turns persistenceWrite, the restore in start
		// and the dump in destroy into no-ops.
		if (persistenceDir != null) {
			File dir = new File(persistenceDir);
			boolean existStatus = false;
			try {
				if (!dir.exists()) {
					existStatus = dir.mkdirs();
					Log.i(TAG, "持久化目录创建状态:" + existStatus);
				} else {
					existStatus = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// persistence is true only if the directory existed or was created; a mkdirs failure
			// disables saving.
			persistence = existStatus;
			persistencePath = dir.getAbsolutePath();

			Log.d(TAG, "异常时是否需要持久化:" + persistence);
			Log.d(TAG, "persistencePath = " + persistencePath);
		}
	}

	/**
	 * 将队列中剩余的消息持久化到本地
	 */
	private void persistenceToLocal() {
		List<Object> dump = new ArrayList<Object>();
		queue.drainTo(dump);
		persistenceWrite(dump);
	}

	public void destroy() {
		try {
			executor.shutdownNow();
			// shutdownNow interrupts the consumer thread; waiting up to two seconds lets it stop
			// before the queue is drained to disk.
			executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
			Log.w(TAG, "销毁队列[" + queueName + "]!");
		} catch (InterruptedException ie) {
			Log.e(TAG, "awaitTermination被中断", ie);
		}
		if (persistence) {
			synchronized (persistenceLock) {
				persistenceToLocal();
			}
		}
	}

	/**
	 * 将消息追加写入持久化文件
	 * 
	 * @param toAddDatas
	 */
	public void persistenceWrite(List<Object> toAddDatas) {
		if (persistence) {
			if (!toAddDatas.isEmpty()) {
				// LogObjectOutputStream.myFile为各队列共用的静态字段
				synchronized (LogObjectOutputStream.class) {
					File myfile = null;
					ObjectOutputStream out = null;
					try {
						myfile = new File(persistencePath, queueName);
						if (!myfile.exists()) {
							myfile.createNewFile();
						}
						LogObjectOutputStream.myFile = myfile;
						// Opened in append mode, so each call adds objects after those written by
						// earlier calls.
						out = new LogObjectOutputStream(new BufferedOutputStream(new FileOutputStream(myfile, true)));
						for (Object object : toAddDatas) {
							out.writeObject(object);
						}
						Log.d(TAG, "队列" + queueName + "已持久化" + toAddDatas.size() + "个消息到" + myfile.getAbsolutePath());
					} catch (Exception e) {
						Log.e(TAG, "队列" + queueName + "持久化至本地时发生错误!", e);
						// On any failure the whole file is deleted, including messages saved by
						// earlier calls.
						if (myfile != null && myfile.exists()) {
							try {
								myfile.delete();
							} catch (Exception ex) {
							}
						}
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception ex) {
							}
						}
					}
				}
			} else {
				Log.d(TAG, "队列" + queueName + "为空,不需要持久化至本地!");
			}
		}
	}

	/**
	 * 重启后消息恢复
	 */
	public void restore() {
		File myFile = new File(persistencePath, queueName);
		if (myFile.exists() && myFile.isFile()) {
			ObjectInputStream in = null;
			int contentSize = 0;
			try {
				in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(myFile)));
				// Reads until EOFException marks the end; offer on a full queue returns false and
				// drops the object, though contentSize still counts it.
				while (true) {
					Object obj = in.readObject();
					queue.offer(obj);
					contentSize++;
				}
			} catch (EOFException e) {
				Log.i(TAG, "队列" + queueName + "已从" + myFile.getAbsolutePath() + "中恢复" + contentSize + "个消息!");
			} catch (Exception ex) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ie) {
					}
				}
				myFile.delete();
			}
		}
	}

	/**
	 * 恢复持久化的消息并启动队列处理线程
	 */
	public void start() {
		// Saved messages are put back in the queue before the consumer thread is started.
		if (persistence) {
			synchronized (persistenceLock) {
				restore();
			}
		}

		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "Queue Consumer-" + queueName);
			}
		});

		executor.execute(this);
		Log.i(TAG, "启动队列[" + queueName + "]");
	}

}
