/*
 * Sends one payload per call, compressed into a request packet, on either the error or the normal
 * log path. uploadLog stores the path flag and payload in fields, then doSyncUpload builds the
 * packet from the session, channel, version, client type and SDK version, and passes a listener
 * that records success. The fields are read back later inside the same call, so an instance
 * carries one upload at a time.
 */
package com.mellario.moposns.datapoint.upload;

import android.util.Log;

import com.mellario.android.httpclient.ext.IProtocolResponseListener;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.commons.codec.bean.AbsOutPacket;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.api.bean.AppInfo;
import com.mellario.moposns.api.bean.PhoneInfo;
import com.mellario.moposns.common.UrlConfig;
import com.mellario.moposns.datapoint.compress.DeflateUtils;

public class DataPointUploader {
    private final IProtocolStack protocolStack;
    private final IDomainConfigSupport domainConfig;

    /**
     * Both fields are written by uploadLog and read by getUploadPath and buildPacket during that
     * same upload.
     */
    private boolean useErrorPath;
    private byte[] pendingData;

    public DataPointUploader(IProtocolStack protocolStack, IDomainConfigSupport domainConfig) {
        this.protocolStack = protocolStack;
        this.domainConfig = domainConfig;
    }

    private String getUploadPath() {
        return useErrorPath ? "/appLog/clientErrorLog" : "/appLog/clientLog";
    }

    private boolean doSyncUpload() {
        Log.i("DEBUG", "syncUpload...");
        // The result defaults to false. If neither callback has run by the time sendRequest
        // returns, the upload counts as failed.
        final UploadResult result = new UploadResult();

        System.out.println("#上传数据埋点:"+new UrlConfig().toUrl(getUploadPath()));

        protocolStack.sendRequest(getUploadPath(), buildPacket(), 5,
                new Object(), new IProtocolResponseListener<Object, Object>() {

                    @Override
                    public void onFail(Object request, int statusCode, Throwable error) {
                        result.setSuccess(false);
                    }

                    @Override
                    public void onSuccess(Object request, Object response) {
                        result.setSuccess(true);
                    }
                }, true);
        Log.i("DEBUG", "syncUpload result=" + result.isSuccess());
        return result.isSuccess();
    }

    private AbsOutPacket buildPacket() {
        UploadDataPointRequest packet = new UploadDataPointRequest();
        packet.setSessionId(domainConfig.getSessionId());
        packet.setChannelId(AppInfo.getChannelId());
        packet.setVersionCode(AppInfo.getVersionCode());
        packet.setClientType(AppInfo.getClientType());
        packet.setSdkVersion(PhoneInfo.sdk_version_code);

        // The payload must be non-null here, since its length is read before compression.
        byte[] data = pendingData;
        Log.i("DEBUG", "before size:" + data.length);
        packet.setBody(DeflateUtils.compress(data));

        // compress never returns null, so this check passes for any payload that got this far.
        if (packet.getBody() != null) {
            Log.i("DEBUG", "after size:" + packet.getBody().length);
        }
        return packet;
    }

    public boolean upload(byte[] data) {
        // A plain upload always uses the normal path, /appLog/clientLog.
        return uploadLog(data, false);
    }

    public synchronized boolean uploadLog(byte[] data, boolean useErrorPath) {
        this.useErrorPath = useErrorPath;
        this.pendingData = data;
        return doSyncUpload();
    }

    /**
     * A mutable holder, so the anonymous listener can report the outcome through a final
     * reference.
     */
    private class UploadResult {
        private boolean success;

        public UploadResult() {
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

    }

}
