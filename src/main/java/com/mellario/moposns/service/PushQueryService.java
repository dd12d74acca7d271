/*
 * Background service that polls the server for SNS pushes and for notice messages and shows each
 * one as a notification. Two Pollers, one per query, each own an alarm and a wake lock. A poll
 * takes the wake lock and runs its query on the single worker thread; the Answer then posts the
 * reply to the main thread, where done sets the next alarm from the returned interval and releases
 * the lock. Taps and dismissals come back as LAUNCH_ACTION broadcasts to launchActionReceiver.
 */
package com.mellario.moposns.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.mellario.android.httpclient.AsyncHttpClient;
import com.mellario.android.httpclient.ext.IProtocolResponseListener;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.android.httpclient.ext.ProtocolStackImpl;
import com.mellario.moposns.common.CommonInitializer;
import com.mellario.moposns.common.UrlConfig;
import com.mellario.moposns.service.engine.LaunchActionReceiver;
import com.mellario.moposns.service.helper.AlarmReceiver;
import com.mellario.moposns.service.helper.PreferenceUtil;
import com.mellario.moposns.service.helper.WakeLockHelper;
import com.mellario.moposns.service.packet.PushMessagePacket;
import com.mellario.moposns.service.packet.PushPayload;
import com.mellario.moposns.service.packet.PushQueryRequest;
import com.mellario.moposns.service.packet.PushRequestPacket;
import com.mellario.mopowydt.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 推送查询服务，运行在独立进程 ":skyPush" 中（该进程跳过了MoposnsApplication的初始化）。
 * 定时向服务器查询SNS推送和消息，以通知显示，通知的点击/清除由LaunchActionReceiver处理。
 */
public class PushQueryService extends Service {
	/**
	 * Action of the broadcasts that notification taps and deletes send; launchActionReceiver
	 * listens for it along with TOP_FRAGMENT_CHANGED.
	 */
	public static final String LAUNCH_ACTION = "com.mellario.moposns:LAUNCH_ACTION";
	public static final String TOP_FRAGMENT_CHANGED = "com.mellario.moposns.topframgnetchanged";
	static final String PUSH_ALARM = "com.mellario.moposns:PUSH_QUERY";
	static final String MESSAGE_ALARM = "com.mellario.moposns:MESSAGE_QUERY";
	private static final String CHANNEL_ID = "push";
	// 通知ID
	static final int NOTIFY_SNS_PUSH = 1;
	static final int NOTIFY_MESSAGE = 2;
	// push_src: 1 SNS推送, 2 消息
	static final int SRC_SNS_PUSH = 1;
	static final int SRC_MESSAGE = 2;
	// 消息查询类型：通知消息
	static final int QUERY_NOTICE = 1;
	// 查询失败或服务器未给出间隔时，下次查询的间隔(秒)
	static final int DEFAULT_INTERVAL = 60;

	private ProtocolStackImpl protocolStack;
	private LaunchActionReceiver launchActionReceiver;
	private NotificationManager notificationManager;
	private Handler handler;
	// 两项查询共用一个协议栈，在同一工作线程上依次同步发出
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Poller pushPoller;
	private Poller messagePoller;

	@Override
	public void onCreate() {
		super.onCreate();
		// 本进程未经过应用的初始化，自行读取外部配置并建立协议栈
		CommonInitializer.init();
		protocolStack = new ProtocolStackImpl();
		protocolStack.setHttpClient(new AsyncHttpClient());
		protocolStack.setUrlGenerator(new UrlConfig());
		handler = new Handler(Looper.getMainLooper());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26, notifications without a channel are not shown, hence this channel and
		// setChannelId below.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		launchActionReceiver = new LaunchActionReceiver(this);
		IntentFilter filter = new IntentFilter(LAUNCH_ACTION);
		filter.addAction(TOP_FRAGMENT_CHANGED);
		registerReceiver(launchActionReceiver, filter);
		// The Poller constructor calls register(), so both alarm receivers are live as soon as
		// onCreate ends.
		pushPoller = new Poller(PUSH_ALARM) {
			@Override
			void query() {
				queryPush(this);
			}
		};
		messagePoller = new Poller(MESSAGE_ALARM) {
			@Override
			void query() {
				queryMessage(this);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start, including a sticky restart, queries both right away outside the alarm
		// schedule; later queries follow from the alarm each reply sets.
		pushPoller.poll();
		messagePoller.poll();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers are dropped before the worker stops; shutdown lets queued queries run but
		// rejects new ones.
		pushPoller.unregister();
		messagePoller.unregister();
		unregisterReceiver(launchActionReceiver);
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public IProtocolStack getHttpClient() {
		return protocolStack;
	}

	/**
	 * 插件描述文件(repo/plugin.description)的版本号，读取失败为0
	 */
	public int getPluginVersion() {
		// Null or malformed text makes parsing throw or return null, and the catch then returns 0.
		String text = PreferenceUtil.readFileText(getFilesDir() + File.separator + "repo"
				+ File.separator + "plugin.description");
		try {
			return JSONObject.parseObject(text).getIntValue("version");
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * SNS推送的通知已被点击或清除：移除该通知
	 */
	public void onSnsPushHandled() {
		notificationManager.cancel(NOTIFY_SNS_PUSH);
	}

	/**
	 * 查询SNS推送，带上最后收到的推送ID
	 */
	void queryPush(Poller poller) {
		// The stored push id tells the server which push was seen last; onAnswer below moves it
		// forward.
		PushRequestPacket request = new PushRequestPacket(this, getPluginVersion())
				.setPushId(PreferenceUtil.getPushId(PreferenceUtil.getPreferences(this)));
		// The poller goes in as the request's tag and comes back to the listener, which calls its
		// done.
		protocolStack.sendRequest("/snspush/getpush", request, 10, poller,
				new Answer<PushMessagePacket>() {
					@Override
					int onAnswer(PushMessagePacket push) {
						if (push.isEnabled()) {
							// commit writes synchronously, so the new id is stored before any
							// later poll reads it.
							PreferenceUtil.getPreferences(PushQueryService.this).edit()
									.putInt("push_id", push.id).commit();
							// Push arguments become a JSON object only when argKey is non-empty;
							// otherwise the launch intent carries null args.
							String args = TextUtils.isEmpty(push.argKey) ? null
									: PreferenceUtil.toKeyValueJson(push.argKey, push.argValue);
							showNotification(NOTIFY_SNS_PUSH, push.title, push.content,
									push.getStartType(), push.path, args, SRC_SNS_PUSH, push.id);
						}
						// Returned whether or not the push was shown, so the schedule keeps going
						// either way.
						return push.getInterval();
					}
				}, true);
	}

	/**
	 * 查询消息
	 */
	void queryMessage(Poller poller) {
		PushQueryRequest request = new PushQueryRequest(this, getPluginVersion(), QUERY_NOTICE);
		protocolStack.sendRequest("/snsnotice/getmessage", request, 12, poller,
				new Answer<PushPayload>() {
					@Override
					int onAnswer(PushPayload message) {
						if (message.isValid()) {
							// Messages always launch with type 1 and push id 0; only SNS pushes
							// carry an id.
							showNotification(NOTIFY_MESSAGE, message.getTitle(), message.getContent(),
									1, message.getFragmentName(), message.getArgs(), SRC_MESSAGE, 0);
						}
						// A zero or negative interval falls back to the default, e.g. 0 gives 60
						// seconds.
						return message.getInterval() > 0 ? message.getInterval() : DEFAULT_INTERVAL;
					}
				}, true);
	}

	/**
	 * 显示通知，点击时广播LAUNCH_ACTION；SNS推送被清除时广播带action_del的LAUNCH_ACTION
	 */
	@SuppressWarnings("deprecation")
	void showNotification(int id, String title, String content, int launchType, String path,
			String args, int pushSrc, int pushId) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.putExtra("launch_type", launchType);
		intent.putExtra("path", path);
		intent.putExtra("args", args);
		intent.putExtra("push_src", pushSrc);
		intent.putExtra("push_id", pushId);
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent, and API 31 and
		// later require FLAG_IMMUTABLE or FLAG_MUTABLE.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// Request codes id*2 and id*2+1 keep each PendingIntent distinct: an SNS push uses 2 for
		// the tap and 3 for the delete, and a message uses 4, so none overwrites another's extras.
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.notify_pic_sns).setTicker(title)
				.setContentTitle(title).setContentText(content).setAutoCancel(true)
				.setContentIntent(PendingIntent.getBroadcast(this, id * 2, intent, flags));
		if (pushSrc == SRC_SNS_PUSH) {
			// The copy keeps every extra and adds action_del, which lets the receiver tell a
			// dismissal from a tap.
			Intent delete = new Intent(intent).putExtra("action_del", true);
			builder.setDeleteIntent(PendingIntent.getBroadcast(this, id * 2 + 1, delete, flags));
		}
		if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(CHANNEL_ID);
		}
		// Reusing the id replaces the previous notification of the same kind instead of stacking a
		// new one.
		notificationManager.notify(id, builder.getNotification());
	}

	/**
	 * 一项定时查询：闹钟到时（或服务启动时）持唤醒锁发出查询，处理完应答后设定下次闹钟并释放唤醒锁
	 */
	abstract class Poller extends AlarmReceiver {
		private final WakeLockHelper wakeLock;

		Poller(String action) {
			super(PushQueryService.this, action);
			wakeLock = new WakeLockHelper(PushQueryService.this, action);
			register();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			poll();
		}

		/**
		 * Each poll acquires the lock once, and only done, reached from the Answer's success or
		 * failure path, releases it; no next alarm is set before that.
		 */
		void poll() {
			wakeLock.acquire();
			// The single worker runs queries one at a time, so a push query and a message query
			// never overlap and sendRequest may block that thread.
			worker.execute(new Runnable() {
				@Override
				public void run() {
					query();
				}
			});
		}

		abstract void query();

		/**
		 * Runs on the main thread from Answer; the alarm is set before the lock is released, so
		 * the device stays awake until the next query is scheduled.
		 */
		void done(int intervalSeconds) {
			scheduleAlarm(intervalSeconds, TimeUnit.SECONDS);
			wakeLock.release();
		}
	}

	/**
	 * 查询应答：在主线程处理，返回下次查询的间隔(秒)；失败时按默认间隔再查
	 */
	abstract class Answer<RESP> implements IProtocolResponseListener<Poller, RESP> {
		abstract int onAnswer(RESP response);

		@Override
		public void onSuccess(final Poller poller, final RESP response) {
			// Posting to the main looper moves onAnswer, with its preference write and
			// notification calls, off whatever thread the protocol stack calls back on.
			handler.post(new Runnable() {
				@Override
				public void run() {
					poller.done(onAnswer(response));
				}
			});
		}

		@Override
		public void onFail(final Poller poller, int statusCode, Throwable error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A failure keeps polling at the default 60 seconds instead of ending the
					// schedule.
					poller.done(DEFAULT_INTERVAL);
				}
			});
		}
	}
}
