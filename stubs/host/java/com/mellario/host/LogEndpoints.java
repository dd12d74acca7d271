/*
 * The market server stand-in's log endpoints, /appLog/clientLog and /appLog/clientErrorLog.
 * Each request is an UploadDataPointRequest whose body is a deflated JSON object
 * holding its records under "json"; the endpoint inflates and parses it, keeps the records per
 * path, and answers with an UploadDataPointResponse.
 */
package com.mellario.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mellario.moposns.datapoint.upload.UploadDataPointRequest;
import com.mellario.moposns.datapoint.upload.UploadDataPointResponse;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

public final class LogEndpoints {
    /** Records uploaded to /appLog/clientLog, in arrival order. */
    public final List<JSONObject> clientLogs = new CopyOnWriteArrayList<JSONObject>();
    /** Records uploaded to /appLog/clientErrorLog, in arrival order. */
    public final List<JSONObject> errorLogs = new CopyOnWriteArrayList<JSONObject>();

    private LogEndpoints() {
    }

    /** The records a server has kept. */
    public static LogEndpoints of(MarketServer server) {
        return server.part(LogEndpoints.class);
    }

    static void register(MarketServer server) {
        LogEndpoints logs = server.keep(new LogEndpoints());
        server.handleTlv("/appLog/clientLog", UploadDataPointRequest.class, keep(logs.clientLogs));
        server.handleTlv("/appLog/clientErrorLog", UploadDataPointRequest.class, keep(logs.errorLogs));
    }

    private static MarketServer.Packets<UploadDataPointRequest> keep(final List<JSONObject> records) {
        return new MarketServer.Packets<UploadDataPointRequest>() {
            @Override
            public Object answer(UploadDataPointRequest request) throws Exception {
                byte[] json = MarketServer.readAll(new InflaterInputStream(
                        new ByteArrayInputStream(request.getBody())));
                JSONArray batch = JSON.parseObject(new String(json, "UTF-8")).getJSONArray("json");
                for (int i = 0; i < batch.size(); i++) {
                    records.add(batch.getJSONObject(i));
                }
                return new UploadDataPointResponse();
            }
        };
    }
}
