package com.mellario.moposns.biz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.mellario.android.httpclient.AsyncHttpClient;
import com.mellario.android.httpclient.ext.IProtocolResponseListener;
import com.mellario.android.httpclient.ext.ProtocolStackImpl;
import com.mellario.commons.codec.bean.CodecUtils;
import com.mellario.host.DomainConfigEndpoints;
import com.mellario.host.MarketServer;
import com.mellario.moposns.api.bean.DomainConfigInfo;
import com.mellario.moposns.api.listener.IDomainConfigStateListener;
import com.mellario.moposns.common.CommonInitializer;
import com.mellario.moposns.common.UrlConfig;
import com.mellario.moposns.datapoint.upload.UploadDataPointRequest;
import com.mellario.moposns.datapoint.upload.UploadDataPointResponse;
import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DomainConfigBizTest {
    private static final String DOMAIN_CMD = "POST /mis/communityDomainConfig";

    private MarketServer server;
    private ProtocolStackImpl stack;
    private DomainConfigBiz biz;
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private final IDomainConfigStateListener listener = new IDomainConfigStateListener() {
        @Override
        public void onStateChanged(String sessionId) {
            heard.add(sessionId);
        }
    };

    @Before
    public void pointAppAtServer() throws Exception {
        server = new MarketServer().start();
        server.writeIni(Environment.getExternalStorageDirectory());
        CommonInitializer.init();
        // a fresh process: no domains known yet
        ReflectionHelpers.setStaticField(DomainConfigBiz.class, "domainConfigInfo", new DomainConfigInfo());
        UrlConfig.urlOverrides.clear();
        stack = new ProtocolStackImpl();
        stack.setHttpClient(new AsyncHttpClient());
        stack.setUrlGenerator(new UrlConfig());
        biz = new DomainConfigBiz(stack);
    }

    @After
    public void stopServer() {
        server.stop();
        UrlConfig.urlOverrides.clear();
    }

    /** Runs the main looper until the listener has heard {@code count} answers. */
    private void awaitHeard(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && heard.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(count, heard.size());
    }

    @Test
    public void getDomainTakesSessionAndDomainsFromServerAndRoutesNamedCommandToSubDomain() throws Exception {
        biz.checkSessionId(listener);
        awaitHeard(1);

        String session = heard.get(0);
        assertEquals(session, biz.getSessionId());
        assertTrue(session.length() > 0 && !session.startsWith("_"));
        String sub = DomainConfigEndpoints.subDomainUrl(server);
        DomainConfigInfo info = biz.getDomainConfigInfo();
        assertEquals(server.url(), info.getDOMAIN_COMMPROTOCOL());
        assertEquals(sub, info.getDOMAIN_DOWNLOADAPK());
        assertEquals(sub, info.getDOMAIN_PLUGIN());

        final List<String> hosts = new CopyOnWriteArrayList<String>();
        server.handle(DomainConfigEndpoints.SUB_DOMAIN_COMMAND, new MarketServer.Endpoint() {
            @Override
            public byte[] serve(HttpExchange exchange, byte[] body) {
                hosts.add(exchange.getRequestHeaders().getFirst("Host"));
                return CodecUtils.encode(new UploadDataPointResponse());
            }
        });
        final List<Object> replies = new CopyOnWriteArrayList<Object>();
        stack.sendRequest(DomainConfigEndpoints.SUB_DOMAIN_COMMAND, new UploadDataPointRequest(), 5, "log",
                new IProtocolResponseListener<String, UploadDataPointResponse>() {
                    @Override
                    public void onSuccess(String user, UploadDataPointResponse response) {
                        replies.add(response);
                    }

                    @Override
                    public void onFail(String user, int reason, Throwable tr) {
                        replies.add(tr);
                    }
                }, true);
        assertTrue(replies.get(0) instanceof UploadDataPointResponse);
        assertEquals(sub.substring("http://".length()), hosts.get(0));
        assertEquals(server.url() + "/appLog/clientErrorLog", biz.getUrlFromCmd("/appLog/clientErrorLog"));
    }

    @Test
    public void stoppedServerFallsBackToBaseUrlForEveryDomainAndReportsError() throws Exception {
        server.stop();
        biz.checkSessionId(listener);
        awaitHeard(1);

        assertEquals(DomainConfigBiz.ERROR_MSG, heard.get(0));
        DomainConfigInfo info = biz.getDomainConfigInfo();
        for (String url : new String[] {info.getDOMAIN_COMMPROTOCOL(), info.getDOMAIN_DOWNLOADAPK(),
                info.getDOMAIN_DOWNLOADIMG(), info.getDOMAIN_DOWNLOADAPK_CHANNELID(), info.getDOMAIN_MRP(),
                info.getDOMAIN_PLUGIN()}) {
            assertEquals(server.url(), url);
        }
        assertTrue(biz.getSessionId().startsWith("_"));
    }

    /** Dates the session as fetched {@code hours} ago. */
    private void ageSession(int hours) {
        ReflectionHelpers.setField(biz, "sessionIdGottenTime", System.currentTimeMillis() - hours * 3600000L);
    }

    @Test
    public void sessionIsKeptForTwelveHoursThenFetchedAgain() throws Exception {
        biz.checkSessionId(listener);
        awaitHeard(1);
        String first = heard.get(0);

        ageSession(11);
        assertEquals(first, biz.getSessionId());
        assertTrue(biz.validSessionId());
        assertEquals(1, server.served.size());

        ageSession(13);
        assertEquals(first, biz.getSessionId());
        awaitHeard(2);
        assertNotEquals(first, heard.get(1));
        assertEquals(heard.get(1), biz.getSessionId());
        assertEquals(2, server.served.size());
        assertEquals(DOMAIN_CMD, server.served.get(1));
    }
}
