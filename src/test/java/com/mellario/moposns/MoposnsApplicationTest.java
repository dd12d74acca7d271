package com.mellario.moposns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mellario.android.httpclient.AsyncHttpClient;
import com.mellario.android.httpclient.IHttpClient;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.android.httpclient.ext.ProtocolStackImpl;
import com.mellario.host.HostApplication;
import com.mellario.host.HostStart;
import com.mellario.host.MarketServer;
import com.mellario.moposns.activitymanager.MoposnsActivityManager;
import com.mellario.moposns.api.IDataPointSupport;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.api.IEmulator;
import com.mellario.moposns.api.IEmulatorNativeAdapter;
import com.mellario.moposns.api.IGetReceiverAction;
import com.mellario.moposns.api.IGlobalShareData;
import com.mellario.moposns.api.IHttpUtil;
import com.mellario.moposns.api.IPioSupport;
import com.mellario.moposns.biz.DomainConfigBiz;
import com.mellario.moposns.cache.GlobalShareDataImpl;
import com.mellario.moposns.datapoint.DataPointManager2;
import com.mellario.moposns.pio.PioSupportAdapter;
import com.mellario.moposns.receives.ReceiverActionImpl;
import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.ralnorio.core.Emulator;
import com.ralnorio.core.EmulatorNativeAdapterImpl;

import de.greenrobot.event.EventBus;

import org.jocean.syncfsm.container.FlowContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@LazyApplication(LazyLoad.ON)
public class MoposnsApplicationTest {
    private MarketServer server;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void startServer() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        server = HostStart.prepare();
    }

    @After
    public void stopServer() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        server.stop();
    }

    @Test
    public void buildCommonFeaturesRegistersThirteenFeatures() throws Exception {
        HostStart.startApp();
        IFeatureRegistry registry = FeatureRegistryHolder.getFeatureRegisry();
        Object[][] expected = {
            {MoposnsActivityManager.class, MoposnsActivityManager.class},
            {FlowContainer.class, FlowContainer.class},
            {IEmulator.class, Emulator.class},
            {IPioSupport.class, PioSupportAdapter.class},
            {IEmulatorNativeAdapter.class, EmulatorNativeAdapterImpl.class},
            {IGlobalShareData.class, GlobalShareDataImpl.class},
            {IHttpClient.class, AsyncHttpClient.class},
            {IProtocolStack.class, ProtocolStackImpl.class},
            {EventBus.class, EventBus.class},
            {IDomainConfigSupport.class, DomainConfigBiz.class},
            {IDataPointSupport.class, DataPointManager2.class},
            {IHttpUtil.class, NetworkStateMonitor.class},
            {IGetReceiverAction.class, ReceiverActionImpl.class},
        };
        for (Object[] feature : expected) {
            Object impl = registry.queryFeature((Class<?>) feature[0]);
            assertSame(feature[0].toString(), feature[1], impl.getClass());
        }
        assertSame(Emulator.getInstance(), registry.queryFeature(IEmulator.class));
        assertTrue(server.served.contains("POST /mis/communityDomainConfig"));
    }
}
