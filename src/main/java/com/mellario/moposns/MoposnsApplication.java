/*
 * Sets up the app-wide services at launch and reports whether startup succeeded. onCreate sets
 * flags and app info, and returns early when running in the push process. Otherwise it calls the
 * base onCreate, attaches and starts an EmuApplication by reflection, initialises payments and
 * installs a crash handler. buildCommonFeatures builds one HTTP client and protocol stack and
 * passes them to the domain, data-point and activity-manager objects before publishing all of them
 * as CommonFeature entries. Startup state is kept in a static flag and mirrored as a StartupResult
 * on the default EventBus, which the logo screen subscribes to.
 */
package com.mellario.moposns;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralnorio.app.EmuApplication;
import com.ralnorio.core.Emulator;
import com.ralnorio.core.EmulatorNativeAdapterImpl;
import com.mellario.android.httpclient.AsyncHttpClient;
import com.mellario.android.httpclient.IHttpClient;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.android.httpclient.ext.ProtocolStackImpl;
import com.mellario.moposns.activitymanager.MoposnsActivityManager;
import com.mellario.moposns.activitymanager.OnCreateCallback;
import com.mellario.moposns.api.IDataPointSupport;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.api.IEmulator;
import com.mellario.moposns.api.IEmulatorNativeAdapter;
import com.mellario.moposns.api.IGetReceiverAction;
import com.mellario.moposns.api.IGlobalShareData;
import com.mellario.moposns.api.IHttpUtil;
import com.mellario.moposns.api.IPioSupport;
import com.mellario.moposns.api.bean.AppInfo;
import com.mellario.moposns.api.bean.PhoneInfo;
import com.mellario.moposns.api.util.AppUtils;
import com.mellario.moposns.biz.DomainConfigBiz;
import com.mellario.moposns.common.CommonInitializer;
import com.mellario.moposns.common.DeviceInfoCipher;
import com.mellario.moposns.common.UrlConfig;
import com.mellario.moposns.datapoint.DataPointManager2;
import com.mellario.moposns.pio.PioSupportAdapter;
import com.mellario.moposns.receives.CodeReisterReceiver;
import com.mellario.moposns.receives.DeviceReceiver;
import com.mellario.moposns.receives.ReceiverActionImpl;
import com.mellario.moposns.cache.GlobalShareDataImpl;
import com.mellario.mopowydt.R;
import com.mellario.pay.app.PayApplication;
import com.mellario.plugin.api.CommonFeature;
import com.mellario.plugin.api.activity.ActivityStack;
import com.mellario.plugin.api.util.Constants;
import com.mellario.plugin.impl.PluginApplication;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jocean.syncfsm.container.FlowContainer;

public class MoposnsApplication extends PluginApplication {
	/**
	 * The default bus instance, which is also the bus MoposnsLogoActivity gets from
	 * EventBus.getDefault(), so events posted here reach it.
	 */
	private static final EventBus EVENT_BUS = EventBus.getDefault();
    private static final String LOG_TAG = MoposnsApplication.class.getSimpleName();
    /**
     * Atomic because isStarted is read from UI and timer code while startup hooks write it.
     */
    private static AtomicBoolean STARTED = new AtomicBoolean(false);

    private MoposnsActionReciver actionReceiver;
    private DataPointManager2 dataPointManager;
    private DomainConfigBiz domainConfigBiz;
    private boolean preChecked;
    private EmuApplication emuApplication;
    private IGetReceiverAction receiverAction;
	private final PayApplication payApplication = new PayApplication();

    public MoposnsApplication() {
    	// Each new instance resets the flag and posts a not-started result.
    	postStartState(false);
	}

    /**
     * The flag is set before posting, so a subscriber that calls isStarted() while handling the
     * event sees the same value the event carries.
     */
    protected static void postStartState(boolean started) {
        STARTED.set(started);
        EVENT_BUS.post(new StartupResult(started));
    }

    public static boolean isStarted() {
        return STARTED.get();
    }

    private void fetchDomain() {
        Log.d(LOG_TAG, "get domain");
        domainConfigBiz.getDomain();
    }

    /**
     * Matches the running-process entry by pid and reports whether its name ends in ":skyPush";
     * returns false if no entry has this pid.
     */
    private boolean isPushProcess() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : am.getRunningAppProcesses()) {
            if (runningAppProcessInfo.pid != pid) {
                continue;
            }
            System.out.println("#PID:" + pid + " " + runningAppProcessInfo.processName);
            if (runningAppProcessInfo.processName != null
                    && runningAppProcessInfo.processName.endsWith(":skyPush")) {
            	return true;
            }
        }
        return false;
    }

    /**
     * Set true in onCreate and consumed once by MoposnsLogoActivity.doPreCheck, which resets it to
     * false and kills the process if it is already false.
     */
    public void setPreChecked(boolean preChecked) {
        this.preChecked = preChecked;
    }

    public boolean isPreChecked() {
        return preChecked;
    }
    
    /**
     * Event posted on every start-state change; succeeded is compared against SUCCESS or FAILURE.
     */
    public static class StartupResult {
    	public boolean succeeded;
    	
    	public StartupResult(boolean succeeded) {
    		this.succeeded = succeeded;
    	}
    	
    	public static boolean SUCCESS = true;
    	public static boolean FAILURE = false;
    }
    
	@Override
	protected void copyPluginsFromAssets(boolean override) {
		PluginExtractor.unpackPlugins(this, override);
	}

	@Override
	protected CommonFeature[] buildCommonFeatures() {
		// Remains null only when wiring throws, and in that case the process exits before the
		// return.
		CommonFeature[] features = null;
		try {
			Log.i(LOG_TAG, "onCreate");
			// 先加密imsi,再加密imei
			final DeviceInfoCipher ciphers = new DeviceInfoCipher();
			// The cipher is initialised before PhoneInfo loads, then the IMSI and IMEI fields are
			// overwritten with the cipher's output, so later readers of PhoneInfo get the
			// transformed values.
			ciphers.init(this);
			PhoneInfo.init(this);
			PhoneInfo.imsi = ciphers.encrypt(PhoneInfo.imsi);
			PhoneInfo.imei = ciphers.encryptImei(PhoneInfo.imei);
			
			CommonInitializer.init();
			actionReceiver = new MoposnsActionReciver();
			actionReceiver.init(this);
			AsyncHttpClient httpClient = new AsyncHttpClient();
			ProtocolStackImpl protocolStack = new ProtocolStackImpl();
			// This single client, with a queue limit of 5, backs the protocol stack, and both are
			// published below as IHttpClient and IProtocolStack.
			httpClient.setMaxQueue(5);
			protocolStack.setHttpClient(httpClient);
			protocolStack.setUrlGenerator(new UrlConfig());
			domainConfigBiz = new DomainConfigBiz(protocolStack);
			// The domain request goes out before DataPointManager2 is built, and DataPointManager2
			// takes domainConfigBiz as a dependency.
			fetchDomain();
			dataPointManager = new DataPointManager2(protocolStack, domainConfigBiz, this);
			GlobalShareDataImpl globalShareData = new GlobalShareDataImpl(this);
			MoposnsActivityManager moposnsActivityManage = MoposnsActivityManager.getInstance();
			moposnsActivityManage.init(this, BitmapFactory.decodeResource(getResources(),
			    R.drawable.notify_pic_sns), dataPointManager, globalShareData);
			// Callback registered with the activity manager: if the Emulator singleton has lost
			// its activity or view, every stacked activity is finished and the process is killed.
			moposnsActivityManage.setOnCreateCallback(new OnCreateCallback() {

				@Override
				public void callback() {
					if (Emulator.getInstance().emulatorActivity == null || Emulator.getInstance().emulatorView == null) {
						Log.e(LOG_TAG, "模拟器被回收，退出程序");
						ActivityStack.getActivityStack().finishAll();
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				}
				
			});
			
			NetworkStateMonitor networkStateMonitor = new NetworkStateMonitor();
			networkStateMonitor.refreshNetworkState(this);
			receiverAction = new ReceiverActionImpl();
			CodeReisterReceiver.register(this, receiverAction);
			DeviceReceiver.setReceiverAction(receiverAction);
			
			// The emulator gets the same manager instance that is published as a feature, so both
			// routes reach one object.
			Emulator.getInstance().setActivityManage(moposnsActivityManage);
			// Each entry pairs an interface class with the instance that serves it; this array is
			// the hook's result.
			features = new CommonFeature[] {
					new CommonFeature(MoposnsActivityManager.class, moposnsActivityManage),
					new CommonFeature(FlowContainer.class, new FlowContainer("moposns")),
					new CommonFeature(IEmulator.class, Emulator.getInstance()),
					new CommonFeature(IPioSupport.class, new PioSupportAdapter()),
					new CommonFeature(IEmulatorNativeAdapter.class, EmulatorNativeAdapterImpl.getInstance()),
					new CommonFeature(IGlobalShareData.class, globalShareData),
					new CommonFeature(IHttpClient.class, httpClient),
					new CommonFeature(IProtocolStack.class, protocolStack),
					new CommonFeature(EventBus.class, EVENT_BUS),
					new CommonFeature(IDomainConfigSupport.class, domainConfigBiz),
					new CommonFeature(IDataPointSupport.class, dataPointManager),
					new CommonFeature(IHttpUtil.class, networkStateMonitor),
					new CommonFeature(IGetReceiverAction.class, receiverAction)
			};
		} catch (Exception e) {
			// Any exception during wiring ends the process instead of returning a partial feature
			// set.
			System.exit(0);
		}
		return features;
	}

	@Override
	public void notifyAllStarted() {
		Log.e(LOG_TAG, "notifyAllStarted");
	    // Posting true lets the logo screen go on to launch the emulator.
	    postStartState(true);
	}

    @Override
    protected void notifyStartFailed() {
    	Log.e(LOG_TAG, "notifyStartFailed");
    	postStartState(false);
        // The failure event is posted before exiting so that subscribers can react if they get the
        // chance.
        System.exit(0);
    }

    @Override
    public void onCreate() {
        // Build flags are fixed before any other startup work runs.
        Constants.DEBUG = false;
        Constants.VERIFY_SIGNATURE = true;
        AppUtils.setAppType(AppUtils.AppType.冒泡网游);
        Log.i(LOG_TAG, "onCreate,PARAM:" + Constants.DEBUG);
        // Arms the one-time check that the logo screen performs.
        setPreChecked(true);
        AppInfo.init(this);
        // In the push process only the steps above run; plugin, emulator and payment setup are
        // skipped.
        if (isPushProcess()) {
            return;
        }
        super.onCreate();
        try {
            // Application.attach is not public, so it is invoked reflectively to give the
            // separately built EmuApplication this app's base context before its onCreate runs.
            Method attachBaseContext = Application.class.getDeclaredMethod("attach", Context.class);
            attachBaseContext.setAccessible(true);
            emuApplication = new EmuApplication();
            attachBaseContext.invoke(emuApplication, this.getBaseContext());
            Log.i(LOG_TAG, "onCreate6666");
            emuApplication.onCreate();
        } catch (Exception e) {
            System.exit(0);
        }
        
        try {
        	// A payment setup failure is only logged and does not stop startup.
        	payApplication.applicationOnCreat(getApplicationContext());
		} catch (Exception e) {
			Log.e(LOG_TAG, "支付模块初始化失败", e);
		}
        // Installed last, as the default handler for uncaught exceptions on all threads.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
    }
}
