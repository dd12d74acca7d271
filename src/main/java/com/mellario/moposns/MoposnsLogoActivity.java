/*
 * Splash and guide screen that shows startup images while the app finishes starting, then launches
 * the emulator with gwyaz.mrp. onCreate picks the images from saved preferences or bundled
 * drawables and creates a launcher shortcut once. It also starts the push query service, copies
 * resources, checks free storage and subscribes to StartupResult events. Launch comes either from
 * onEventMainThread, after startup succeeds and MIN_STAY_TIME has passed since onCreate, or from a
 * tap or overscroll on the last guide page. mHasStartEmulator limits it to one launch until
 * onDestroy. A FINISH_ACTION broadcast closes the screen, and onDestroy releases bitmaps,
 * listeners and registrations.
 */
package com.mellario.moposns;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralnorio.core.EmuPath;
import com.ralnorio.core.Emulator;
import com.ralnorio.core.MrpFile;
import com.ralnorio.utils.FileUtils;
import com.mellario.moposns.MoposnsApplication.StartupResult;
import com.mellario.moposns.api.util.AppUtils;
import com.mellario.moposns.common.widgets.MViewPager;
import com.mellario.moposns.common.widgets.PageIndicator;
import com.mellario.moposns.service.PushQueryService;
import com.mellario.mopowydt.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MoposnsLogoActivity extends FragmentActivity implements EmuPath.OnPathChangeListener {

	/**
	 * Keys in the "gamehall" preferences: the first-start flag, '&'-separated guide image paths,
	 * one loading image path, and whether the shortcut was made.
	 */
	public static final String FIRST_START = "first_start";
	public static final String GUIDE_IMAGES = "startup_images";
	public static final String LOADING_IMAGE = "loading_image";
	public static final String SHARED_PREFERENCE_NAME = "gamehall";
	public static final String TAG_SHORTCUT_CREATE = "shortcut_created";
	public static final String FINISH_ACTION = "com.mellario.moposns.LogoActivity";
	/**
	 * Minimum milliseconds the screen stays before launching; also the delay before exitSystem
	 * finishes.
	 */
	static final long MIN_STAY_TIME = 3000;

	public static final int TYPE_GUIDE = 2;
	public static final int TYPE_LOADING = 1;

	static final String TAG = "#LogoActivity";
	private static final int DEFAULT_LOADING = R.drawable.loading_page;
	private static final int[] DEFAULT_GUIDE = new int[] { R.drawable.guide_1, R.drawable.guide_2 };

	private int mStartupType = TYPE_LOADING;
	private PageIndicator mIndicator;

	private long mStartTime;
	/**
	 * One bitmap per pager page, owned by this activity and recycled in clearBitmaps.
	 */
	private List<Bitmap> mDeterminedBitmap = new ArrayList<Bitmap>();
	private SharedPreferences mPreferences;
	private ViewGroup mProgressView;
	private MViewPager mViewPager;

	/**
	 * Guards doStart so the emulator is launched once; cleared in onDestroy.
	 */
	boolean mHasStartEmulator;
	
	/**
	 * Fallback images are two guide pages on first start, otherwise the single loading page;
	 * mStartupType is reset to match.
	 */
	private void addDefaultImages(boolean isFirstStart) {
		if (isFirstStart) {
			mStartupType = TYPE_GUIDE;
			for (int resId : DEFAULT_GUIDE) {
				mDeterminedBitmap.add(BitmapFactory.decodeResource(getResources(), resId));
			}
		} else {
			mStartupType = TYPE_LOADING;
			mDeterminedBitmap.add(BitmapFactory.decodeResource(getResources(), R.drawable.loading_page));
		}
	}
	
	/**
	 * Requires free bytes on the emulator's SD path to be at least 10 MB plus needSize; e.g.
	 * needSize 0 with 4096-byte blocks needs 2560 free blocks (10485760 bytes).
	 */
	private boolean checkStorageRom(int needSize) {
		File sdcardDir = new File(EmuPath.getInstance().getSDPath());
		StatFs sf = new StatFs(sdcardDir.getAbsolutePath());
		long blockSize = sf.getBlockSize();
		long availableBlocks = sf.getAvailableBlocks();
		long availblesize = availableBlocks * blockSize;
		long miniSize = 10 * 1024 * 1024 + needSize;// 小于10MB则提示
		return miniSize <= availblesize;
	}

	/**
	 * Recycles each live bitmap, then empties the list, so the pager count drops to zero.
	 */
	private void clearBitmaps() {
		// 回收系统闪屏图片占用的内存
		for (Bitmap b : mDeterminedBitmap) {
			if (b != null && !b.isRecycled())
				b.recycle();
		}
		mDeterminedBitmap.clear();
	}
	
	/**
	 * Runs only while the flag is unset; the flag is committed after the broadcast, so later
	 * launches skip it.
	 */
	private void createShortcut() {
		boolean existShortcut = mPreferences.getBoolean(TAG_SHORTCUT_CREATE, false);
		if (!existShortcut) {
			// 设置创建快捷方式的action
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 需要现实的应用的名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			// 不允许重复创建
			shortcut.putExtra("duplicate", false);
			// 点击快捷方式的操作
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			shortcutIntent.setClass(this, MoposnsLogoActivity.class);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

			// 设置快捷方式图标
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.notify_pic_sns);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			sendBroadcast(shortcut);

			mPreferences.edit().putBoolean(TAG_SHORTCUT_CREATE, true).commit();
			Toast.makeText(this, "已创建快捷方式，以后你可以方便的在桌面找到我啦~", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Posts a success event after delay ms from a timer thread; the timer cancels itself after
	 * firing. onEventMainThread then recomputes the remaining time, which is now zero or less, and
	 * calls doStart.
	 */
	private void delayPost(long delay) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {
				timer.cancel();
				StartupResult result = new StartupResult(StartupResult.SUCCESS);
				print("#成功延迟启动");
				getEventBus().post(result);
			}
		}, delay);
	}
	
	/**
	 * A non-empty saved guide list selects TYPE_GUIDE, otherwise TYPE_LOADING. Loading uses the
	 * saved loading image if it decodes, else the defaults. Guide mode decodes every path, and if
	 * all succeed the files and their preference entry are deleted, so custom guide images show
	 * only once.
	 */
	private void determineImages() {
		SharedPreferences.Editor editor = mPreferences.edit();
		boolean isFirstStart = mPreferences.getBoolean(FIRST_START, true);
		String imagePath = mPreferences.getString(GUIDE_IMAGES, null);
		mStartupType = (imagePath!=null && imagePath.trim().length()!=0)?TYPE_GUIDE:TYPE_LOADING;
		
		switch (mStartupType) {
		case TYPE_LOADING:
			imagePath = mPreferences.getString(LOADING_IMAGE, null);
			if (imagePath!=null && imagePath.trim().length()!=0) {
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				if (bitmap != null) {
					mDeterminedBitmap.add(bitmap);
				} else {
					addDefaultImages(isFirstStart);
				}
			} else {
				addDefaultImages(isFirstStart);
			}
			break;
		case TYPE_GUIDE:
			if (imagePath != null && imagePath.trim().length()!=0) {
				String[] paths = imagePath.split("&");
				for (String path : paths) {
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					if (bitmap == null) {
						// Drops the partly decoded set so pages are either all custom or all
						// defaults.
						clearBitmaps();
						addDefaultImages(isFirstStart);
						return;
					}
					mDeterminedBitmap.add(bitmap);
				}
				for (String path : paths) {
					File f = new File(path);
					if (f.exists()) {
						f.delete();
					}
				}
				editor.remove(GUIDE_IMAGES);
				editor.commit();
			} else {
				addDefaultImages(isFirstStart);
			}
			break;
		}
	}
	
	/**
	 * The first logo creation after MoposnsApplication.onCreate clears the flag; any later
	 * creation in the same process finds it false and kills the process.
	 */
	private void doPreCheck() {
		MoposnsApplication app = (MoposnsApplication)getApplicationContext();
		if (!app.isPreChecked()) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		} else {
			app.setPreChecked(false);
		}
	}
	
	/**
	 * Shows a low-storage message and finishes after MIN_STAY_TIME from a timer thread.
	 */
	private void exitSystem() {
		Toast.makeText(this, "手机磁盘空间不足,请清理您的存储空间,程序将在3秒后退出!!!", Toast.LENGTH_LONG).show();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				finish();
			}
		}, MIN_STAY_TIME);
	}
	static void print(Object o) {
		System.out.println(o);
	}
	/**
	 * Cleanup for onDestroy: marks first start done so defaults switch to the loading page, frees
	 * bitmaps, and detaches from the activity manager and path listener.
	 */
	private void quit() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(FIRST_START, false);
		editor.commit();
		clearBitmaps();
		Emulator.getInstance().getMoposnsActivityManage().removeActivity(this);
		EmuPath.getInstance().removeOnPathChangeListener(this);
	}
	
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter(FINISH_ACTION);
		registerReceiver(mQuitReceiver, intentFilter);
	}
	
	/**
	 * Copies the gwyaz.so asset to gwyaz.mrp under the current path and ensures system/ exists. If
	 * system/userinfo2.sys is missing, it is taken from the last used path, or failing that the
	 * default path, when one of them has it as a file.
	 */
	private void resInit() {
		EmuPath path = EmuPath.getInstance();
		FileUtils.copyFromAssets(MoposnsLogoActivity.this, "gwyaz.so", path.getFullFilePath("gwyaz.mrp"));

		File systemFile = path.getFullFilePath("system");
		FileUtils.ensureDirectory(systemFile);
		File userinfoFile = new File(systemFile, "userinfo2.sys");
		if (!userinfoFile.exists()) {// 如果系统文件system下没有用户信息数据
			File lastPathUserInfo = new File(path.getLastFullPath() + "system", "userinfo2.sys");// 从上一次的存储路径下获取
			if (!lastPathUserInfo.isFile()) {
				lastPathUserInfo = new File(path.getDefFullPath() + "system", "userinfo2.sys");// 从默认的存储路径下获取
			}
			if (lastPathUserInfo.isFile()) {// 如果上次保存对应的路径下能找到用户信息数据，则拷贝到系统文件夹下
				FileUtils.copyFile(userinfoFile, lastPathUserInfo);
			}
		}
	}
	
	/**
	 * Starts PushQueryService only when it is not already listed among running services.
	 */
	private void startFakePushService() {
		Intent intent = new Intent(this, PushQueryService.class);
		if (!isServiceRunning(PushQueryService.class)) {
			startService(intent);
		}
	}
	
	private boolean validStr(String s) {
		if (s==null || s.trim().length()==0) {
			return false;
		}
		return true;
	}

	public void doFinish(String acction) {
		finish();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; it only acts on FINISH_ACTION.
	 */
	BroadcastReceiver mQuitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (FINISH_ACTION.equals(intent.getAction())) {
				print("#收到关闭请求广播");
				doFinish(intent.getAction());
			}
		}
	};
	/**
	 * Registers this screen with the activity manager under the logo action name, then launches
	 * gwyaz.mrp. Repeated calls from events, timer posts or taps do nothing.
	 */
	void doStart() {
		if (!mHasStartEmulator) {
			Emulator.getInstance().getMoposnsActivityManage().addActivityAndNameToManager("com.mellario.moposns.LogoActivity", this);
			Emulator.startMrp(this, "gwyaz.mrp", new MrpFile(AppUtils.getAppName()));
			Log.i("Emulator", "启动模拟器");
			mHasStartEmulator = true;
		}
	}

	EventBus getEventBus() {
		return EventBus.getDefault();
	}

	public boolean isProgressShowing() {
		return mProgressView.getVisibility()==View.VISIBLE;
	}

	/**
	 * Compares the class name against every running service the system reports.
	 */
	public boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Back is ignored, so the screen only leaves through finish().
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so a rejected instance kills the process before any UI is
		// built.
		doPreCheck();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo_layout);
		mPreferences = getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
		createShortcut();
		determineImages();
		startFakePushService();
		
		mProgressView = (ViewGroup) findViewById(R.id.progress);
		mViewPager = (MViewPager) findViewById(R.id.startup_pager);
		mViewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
		// The indicator and overscroll launch are wired only when there is more than one page.
		if (mDeterminedBitmap.size() > 1) {
			mIndicator = (PageIndicator) findViewById(R.id.indicator);
			mIndicator.setViewPager(mViewPager);
			mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					// When a swipe settles while the pager is overscrolled, it launches if startup
					// is done. Otherwise it shows progress, so the StartupResult handler launches
					// later.
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						if (mViewPager.overscrolling) {
							if (MoposnsApplication.isStarted()) {
								doStart();
							} else {
								setProgressState(true);
							}
						}
					}
				}
			});
		}
		
		EmuPath.getInstance().addOnPathChangeListener(this);
		resInit();
		registerReceiver();
		// Storage is checked with no extra space needed. On failure the screen exits without
		// subscribing, so it never launches.
		boolean enoughStorage = checkStorageRom(0);
		if (!enoughStorage) {
			exitSystem();
		} else {
			// Reference time for the MIN_STAY_TIME wait.
			mStartTime = System.currentTimeMillis();
			// Startup's own event may already have been posted before this screen subscribed, so a
			// success is reposted after MIN_STAY_TIME.
			if (MoposnsApplication.isStarted()) {
				delayPost(MIN_STAY_TIME);
			}
			
			getEventBus().register(this);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		quit();
		System.out.println("#LogoActivity于OnDestroy中释放图片资源");
		getEventBus().unregister(this);
		unregisterReceiver(mQuitReceiver);
		// Hiding progress makes isProgressShowing false for any late event.
		mProgressView.setVisibility(View.GONE);
		mHasStartEmulator = false;
	}

	/**
	 * On failure it shows an error and exits. On success, a loading screen, or any screen showing
	 * progress, waits out MIN_STAY_TIME: an event 1200 ms after onCreate gives delay 1800, a
	 * reposted event, then delay ≤ 0 and doStart. Guide screens without progress wait for the
	 * user.
	 */
	public void onEventMainThread(StartupResult event) {
		if (event.succeeded == StartupResult.FAILURE) {
			Log.e(TAG, "插件初始化失败");
			Toast.makeText(getApplicationContext(), "程序初始化失败", Toast.LENGTH_LONG).show();
			finish();
			System.exit(0);
		} else {
			print("#初始化完成:" + mStartupType + " " + isProgressShowing());
			if (mStartupType == TYPE_LOADING || isProgressShowing()) {
				long delay = MIN_STAY_TIME - (System.currentTimeMillis() - mStartTime);
				if (delay > 0) {
					print("#发送延迟启动命令:" + delay);
					delayPost(delay);
				} else {
					doStart();
				}
			}
		}
	}

	@Override
	public void onPathChanged(String oldPath, String newPath) {
		resInit();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void setProgressState(boolean show) {
		mProgressView.setVisibility(show?View.VISIBLE:View.GONE);
	}

	/**
	 * Supplies one GuideFragment per bitmap, passing the bitmap and its index.
	 */
	class GuidePagerAdapter extends FragmentPagerAdapter {

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mDeterminedBitmap.size();
		}

		@Override
		public Fragment getItem(int position) {
			GuideFragment fragment = new GuideFragment();
			fragment.bitmap = mDeterminedBitmap.get(position);
			fragment.position = position;
			return fragment;
		}
	}
	/**
	 * Page that shows one bitmap as its background; only the last guide page is clickable, and a
	 * click launches or shows progress just like an overscroll.
	 */
	public static class GuideFragment extends Fragment implements View.OnClickListener {

		private Bitmap bitmap;
		private int position;

		private MoposnsLogoActivity getLogoActivity() {
			return (MoposnsLogoActivity) getActivity();
		}

		@Override
		public void onClick(View v) {
			if (MoposnsApplication.isStarted()) {
				getLogoActivity().doStart();
			} else {
				getLogoActivity().setProgressState(true);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup ct, Bundle savedInstanceState) {
			print("onCreateView");
			View view = new View(getActivity());
			if (bitmap != null) {
				view.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}

			// Cleared first so every page except the last guide page ignores taps.
			view.setOnClickListener(null);
			if (getLogoActivity().mStartupType == TYPE_GUIDE && position == getLogoActivity().mDeterminedBitmap.size() - 1) {
				view.setOnClickListener(this);
			}
			return view;
		}
	}
}
