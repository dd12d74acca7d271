/*
 * Handles clicks and dismissals of push notifications, plus top-fragment updates, on behalf of a
 * PushQueryService. For LAUNCH_ACTION it reads launch_type and opens the main app at a fragment,
 * starts another installed app by package name, or opens a URL in the com.android.browser
 * activity. For SNS pushes it then tells the service and reports the click to the server. When the
 * main app is not running, or its logo activity is still on top, the target page is queued in
 * preferences instead of being opened. TOP_FRAGMENT_CHANGED broadcasts update the cached top
 * fragment used to choose between restoring and starting a page.
 */
package com.mellario.moposns.service.engine;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mellario.android.httpclient.ext.IProtocolResponseListener;
import com.mellario.moposns.MoposnsLogoActivity;
import com.mellario.moposns.service.PushQueryService;
import com.mellario.moposns.service.helper.PreferenceUtil;
import com.mellario.moposns.service.packet.ClickPushRequest;
import com.mellario.moposns.service.packet.PushAckPacket;
import com.mellario.plugin.api.activity.ShardActivity;

import java.util.List;
import java.util.UUID;

public class LaunchActionReceiver extends BroadcastReceiver {
	public static String CANONICAL_NAME = LaunchActionReceiver.class
			.getCanonicalName();
	static final String LOG_PREFIX = "#["
			+ LaunchActionReceiver.class.getSimpleName() + "] ";
	/**
	 * Supplies the context, HTTP client, preferences and activity starts for every method here, so
	 * it must be non-null.
	 */
	private PushQueryService service;

	public LaunchActionReceiver(PushQueryService service) {
		this.service = service;
	}

	/**
	 * Sends a click report to "/snspush/clickpush" with a random UUID as tag. Results are only
	 * logged, so a failure does not affect the launch already performed.
	 */
	private void recordPushClick(int pushId) {
		log("记录push点击:" + pushId);
		// A push_id of 0, which is the extra's default when it is absent, means no report is sent.
		if (pushId != 0) {
			ClickPushRequest request = new ClickPushRequest(service,
					service.getPluginVersion());
			request.setPushId(pushId);
			service.getHttpClient().sendRequest("/snspush/clickpush", request, 11,
					UUID.randomUUID().toString(),
					new IProtocolResponseListener<String, PushAckPacket>() {

						@Override
						public void onFail(String tag, int errorId,
								Throwable error) {
							log("记录push点击失败:" + errorId);
						}

						@Override
						public void onSuccess(String tag, PushAckPacket response) {
							// Only response code 2000 counts as success; any other code is logged
							// as a failure.
							if (response.getRespCode() == 2000) {
								log("成功记录push点击");
							} else {
								log("记录push点击失败:" + response.getRespCode());
							}
						}
					});
		}
	}

	/**
	 * Holds the last value from a TOP_FRAGMENT_CHANGED broadcast and is null until one arrives.
	 * While it is null, only the hall or square targets take the restore path.
	 */
	private String topFragment;


	private String getTopFragment() {
		return topFragment;
	}

	// 日志输出已关闭
	void log(Object object) {
	}

	/**
	 * Appends {path, argsKey, argsValue} to a JSON array stored as a string under
	 * "startupPageQueue"; hall and square targets are never queued. Example: with an empty queue,
	 * path "X" and args parsed as ["k","v"], the stored value becomes
	 * [{"path":"X","argsKey":"k","argsValue":"v"}]. Any exception, such as a malformed stored
	 * queue, is swallowed before anything is written.
	 */
	void saveStartupPage(String fragmentName, String args) {
		if (!"com.mellario.moposns.gamehall.keep.GameHallFragment"
				.equals(fragmentName)
				&& !"com.mellario.moposns.tinymodulepool.modules.square.SquareFragment"
						.equals(fragmentName)) {
			SharedPreferences prf = PreferenceUtil.getPreferences(service);
			String queue = prf.getString("startupPageQueue", null);
			log("记录启动页数据:" + queue);
			try {
				JSONArray array = null;
				if (TextUtils.isEmpty(queue)) {
					array = new JSONArray();
				} else {
					array = JSONArray.parseArray(queue);
				}
				JSONObject json = new JSONObject();
				json.put("path", fragmentName);
				// When args does not parse to a key/value pair, the entry keeps only its path.
				String[] kv = PreferenceUtil.parseKeyValueJson(args);
				if (kv != null) {
					json.put("argsKey", kv[0]);
					json.put("argsValue", kv[1]);
				}
				array.add(json);
				String value = array.toJSONString();
				log("启动页:" + value + " "
						+
						prf.edit().putString("startupPageQueue", value)
						.commit());
			} catch (Exception e) {
				log(e);
			}
		}
	}

	/**
	 * 判断主程序是否处于活跃状态
	 */
	boolean isAppAlive() {
	      // The app counts as alive when any running process has exactly the main package name.
	      ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);  
	   
	        for(ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {  
	            if(process.processName.equals("com.mellario.moposns")) {  
	                return true;
	            }  
	        }  
	        return false;
	}

	/**
	 * 启动APK
	 * 
	 * @param intent
	 */
	boolean launchApp(Intent intent) {
		// Expects args to parse to a key/value pair whose value is itself a JSON object with
		// packageName. Returns true only once startActivity has been called. Missing data or any
		// exception gives false, which makes onReceive fall back to launchMainProcess.
		log("尝试启动APK");
		String argsObj = intent.getStringExtra("args");
		String[] args = PreferenceUtil.parseKeyValueJson(argsObj);
		if (args != null) {
			try {
				JSONObject json = JSONObject.parseObject(args[1]);
				String packageName = json.getString("packageName");
				if (!TextUtils.isEmpty(packageName)) {
					Intent linkIntent = service.getPackageManager().getLaunchIntentForPackage(packageName);  
					service.startActivity(linkIntent);
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * 调用浏览器启动页面
	 * 
	 * @param intent
	 */
	void openBrowser(Intent intent) {

		// The path extra becomes the URI data. FLAG_ACTIVITY_NEW_TASK is required because the
		// start comes from the service context rather than an activity. Any exception, such as a
		// missing browser activity, is turned into a toast.
		String path = intent.getStringExtra("path");
		log("启动浏览器:" + path);
		try {
			Intent it = new Intent();
			it.setAction("android.intent.action.VIEW");
			it.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.setData(Uri.parse(path));
			service.startActivity(it);
		} catch (Exception e) {
			Toast.makeText(service, "无法打开网页，路径非法:" + path, Toast.LENGTH_SHORT)
					.show();
			log(e);
		}
	}

	/**
	 * 判断当前Activity是否是开机画面
	 */
	boolean isLogoTopActivity() {
		ActivityManager manager = (ActivityManager) service
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running task, not just the foreground one, and returns true if any task's
		// top activity is MoposnsLogoActivity.
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo taskInfo : tasks) {
			if (taskInfo.topActivity.getClassName().equals(
					MoposnsLogoActivity.class.getCanonicalName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 启动主程序
	 * 
	 * @param intent
	 */
	void launchMainProcess(Intent intent) {
		// Has three outcomes: bring the existing ShardActivity forward, start it on the target
		// fragment, or queue the page. When the page is queued because the logo activity is
		// already on top, the method returns without starting anything.
		log("尝试启动主程序");
		String path = intent.getStringExtra("path");
		String args = intent.getStringExtra("args");
		log(" Path:" + path + " Args:" + args);

		Intent it = null;
		if (isAppAlive()) {
			log("Alive");
			it = new Intent(service, ShardActivity.class);
			// In the condition below, && binds tighter than ||. The restore branch therefore runs
			// when the cached top fragment equals path and args is empty, or whenever path is the
			// hall or square fragment, whatever the args. Example: top "A", path "A" and non-empty
			// args go to the else branch.
			String topFragment = getTopFragment();
			// 判断主程序的页面是否与目标页面一致
			if (topFragment != null && topFragment.equals(path)
					&& TextUtils.isEmpty(args)
					|| "com.mellario.moposns.gamehall.keep.GameHallFragment"
							.equals(path)
					|| "com.mellario.moposns.tinymodulepool.modules.square.SquareFragment"
							.equals(path)) {
				// 如果上层页面与目标页面一致，或目标为大厅/广场页，则恢复上层页面
				log("Restore fragment");
				// The reorder and single-top flags bring the existing ShardActivity forward
				// instead of creating a new one.
				it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else {
				if (isLogoTopActivity()) {
					log("程序正在加载中，记录启动页面");
					saveStartupPage(path, args);
					return;
				} else {
					// 如果上层页面与目标页面不一致，则启动目标页
					log("Start fragment");
					// The fragment class name goes under "_fragment_", and one parsed arg pair
					// becomes an extra named by its key.
					it.putExtra("_fragment_", path);
					String[] kvParams = PreferenceUtil.parseKeyValueJson(args);
					if (kvParams != null) {
						it.putExtra(kvParams[0], kvParams[1]);
					}
				}
			}
		} else {
			// 主程序进程未运行
			log("NotAlive");
			// The page is queued before the logo activity is launched as the launcher's main
			// entry.
			saveStartupPage(path, args);
			// 启动开机画面
			it = new Intent(service, MoposnsLogoActivity.class);
			it.setAction(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// NEW_TASK applies to every branch that reaches this point.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(it);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		log("onReceive");
		if (PushQueryService.LAUNCH_ACTION.equals(intent.getAction())) {
			// push_src为1表示SNS推送
			int push_src = intent.getIntExtra("push_src", 0);
			// A dismissed SNS notification (action_del true and push_src 1) only informs the
			// service. A dismissal from any other source falls through and is handled like a
			// click.
			if (intent.getBooleanExtra("action_del", false)
					&& push_src == 1) {
				service.onSnsPushHandled();
				log("通知被清除");
				return;
			}
			log("通知被触发");
			// launch_type: 1 主程序, 2 APK, 3 浏览器
			int type = intent.getIntExtra("launch_type", -1);
			// launch_type 1 opens the main app, 2 tries an external app and falls back to the main
			// app, and 3 opens the browser. Any other value, including the -1 default, shows a
			// toast.
			switch (type) {
			case 1:
				launchMainProcess(intent);
				break;
			case 3:
				openBrowser(intent);
				break;
			case 2:
				boolean result = launchApp(intent);
				if (!result) {
					launchMainProcess(intent);
				}
				break;
			default:
				Toast.makeText(service, "无法启动目标应用，错误的类型:" + type,
						Toast.LENGTH_SHORT).show();
			}
			// SNS clicks inform the service and report push_id after the launch attempt, even when
			// the default branch only showed a toast.
			if (push_src == 1) {
				service.onSnsPushHandled();
				// 点击通知，记录
				int push_id = intent.getIntExtra("push_id", 0);
				recordPushClick(push_id);
			}

		} else if (PushQueryService.TOP_FRAGMENT_CHANGED.equals(intent.getAction())) {
			// A missing extra resets the cache to null.
			topFragment = intent.getStringExtra("topFragment");
			log("TopFragment Changed:" + topFragment);
		}
	}

}
