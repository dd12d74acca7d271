package com.mellario.plugin.impl;

import static com.mellario.plugin.impl.PluginBootTest.GAMEHALL;
import static com.mellario.plugin.impl.PluginBootTest.SQUARE;
import static com.mellario.plugin.impl.PluginBootTest.awaitBoot;
import static com.mellario.plugin.impl.PluginBootTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mellario.host.HostSignature;
import com.mellario.host.MarketServer;
import com.mellario.host.PluginUpdateEndpoints;
import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginStatusManager;
import com.mellario.plugin.api.IPluginUpdateListener;
import com.mellario.plugin.api.activity.ShardActivity;
import com.mellario.plugin.api.activity.SingleTopShardActivity;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginStatus;
import com.mellario.plugin.api.util.PluginUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestPluginApplication.class)
public class PluginUpdateTest {

    static final String CHATROOM = "com.mellario.moposns.chatroom";
    static final String CHAT_SCREEN = "com.mellario.moposns.chatroom.ChatRoomFragment";

    private MarketServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Boots, then asks the market server for its release as a plugin does once the network is up. */
    private TestPluginApplication update(int release) throws Exception {
        TestPluginApplication app = awaitBoot();
        server = new MarketServer().start();
        PluginUpdateEndpoints.offer(server, release);
        IPluginUpdateListener updates = FeatureRegistryHolder.getFeatureRegisry().queryFeature(IPluginUpdateListener.class);
        updates.onNetConntected(server.url());
        long deadline = System.currentTimeMillis() + 60000;
        while (!app.events.contains("update succeeded")) {
            assertTrue("update ended in time: " + app.events, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.served.contains("GET /pgupd/update"));
        return app;
    }

    private static void assertDownloaded(TestPluginApplication app, String apk) throws Exception {
        File served = new File(HostSignature.buildSettings().getProperty("plugin.updates"), apk);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(app.repo(), apk).toPath()));
    }

    private static int localRelease(TestPluginApplication app) throws Exception {
        byte[] description = Files.readAllBytes(new File(app.repo(), "plugin.description").toPath());
        return new JSONObject(new String(description, "UTF-8")).getInt("version");
    }

    @Test
    public void newPluginOfAnUpdateStartsAtOnceAndItsScreenOpens() throws Exception {
        TestPluginApplication app = update(2);
        assertTrue(app.events.contains("downloaded " + CHATROOM + "/1"));
        assertDownloaded(app, CHATROOM + "/1/1.apk");
        assertEquals(2, localRelease(app));
        assertFalse(new File(app.repo(), "tempPlugin.description").exists());
        assertTrue(app.events.contains("started " + CHATROOM));

        ShardActivity chat = PluginScreensTest.open(null, CHAT_SCREEN, SingleTopShardActivity.class);
        assertTrue((chat.getIntent().getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals(Arrays.asList("ChatRoomFragment", "online"), texts(chat.getFragment().getView(), new ArrayList<String>()));
    }

    @Test
    public void upgradeOfAnInstalledPluginIsLoadedAtTheNextBoot() throws Exception {
        TestPluginApplication app = update(3);
        assertTrue(app.events.containsAll(Arrays.asList("downloaded " + GAMEHALL + "/2", "downloaded " + CHATROOM + "/1")));
        assertDownloaded(app, GAMEHALL + "/2/1.apk");
        assertDownloaded(app, CHATROOM + "/1/1.apk");
        assertEquals(3, localRelease(app));
        // an update that upgrades an installed plugin starts none of its plugins until the next boot
        assertFalse(app.events.contains("started " + CHATROOM));
        IPluginStatusManager status = FeatureRegistryHolder.getFeatureRegisry().queryFeature(IPluginStatusManager.class);
        assertEquals(PluginStatus.READYSTARTED, status.getPluginStatus(GAMEHALL, 2));

        TestPluginApplication next = awaitBoot(app.nextBoot());
        assertEquals(Arrays.asList("started " + GAMEHALL, "started " + SQUARE, "started " + CHATROOM, "all started"),
                next.events);
        assertEquals(3, PluginUtil.PluginDescVersion);
        status = FeatureRegistryHolder.getFeatureRegisry().queryFeature(IPluginStatusManager.class);
        assertEquals(PluginStatus.STARTED, status.getPluginStatus(GAMEHALL, 2));
        String hallApk = new File(next.repo(), GAMEHALL + "/2/1.apk").getPath();
        assertTrue(IPluginClassLoader.HOLDER.getImpl(GAMEHALL).getSelf().toString().contains("\"" + hallApk + "\""));
    }
}
