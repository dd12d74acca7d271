/*
 * Stands in for the device's launcher (the README's start command runs this class under
 * Robolectric): a new user starts the app, and later starts it again. Each start points the app at
 * the market server stand-in, creates the app from the manifest (HostApplication, signed with the
 * build key), starts MoposnsLogoActivity as the launcher icon does, acts as the user (reads the guide
 * pages and taps the last one), runs the main looper until the emulator stand-in's screen is up, and
 * prints what happened. The preferences of the logo screen stay between the two starts, as on a
 * device. System property: start.limit, seconds a start may take (default 60).
 */
package com.mellario.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.moposns.MoposnsApplication;
import com.mellario.moposns.MoposnsLogoActivity;
import com.mellario.mopowydt.R;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.ralnorio.core.EmuPath;
import com.ralnorio.core.Emulator;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@LazyApplication(LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Launcher {
    /** MoposnsLogoActivity.MIN_STAY_TIME: its timers must run out before the next start. */
    private static final long MIN_STAY_TIME = 3000;
    private static final long LIMIT = Long.getLong("start.limit", 60) * 1000;
    private static Map<String, ?> kept;

    @Rule
    public final HostStart.Device device = new HostStart.Device();

    private long created;

    @Test
    public void start1FirstStart() throws Exception {
        start("first start (new user)");
    }

    @Test
    public void start2LaterStart() throws Exception {
        start("later start");
    }

    private void print(String what) {
        System.out.printf("[start] %5.1f s  %s%n", (System.currentTimeMillis() - created) / 1000.0, what);
    }

    private void start(String title) throws Exception {
        created = System.currentTimeMillis();
        System.out.println("[start] ==== " + title + ": market server stand-in at " + device.server.url());
        Application app = RuntimeEnvironment.getApplication();
        print("app " + app.getClass().getSimpleName() + " created from the manifest, plugins booting");
        SharedPreferences preferences = app.getSharedPreferences(MoposnsLogoActivity.SHARED_PREFERENCE_NAME, 0);
        if (kept != null) {
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<String, ?> entry : kept.entrySet()) {
                if (entry.getValue() instanceof Boolean) {
                    // Values that are not Boolean are written back as strings, so an int or long
                    // preference from the first start comes back as a String here, whereas on a
                    // device SharedPreferences keeps each value's own type between starts.
                    editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                } else {
                    editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            editor.commit();
        }
        // This intent names no component and carries no flags, so the activity class alone decides
        // what starts, unlike a device launcher, whose intent names the app's main activity and
        // asks for a new task.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MoposnsLogoActivity> logo = Robolectric.buildActivity(MoposnsLogoActivity.class, intent)
                .setup();
        try {
            use(app, logo.get());
        } finally {
            logo.destroy();
            kept = new HashMap<String, Object>(preferences.getAll());
        }
        print("user left the app; requests served by the market server: " + device.server.served);
        Thread.sleep(Math.max(0, created + MIN_STAY_TIME + 200 - System.currentTimeMillis()));
    }

    private void use(Application app, MoposnsLogoActivity logo) throws Exception {
        ViewPager pager = (ViewPager) logo.findViewById(R.id.startup_pager);
        int count = pager.getAdapter().getCount();
        List<String> pages = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            pages.add(image(logo, page(logo, i)));
        }
        View indicator = logo.findViewById(R.id.indicator);
        print("logo screen: " + count + " page(s) " + pages + (count > 1 ? ", indicator "
                + indicator.getClass().getSimpleName() + " (one dot a page)" : ""));
        int shortcuts = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                shortcuts++;
                print("shortcut broadcast: " + sent.getAction() + " \"" + sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)
                        + "\"");
            }
        }
        if (shortcuts == 0) {
            print("no shortcut broadcast (made before)");
        }
        if (ShadowToast.shownToastCount() > 0) {
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        File mrp = EmuPath.getInstance().getFullFilePath("gwyaz.mrp");
        print("gwyaz.mrp copied from the asset gwyaz.so: " + mrp + " (" + mrp.length() + " bytes)");

        boolean[] started = {false};
        long[] read = {System.currentTimeMillis()};
        int[] current = {0};
        Activity emulator = null;
        long deadline = created + LIMIT;
        while (emulator == null && System.currentTimeMillis() < deadline) {
            HostStart.runUntil(() -> {
                if (!started[0] && MoposnsApplication.isStarted()) {
                    started[0] = true;
                    print("StartupResult: the app's plugins started " + plugins());
                }
                return shadowOf(app).peekNextStartedActivity() != null
                        || count > 1 && System.currentTimeMillis() - read[0] > 1000;
            }, Math.max(0, deadline - System.currentTimeMillis()));
            if (shadowOf(app).peekNextStartedActivity() != null) {
                emulator = HostStart.startNextActivity();
            } else if (count > 1 && current[0] < count - 1) {
                // The swipe is a direct page change with no touch events, so the pager does not
                // see a real drag gesture. Each pass shows the next page after at least one second
                // on the current one, and once the last page is shown, the next pass taps it once.
                pager.setCurrentItem(++current[0]);
                print("user swipes to guide page " + (current[0] + 1) + " of " + count);
                read[0] = System.currentTimeMillis();
            } else if (count > 1 && current[0] == count - 1) {
                page(logo, current[0]).performClick();
                print("user taps the last guide page" + (logo.isProgressShowing() ? "; progress shown" : ""));
                current[0]++;
            }
        }
        assertNotNull("the emulator screen came up in time", emulator);
        print("emulator screen " + emulator.getClass().getSimpleName() + " is up (Emulator.emulatorActivity "
                + (Emulator.getInstance().emulatorActivity == emulator ? "set" : "NOT set") + "), it shows: "
                + ((TextView) Emulator.getInstance().emulatorView).getText().toString().replace('\n', ' '));
        Emulator.getInstance().stopEmulator();
    }

    /** The plugins the app booted, from its plugin set description. */
    private static List<String> plugins() {
        PluginSetDescription set = (PluginSetDescription) FeatureRegistryHolder.getFeatureRegisry()
                .queryFeature(PluginSetDescription.class);
        List<String> ids = new ArrayList<String>();
        for (PluginDescription[] plugins : new PluginDescription[][] {set.getApiPlugins(), set.getPlugins()}) {
            for (int i = 0; plugins != null && i < plugins.length; i++) {
                ids.add(plugins[i].getPluginId() + " v" + plugins[i].getVersion());
            }
        }
        return ids;
    }

    /** The view of a page (support-v4 wraps each fragment's view in a frame). */
    private static View page(MoposnsLogoActivity logo, int position) {
        Fragment page = logo.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.startup_pager + ":" + position);
        return ((ViewGroup) page.getView()).getChildAt(0);
    }

    /** The name of the image a page shows. */
    private static String image(MoposnsLogoActivity logo, View page) {
        Bitmap bitmap = ((BitmapDrawable) page.getBackground()).getBitmap();
        int id = shadowOf(bitmap).getCreatedFromResId();
        return id != 0 ? logo.getResources().getResourceEntryName(id) : shadowOf(bitmap).getCreatedFromPath();
    }
}
