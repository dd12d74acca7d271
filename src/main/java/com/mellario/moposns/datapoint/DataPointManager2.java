/*
 * Accepts analytics and error records as fastjson objects, stamps each one with the current
 * session id, and passes it to one of two background queue workers, each with its own uploader.
 * The constructor builds both pipelines and starts the workers. It then feeds previously saved
 * error logs back through appendErrorData on this same instance. A destroyed flag, guarded by the
 * same monitor as both append methods, turns every later append into a log line only.
 */
package com.mellario.moposns.datapoint;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.moposns.api.IDataPointSupport;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.datapoint.errorlog.LogReporter;
import com.mellario.moposns.datapoint.upload.DataPointQueueWorker;
import com.mellario.moposns.datapoint.upload.DataPointUploader;
import com.mellario.moposns.datapoint.upload.ErrorQueueWorker;

public class DataPointManager2 implements IDataPointSupport {

    private final IProtocolStack protocolStack;
    private final IDomainConfigSupport domainConfig;
    /**
     * Set only by destroy and never reset, so once true both append methods drop their input for
     * the rest of this instance's life.
     */
    private boolean destroyed = false;

    private final DataPointUploader dataUploader;
    private final DataPointQueueWorker dataQueueWorker;

    private final DataPointUploader errorUploader;
    private final ErrorQueueWorker errorQueueWorker;

    public DataPointManager2(IProtocolStack protocolStack, IDomainConfigSupport domainConfig,
            Context context) {
        this.protocolStack = protocolStack;
        this.domainConfig = domainConfig;

        // Each worker gets its own uploader, because an uploader keeps the path flag and payload
        // of its current call in fields.
        this.dataUploader = new DataPointUploader(protocolStack, domainConfig);
        this.dataQueueWorker = new DataPointQueueWorker(context, "DataPointQueueWorker",
                dataUploader);

        this.errorUploader = new DataPointUploader(protocolStack, domainConfig);
        this.errorQueueWorker = new ErrorQueueWorker(context, "ErrorPointQueueWorker",
                errorUploader);
        startWorkers();
        // Replay runs last because it calls appendErrorData on this object, which needs
        // errorQueueWorker and domainConfig already assigned.
        replayErrorLogs(context);
    }

    /**
     * 启动队列
     * 
     */
    private void startWorkers() {
        dataQueueWorker.start();
        errorQueueWorker.start();
    }

    /**
     * 补传错误日志
     * 
     */
    private void replayErrorLogs(Context context) {
        // The reporter loads its persisted list in its constructor. Replay re-queues every entry
        // but does not remove any of them; the list is emptied only when ErrorQueueWorker calls
        // clearLogs after a successful upload.
        new LogReporter(context.getApplicationContext()).replayErrorData(this);
    }

    @Override
    public synchronized void append(Object data) {
        if (!destroyed) {
            // A null or non-JSONObject value is only logged. For a JSONObject, put overwrites any
            // SESSION_ID it already carries. When the session id is null, the object is queued
            // unchanged.
            if (data != null && (data instanceof JSONObject)) {
                if (domainConfig.getSessionId() != null) {
                    ((JSONObject) data).put("SESSION_ID", domainConfig.getSessionId());
                }
                dataQueueWorker.append(data);
            } else {
                Log.e("ERROR", "append data, null or format error");
            }
        } else {
            // After destroy, the record is lost. The log line holds its JSON text, or an empty
            // string when the value is not a JSONObject.
            Log.e("ERROR", "append data, isdestroy:"
                    + ((data != null && (data instanceof JSONObject)) ? data.toString() : ""));
        }
    }

    @Override
    public synchronized void appendErrorData(Object data) {
        if (!destroyed) {
            if (data != null && (data instanceof JSONObject)) {
                // Replayed error records pass through here too, so their stored SESSION_ID is
                // replaced with the current session id whenever one exists.
                if (domainConfig.getSessionId() != null) {
                    ((JSONObject) data).put("SESSION_ID", domainConfig.getSessionId());
                }
                errorQueueWorker.append(data);
            } else {
                Log.e("ERROR", "appendErrorData, null or format error");
            }
        } else {
            Log.e("ERROR", "append error data, isdestroy:"
                    + ((data != null && (data instanceof JSONObject)) ? data.toString() : ""));
        }
    }

    @Override
    public synchronized void destroy() {
        // Because this method and both append methods are synchronized, no append can interleave
        // between setting the flag and stopping the workers.
        this.destroyed = true;
        this.dataQueueWorker.destroy();
        this.errorQueueWorker.destroy();
    }
}
