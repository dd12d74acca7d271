/*
 * Boots the plugin framework under TestPluginApplication and checks the result through the app's
 * events list, PluginUtil.PluginsBooted and the feature registry. awaitBoot pumps the main looper
 * until the boot ends, whether it succeeds or fails. Nested subclasses of the test application
 * change what is copied into the plugin repository (a square plugin re-signed with a freshly made
 * key, or a description that lists plugins in a different order) or which common features get
 * registered. assertRetriedThenFailed checks that a failing boot is attempted five times, each
 * attempt logged with its PluginsBootException, before it gives up. The last test checks how
 * ActivityAssignerImpl maps each ActivityType to a host activity declared in the manifest.
 */
package com.mellario.plugin.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.mellario.plugin.impl.PluginScreensTest.declared;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.host.HostSignature;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.plugin.api.CommonFeature;
import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.IFragmentInstancePool;
import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginStatusManager;
import com.mellario.plugin.api.activity.LandscapeActivity;
import com.mellario.plugin.api.activity.OrientationUndefinedActivity;
import com.mellario.plugin.api.activity.PortraitActivity;
import com.mellario.plugin.api.activity.ShardActivity;
import com.mellario.plugin.api.activity.SingleTaskShardActivity;
import com.mellario.plugin.api.activity.SingleTopShardActivity;
import com.mellario.plugin.api.activity.TransparentActivity;
import com.mellario.plugin.api.exception.PluginsBootException;
import com.mellario.plugin.api.fragment.annotation.ActivityType;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginStatus;
import com.mellario.plugin.api.util.PluginUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestPluginApplication.class)
public class PluginBootTest {

    /**
     * Plugin ids and screen class names, shared with PluginScreensTest and PluginUpdateTest
     * through static imports.
     */
    static final String GAMEHALL = "com.mellario.moposns.gamehall";
    static final String SQUARE = "com.mellario.moposns.tinymodulepool";
    static final String HALL_SCREEN = "com.mellario.moposns.gamehall.keep.GameHallFragment";
    static final String SQUARE_SCREEN = "com.mellario.moposns.tinymodulepool.modules.square.SquareFragment";

    /** Runs the main looper until the boot has ended: booted and all started, or start failed. */
    static TestPluginApplication awaitBoot() throws InterruptedException {
        return awaitBoot((TestPluginApplication) RuntimeEnvironment.getApplication());
    }

    static TestPluginApplication awaitBoot(TestPluginApplication app) throws InterruptedException {
        // The wall-clock deadline turns a boot that never ends into a failed assertion instead of
        // a hung test. Each pass sleeps 20 ms and then runs whatever was posted to the paused main
        // looper.
        long deadline = System.currentTimeMillis() + 60000;
        // Success needs both the "all started" event and the static booted flag; a "start failed"
        // event ends the wait on its own.
        while (!(app.events.contains("all started") && PluginUtil.PluginsBooted)
                && !app.events.contains("start failed")) {
            assertTrue("boot ended in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return app;
    }

    /**
     * Walks the view tree depth first in child order and appends each TextView's text to the given
     * list, so a layout with a title above a status line gives [title, status]. Recursion stops at
     * a TextView, and views that are neither TextViews nor groups add nothing.
     */
    static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    @Test
    public void shippedPluginsBootThroughTheirOwnLoaders() throws Exception {
        TestPluginApplication app = awaitBoot();
        // The list must match exactly: the game hall starts before the square, and nothing else is
        // recorded.
        assertEquals(Arrays.asList("started " + GAMEHALL, "started " + SQUARE, "all started"), app.events);
        assertTrue(PluginUtil.PluginsBooted);
        // A successful boot leaves the set's plugin.description in the repository.
        assertTrue(new File(app.repo(), "plugin.description").isFile());

        IFeatureRegistry registry = FeatureRegistryHolder.getFeatureRegisry();
        IFragmentInstancePool pool = registry.queryFeature(IFragmentInstancePool.class);
        IPluginStatusManager status = registry.queryFeature(IPluginStatusManager.class);
        // Each row holds a plugin id, its facade class, its screen fragment and the second text
        // that screen shows.
        String[][] plugins = {{GAMEHALL, "com.mellario.moposns.gamehall.GameHallFacade", HALL_SCREEN, "network: WIFI"},
                {SQUARE, "com.mellario.moposns.tinymodulepool.TinyModulePoolFacade", SQUARE_SCREEN, "session: session-7"}};
        for (String[] plugin : plugins) {
            // Plugins are unpacked to <repo>/<id>/<version>/1.apk, version 1 for the shipped set.
            assertTrue(new File(app.repo(), plugin[0] + "/1/1.apk").isFile());
            ClassLoader loader = IPluginClassLoader.HOLDER.getImpl(plugin[0]).getSelf();
            assertTrue(loader instanceof PluginClassLoader);
            // The facade class must be defined by the plugin's own loader rather than handed to a
            // parent loader.
            assertSame(loader, loader.loadClass(plugin[1]).getClassLoader());
            assertNotSame(getClass().getClassLoader(), loader);
            assertEquals(PluginStatus.STARTED, status.getPluginStatus(plugin[0]));

            // The pool hands out a fragment by its class name, and that class must come from the
            // same plugin loader.
            Fragment screen = pool.getFragment(plugin[2]);
            assertEquals(plugin[2], screen.getClass().getName());
            assertSame(loader, screen.getClass().getClassLoader());
            FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
            // The commit is carried out later on the main thread, so the looper is idled before
            // the fragment's view is read.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
            shadowOf(Looper.getMainLooper()).idle();
            // The first text is the fragment's simple class name and the second is the plugin's
            // status line.
            assertEquals(Arrays.asList(screen.getClass().getSimpleName(), plugin[3]),
                    texts(screen.getView(), new ArrayList<String>()));
        }
        // Each plugin gets a class loader object of its own.
        assertNotSame(IPluginClassLoader.HOLDER.getImpl(GAMEHALL), IPluginClassLoader.HOLDER.getImpl(SQUARE));
    }

    /** The log records of the failed boot attempts, each with the PluginsBootException it caught. */
    static List<Throwable> failedAttempts() {
        List<Throwable> causes = new ArrayList<Throwable>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginApplication")) {
            if (item.throwable instanceof PluginsBootException) {
                // getCause gives the error that stopped the attempt, and its message is what
                // assertRetriedThenFailed matches.
                causes.add(item.throwable.getCause());
            }
        }
        return causes;
    }

    static void assertRetriedThenFailed(TestPluginApplication app, String cause) {
        // Of a failing boot, only the last recorded event must be "start failed".
        assertEquals("start failed", app.events.get(app.events.size() - 1));
        assertFalse(app.events.contains("all started"));
        assertFalse(PluginUtil.PluginsBooted);
        // the first attempt and four retries, each unpacking the shipped set again
        assertEquals(5, app.forcedUnpacks);
        List<Throwable> causes = failedAttempts();
        assertEquals(5, causes.size());
        for (Throwable t : causes) {
            // The actual message is the assertion text, so a mismatch shows the cause that was
            // logged.
            assertTrue(t.getMessage(), t.getMessage().contains(cause));
        }
    }

    /** Ships the square plugin signed with a key of its own instead of the build's. */
    public static class ForeignKeyApp extends TestPluginApplication {
        /**
         * Cached for the whole JVM, so the key and signed apk are made once however many boots ask
         * for them.
         */
        private static File foreignApk;

        /**
         * Synchronized, so two callers cannot both generate the key store and the apk; later calls
         * just return the cached file.
         */
        static synchronized File foreignApk() throws Exception {
            if (foreignApk == null) {
                File dir = Files.createTempDirectory("foreign-key").toFile();
                // Uses the keytool and jarsigner of the JDK that runs the tests.
                String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
                String store = new File(dir, "other.p12").getPath();
                // Creates a PKCS12 store holding a new 2048-bit RSA key pair under alias "other",
                // unrelated to the build's signing key.
                run(bin + "keytool", "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "other1",
                        "-alias", "other", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=other");
                File apk = new File(dir, "square.apk");
                // The input is the square plugin's unsigned apk, found under the build settings'
                // plugins.dir.
                String unsigned = HostSignature.buildSettings().getProperty("plugins.dir") + "/tinymodulepool/unsigned.apk";
                run(bin + "jarsigner", "-keystore", store, "-storepass", "other1", "-signedjar", apk.getPath(), unsigned,
                        "other");
                foreignApk = apk;
            }
            return foreignApk;
        }

        private static void run(String... command) throws Exception {
            // Output is merged and discarded so the tool needs no reader, and a non-zero exit
            // fails with the full command line as the message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(Arrays.toString(command), 0, process.waitFor());
        }

        @Override
        protected void copyPluginsFromAssets(boolean override) {
            // The shipped set is copied first, then the square apk at the same path is
            // overwritten. Since this runs after every copy of the set, each retry sees the
            // foreign-signed apk again.
            super.copyPluginsFromAssets(override);
            try {
                copy(new FileInputStream(foreignApk()), new File(repo(), SQUARE + "/1/1.apk"));
            } catch (Exception e) {
                // The overridden method declares no checked exceptions, so failures are wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(application = ForeignKeyApp.class)
    public void pluginSignedWithAnotherKeyIsRefusedAndBootRetriesThenFails() throws Exception {
        TestPluginApplication app = awaitBoot();
        String squareApk = new File(app.repo(), SQUARE + "/1/1.apk").getAbsolutePath();
        // The expected cause names the absolute path of the refused apk.
        assertRetriedThenFailed(app, "验证apk的签名异常，停止启动apk.路径为:" + squareApk);
        assertFalse(app.events.contains("started " + SQUARE));
        // A plugin refused for its signature gets no class loader registered.
        assertNull(IPluginClassLoader.HOLDER.getImpl(SQUARE));
        String foreign = SignatureUtil.getApkSignInfo(squareApk);
        assertNotNull(foreign);
        // A signature is still read from the foreign apk, and it must differ from the one on the
        // build's game hall apk.
        assertNotEquals(SignatureUtil.getApkSignInfo(new File(app.repo(), GAMEHALL + "/1/1.apk").getPath()), foreign);

        // the build's plugin with an unsigned entry put before its signed ones has no signature
        File unsignedFirst = new File(app.repo(), "unsigned-first.apk");
        try (ZipFile signed = new ZipFile(new File(app.repo(), GAMEHALL + "/1/1.apk"));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unsignedFirst))) {
            // The unsigned entry is written first. Every later entry is copied from the signed apk
            // by name, and getApkSignInfo must still return null for the whole file.
            out.putNextEntry(new ZipEntry("assets/added.txt"));
            out.write('x');
            for (ZipEntry entry : Collections.list(signed.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                signed.getInputStream(entry).transferTo(out);
            }
        }
        assertNull(SignatureUtil.getApkSignInfo(unsignedFirst.getPath()));
    }

    /** Registers no IHttpUtil, which the game hall plugin asks for. */
    public static class NoNetworkApp extends TestPluginApplication {
        @Override
        protected CommonFeature[] buildCommonFeatures() {
            // Only the domain support is registered, so the IHttpUtil that the game hall depends
            // on is missing.
            return new CommonFeature[] {new CommonFeature(IDomainConfigSupport.class, domain())};
        }
    }

    @Test
    @Config(application = NoNetworkApp.class)
    public void featureThatNobodyRegisteredFailsTheBoot() throws Exception {
        TestPluginApplication app = awaitBoot();
        // Every attempt fails on the game hall's missing dependency, and the game hall is never
        // started.
        assertRetriedThenFailed(app, "依赖的feature：com.mellario.moposns.api.IHttpUtil 为空，请检查！");
        assertFalse(app.events.contains("started " + GAMEHALL));
    }

    /** Describes the square first, depending on the game hall screen, which the game hall provides. */
    public static class DependentApp extends TestPluginApplication {
        @Override
        protected void copyPluginsFromAssets(boolean override) {
            super.copyPluginsFromAssets(override);
            // Version 2 lists the square first. Its deptsFeature names HALL_SCREEN, which only the
            // game hall's capability provides.
            String description = "{'version': 2, 'plugins': ["
                    + "{'pluginId': '" + SQUARE + "', 'version': 1,"
                    + " 'entrance': 'com.mellario.moposns.tinymodulepool.TinyModulePoolFacade',"
                    + " 'deptsFeature': ['com.mellario.moposns.api.IDomainConfigSupport', '" + HALL_SCREEN + "'],"
                    + " 'capability': ['" + SQUARE_SCREEN + "']},"
                    + "{'pluginId': '" + GAMEHALL + "', 'version': 1,"
                    + " 'entrance': 'com.mellario.moposns.gamehall.GameHallFacade',"
                    + " 'deptsFeature': ['com.mellario.moposns.api.IHttpUtil'], 'capability': ['" + HALL_SCREEN + "']}]}";
            try {
                // Single quotes are swapped for double ones to give strict JSON, and the file
                // replaces the shipped description copied just before.
                copy(new ByteArrayInputStream(description.replace('\'', '"').getBytes("UTF-8")),
                        new File(repo(), "plugin.description"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(application = DependentApp.class)
    public void pluginDependingOnAnothersCapabilityLoadsItFirst() throws Exception {
        TestPluginApplication app = awaitBoot();
        // The game hall still starts first, although the description lists the square before it.
        assertEquals(Arrays.asList("started " + GAMEHALL, "started " + SQUARE, "all started"), app.events);
        // The description version is the one from the file written above, not the shipped one.
        assertEquals(2, PluginUtil.PluginDescVersion);
    }

    @Test
    @Config(application = Application.class)
    public void everyActivityTypeHasADeclaredActivityOfItsKind() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int multiple = ActivityInfo.LAUNCH_MULTIPLE;
        int unspecified = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Each row holds an activity type (null for none given), the activity it must map to, that
        // activity's declared launch mode, and its declared orientation.
        Object[][] kinds = {{null, ShardActivity.class, multiple, unspecified},
                {ActivityType.NORMAL, ShardActivity.class, multiple, unspecified},
                {ActivityType.TRANSPARENT, TransparentActivity.class, multiple, unspecified},
                {ActivityType.SINGLETOP, SingleTopShardActivity.class, ActivityInfo.LAUNCH_SINGLE_TOP, unspecified},
                {ActivityType.SINGLETASK, SingleTaskShardActivity.class, ActivityInfo.LAUNCH_SINGLE_TASK, unspecified},
                {ActivityType.ORIENTATION_PORTRAIT, PortraitActivity.class, multiple,
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {ActivityType.ORIENTATION_LANDSCAPE, LandscapeActivity.class, multiple,
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {ActivityType.ORIENTATION_UNDEFINED, OrientationUndefinedActivity.class, multiple, unspecified}};
        String screen = Fragment.class.getCanonicalName();
        for (Object[] kind : kinds) {
            // A fresh assigner per row keeps one type's assignment from affecting the next lookup.
            ActivityAssignerImpl assigner = new ActivityAssignerImpl();
            // The lookup key is the canonical class name of the assigned fragment class.
            assigner.assignAcitivity((ActivityType) kind[0], Fragment.class);
            assertEquals(kind[1], assigner.getAssociatedAcitivity(screen));
            ActivityInfo info = declared(context, (Class<?>) kind[1]);
            assertEquals(String.valueOf(kind[0]), kind[2], info.launchMode);
            assertEquals(String.valueOf(kind[0]), kind[3], info.screenOrientation);
            // Only the transparent activity declares a theme; every other one declares none, so
            // its theme reads 0.
            assertEquals(String.valueOf(kind[0]), kind[0] == ActivityType.TRANSPARENT
                    ? android.R.style.Theme_Translucent_NoTitleBar : 0, info.theme);
        }

        // singleton screens each get the next of the ten single-instance activities, then none is left
        ActivityAssignerImpl assigner = new ActivityAssignerImpl();
        // Assigning the same class as a singleton ten times hands out SingleInstanceActivity0 to 9
        // in order, and each lookup returns the newest.
        for (int i = 0; i < 10; i++) {
            assigner.assignAcitivity(ActivityType.SINGLETON, Fragment.class);
            Class<?> activity = assigner.getAssociatedAcitivity(screen);
            assertEquals("com.mellario.plugin.api.activity.SingleInstanceActivity" + i, activity.getName());
            assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, declared(context, activity).launchMode);
        }
        // The eleventh singleton assignment throws because all ten single-instance activities are
        // taken.
        RuntimeException none = assertThrows(RuntimeException.class,
                () -> assigner.assignAcitivity(ActivityType.SINGLETON, Fragment.class));
        assertEquals("超过了最大可分配的SingleInstanceActivity数量", none.getMessage());
    }
}
