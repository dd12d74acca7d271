/*
 * Checks plugin updates fetched at runtime from the Device rule's local server. update starts the
 * app and offers a numbered release. It then tells the plugin update listener the network is up,
 * waits for the given condition and confirms the update request was served. assertDownloaded
 * compares a repository apk byte for byte with the served file, and localRelease reads the version
 * from the stored plugin.description. The tests cover a release that only adds a plugin, one that
 * upgrades an installed plugin and takes effect in a second HostApplication on the same files, a
 * failed download, and DynamicPluginInitMgr refusing a batch.
 */
package com.mellario.plugin.impl;

import static com.mellario.plugin.impl.PluginBootTest.GAMEHALL;
import static com.mellario.plugin.impl.PluginBootTest.HALL_SCREEN;
import static com.mellario.plugin.impl.PluginBootTest.SQUARE;
import static com.mellario.plugin.impl.PluginBootTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.mellario.host.HostApplication;
import com.mellario.host.HostSignature;
import com.mellario.host.HostStart;
import com.mellario.host.PluginUpdateEndpoints;
import com.mellario.moposns.MoposnsApplication;
import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginStatusManager;
import com.mellario.plugin.api.IPluginUpdateListener;
import com.mellario.plugin.api.activity.ShardActivity;
import com.mellario.plugin.api.activity.SingleTopShardActivity;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginStatus;
import com.mellario.plugin.api.util.PluginUtil;
import com.mellario.plugin.dynamic.DynamicPluginInitMgr;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@LazyApplication(LazyLoad.ON)
public class PluginUpdateTest {

    static final String CHATROOM = "com.mellario.moposns.chatroom";
    static final String CHAT_SCREEN = "com.mellario.moposns.chatroom.ChatRoomFragment";

    @Rule
    public final HostStart.Device device = new HostStart.Device();

    private static IPluginStatusManager status() {
        // Queried on each call, so the manager of whichever app booted last is used.
        return FeatureRegistryHolder.getFeatureRegisry().queryFeature(IPluginStatusManager.class);
    }

    /** Starts the app, then asks the market server for its release as a plugin does once the network is up. */
    private MoposnsApplication update(int release, Callable<Boolean> done) throws Exception {
        MoposnsApplication app = HostStart.startApp();
        // The release number picks what the server offers; this file uses 2 and 3.
        PluginUpdateEndpoints.offer(device.server, release);
        IPluginUpdateListener updates = FeatureRegistryHolder.getFeatureRegisry().queryFeature(IPluginUpdateListener.class);
        // Passing the server's url starts the update check against it.
        updates.onNetConntected(device.server.url());
        // Waits up to 60 seconds for the condition, and fails if it never holds.
        assertTrue("update ended in time", HostStart.runUntil(done, 60000));
        assertTrue(device.server.served.contains("GET /pgupd/update"));
        return app;
    }

    private static void assertDownloaded(String apk) throws Exception {
        // Served apks sit under the build settings' plugin.updates directory, at the same relative
        // path as in the repository.
        File served = new File(HostSignature.buildSettings().getProperty("plugin.updates"), apk);
        assertArrayEquals(Files.readAllBytes(served.toPath()),
                Files.readAllBytes(new File(PluginUtil.getPluginRepoPath(), apk).toPath()));
    }

    private static int localRelease() throws Exception {
        byte[] description = Files.readAllBytes(new File(PluginUtil.getPluginRepoPath(), "plugin.description").toPath());
        // The release is the description's top-level "version" field.
        return new JSONObject(new String(description, "UTF-8")).getInt("version");
    }

    @Test
    public void newPluginOfAnUpdateStartsAtOnceAndItsScreenOpens() throws Exception {
        // The update ends when the new chat room plugin reports STARTED, without any restart.
        update(2, () -> status().getPluginStatus(CHATROOM) == PluginStatus.STARTED);
        assertDownloaded(CHATROOM + "/1/1.apk");
        assertEquals(2, localRelease());
        // The temporary description used during the update is gone once the release is stored.
        assertFalse(new File(PluginUtil.getPluginRepoPath(), "tempPlugin.description").exists());

        ShardActivity chat = PluginScreensTest.open(null, CHAT_SCREEN, SingleTopShardActivity.class);
        // The chat screen's type is single-top, so its intent carries FLAG_ACTIVITY_SINGLE_TOP.
        assertTrue((chat.getIntent().getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals(Arrays.asList("ChatRoomFragment", "online"), texts(chat.getFragment().getView(), new ArrayList<String>()));
    }

    @Test
    public void upgradeOfAnInstalledPluginIsLoadedAtTheNextBoot() throws Exception {
        // an update that upgrades an installed plugin starts none of its plugins until the next boot
        MoposnsApplication app = update(3, () -> status().getPluginStatus(GAMEHALL, 2) == PluginStatus.READYSTARTED
                && status().getPluginStatus(CHATROOM, 1) == PluginStatus.READYSTARTED);
        assertDownloaded(GAMEHALL + "/2/1.apk");
        assertDownloaded(CHATROOM + "/1/1.apk");
        assertEquals(3, localRelease());

        // the next process of the app, on the same files
        HostApplication next = new HostApplication();
        // The new instance is attached to the first app's base context, so its onCreate boots from
        // the same repository files.
        ReflectionHelpers.callInstanceMethod(next, "attachBaseContext", ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
        assertTrue(HostStart.runUntil(MoposnsApplication::isStarted, 60000));
        // The new boot reads release 3 from the stored description.
        assertEquals(3, PluginUtil.PluginDescVersion);
        for (String plugin : new String[] {GAMEHALL, SQUARE, CHATROOM}) {
            assertEquals(plugin, PluginStatus.STARTED, status().getPluginStatus(plugin));
        }
        assertEquals(PluginStatus.STARTED, status().getPluginStatus(GAMEHALL, 2));
        String hallApk = new File(PluginUtil.getPluginRepoPath(), GAMEHALL + "/2/1.apk").getPath();
        // The game hall's class loader now names the version 2 apk path in its string form.
        assertTrue(IPluginClassLoader.HOLDER.getImpl(GAMEHALL).getSelf().toString().contains("\"" + hallApk + "\""));
        ShardActivity hall = PluginScreensTest.open(null, HALL_SCREEN, ShardActivity.class);
        assertEquals(Arrays.asList("GameHallFragment", "network: WIFI"),
                texts(hall.getFragment().getView(), new ArrayList<String>()));
    }

    @Test
    public void failedDownloadEndsTheUpdateAndKeepsTheRelease() throws Exception {
        // This handler answers the chat room apk request with null, and that download fails.
        device.server.handle("/pgupd/apk/" + CHATROOM + "/1/1.apk", (exchange, body) -> null);
        // The update ends when PluginUpdateManagerImpl logs the message that the check is over,
        // since no plugin starts.
        update(2, () -> ShadowLog.getLogsForTag(PluginUpdateManagerImpl.class.getName()).stream()
                .anyMatch(item -> "插件更新检查完毕！".equals(item.msg)));
        // Release 1 stays in the stored description, and the chat room is not started.
        assertEquals(1, localRelease());
        assertNotEquals(PluginStatus.STARTED, status().getPluginStatus(CHATROOM));
    }

    @Test
    public void newPluginsOfWhichOneTakesARegisteredCapabilityAreNoneAdded() {
        PluginDependentManager plugins = new PluginDependentManager();
        // The manager already holds the game hall with HALL_SCREEN as its capability.
        plugins.initPlugin(new PluginDescription(GAMEHALL, null, null, null, null, 1, null, new String[] {HALL_SCREEN}));
        PluginDescription chat = new PluginDescription(CHATROOM, null, null, null, null, 1, null, new String[] {CHAT_SCREEN});
        PluginDescription hall = new PluginDescription("hall2", null, null, null, null, 1, null, new String[] {HALL_SCREEN});
        // "hall2" claims HALL_SCREEN, which is already registered, so the whole batch is refused.
        // The chat room is not added either, although its own capability is new.
        assertFalse(new DynamicPluginInitMgr(plugins).initDynamicPlugin(Arrays.asList(chat, hall)));
        assertNull(plugins.getPluginById(CHATROOM));
        assertFalse(plugins.isFeatureExsit(CHAT_SCREEN));
    }
}
