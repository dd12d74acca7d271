/*
 * Checks that plugin screens launched by fragment class name through FGUtil.launchActivity open in
 * the host activity class that their type maps to, in an app that HostStart starts. open takes the
 * intent the launch recorded, checks its target class, builds that activity from it and returns it
 * with its fragment in place; declared reads an activity's manifest attributes. The tests cover
 * screens hosted in a plain, a portrait and a single-instance activity running with the plugin's
 * own loader and resources. They also cover back presses handed to the fragment and the refusal of
 * a screen name that no plugin registered.
 */
package com.mellario.plugin.impl;

import static com.mellario.plugin.impl.PluginBootTest.HALL_SCREEN;
import static com.mellario.plugin.impl.PluginBootTest.SQUARE;
import static com.mellario.plugin.impl.PluginBootTest.SQUARE_SCREEN;
import static com.mellario.plugin.impl.PluginBootTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.mellario.host.HostApplication;
import com.mellario.host.HostStart;
import com.mellario.moposns.MoposnsApplication;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginResource;
import com.mellario.plugin.api.activity.PortraitActivity;
import com.mellario.plugin.api.activity.ShardActivity;
import com.mellario.plugin.api.activity.SingleInstanceActivity0;
import com.mellario.plugin.api.fragment.FGUtil;
import com.mellario.plugin.api.util.FeatureRegistryHolder;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@LazyApplication(LazyLoad.ON)
public class PluginScreensTest {

    static final String NOTICE_SCREEN = "com.mellario.moposns.tinymodulepool.modules.notice.NoticeFragment";

    @Rule
    public final HostStart.Device device = new HostStart.Device();

    /** Launches a screen as a plugin does and opens the Activity that the launch started. */
    static ShardActivity open(Context from, String fragmentName, Class<? extends ShardActivity> expected)
            throws ClassNotFoundException {
        // A null source context is allowed, as when a screen is opened from outside any activity.
        FGUtil.launchActivity(from, null, fragmentName);
        // Robolectric records started intents instead of launching them, and this takes the next
        // one recorded.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // The activity is built from the captured intent, so it reads the screen name from that
        // intent as a real launch would.
        ShardActivity activity = Robolectric.buildActivity(expected, started).setup().get();
        assertEquals(fragmentName, activity.getFragment().getClass().getName());
        return activity;
    }

    static ActivityInfo declared(Context context, Class<?> activity) throws Exception {
        // Flags 0 read the activity's basic manifest attributes, such as launch mode, orientation
        // and theme.
        return context.getPackageManager().getActivityInfo(new ComponentName(context, activity), 0);
    }

    @Test
    public void standInScreensOpenInTheActivitiesTheirTypesName() throws Exception {
        MoposnsApplication app = HostStart.startApp();
        IDomainConfigSupport domain = FeatureRegistryHolder.getFeatureRegisry().queryFeature(IDomainConfigSupport.class);
        // The square screen shows the session id, so the test waits up to 20 seconds for the
        // domain support to have one.
        HostStart.runUntil(() -> domain.getSessionId() != null, 20000);
        ShardActivity hall = open(null, HALL_SCREEN, ShardActivity.class);
        assertEquals(Arrays.asList("GameHallFragment", "network: WIFI"),
                texts(hall.getFragment().getView(), new ArrayList<String>()));

        // from the hall, as its plugin opens other screens
        ShardActivity square = open(hall, SQUARE_SCREEN, PortraitActivity.class);
        assertEquals(Arrays.asList("SquareFragment", "session: " + domain.getSessionId()),
                texts(square.getFragment().getView(), new ArrayList<String>()));
        // The activity runs with the square plugin's class loader and resources, not the host's.
        assertSame(IPluginClassLoader.HOLDER.getImpl(SQUARE).getSelf(), square.getClassLoader());
        assertSame(IPluginResource.HOLDER.getImpl(SQUARE).getResources(), square.getResources());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, declared(app, PortraitActivity.class).screenOrientation);

        ShardActivity notice = open(hall, NOTICE_SCREEN, SingleInstanceActivity0.class);
        // Opening in a single-instance activity adds FLAG_ACTIVITY_NEW_TASK to the intent.
        assertTrue((notice.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, declared(app, SingleInstanceActivity0.class).launchMode);
    }

    @Test
    public void backPressReachesTheScreen() throws Exception {
        HostStart.startApp();
        ShardActivity hall = open(null, HALL_SCREEN, ShardActivity.class);
        // The first back press goes to the game hall screen, which adds a hint line and keeps the
        // activity open.
        hall.onBackPressed();
        assertFalse(hall.isFinishing());
        assertEquals(Arrays.asList("GameHallFragment", "network: WIFI", "press back again to leave"),
                texts(hall.getFragment().getView(), new ArrayList<String>()));
        // The second press is not consumed and finishes the activity.
        hall.onBackPressed();
        assertTrue(hall.isFinishing());
    }

    @Test
    public void unknownScreenNameIsRefused() throws Exception {
        MoposnsApplication app = HostStart.startApp();
        // no plugin registered it: the assigner has no Activity for it, so the intent gets no class
        assertThrows(NullPointerException.class, () -> FGUtil.launchActivity(null, null, "com.mellario.NoScreen"));
        // The failed launch leaves no started intent behind.
        assertNull(shadowOf(app).getNextStartedActivity());

        // an intent that names it all the same (one kept from an older plugin set) is refused by the host
        Intent stale = new Intent(app, ShardActivity.class).putExtra("_fragment_", "com.mellario.NoScreen");
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> Robolectric.buildActivity(ShardActivity.class, stale).create());
        // The host throws while creating the activity, with a message that names the unknown
        // screen.
        assertEquals("ShardActivity里setRuntimeClassLoader获取不到feature:com.mellario.NoScreen对应的插件信息",
                refused.getMessage());
    }
}
