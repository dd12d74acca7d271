/*
 * Runs downloads on a resizable thread pool, one DownRunnable per entity id, and reports their
 * events to every registered Handler. startTask checks for duplicates, rapid repeat starts, a
 * still-running earlier transfer of the same url and the id's lock file. It then locks the id,
 * records the runnable in downs and submits it, and priority extensions may grow the pool by one
 * and requeue the waiting work. Each runnable hands the transfer to the DownloadSupport provider
 * and turns its callbacks into handler messages, unlocking the id on success or failure. When the
 * last tracked task ends, destroy shuts the pool down, and the next use rebuilds it from atMax.
 */
package com.mellario.android.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 实现下载管理控制及回调需要实现的接口<br>
 * 具有多线程控制能力.
 */
public class DownloadImpl implements IDownloadProvider {
    private static final String TAG = "DownloadImpl";

    /* 下载回调handler */
    private final static List<Handler> handlers = new ArrayList<Handler>();

    /**
     * Extensions are compared case-insensitively by isPriority; a matching task may enlarge the
     * pool instead of waiting in the queue.
     */
    private final String[] priorityFileNames = {
            ".mrp"
    };

    /**
     * Holds only tasks that have been started and not yet removed; its size is what getRunTasks
     * reports, and destroy runs when a finishing task finds it at zero.
     */
    private ConcurrentMap<String, DownRunnable> downs = null; // 要下载的应用和下载任务的对应，id=>DownRunnable
    /**
     * Shared list returned directly by adjustmentTasks and also read by isPendingTask and
     * removePendingTask, so callers see and change the live contents.
     */
    private List<DownloadEntity<?>> restartInfoList = null; // 重启的列表

    private ThreadExecutor executor = null; // 线程池
    /**
     * Pool size used when the executor is built lazily; setAtMax alone does not resize a pool that
     * already exists, while adjustmentTasks resizes the live pool and updates this too.
     */
    private int atMax = 2;

    private IDownload downloadProvider = null;

    /**
     * Counts how often startTask enlarged the pool for a priority task; a later normal start
     * shrinks the pool by this count and sets it back to zero.
     */
    private AtomicInteger ptasked = new AtomicInteger(0);

    private ILockFile lockFile = null;

    private ClickControlListener clickControl;

    public DownloadImpl(Context context) {
        if (context == null) {
            throw new RuntimeException("context不能为空!");
        }
        downs = new ConcurrentHashMap<String, DownRunnable>(3);
        restartInfoList = new ArrayList<DownloadEntity<?>>(3);
        downloadProvider = new DownloadSupport(context);
        lockFile = new LockFile(context);
        // Locks left over would make startTask refuse those ids, so they are cleared at
        // construction.
        lockFile.clear(); // 清除锁文件
        clickControl = new ClickControlImpl();
    }

    /**
     * 调整线程池大小
     *
     * @param poolSize
     * @return
     */
    private List<Runnable> adjustment(int poolSize) {
        // Returns null when poolSize is not positive; otherwise returns the task list the
        // executor's setCorePoolSize gives back, which adjustmentTasks casts to DownRunnable.
        List<Runnable> remainTasks = null;
        if (poolSize > 0) {
            executor = getThreadExecutor();
            remainTasks = executor.setCorePoolSize(poolSize);
            executor.setMaximumPoolSize(poolSize); // 设置最大线程数
            Log.d(TAG, "调整池中线程数大小为[" + executor.getCorePoolSize() + "],list:"
                    + remainTasks);
        }
        return remainTasks;
    }

    /**
     * 取消下载并移除锁
     *
     * @param downApp
     */
    private synchronized void cancelTaskAndUnlock(DownloadEntity<?> downApp) {
        // Interrupts and untracks the task, then releases the id's lock even where cancelTask kept
        // it because the runnable was still alive.
        cancelTask(downApp, false);
        lockFile.release(downApp.id);
    }

    /**
     * 获取线程池
     *
     * @return
     */
    private ThreadExecutor getThreadExecutor() {
        // Double-checked creation under the instance lock; the pool uses atMax for both core and
        // maximum size, an unbounded queue and a 60 ms keep-alive.
        if (executor == null) {
            synchronized (DownloadImpl.this) {
                if (executor == null) {
                    executor = new ThreadExecutor(atMax, atMax, 60L,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new SkyThreadFactory(3), null);
                }
            }
        }
        return executor;
    }

    /**
     * 是否为高优先级任务
     *
     * @param extName
     * @return
     */
    private boolean isPriority(final String extName) {
        boolean result = false;
        for (String filename : priorityFileNames) {
            if (filename.equalsIgnoreCase(extName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 任务列表中是否存在高优先级任务
     *
     * @return
     */
    private boolean isPriorityTaskInTasks() {
        boolean result = false;
        List<DownloadEntity<?>> entities = getDownloadTasks();
        // Only tracked tasks are checked, so finished or cancelled priority tasks no longer count.
        for (final DownloadEntity<?> downloadEntity : entities) {
            if (isPriority(downloadEntity.extName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 发送回调消息
     *
     * @param action
     * @param downloadEntity
     */
    private void notifyListeners(byte action, DownloadEntity<?> downloadEntity) {
        synchronized (handlers) {
            for (Handler handler : handlers) {
                // The message carries action as its what code and the same mutable entity as obj,
                // so a handler reads the entity's fields as they are when it handles the message.
                Message msg = handler.obtainMessage(action, downloadEntity);
                msg.sendToTarget();
            }
        }
    }

    /**
     * 注册回调
     *
     * @param handler
     */
    public static final void regeditDownloadHandler(Handler handler) {
        if (handler != null) {
            synchronized (handlers) {
                // Duplicate registration is ignored so one handler does not receive the same event
                // twice.
                if (!handlers.contains(handler))
                    handlers.add(handler);
            }
        }
    }

    /**
     * 从任务和下载任务维护中移除任务
     *
     * @param downloadId
     */
    private synchronized void removeTask(String downloadId) {
        DownRunnable downRun = downs.remove(downloadId);
        Log.w(TAG, "已移除下载任务，id:" + downloadId + ",downRun:" + downRun);
        if (downRun != null) {
            try {
                // Also drops the runnable from the executor if it is still waiting; errors here
                // are ignored because the task is already untracked.
                getThreadExecutor().remove(downRun);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 移除回调
     *
     * @param handler
     */
    public static final void unregeditDownloadHandler(Handler handler) {
        if (handler != null) {
            synchronized (handlers) {
                handlers.remove(handler);
            }
        }
    }

    public synchronized List<DownloadEntity<?>> adjustmentTasks(int poolSize) {
        if (poolSize <= 0)
            throw new RuntimeException("无效的参数!");
        // An unchanged size leaves the pool alone and returns the shared list emptied.
        if (poolSize == getDownloadAtMax()) { // 如果线程池大小一样，则不进行调整
            restartInfoList.clear();
            return restartInfoList;
        }

        List<Runnable> remainTasks = adjustment(poolSize);
        // atMax is updated as well, so a pool rebuilt after destroy keeps the new size.
        this.atMax = poolSize;

        restartInfoList.clear();
        if (remainTasks != null && remainTasks.size() > 0) { // 进行线程池大小调整
            for (Runnable run : remainTasks) {
                // The cast relies on startTask being the only place tasks are submitted, and it
                // only submits DownRunnable instances or runnables drained from this pool's queue.
                DownRunnable downRun = (DownRunnable) run;
                DownloadEntity<?> downloadObj = downRun.getDownloadObj();

                downRun.interrupt(); // 所有软件停止运行

                // Priority entries go to the front: remaining tasks A(.mrp), B, C(.mrp) give [C,
                // A, B].
                if (isPriority(downloadObj.extName)) {
                    restartInfoList.add(0, downloadObj);
                } else {
                    restartInfoList.add(downloadObj);
                }
            }
            remainTasks.clear();
        }
        return restartInfoList;
    }

    public synchronized boolean cancelTask(DownloadEntity<?> downApp) {
        return cancelTask(downApp, false);
    }

    public synchronized boolean cancelTask(DownloadEntity<?> downApp, boolean delFile) {
        if (downApp == null)
            return false;
        // Clearing the click record lets the same id be started again immediately after a cancel.
        clickControl.reset(downApp.id);
        DownRunnable downRun = downs.get(downApp.id);
        if (downRun != null) {
            // Set before interrupting so the running task's onFail can see it and delete the
            // download log.
            downRun.isDel = delFile;
        }

        String key = downApp.url;

        // A live task is only interrupted here and its lock is not released; the lock is released
        // directly only when nothing is running for the id.
        if (downRun != null && downRun.isAlive()) { // 正在执行中?
            downRun.interrupt();
        } else {
            lockFile.release(downApp.id);
        }
        // Untracks the id right away, so existTask returns false as soon as this method returns.
        removeTask(downApp.id);

        // Deleting also removes the resume log keyed by url and the file recorded in downApp.file,
        // if any.
        if (delFile) {
            ((AbsDownload) downloadProvider).getDownloadLog().delete(key);// 缓存也清除
            if (downApp.file != null) {
                try {
                    new File(downApp.file).delete();
                } catch (Exception e) {

                }
            }
        }
        return true;
    }

    public synchronized boolean cancelTask(String downloadId) {
        // Only the id is filled in and delFile is false, so this form never deletes files or logs;
        // everything else is looked up by id.
        DownloadEntity<Object> downApp = new DownloadEntity<Object>();
        downApp.id = downloadId;
        return cancelTask(downApp, false);
    }

    @Override
    public void deleteDownloadLog(DownloadEntity<?> downApp) {
        deleteDownloadLog(downApp.url);
    }

    public void deleteDownloadLog(String url) {
        ((AbsDownload) downloadProvider).getDownloadLog().delete(url);
    }

    public synchronized void destroy() {
        // Cancels each tracked task; the concurrent map tolerates cancelTask removing entries
        // during this iteration.
        for (Map.Entry<String, DownRunnable> entry : downs.entrySet()) {
            cancelTask(entry.getKey());
        }
        try {
            if (executor != null && !executor.isShutdown())
                executor.shutdownNow();
        } catch (Exception e) {
        }
        // Nulling the executor makes getThreadExecutor build a fresh pool of atMax threads on next
        // use.
        executor = null;
        downs.clear();
        lockFile.clear();
    }

    public boolean existTask(DownloadEntity<?> downApp) {
        return downApp == null ? false : downs.containsKey(downApp.id);
    }

    public int getDownloadAtMax() {
        // Creates the pool if it does not exist yet, so a fresh instance reports atMax.
        executor = getThreadExecutor();
        return executor == null ? 0 : executor.getCorePoolSize();
    }

    public IDownload getDownloadSupport() {
        return downloadProvider;
    }

    public List<DownloadEntity<?>> getDownloadTasks() {
        // Returns a new list; later changes to downs do not affect it, though the entities
        // themselves are shared.
        List<DownloadEntity<?>> entities = new ArrayList<DownloadEntity<?>>();
        for (Map.Entry<String, DownRunnable> entry : downs.entrySet()) {
            entities.add(entry.getValue().getDownloadObj());
        }
        return entities;
    }

    public int getRunTasks() {
        return downs.size();
    }

    public synchronized boolean isAlive(DownloadEntity<?> downApp) {
        if (downApp == null) {
            return false;
        }
        DownRunnable downRun = downs.get(downApp.id);
        Log.d(TAG, "下载任务isAlive,id:" + downApp.id + ",downRun:" + downRun);
        // True only while the runnable has begun running on a thread, has not been interrupted via
        // interrupt(), and that thread is not interrupted.
        return downRun == null ? false : downRun.isAlive();
    }

    public boolean isPendingTask(DownloadEntity<?> downApp) {
        // Matches by the entity's equals against the list filled by adjustmentTasks.
        return downApp == null ? false : restartInfoList.contains(downApp);
    }

    public boolean isTaskEmpty() {
        executor = getThreadExecutor();
        boolean emptyTasks = true;
        if (executor == null)
            return emptyTasks;
        // Empty means no runnable waiting in the queue and none currently executing.
        if (executor != null
                && (executor.getQueue().size() == 0 && executor
                .getActiveCount() == 0)) {
            emptyTasks = true;
        } else {
            emptyTasks = false;
        }
        return emptyTasks;
    }

    public void removePendingTask(DownloadEntity<?> downApp) {
        if (downApp != null)
            restartInfoList.remove(downApp);
    }

    /**
     * 设置下载池中初始化线程的大小<br>
     * 后面的调用会覆盖前面的
     *
     * @param poolSize
     */
    public void setAtMax(int poolSize) {
        // Only stores the size; an existing pool keeps its current size until it is rebuilt.
        if (poolSize <= 0) {
            throw new RuntimeException("无效的参数!");
        }
        this.atMax = poolSize;
    }

    /**
     * 设置消息回调处理handler
     *
     * @param handler
     */
    @Deprecated
    public void setHandler(Handler handler) {
        if (handler == null)
            Log.w(TAG, "handler is null?Need not result?");
        regeditDownloadHandler(handler);
    }

    public void setNioDownload(Context context) {

    }

    public synchronized boolean startTask(DownloadEntity<?> downApp) {
        if (downApp == null) {
            return false;
        }
        // Checks run in order: null, already tracked, started within the last 1500 ms, earlier
        // transfer of the same url still marked running, then the lock file.
        if (existTask(downApp)) {
            Log.w(TAG, "启动任务时失败，该任务已经存在" + downApp);
            return false;
        }
        if (clickControl.isFrequently(downApp.id)) {
            Log.w(TAG, "启动任务时失败，太频繁启动!");
            return false;
        }
        // While the shared per-url status is true, a log entry is saved for the url and the start
        // is refused.
        Boolean running = DownloadThreadStatus.getInstance().status.get(downApp.url);
        if (running != null && running) {
            Log.w(TAG, "任务还在运行，需要等所有分片线程结束 " + downApp.url);

            DownloadUtils.saveDownloadLog(downApp.url, downApp.protolFileSize, null, 0, true, 4);

            return false;
        }

        int poolSize = getDownloadAtMax();
        List<Runnable> remainTasks = new ArrayList<Runnable>();
        // Example: pool size 2 with 2 tracked tasks and a .mrp start: ptasked becomes 1, the
        // waiting queue is drained, the pool grows to 3, and the new task plus the drained ones
        // are submitted below.
        if (isPriority(downApp.extName)) { // 任务优先
            if (poolSize > 0 && getRunTasks() >= poolSize) { // 最大运行线程数到达?
                ptasked.incrementAndGet();
                // 先从目前队列里中获取所有任务，然后进行动态调度
                BlockingQueue<Runnable> queue = getThreadExecutor().getQueue();
                queue.drainTo(remainTasks);
                {
                    poolSize++;
                    adjustment(poolSize); // 池大小加1
                }
            }
        } else { // 普通任务
            // Continuing the example: with size 3, ptasked 1 and no priority task tracked, a
            // normal start shrinks the pool to 3 - 1 = 2 and resets ptasked; if the difference is
            // not positive nothing changes.
            if (poolSize > 0 && !isPriorityTaskInTasks() && ptasked.get() > 0) {
                // 如果能删除一个正在下载的，则恢复池中数量
                if ((poolSize - ptasked.get()) > 0) {
                    Log.w(TAG, "回滚线程池数大小至[" + (poolSize - ptasked.get()) + "]");
                    adjustment(poolSize - ptasked.get()); // 回滚池大小
                    ptasked.set(0);
                }
            }
        }
        // An existing lock for the id refuses the start; the lock is only taken once every earlier
        // check has passed.
        if (lockFile.isExist(downApp.getId()) || existTask(downApp)) {
            Log.w(TAG, "文件正在被锁定!");
            return false;
        } else {
            lockFile.lock(downApp.getId());
        }

        Log.i(TAG, "启动下载任务:" + downApp.id);
        DownRunnable downRun = new DownRunnable(downApp);
        downs.put(downApp.id, downRun);
        // The click time is recorded only for starts that are actually submitted.
        clickControl.trigger(downApp.id);
        getThreadExecutor().execute(downRun);

        // Drained tasks are resubmitted after the new one, so the priority task is handed to the
        // pool first.
        if (remainTasks != null && remainTasks.size() > 0) { // 让等待的任务重新运行
            Log.i(TAG, "正在等待的任务[" + remainTasks.size() + "].");
            for (Runnable run : remainTasks) {
                getThreadExecutor().execute(run);
            }
        }
        return true;
    }

    /**
     * Wraps one entity's transfer and remembers the pool thread it runs on so interrupt() can
     * abort that thread's transfer.
     */
    final class DownRunnable implements Runnable {
        private DownloadEntity<?> downApp = null;
        /**
         * Set true at construction and false on interrupt or when a callback finishes; isAlive()
         * additionally needs curThread, so a queued task reports false.
         */
        private final AtomicBoolean isAlive = new AtomicBoolean(false);
        private HttpThread curThread = null; // 当前执行程序
        volatile boolean isDel = false;

        public DownRunnable(DownloadEntity<?> downApp) {
            this.downApp = downApp;
            isAlive.set(true);
        }


        public DownloadEntity<?> getDownloadObj() {
            return downApp;
        }

        /**
         * A task that has not started yet has no thread, so only the flag is cleared.
         */
        public synchronized void interrupt() {
            if (curThread != null && !curThread.isInterrupted()) {
                curThread.abort();
            }
            isAlive.set(false);
        }

        public boolean isAlive() {
            return isAlive.get() && curThread != null
                    && !curThread.isInterrupted();
        }

        public void run() {
            DownloadContext downloadContext = null;
            // The cast requires the pool's threads to be HttpThread instances so abort() can be
            // called on them.
            curThread = (HttpThread) Thread.currentThread();
            try {
                downloadContext = new DownloadContext();
                downloadContext.entity = downApp;

                // The listener's callbacks copy the provider's results into downApp and forward
                // each event to the handlers; the downloaded file path reaches the entity only
                // through them.
                downloadProvider.download(downApp.url, downApp.filesize,
                        new IDownloadListener() {
                            public void onFail(int errorCode, Throwable cause) {
                                Log.d(TAG, "中断下载.." + errorCode + "," + cause.getMessage());
                                downApp.err = new DownloadException(errorCode, cause.getMessage());
                                // Failure releases the lock and untracks the task before handlers
                                // are told, so a handler can start the same id again.
                                cancelTaskAndUnlock(downApp);

                                if (isDel)
                                    deleteDownloadLog(downApp.url);
                                isAlive.set(false);

                                notifyListeners(DHANDLER_FAIL, downApp);
                                synchronized (DownloadImpl.this) {
                                    // When the failed task was the last one tracked, the whole
                                    // pool is torn down.
                                    if (getRunTasks() == 0) {// 任务链已经运行完
                                        destroy();
                                    }
                                }
                            }

                            public void onProcess(int filesize, int downed, int downedbytes,
                                                  long costTime, String file) {
                                // Copies progress into the shared entity before notifying, so
                                // handlers read the updated values from msg.obj.
                                downApp.totalBytes = filesize;
                                if (downApp.filesize != filesize) {
                                    downApp.filesize = filesize;
                                }
                                downApp.downloadedBytes = downed;
                                downApp.currDownloadBytes = downedbytes;
                                downApp.theTotalTime = costTime;
                                downApp.file = file;

                                notifyListeners(DHANDLER_PROCESS, downApp);
                            }

                            public void onStart(String file) {
                                downApp.position = file;
                                notifyListeners(DHANDLER_START, downApp);
                            }

                            public void onSuccess(int allSize, String file) {
                                Log.i(TAG, "下载成功!" + file);

                                downApp.filesize = allSize;
                                downApp.downloadedBytes = allSize;
                                downApp.file = file;

                                File tmpFile = new File(file);
                                // Success is reported only when the file on disk has exactly
                                // allSize bytes; otherwise onFail runs with code 6, which unlocks,
                                // reports failure and may destroy, and the cleanup below then
                                // still runs.
                                if (tmpFile.exists() && tmpFile.length() == allSize) {
                                    notifyListeners(DHANDLER_SUCCESS, downApp);
                                } else {
                                    Log.e(TAG, "下载成功后检查本地文件失败 " + file);

                                    onFail(6, new Throwable());
                                }

                                isAlive.set(false);
                                // Here handlers are notified before the task is unlocked and
                                // untracked, the reverse of the failure path.
                                cancelTaskAndUnlock(downApp);

                                synchronized (DownloadImpl.this) {
                                    if (getRunTasks() == 0) {// 任务链已经运行完
                                        destroy();
                                    }
                                }
                            }
                        }, downApp.extName, downloadContext);

            } catch (Exception e) {
                Log.e(TAG, "中断下载,下载出现异常:" + e.getMessage());
                // Exceptions from the provider are reported with error code 0 and the exception
                // message, then cleaned up like onFail except that the download log is kept.
                downApp.err = new DownloadException(0, e.getMessage());

                cancelTaskAndUnlock(downApp);
                isAlive.set(false);

                notifyListeners(DHANDLER_FAIL, downApp);
                synchronized (DownloadImpl.this) {
                    if (getRunTasks() == 0) { // 任务链已经运行完
                        destroy();
                    }
                }
            }
        }
    }

    /**
     * 用于控制用户在短时间内同一个资源按下的次数
     */
    public interface ClickControlListener {
        /**
         * 重置/移除按下标识
         *
         * @param downloadId 下载对象id
         */
        void reset(String downloadId);

        /**
         * 触发按下标识
         *
         * @param downloadId 下载对象id
         */
        void trigger(String downloadId);

        /**
         * 某个下载资源是否被太频繁点击
         *
         * @param downloadId 下载对象id
         * @return true = 太频繁点击
         */
        boolean isFrequently(String downloadId);
    }

    private class ClickControlImpl implements ClickControlListener {
        /**
         * Maps download id to the millisecond time of its last submitted start.
         */
        private final ConcurrentMap<String, Long> clickTimes = new ConcurrentHashMap<String, Long>();

        public boolean isFrequently(String downloadId) {
            Long lastClickMillis = clickTimes.get(downloadId);// 最后按下的毫秒数
            if (lastClickMillis == null || lastClickMillis == 0)
                return false;
            long millis = System.currentTimeMillis() - lastClickMillis;
            // Example: triggered at t, a start at t+1000 is rejected and one at t+2000 allowed;
            // the absolute value also rejects when the clock moved back by up to 1500 ms.
            return Math.abs(millis) <= 1500L;
        }

        public void reset(String downloadId) {
            clickTimes.remove(downloadId);
        }

        public void trigger(String downloadId) {
            clickTimes.put(downloadId, System.currentTimeMillis());
        }
    }

}
