/*
 * Starts the host application under Robolectric, with the Device rule providing the device setup
 * and a local server, and checks the features that startup registers in the global feature
 * registry. Each test calls HostStart.startApp first and then queries FeatureRegistryHolder. The
 * tests cover broadcast routing to listeners, plugin extraction, handling of uncaught exceptions,
 * pass-through of pio and emulator calls, and the notification and data point tied to a fragment's
 * pause and resume. URL overrides are cleared after each test because they are static.
 */
package com.mellario.moposns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mellario.android.httpclient.AsyncHttpClient;
import com.mellario.android.httpclient.IHttpClient;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.android.httpclient.ext.ProtocolStackImpl;
import com.mellario.appstore.acache.AbsCache;
import com.mellario.host.HostApplication;
import com.mellario.host.HostStart;
import com.mellario.host.LogEndpoints;
import android.support.v4.app.FragmentActivity;

import com.mellario.moposns.activitymanager.BackToFrontService;
import com.mellario.moposns.activitymanager.MoposnsActivityManager;
import com.mellario.moposns.activitymanager.MoposnsBaseFragment;
import com.mellario.moposns.api.bean.PhoneInfo;
import com.mellario.moposns.api.IDataPointSupport;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.api.IEmulator;
import com.mellario.moposns.api.IEmulatorNativeAdapter;
import com.mellario.moposns.api.IGetReceiverAction;
import com.mellario.moposns.api.IGlobalShareData;
import com.mellario.moposns.api.IHttpUtil;
import com.mellario.moposns.api.IPioSupport;
import com.mellario.moposns.api.IRemovable;
import com.mellario.moposns.api.listener.IGetReceiverActionListener;
import com.mellario.moposns.api.listener.INetworkStateChangeListener;
import com.mellario.moposns.biz.DomainConfigBiz;
import com.mellario.moposns.cache.GlobalShareDataImpl;
import com.mellario.moposns.common.UrlConfig;
import com.mellario.moposns.datapoint.DataPointManager2;
import com.mellario.moposns.datapoint.DataPointManager2Test;
import com.mellario.moposns.pio.PioSupportAdapter;
import com.mellario.moposns.receives.ReceiverActionImpl;
import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.ralnorio.core.Emulator;
import com.ralnorio.core.EmulatorNativeAdapterImpl;
import com.ralnorio.core.MrpFile;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.jocean.syncfsm.container.FlowContainer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@LazyApplication(LazyLoad.ON)
public class MoposnsApplicationTest {
    @Rule
    public final HostStart.Device device = new HostStart.Device();

    @After
    public void clearUrlOverrides() {
        // urlOverrides is a static map, so clearing it keeps one test's overrides out of the next.
        UrlConfig.urlOverrides.clear();
    }

    @Test
    public void buildCommonFeaturesRegistersThirteenFeatures() throws Exception {
        HostStart.startApp();
        IFeatureRegistry registry = FeatureRegistryHolder.getFeatureRegisry();
        // Each row pairs a feature key with the exact class expected. assertSame on the class
        // means a subclass would also fail.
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
            // The key's name is the failure message, so a failing row names its feature.
            assertSame(feature[0].toString(), feature[1], impl.getClass());
        }
        // The registered emulator is the same object as the singleton.
        assertSame(Emulator.getInstance(), registry.queryFeature(IEmulator.class));
        // Startup alone has already posted to the domain config endpoint.
        assertTrue(device.server.served.contains("POST /mis/communityDomainConfig"));
    }

    @Test
    public void receiversReachTheListenersOfTheirFeatures() throws Exception {
        MoposnsApplication app = HostStart.startApp();
        IFeatureRegistry registry = FeatureRegistryHolder.getFeatureRegisry();
        final List<String> heard = new ArrayList<String>();
        IHttpUtil httpUtil = registry.queryFeature(IHttpUtil.class);
        httpUtil.addNetworkStateChangeListener(new INetworkStateChangeListener() {
            @Override
            public void onStateChange(int state) {
                heard.add("network " + state);
            }
        });
        IGetReceiverAction receiverAction = registry.queryFeature(IGetReceiverAction.class);
        IRemovable removable = receiverAction.addListener(new IGetReceiverActionListener() {
            @Override
            public void onReceive(Intent intent) {
                heard.add(intent.getAction());
            }
        });

        assertEquals(IHttpUtil.NETWORK_WIFI, httpUtil.getConnectState());
        // The device is switched to mobile before the broadcast, so the listener hears
        // NETWORK_GPRS.
        HostStart.connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling delivers the broadcasts queued on the main looper, in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        // After removal, the SCREEN_ON sent next is not heard: the expected list holds SCREEN_ON
        // only once.
        removable.remove();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[network " + IHttpUtil.NETWORK_GPRS + ", " + Intent.ACTION_SCREEN_ON + ", "
                + Intent.ACTION_SCREEN_OFF + ", " + Intent.ACTION_USER_PRESENT + "]", heard.toString());
        assertEquals(IHttpUtil.NETWORK_GPRS, httpUtil.getConnectState());

        // Turkish lower case of "WIFI" has dotless i's
        Locale locale = Locale.getDefault();
        // The state must still come out as WIFI here, so reading the type name cannot depend on
        // the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            HostStart.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so that later tests run under the original locale.
            Locale.setDefault(locale);
        }
        assertEquals(IHttpUtil.NETWORK_WIFI, httpUtil.getConnectState());
    }

    @Test
    public void extractedPluginFilesAreNotWorldWritableAndAFailedExtractionIsNotRecorded() throws Exception {
        MoposnsApplication app = HostStart.startApp();
        final Path description = new File(app.getFilesDir(), "repo/plugin.description").toPath();
        // chmod runs as a process of its own
        assertTrue(HostStart.runUntil(() -> Files.getPosixFilePermissions(description)
                .contains(PosixFilePermission.OWNER_EXECUTE), 10000));
        // Once chmod has run, others still have no write permission.
        assertFalse(Files.getPosixFilePermissions(description).contains(PosixFilePermission.OTHERS_WRITE));

        // a plugin whose APK is missing from the assets
        ReflectionHelpers.<List<String>>getStaticField(PluginExtractor.class, "pluginList").add("missing/1");
        // The stored version is removed so that only this unpack could record one; it stays at the
        // default 0 after the failed extraction.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("freeedVer").commit();
        PluginExtractor.unpackPlugins(app, false);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("freeedVer", 0));
    }

    @Test
    public void uncaughtExceptionOnAThreadWithoutLooperIsStoredAndEndsTheProcess() throws Exception {
        // the system's handler, which a device always has and the app's keeps
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        MoposnsApplication app = HostStart.startApp();
        final List<Integer> exits = new ArrayList<Integer>();
        // Exit codes are recorded into exits instead of ending the process. The security manager
        // is reset in finally so that a refused exit does not outlast the test.
        HostStart.refuseExits(exits);
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            worker.start();
            worker.join();
        } finally {
            System.setSecurityManager(null);
        }
        // Exactly one exit with status 1.
        assertEquals(List.of(1), exits);
        // the store is written on the cache's own thread: let it write what it was handed
        ReflectionHelpers.<ExecutorService>getStaticField(AbsCache.class, "threadPool").submit(() -> null).get();
        List<Object> stored = DataPointManager2Test.stored(app);
        assertEquals(1, stored.size());
        // The stored description is "uncaughtException:", the thread name, ":", then the
        // exception's toString.
        assertEquals("uncaughtException:worker:java.lang.IllegalStateException: boom",
                ((com.alibaba.fastjson.JSONObject) stored.get(0)).getString("ERROR_DESC"));
    }

    @Test
    public void pioAndEmulatorFeaturesKeepAndHandOnWhatTheyGet() throws Exception {
        HostStart.startApp();
        IFeatureRegistry registry = FeatureRegistryHolder.getFeatureRegisry();
        IPioSupport pio = registry.queryFeature(IPioSupport.class);
        byte[] plain = "mrp data".getBytes("UTF-8");
        byte[] key = {7, 9};
        // The E transform with the same key applied twice returns the plain bytes, and the A
        // transform does the same.
        byte[] sealed = pio.getEncryptedBytesE(plain, key);
        assertTrue(!java.util.Arrays.equals(plain, sealed));
        assertTrue(java.util.Arrays.equals(plain, pio.getEncryptedBytesE(sealed, key)));
        assertTrue(java.util.Arrays.equals(plain, pio.getEncryptedBytesA(pio.getEncryptedBytesA(plain))));

        final List<String> engine = new ArrayList<String>();
        IEmulatorNativeAdapter adapter = registry.queryFeature(IEmulatorNativeAdapter.class);
        // The proxy records each method name, answers true for boolean methods and null otherwise.
        adapter.setESBEngine((com.mellario.moposns.api.IESBEngine) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {com.mellario.moposns.api.IESBEngine.class},
                new java.lang.reflect.InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                        engine.add(method.getName());
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                }));
        adapter.N2J_DispatcherESBMessage(3, new byte[] {1});
        adapter.N2J_ESBStateChange(2);
        assertTrue(adapter.sendESBMessage(new byte[] {1}, 1, 2));
        adapter.setAccountInfo("id", "ticket", "key");
        // Each adapter call reaches the engine in order; the dispatch from native arrives as
        // ESBReceiveMessage.
        assertEquals("[ESBReceiveMessage, ESBStateChange, sendESBMessage, setAccountInfo]", engine.toString());

        IEmulator emulator = registry.queryFeature(IEmulator.class);
        // The SD path is the external storage directory, and the work path lies under it.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), emulator.getEmulatorSDPath());
        assertTrue(emulator.getEmulatorWorkPath().startsWith(emulator.getEmulatorSDPath()));
    }

    @Test
    public void fragmentPauseShowsBackToFrontNotificationAndResumeRecordsADataPoint() throws Exception {
        MoposnsApplication app = HostStart.startApp();
        // Binding to BackToFrontService returns that service's own binder, so the app's bind
        // reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackToFrontService.class),
                Robolectric.buildService(BackToFrontService.class).create().get().onBind(null));
        // plugin screens run on top of the emulator's screen
        Emulator.startMrp(app, "gwyaz.mrp", new MrpFile("mrp"));
        HostStart.startNextActivity();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MoposnsBaseFragment()).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing shows one notification, and resuming removes it again.
        assertEquals(1, shadowOf(notifications).size());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        PhoneInfo.setConnectState(IHttpUtil.NETWORK_WIFI);
        ((DataPointManager2) FeatureRegistryHolder.getFeatureRegisry().queryFeature(IDataPointSupport.class)).destroy();
        final List<com.alibaba.fastjson.JSONObject> logs = LogEndpoints.of(device.server).clientLogs;
        // Waits up to 20 s for the server to receive a client log.
        assertTrue(HostStart.runUntil(() -> !logs.isEmpty(), 20000));
        assertEquals(5, logs.get(0).getIntValue("ACTION_STYLE"));
        assertEquals(2, logs.get(0).getIntValue("ACTION_TYPE"));
    }
}
