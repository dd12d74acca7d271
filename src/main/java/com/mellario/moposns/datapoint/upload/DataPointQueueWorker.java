/*
 * The queue worker for ordinary data points. The base worker hands it lists of queued records.
 * When offline it writes them straight back to persistence; otherwise it starts a thread that
 * uploads them in chunks of up to 150. Each chunk is wrapped as an object whose json key holds the
 * array, turned into bytes and sent on the normal log path. A successful chunk calls restore on
 * the base worker, and a failed chunk is written to persistence again.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DataPointQueueWorker extends BaseQueueWorker {

    private final DataPointUploader uploader;

    public DataPointQueueWorker(Context ctx, String name, DataPointUploader uploader) {
        super(ctx, name);
        this.uploader = uploader;
    }

    @Override
    public int getBatchSize() {
        // This size governs the base worker's batches and is independent of the 150-record upload
        // chunks below.
        return 20;
    }

    @Override
    protected String getExceptionPersistencePath() {
        // If looking up the cache root throws, the exception is swallowed and null is returned as
        // the path.
        String exceptionPath = null;
        try {
            File cacheRoot = CacheUtils.getPkgCacheRoot();
            File file = new File(cacheRoot, "queuecache/queue");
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
            Log.i("DEBUG", "save list..");
            // Offline batches are persisted without any upload attempt.
            this.persistenceWrite(containers);
        } else {
            // handler returns at once, so a new batch can start another upload thread while an
            // earlier one is still running.
            new Thread(new UploadTask(containers)).start();
        }
    }

    @Override
    public void handlerError(Throwable exception, List<Object> containers) {
        // Only the stack trace is printed; the containers are not persisted here.
        exception.printStackTrace();
    }

    private class UploadTask implements Runnable {
        private List<Object> batch = null;
        /**
         * For more than 150 records, batchCount becomes total divided by 150, rounded up;
         * otherwise it stays at 1. For example, 320 records give 320/150 = 2 with remainder 20, so
         * 3 chunks: 0–150, 150–300 and 300–320.
         */
        private int batchCount = 1;
        private final int batchSize = 150;
        private int total = 0;

        public UploadTask(List<Object> containers) {
            batch = new ArrayList<Object>();
            // Copying means later changes to the caller's list do not affect this task. The
            // subLists in run are views of this copy.
            for (Object peek : containers) {
                batch.add(peek);
            }
            total = batch.size();
            if (batch.size() > batchSize) {
                batchCount = (total % batchSize == 0) ? (total / batchSize) : (total / batchSize > 0 ? total
                        / batchSize + 1 : batchCount);
            }
        }

        private Vector<JSONObject> toVector(List<Object> containers) {
            if (containers != null) {
                Vector<JSONObject> vector = new Vector<JSONObject>(containers.size());
                // An unchecked cast, so every queued element must be a JSONObject;
                // DataPointManager2 only ever appends JSONObjects.
                for (JSONObject json : (List<JSONObject>) (List) containers) {
                    vector.add(json);
                }
                return vector;
            }
            return null;
        }

        @Override
        public void run() {
            for (int i = 0; i < batchCount; i++) {
                int start = i * batchSize;
                // The last chunk's end is clamped to total, so subList never runs past the copy.
                int end = start + batchSize >= total ? total : start + batchSize;
                List<Object> subList = batch.subList(start, end);
                JSONObject json = new JSONObject();
                try {
                    json.put("json", toVector(subList));
                } catch (JSONException ex) {
                    return;
                }
                byte[] bytes = json.toString().getBytes();
                if (bytes != null && bytes.length > 0) {
                    boolean result = uploader.upload(bytes);
                    if (result) {
                        // restore is called after every successful chunk, not once per batch.
                        DataPointQueueWorker.this.restore();
                    } else {
                        // Only the failed chunk is persisted again; the chunks that succeeded are
                        // not.
                        DataPointQueueWorker.this.persistenceWrite(subList);
                    }
                }
            }
        }

    }
}
