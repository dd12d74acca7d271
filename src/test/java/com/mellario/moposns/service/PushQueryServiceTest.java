/*
 * Tests PushQueryService against a local MarketServer under Robolectric. Each test queues pushes
 * or messages on the server, starts the service with a single start command, then idles the main
 * looper until the expected notification or alarm appears. The push poll and the message poll each
 * arm their own alarm, PUSH_ALARM and MESSAGE_ALARM. Tests check each alarm's trigger time against
 * the elapsedRealtime read before the start plus the interval in seconds times 1000. Click tests
 * send the notification's content intent, then check the next started activity, the stored
 * preferences and the clicks the server recorded.
 */
package com.mellario.moposns.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;

import com.mellario.host.MarketServer;
import com.mellario.host.PushEndpoints;
import com.mellario.moposns.MoposnsLogoActivity;
import com.mellario.moposns.service.helper.PreferenceUtil;
import com.mellario.moposns.service.packet.PushMessagePacket;
import com.mellario.plugin.api.activity.ShardActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushQueryServiceTest {
    /**
     * Serves both as a push's path and as a message's target; the plugin-screen click test expects
     * it back in the "_fragment_" extra.
     */
    private static final String FRAGMENT = "com.mellario.moposns.mrpcenter.MrpDetailFragment";

    private MarketServer server;
    private ServiceController<PushQueryService> controller;
    private Application app;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void pointAppAtServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server each test, so queued pushes and recorded clicks never carry from one test
        // to the next.
        server = new MarketServer().start();
        server.writeIni(Environment.getExternalStorageDirectory());
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lets tests read the scheduled alarms and fire one by hand.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void stop() {
        // controller stays null if a test fails before the service starts; the service is
        // destroyed before the server stops.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private void startService() {
        // Start flags 0 and start id 1: one ordinary start, which runs the first push and message
        // polls.
        controller = Robolectric.buildService(PushQueryService.class).create().startCommand(0, 1);
    }

    /** Runs the main looper until notification {@code id} shows {@code title}. */
    private Notification awaitNotification(int id, String title) throws InterruptedException {
        // 3000 passes of 10 ms bound the wait at about 30 s; idle() runs posted main-looper work,
        // and the sleep gives the server's own thread time to answer.
        for (int i = 0; i < 3000; i++) {
            shadowOf(getMainLooper()).idle();
            Notification shown = shadowOf(notifications).getNotification(id);
            // The content title is a CharSequence and may be null; String.valueOf turns null into
            // "null", so the comparison fails instead of throwing.
            if (shown != null && title.equals(String.valueOf(shadowOf(shown).getContentTitle()))) {
                return shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no notification " + title);
    }

    /** The alarm armed for the poll of {@code action}. */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String action) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(getMainLooper()).idle();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Alarms are matched by the action of the intent saved in their PendingIntent; the
                // list is scanned again on every pass because it grows as polls end.
                if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    return alarm;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no alarm for " + action);
    }

    /**
     * Replaces the shadow's process list; the click tests read it to decide whether the app is
     * running.
     */
    private void runningProcesses(String... names) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String name : names) {
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 1, null));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /** Queues one push and lets the service's first polls end; the push's notification. */
    private Notification showPush(PushMessagePacket push) throws Exception {
        PushEndpoints.queuePush(server, push);
        startService();
        Notification shown = awaitNotification(PushQueryService.NOTIFY_SNS_PUSH, push.title);
        // Waiting for both alarms means both first polls have ended, so a later click or delete
        // does not overlap a running poll.
        alarmFor(PushQueryService.PUSH_ALARM);
        alarmFor(PushQueryService.MESSAGE_ALARM);
        return shown;
    }

    /** Clicks the notification of one push; the activity it started. */
    private Intent clickPush(PushMessagePacket push) throws Exception {
        // After send(), idle() delivers the click; getNextStartedActivity returns null when the
        // click started nothing.
        showPush(push).contentIntent.send();
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void awaitClicks(Integer... ids) throws InterruptedException {
        // Waits until as many clicks as expected arrive, then compares the whole list, so order
        // counts and extra clicks fail the test.
        for (int i = 0; i < 3000 && PushEndpoints.clicks(server).size() < ids.length; i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(ids), PushEndpoints.clicks(server));
    }

    @Test
    public void queuedPushIsShownItsIdSentWithNextPollAfterItsInterval() throws Exception {
        PushEndpoints.queuePush(server, PushEndpoints.push(7, "Seven", "first push", "1", 120));
        PushEndpoints.queuePush(server, PushEndpoints.push(8, "Eight", "second push", "1", 5));
        // The exact sums below rely on the Robolectric clock standing still, since idle() runs
        // work without moving time forward.
        long now = SystemClock.elapsedRealtime();
        startService();

        Notification first = awaitNotification(PushQueryService.NOTIFY_SNS_PUSH, "Seven");
        assertEquals("first push", shadowOf(first).getContentText());
        assertEquals(7, PreferenceUtil.getPushId(PreferenceUtil.getPreferences(app)));
        ShadowAlarmManager.ScheduledAlarm next = alarmFor(PushQueryService.PUSH_ALARM);
        // Push 7 asked for 120 s, so now + 120 * 1000 = now + 120000.
        assertEquals(now + 120000, next.triggerAtTime);

        // Firing the alarm runs the next push poll, which sends id 7 now stored in preferences;
        // the server then answers with push 8.
        alarms.fireAlarm(next);
        // the server answers the push after the id the poll sends
        Notification second = awaitNotification(PushQueryService.NOTIFY_SNS_PUSH, "Eight");
        assertEquals("second push", shadowOf(second).getContentText());
        assertEquals(8, PreferenceUtil.getPushId(PreferenceUtil.getPreferences(app)));
        // 5 s asked, 30 s is the least
        assertEquals(now + 30000, alarmFor(PushQueryService.PUSH_ALARM).triggerAtTime);
    }

    @Test
    public void messageFromGetMessageIsShownAndPolledAgainAfterItsInterval() throws Exception {
        PushEndpoints.queueMessage(server, PushEndpoints.message("From Li", "see you", FRAGMENT, 90));
        long now = SystemClock.elapsedRealtime();
        startService();

        Notification shown = awaitNotification(PushQueryService.NOTIFY_MESSAGE, "From Li");
        assertEquals("see you", shadowOf(shown).getContentText());
        // The message asked for 90 s: now + 90000.
        assertEquals(now + 90000, alarmFor(PushQueryService.MESSAGE_ALARM).triggerAtTime);
    }

    @Test
    public void failedPollShowsNothingAndRetriesAfterDefaultInterval() throws Exception {
        // With the server stopped before the start, both first polls fail.
        server.stop();
        long now = SystemClock.elapsedRealtime();
        startService();

        // The long multiply keeps the seconds-to-milliseconds step in long arithmetic.
        assertEquals(now + PushQueryService.DEFAULT_INTERVAL * 1000L,
                alarmFor(PushQueryService.PUSH_ALARM).triggerAtTime);
        assertEquals(now + PushQueryService.DEFAULT_INTERVAL * 1000L,
                alarmFor(PushQueryService.MESSAGE_ALARM).triggerAtTime);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Always push id 7, title "Open", interval 60; the type picks the click action: "1" a plugin
     * screen, "2" an installed app named by the JSON argValue, "3" a browser view, anything else a
     * toast.
     */
    private static PushMessagePacket push(String type, String path, String argKey, String argValue) {
        PushMessagePacket push = PushEndpoints.push(7, "Open", "tap me", type, 60);
        push.path = path;
        push.argKey = argKey;
        push.argValue = argValue;
        return push;
    }

    @Test
    public void clickOpensPluginScreenWhenAppRunsAndIsRecordedByServer() throws Exception {
        // Both the main process and ":skyPush" are listed, so the app counts as running and the
        // click opens the plugin screen directly.
        runningProcesses("com.mellario.moposns", "com.mellario.moposns:skyPush");
        Intent started = clickPush(push("1", FRAGMENT, "mrpId", "42"));

        assertEquals(ShardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FRAGMENT, started.getStringExtra("_fragment_"));
        assertEquals("42", started.getStringExtra("mrpId"));
        awaitClicks(7);
        // The click also cancels the push's notification.
        assertNull(shadowOf(notifications).getNotification(PushQueryService.NOTIFY_SNS_PUSH));
    }

    @Test
    public void clickKeepsPageAndStartsLogoScreenWhenAppIsNotRunning() throws Exception {
        // Only ":skyPush" runs, so the click starts the logo screen and keeps the page as JSON
        // under "startupPageQueue" to open later.
        runningProcesses("com.mellario.moposns:skyPush");
        Intent started = clickPush(push("1", FRAGMENT, "mrpId", "42"));

        assertEquals(MoposnsLogoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("[{\"path\":\"" + FRAGMENT + "\",\"argsKey\":\"mrpId\",\"argsValue\":\"42\"}]",
                PreferenceUtil.getPreferences(app).getString("startupPageQueue", null));
    }

    @Test
    public void clickStartsInstalledAppByItsLaunchActivity() throws Exception {
        ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
        // Registers a MAIN/LAUNCHER activity for another package, so the package manager can
        // resolve that package's launch component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        Intent started = clickPush(push("2", null, "app", "{\"packageName\":\"com.other.game\"}"));

        assertEquals(main, started.getComponent());
    }

    @Test
    public void clickOpensBrowserView() throws Exception {
        Intent started = clickPush(push("3", "http://example.org/news", null, null));

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.org/news", started.getDataString());
    }

    @Test
    public void clickOfUnknownTypeShowsToast() throws Exception {
        // A null activity shows that the unknown type started nothing; the toast text ends with
        // the type, 9.
        assertNull(clickPush(push("9", FRAGMENT, null, null)));

        assertEquals("无法启动目标应用，错误的类型:9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingPushOnlyMarksItHandled() throws Exception {
        showPush(push("1", FRAGMENT, null, null)).deleteIntent.send();
        shadowOf(getMainLooper()).idle();

        assertNull(shadowOf(notifications).getNotification(PushQueryService.NOTIFY_SNS_PUSH));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The 200 ms pause gives any click report time to reach the server before the empty list
        // is checked.
        Thread.sleep(200);
        assertEquals(Collections.emptyList(), PushEndpoints.clicks(server));
    }
}
