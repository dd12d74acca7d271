/*
 * Follows the same queue flow as the data-point worker but for error records. It persists to its
 * own folder and uploads chunks of up to 10 records on the error path. After the loop, if any
 * chunk succeeded, it creates a LogReporter and clears the stored error list that
 * DataPointManager2 replays on construction.
 */
package com.mellario.moposns.datapoint.upload;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.mellario.appstore.relqueue.BaseQueueWorker;
import com.mellario.moposns.api.IHttpUtil;
import com.mellario.moposns.api.bean.PhoneInfo;
import com.mellario.moposns.api.util.CacheUtils;
import com.mellario.moposns.datapoint.errorlog.LogReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ErrorQueueWorker extends BaseQueueWorker {

    private final DataPointUploader uploader;

    public ErrorQueueWorker(Context ctx, String name, DataPointUploader uploader) {
        super(ctx, name);
        this.uploader = uploader;
    }

    @Override
    public int getBatchSize() {
        return 20;
    }

    @Override
    protected String getExceptionPersistencePath() {
        String exceptionPath = null;
        try {
            File cacheRoot = CacheUtils.getPkgCacheRoot();
            // This is a separate folder from the data-point queue, so the two persisted queues
            // never mix.
            File file = new File(cacheRoot, "queuecache/errorqueue");
            Log.i("DEBUG", "DATAPOINT,PATH:" + file.getAbsolutePath());
            exceptionPath = file.getAbsolutePath();
        } catch (Exception e) {
        }
        return exceptionPath;
    }

    @Override
    public int getIntervalTime() {
        return 120000;
    }

    @Override
    public void handler(List<Object> containers) {
        if (PhoneInfo.getConnectState() == IHttpUtil.NETWORK_ERROR) {
            Log.i("DEBUG", "save list error..");
            // Offline batches are persisted without any upload attempt.
            this.persistenceWrite(containers);
        } else {
            // handler returns at once, so several error upload threads can be running together.
            new Thread(new ErrorUploadTask(containers)).start();
        }
    }

    @Override
    public void handlerError(Throwable exception, List<Object> containers) {
        exception.printStackTrace();
    }

    private class ErrorUploadTask implements Runnable {
        private List<Object> batch = null;
        private int batchCount = 1;
        /**
         * Chunks are smaller here than the 150 used for data points. For example, 25 records give
         * 25/10 = 2 with remainder 5, so 3 chunks: 0–10, 10–20 and 20–25.
         */
        private final int batchSize = 10;
        private int total = 0;

        public ErrorUploadTask(List<Object> containers) {
            batch = new ArrayList<Object>();
            for (Object peek : containers) {
                batch.add(peek);
            }
            total = batch.size();
            // With 10 or fewer records, batchCount stays at 1 and the whole copy goes out as one
            // chunk.
            if (batch.size() > batchSize) {
                batchCount = (total % batchSize == 0) ? (total / batchSize) : (total / batchSize > 0 ? total
                        / batchSize + 1 : batchCount);
            }
        }

        private Vector<JSONObject> toVector(List<Object> containers) {
            if (containers != null) {
                Vector<JSONObject> vector = new Vector<JSONObject>(containers.size());
                for (JSONObject json : (List<JSONObject>) (List) containers) {
                    vector.add(json);
                }
                return vector;
            }
            return null;
        }

        @Override
        public void run() {
            boolean anyUploaded = false;
            for (int i = 0; i < batchCount; i++) {
                int start = i * batchSize;
                int end = start + batchSize >= total ? total : start + batchSize;
                List<Object> subList = batch.subList(start, end);
                JSONObject json = new JSONObject();
                try {
                    json.put("json", toVector(subList));
                } catch (JSONException ex) {
                    // Returning here also skips the clearLogs step after the loop.
                    return;
                }
                byte[] bytes = json.toString().getBytes();
                if (bytes != null && bytes.length > 0) {
                    // Passing true selects the error path, /appLog/clientErrorLog.
                    boolean result = uploader.uploadLog(bytes, true);
                    if (result) {
                        ErrorQueueWorker.this.restore();
                        anyUploaded = true;
                    } else {
                        ErrorQueueWorker.this.persistenceWrite(subList);
                    }
                }
            }
            if (anyUploaded) {
                // clearLogs empties the whole persisted error list, including records whose chunk
                // failed; those survive only through the persistenceWrite above. context is the
                // base worker's field.
                new LogReporter(context).clearLogs();
            }
        }

    }
}
