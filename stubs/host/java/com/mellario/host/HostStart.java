/*
 * Stands in for the device around a start of the app under Robolectric (shared by the launcher and
 * the tests): the market server the app is pointed at (_mopo.ini), the external storage, mounted,
 * and free space on it and inside (Robolectric reports none; the host reports the real free space
 * of the folder), a connected WIFI network as the active one (Robolectric's has no type name), the
 * system that starts the activities the app asks for, and the main thread, whose looper it runs in
 * real time so that the app's timers and background threads take their course.
 */
package com.mellario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.mellario.moposns.MoposnsApplication;
import com.mellario.plugin.api.util.PluginUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

public final class HostStart {

    private HostStart() {
    }

    /** A test's device: set up before the test; after it the app's boot ends and the server stops. */
    public static class Device extends ExternalResource {
        public MarketServer server;
        private Thread.UncaughtExceptionHandler handler;

        @Override
        protected void before() throws IOException {
            handler = Thread.getDefaultUncaughtExceptionHandler();
            server = prepare();
        }

        @Override
        protected void after() {
            try {
                awaitBoot();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(handler);
                server.stop();
            }
        }
    }

    /** Refuses System.exit, as the end of the process, and notes each status asked for in exits. */
    public static void refuseExits(final List<Integer> exits) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    /** Starts the market server stand-in and sets up the device; call before the app is created. */
    public static MarketServer prepare() throws IOException {
        MarketServer server = new MarketServer().start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        server.writeIni(storage);
        int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        // the card and the internal storage: Robolectric keeps the app's data folder beside the card's
        ShadowStatFs.registerStats(storage.getParentFile(), blocks, blocks, blocks);
        connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        return server;
    }

    /** Makes a connected network of this type, with its name, the device's active one. */
    public static void connect(int type, String typeName) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", typeName);
        // the device's network is one for all its contexts, created or not
        shadowOf(Shadow.newInstanceOf(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /** Runs the main looper until done holds or millis passed; tells whether done holds. */
    public static boolean runUntil(Callable<Boolean> done, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Creates the app from the manifest and runs the main looper until its plugins started. */
    public static MoposnsApplication startApp() throws Exception {
        MoposnsApplication app = (MoposnsApplication) RuntimeEnvironment.getApplication();
        if (!runUntil(MoposnsApplication::isStarted, 60000)) {
            throw new IllegalStateException("the app's plugins did not start in time");
        }
        return app;
    }

    /** Lets the app's plugin boot end, so that it doesn't run on into the next app's. */
    public static void awaitBoot() throws Exception {
        runUntil(() -> PluginUtil.PluginsBooted, 60000);
    }

    /** Starts, as the system would, the next activity the app asked for; null if it asked for none. */
    public static Activity startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
