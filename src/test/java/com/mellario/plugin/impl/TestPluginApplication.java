/*
 * Boots the plugin container under test by hooking its boot steps, with no real device services
 * behind it. The boot sets its flags and signature, unpacks the plugins from assets into the files
 * folder, hands plugins two fixed common features, and ends by reporting each started plugin or a
 * failure. The events list and forcedUnpacks are the record a test reads after boot. The container
 * decides when each hook runs.
 */
package com.mellario.plugin.impl;

import android.content.res.AssetManager;

import com.mellario.host.HostApplication;
import com.mellario.host.HostSignature;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.api.IHttpUtil;
import com.mellario.moposns.api.IRemovable;
import com.mellario.moposns.api.bean.DomainConfigInfo;
import com.mellario.moposns.api.listener.IDomainConfigStateListener;
import com.mellario.moposns.api.listener.INetworkStateChangeListener;
import com.mellario.plugin.api.CommonFeature;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A host app on the plugin container's own boot path, for the boot error paths that the app can't
 * be made to take (a foreign key, a missing feature, a dependency): it installs the build key as its
 * signature, unpacks the shipped plugins from assets on its first start (as the app's
 * PluginExtractor does), gives the common features the stand-in plugins declare and records how
 * the boot went instead of ending the process. Each instance starts as a fresh process would.
 */
public class TestPluginApplication extends PluginApplication {

    /**
     * Plugin ids and boot outcomes, in the order the container reports them; the synchronized
     * wrapper keeps adds and reads from different threads from racing.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts only unpacks made with override set, so a test can tell a forced re-unpack from the
     * first-start unpack.
     */
    public volatile int forcedUnpacks;

    @Override
    protected void setConfiguration() {
        HostApplication.freshProcess();
        // Constants holds static fields shared by every instance, so each boot sets them again
        // rather than inheriting a previous test's values.
        Constants.DEBUG = false;
        Constants.VERIFY_SIGNATURE = true;
        HostSignature.install(this);
    }

    public File repo() {
        return new File(getFilesDir(), "repo");
    }

    /**
     * Without override, an existing plugin.description means a finished unpack, so the copy is
     * skipped; with override, the copy always runs.
     */
    @Override
    protected void copyPluginsFromAssets(boolean override) {
        if (override) {
            forcedUnpacks++;
        } else if (new File(repo(), "plugin.description").isFile()) {
            return;
        }
        try {
            AssetManager assets = getAssets();
            // Each line of plugin.list names one plugin folder; pluginApk/<line>/1.apk is copied
            // to repo/<line>/1.apk.
            BufferedReader list = new BufferedReader(new InputStreamReader(assets.open("pluginApk/plugin.list")));
            for (String line; (line = list.readLine()) != null;) {
                File dir = new File(repo(), line);
                dir.mkdirs();
                copy(assets.open("pluginApk/" + line + "/1.apk"), new File(dir, "1.apk"));
            }
            list.close();
            // plugin.description is copied only after every APK, so it marks a complete unpack; if
            // a copy fails midway it is absent and the next start unpacks again.
            copy(assets.open("pluginApk/plugin.description"), new File(repo(), "plugin.description"));
        } catch (IOException e) {
            // A read failure ends the boot unchecked rather than leaving a half-filled repo that
            // looks usable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes both streams; the caller passes an
     * open stream and this method closes it.
     */
    static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
    }

    @Override
    protected CommonFeature[] buildCommonFeatures() {
        // Plugins see a network that always reports Wi-Fi and a domain support with a fixed
        // session id.
        return new CommonFeature[] {new CommonFeature(IHttpUtil.class, network()),
                new CommonFeature(IDomainConfigSupport.class, domain())};
    }

    static IHttpUtil network() {
        return new IHttpUtil() {
            public int getConnectState() {
                return NETWORK_WIFI;
            }

            public char getNetType() {
                return 'w';
            }

            public int getNetType2() {
                return NETWORK_WIFI;
            }

            public IRemovable addNetworkStateChangeListener(INetworkStateChangeListener listener) {
                // No listener is kept or ever called, and the caller gets null instead of a handle
                // to remove it.
                return null;
            }
        };
    }

    static IDomainConfigSupport domain() {
        return new IDomainConfigSupport() {
            public String getSessionId() {
                return "session-7";
            }

            public DomainConfigInfo getDomainConfigInfo() {
                return null;
            }

            // The listener is never called back.
            public void checkSessionId(IDomainConfigStateListener listener) {
            }

            public String getUrlFromCmd(String cmd) {
                return null;
            }
        };
    }

    @Override
    protected void notifyStarted(PluginDescription plugin) {
        events.add("started " + plugin.getPluginId());
    }

    @Override
    protected void notifyAllStarted() {
        events.add("all started");
    }

    @Override
    protected void notifyStartFailed() {
        events.add("start failed");
    }
}
