package com.mellario.plugin.impl;

import static com.mellario.plugin.impl.PluginBootTest.HALL_SCREEN;
import static com.mellario.plugin.impl.PluginBootTest.SQUARE;
import static com.mellario.plugin.impl.PluginBootTest.SQUARE_SCREEN;
import static com.mellario.plugin.impl.PluginBootTest.awaitBoot;
import static com.mellario.plugin.impl.PluginBootTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;

import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginResource;
import com.mellario.plugin.api.activity.LandscapeActivity;
import com.mellario.plugin.api.activity.OrientationUndefinedActivity;
import com.mellario.plugin.api.activity.PortraitActivity;
import com.mellario.plugin.api.activity.ShardActivity;
import com.mellario.plugin.api.activity.SingleInstanceActivity0;
import com.mellario.plugin.api.activity.SingleTaskShardActivity;
import com.mellario.plugin.api.activity.SingleTopShardActivity;
import com.mellario.plugin.api.activity.TransparentActivity;
import com.mellario.plugin.api.fragment.FGUtil;
import com.mellario.plugin.api.fragment.annotation.ActivityType;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestPluginApplication.class)
public class PluginScreensTest {

    static final String NOTICE_SCREEN = "com.mellario.moposns.tinymodulepool.modules.notice.NoticeFragment";

    /** Launches a screen as a plugin does and opens the Activity that the launch started. */
    static ShardActivity open(Context from, String fragmentName, Class<? extends ShardActivity> expected)
            throws ClassNotFoundException {
        FGUtil.launchActivity(from, null, fragmentName);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        ShardActivity activity = Robolectric.buildActivity(expected, started).setup().get();
        assertEquals(fragmentName, activity.getFragment().getClass().getName());
        return activity;
    }

    static ActivityInfo declared(Context context, Class<?> activity) throws Exception {
        return context.getPackageManager().getActivityInfo(new ComponentName(context, activity), 0);
    }

    @Test
    public void standInScreensOpenInTheActivitiesTheirTypesName() throws Exception {
        TestPluginApplication app = awaitBoot();
        ShardActivity hall = open(null, HALL_SCREEN, ShardActivity.class);
        assertEquals(Arrays.asList("GameHallFragment", "network: WIFI"),
                texts(hall.getFragment().getView(), new ArrayList<String>()));

        // from the hall, as its plugin opens other screens
        ShardActivity square = open(hall, SQUARE_SCREEN, PortraitActivity.class);
        assertEquals(Arrays.asList("SquareFragment", "session: session-7"),
                texts(square.getFragment().getView(), new ArrayList<String>()));
        assertSame(IPluginClassLoader.HOLDER.getImpl(SQUARE).getSelf(), square.getClassLoader());
        assertSame(IPluginResource.HOLDER.getImpl(SQUARE).getResources(), square.getResources());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, declared(app, PortraitActivity.class).screenOrientation);

        ShardActivity notice = open(hall, NOTICE_SCREEN, SingleInstanceActivity0.class);
        assertTrue((notice.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, declared(app, SingleInstanceActivity0.class).launchMode);
    }

    @Test
    public void backPressReachesTheScreen() throws Exception {
        TestPluginApplication app = awaitBoot();
        ShardActivity hall = open(null, HALL_SCREEN, ShardActivity.class);
        hall.onBackPressed();
        assertFalse(hall.isFinishing());
        assertEquals(Arrays.asList("GameHallFragment", "network: WIFI", "press back again to leave"),
                texts(hall.getFragment().getView(), new ArrayList<String>()));
        hall.onBackPressed();
        assertTrue(hall.isFinishing());
    }

    @Test
    public void unknownScreenNameIsRefused() throws Exception {
        TestPluginApplication app = awaitBoot();
        // no plugin registered it: the assigner has no Activity for it, so the intent gets no class
        assertThrows(NullPointerException.class, () -> FGUtil.launchActivity(null, null, "com.mellario.NoScreen"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // an intent that names it all the same (one kept from an older plugin set) is refused by the host
        Intent stale = new Intent(app, ShardActivity.class).putExtra("_fragment_", "com.mellario.NoScreen");
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> Robolectric.buildActivity(ShardActivity.class, stale).create());
        assertEquals("ShardActivity里setRuntimeClassLoader获取不到feature:com.mellario.NoScreen对应的插件信息",
                refused.getMessage());
    }

    @Test
    @Config(application = Application.class)
    public void everyActivityTypeHasADeclaredActivityOfItsKind() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int multiple = ActivityInfo.LAUNCH_MULTIPLE;
        int unspecified = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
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
            ActivityAssignerImpl assigner = new ActivityAssignerImpl();
            assigner.assignAcitivity((ActivityType) kind[0], Fragment.class);
            assertEquals(kind[1], assigner.getAssociatedAcitivity(screen));
            ActivityInfo info = declared(context, (Class<?>) kind[1]);
            assertEquals(String.valueOf(kind[0]), kind[2], info.launchMode);
            assertEquals(String.valueOf(kind[0]), kind[3], info.screenOrientation);
            assertEquals(String.valueOf(kind[0]), kind[0] == ActivityType.TRANSPARENT
                    ? android.R.style.Theme_Translucent_NoTitleBar : 0, info.theme);
        }

        // singleton screens each get the next of the ten single-instance activities, then none is left
        ActivityAssignerImpl assigner = new ActivityAssignerImpl();
        for (int i = 0; i < 10; i++) {
            assigner.assignAcitivity(ActivityType.SINGLETON, Fragment.class);
            Class<?> activity = assigner.getAssociatedAcitivity(screen);
            assertEquals("com.mellario.plugin.api.activity.SingleInstanceActivity" + i, activity.getName());
            assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, declared(context, activity).launchMode);
        }
        RuntimeException none = assertThrows(RuntimeException.class,
                () -> assigner.assignAcitivity(ActivityType.SINGLETON, Fragment.class));
        assertEquals("超过了最大可分配的SingleInstanceActivity数量", none.getMessage());
    }
}
