/*
 * Acts as a process-wide singleton that starts a payment flow and forwards side calls into a
 * separately loaded payment plugin through reflection. startActivityAndPay checks that
 * PayApplication was initialized, that a plugin prefix exists and that init supplied a callback
 * Handler. It then records the order string and a screenshot of the caller's window and launches
 * SkyPayActivity, and those values stay available through getmOrderInfo and getScreenShot. The
 * payStatus field blocks a second payment while one is running. cancelPay, startUp,
 * getThirdPayVersion and the prefetch methods each load the plugin, look up a class by suffix and
 * invoke a named method, swallowing any reflection failure.
 */
package com.mellario.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.mellario.pay.ChannelInfo;
import com.mellario.pay.Logger;
import com.mellario.pay.MerchantSigner;
import com.mellario.pay.NetworkState;
import com.mellario.pay.PluginLoader;
import com.mellario.pay.StateException;
import com.mellario.pay.app.PayApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class SkyPayServer {

    private static Logger logger = Logger.getLogger("[SkyPayServer]");
    /**
     * Set by startActivityAndPay before any of its checks run, and read back through
     * getActivity_cp.
     */
    private Activity activity;
    private Class<?> backgroundClass;
    /**
     * Set by init or setmCallbackHandler; startActivityAndPay refuses to start while it is null.
     */
    private Handler callbackHandler;
    private String orderInfo;
    private Class<?> phoneInfoClass;
    private Object prefetchInstance;
    private Class<?> prefetchClass;
    /**
     * Holds one of the PAY_STATUS_* values; any value other than PAY_STATUS_IDLE makes
     * startActivityAndPay return PAY_RETURN_PAYING_ERROR.
     */
    private int payStatus;
    /**
     * Copy of the caller's window taken just before SkyPayActivity starts; null if the capture
     * threw.
     */
    private Bitmap screenShot;

    /** 发送给应用的消息码 */
    public static final int MSG_WHAT_TO_APP = 1000;

    /** 主动向外发送的消息 */
    public static final int MSG_CODE_PAY_RESULT = 100;
    public static final int MSG_CODE_ERROR = 101;

    /** 支付返回值定义 */
    public static final int PAY_RETURN_FAILED = -1;
    public static final int PAY_RETURN_SUCCESS = 0;
    public static final int PAY_RETURN_PAYING_ERROR = 1;
    public static final int PAY_RETURN_UNINIT_ERROR = 2;

    /** 回调消息数据的key */
    public static final String PARAM_NAME_MSG_CODE = "msg_code";
    public static final String PARAM_NAME_ERROR_CODE = "error_code";

    public static final String PARAM_NAME_PAY_PRICE = "pay_price";
    public static final String PARAM_NAME_PAY_STATUS = "pay_status";

    public static final String PARAM_NAME_3RDPAY_STATUS = "3rdpay_status";

    /** SkyPayServer类操作错误类型：错误码 */
    public static final int ERROR_CODE_SKYPAY_SERVER_NO_NETWORK = 200;
    /**
     * The codes after NO_NETWORK are offsets from it, so IS_PAYING is 201, DOWNLOAD_FAILED 202,
     * NO_MEMORY 203, NETWORK_TIMEOUT 204, EXCEPTION 205 and REFLECT_FAILED 210.
     */
    public static final int ERROR_CODE_SKYPAY_SERVER_IS_PAYING = ERROR_CODE_SKYPAY_SERVER_NO_NETWORK
            + 1;
    public static final int ERROR_CODE_SKYPAY_SERVER_DOWNLOAD_FAILED = ERROR_CODE_SKYPAY_SERVER_NO_NETWORK
            + 2;
    public static final int ERROR_CODE_SKYPAY_SERVER_NO_MEMORY = ERROR_CODE_SKYPAY_SERVER_NO_NETWORK
            + 3;
    public static final int ERROR_CODE_SKYPAY_SERVER_NETWORK_TIMEOUT = ERROR_CODE_SKYPAY_SERVER_NO_NETWORK
            + 4;
    public static final int ERROR_CODE_SKYPAY_SERVER_EXCEPTION = ERROR_CODE_SKYPAY_SERVER_NO_NETWORK
            + 5;
    public static final int ERROR_CODE_SKYPAY_SERVER_ERROR_REFLECT_FAILED = ERROR_CODE_SKYPAY_SERVER_NO_NETWORK
            + 10;

    /** 远程服务的错误码定义 */
    public static final int ERROR_CODE_REMOTE_SERVICE_ORDER_INFO_LEGAL = 301;
    public static final int ERROR_CODE_REMOTE_SERVICE_NO_NETWORK = 302;
    public static final int ERROR_CODE_REMOTE_SERVICE_NO_SIM = 303;
    public static final int ERROR_CODE_REMOTE_SERVICE_NO_MEMORY = 304;
    public static final int ERROR_CODE_REMOTE_SERVICE_IS_PAYING = 305;
    public static final int ERROR_CODE_REMOTE_SERVICE_EXCEPTION = 300;

    /** 支付服务类CtrlService的错误码定义 */
    public static final int ERROR_CODE_CTRL_SERVICE_CHANNEL_INFO_ERROR = 403;
    public static final int ERROR_CODE_CTRL_SERVICE_NETWORK_TIMEOUT = 402;
    public static final int ERROR_CODE_CTRL_SERVICE_ORDER_INFO_LACK_PARAM = 401;

    /** 支付SDK的当前支付状态定义 */
    public static final int PAY_STATUS_IDLE = 0;
    public static final int PAY_STATUS_IS_PAYING = 1;
    public static final int PAY_STATUS_NETWORK_NOT_AVAIL = 2;
    public static final int PAY_STATUS_DOWNLOAD_APK_ERROR = 3;
    public static final int PAY_STATUS_ERROR = 4;

    /** 短信通道短信解析状态定义： */
    public static final int PAY_STATUS_SMS_CANCEL = 0;
    public static final int PAY_STATUS_SMS_CONFRIM_FINISH = 100;
    public static final int PAY_STATUS_SMS_SEND_FAILED = 101;
    public static final int PAY_STATUS_SMS_SEND_FINISH = 102;
    public static final int PAY_STATUS_SMS_SYN_FAILED = 103;
    public static final int PAY_STATUS_SMS_SYN_FINISH = 104;

    /** 细分的第三方支付结果返回： */
    public static final int THIRD_PAY_STATUS_DO_NOTHING = 200;
    public static final int THIRD_PAY_STATUS_SUBMIT_SUCCESS = 201;
    public static final int THIRD_PAY_STATUS_SUBMIT_FAILED = 202;
    public static final int THIRD_PAY_STATUS_PAY_SUCCESS = 203;
    public static final int THIRD_PAY_STATUS_PAY_FAILED = 204;

    /** sdk版本定义： */
    public static final int ANDROID_PAY_SDK_VERSION = 8002;

    /**
     * Created lazily by getInstance and set back to null by uninit, so the next getInstance after
     * uninit builds a fresh object with idle state.
     */
    private static SkyPayServer instance = null;

    /**
     * Renders the decor view into its drawing cache and copies it; any exception, including a null
     * cache making getWidth throw, yields null instead of blocking the payment start.
     */
    private static Bitmap captureScreen(Activity activity) {
        Bitmap bitmap = null;
        Bitmap cropBitmap = null;
        try {
            View view = activity.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bitmap = view.getDrawingCache();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Copying the full width and height makes a bitmap independent of the cache, which is
            // destroyed on the next line.
            cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            view.destroyDrawingCache();
        } catch (Exception e) {
        }
        return cropBitmap;
    }

    /**
     * Synchronized on the class so two threads racing on the first call still share one object.
     */
    public static synchronized SkyPayServer getInstance() {
        if (instance == null) {
            instance = new SkyPayServer();
        }
        return instance;
    }

    private SkyPayServer() {
        payStatus = PAY_STATUS_IDLE;
        screenShot = null;
        backgroundClass = null;
        phoneInfoClass = null;
        prefetchClass = null;
        prefetchInstance = null;
        activity = null;
    }

    public Activity getActivity_cp() {
        return activity;
    }

    /**
     * Reports a cancelled order by calling the static upLoadCanclePayInfo(Context, String) on the
     * plugin's DoInBackground with the application context. It does nothing when NetworkState
     * reports type 1 or throws StateException, and plugin failures are swallowed, so the caller
     * gets no sign of success.
     */
    public synchronized void cancelPay(Activity activity, String orderId) {
        try {
            if (NetworkState.getNetworkType(activity.getApplicationContext()) == 1) {
                return;
            }
        } catch (StateException e2) {
            return;
        }
        PluginLoader.loadPayPlugin(activity.getApplicationContext(),
                ChannelInfo.resolveStoredPluginDir(activity.getApplicationContext()), false);
        try {
            // If loading throws, backgroundClass keeps whatever an earlier call loaded, so the
            // invoke below can still run against that earlier class.
            backgroundClass = PluginLoader.loadPayClass(".common.util.DoInBackground");
        } catch (Exception e) {
        }
        if (backgroundClass != null) {
            try {
                Method method = backgroundClass.getMethod("upLoadCanclePayInfo", new Class[] {
                        Context.class, String.class
                });
                // The Class object is passed as receiver, which invoke ignores for a static
                // method; a non-static target would throw and be swallowed.
                method.invoke(backgroundClass, new Object[] {
                        activity.getApplicationContext(), orderId
                });
            } catch (Exception e) {
            }
        }
    }

    public Bitmap getScreenShot() {
        return this.screenShot;
    }

    /**
     * Thin pass-through to MerchantSigner.sign; its first argument sits where getOrderString
     * passes the merchant password.
     */
    public String getSignature(String key, Object... seq) {
        return MerchantSigner.sign(key, seq);
    }

    public String getSignOrderString(SkyPaySignerInfo signerInfo) {
        return signerInfo.getOrderString();
    }

    /**
     * Reads the static field ANDROID_PAY_3rd_VERSION from the plugin's PhoneInfo class. Returns
     * the default "3001" when the network check gives type 1 or throws, the class does not load,
     * no static field with that name exists, or reading it throws.
     */
    public String getThirdPayVersion(Context context) {
        String THIRD_PAY_VERSION = "3001";
        try {
            if (NetworkState.getNetworkType(context) == 1) {
                return THIRD_PAY_VERSION;
            }
        } catch (StateException e2) {
            return THIRD_PAY_VERSION;
        }
        PluginLoader.loadPayPlugin(context.getApplicationContext(),
                ChannelInfo.resolveStoredPluginDir(context.getApplicationContext()), false);
        try {
            phoneInfoClass = PluginLoader.loadPayClass(".common.model.PhoneInfo");
        } catch (Exception e) {
        }
        if (phoneInfoClass != null) {
            try {
                Field[] fields = phoneInfoClass.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    Modifier.toString(fields[i].getModifiers());
                    fields[i].getType();
                    if (fields[i].getName().equals("ANDROID_PAY_3rd_VERSION")
                            && Modifier.isStatic(fields[i].getModifiers())) {
                        // get(null) works only on static fields, which is why the static test
                        // comes first; a null field value makes toString throw, and the catch
                        // returns the default.
                        return fields[i].get(null).toString();
                    }
                }
            } catch (Exception e) {
                return THIRD_PAY_VERSION;
            }
        } else {
            return THIRD_PAY_VERSION;
        }
        return THIRD_PAY_VERSION;
    }

    public Handler getmCallbackHandler() {
        return this.callbackHandler;
    }

    public String getmOrderInfo() {
        return this.orderInfo;
    }

    public int getmPayStatus() {
        return this.payStatus;
    }

    /**
     * Must run before startActivityAndPay; a null handler returns PAY_RETURN_FAILED and leaves any
     * earlier handler in place.
     */
    public int init(Handler callbackHandler) {
        int ret = PAY_RETURN_SUCCESS;
        if (callbackHandler == null) {
            ret = PAY_RETURN_FAILED;
            return ret;
        }
        this.callbackHandler = callbackHandler;
        return ret;
    }

    /**
     * Returns the String from the no-argument SkyPayPrefetchPriceGet on a newly created
     * SkyPayPrefetchPrice, or null on network type 1, StateException or any reflection error. Each
     * call replaces prefetchInstance, so the Get call never runs on the object prefetchPriceInit
     * used.
     */
    public synchronized String prefetchPriceGet(Activity activity) {
        String price = null;
        try {
            if (NetworkState.getNetworkType(activity.getApplicationContext()) == 1) {
                return price;
            }
        } catch (StateException e2) {
            return price;
        }
        PluginLoader.loadPayPlugin(activity.getApplicationContext(),
                ChannelInfo.resolveStoredPluginDir(activity.getApplicationContext()), false);
        try {
            prefetchClass = PluginLoader
                    .loadPayClass(".services.SkyPayPrefetchPrice");
            // If newInstance throws, prefetchClass is already updated while prefetchInstance keeps
            // its older value or null; invoking on a null receiver throws and is swallowed,
            // leaving price null.
            prefetchInstance = prefetchClass.newInstance();
        } catch (Exception ex) {
        }
        if (prefetchClass != null) {
            try {
                Method method = prefetchClass
                        .getMethod("SkyPayPrefetchPriceGet");
                price = (String) method.invoke(prefetchInstance);
            } catch (Exception ex) {
            }
        } else {
            price = null;
        }
        return price;
    }

    /**
     * Returns PAY_RETURN_SUCCESS only when the class loads, instantiates and
     * SkyPayPrefetchPriceInit(Activity, String) runs without throwing; every other path returns
     * PAY_RETURN_FAILED.
     */
    public synchronized int prefetchPriceInit(Activity activity, String payPriceSms) {
        int res = PAY_RETURN_FAILED;
        try {
            if (NetworkState.getNetworkType(activity.getApplicationContext()) == 1) {
                return res;
            }
        } catch (StateException e2) {
            return res;
        }
        PluginLoader.loadPayPlugin(activity.getApplicationContext(),
                ChannelInfo.resolveStoredPluginDir(activity.getApplicationContext()), false);
        try {
            prefetchClass = PluginLoader
                    .loadPayClass(".services.SkyPayPrefetchPrice");
            prefetchInstance = prefetchClass.newInstance();
            if (prefetchClass != null) {
                Method method = prefetchClass.getMethod("SkyPayPrefetchPriceInit", new Class[] {
                        Activity.class, String.class
                });
                method.invoke(prefetchInstance, new Object[] {
                        activity, payPriceSms
                });
            }
        } catch (Exception e) {
            return res;
        }
        res = PAY_RETURN_SUCCESS;
        return res;
    }

    public void setmCallbackHandler(Handler mCallbackHandler) {
        this.callbackHandler = mCallbackHandler;
    }

    public void setmOrderInfo(String mOrderInfo) {
        this.orderInfo = mOrderInfo;
    }

    public void setmPayStatus(int mPayStatus) {
        this.payStatus = mPayStatus;
    }

    /**
     * Checks run in order: missing PayApplication setup or plugin prefix only shows a Toast and
     * returns PAY_RETURN_FAILED, a missing handler gives PAY_RETURN_UNINIT_ERROR, a null order
     * gives PAY_RETURN_FAILED, and a busy status gives PAY_RETURN_PAYING_ERROR.
     */
    public synchronized int startActivityAndPay(Activity activity, String orderInfo) {
        int res = PAY_RETURN_FAILED;
        this.activity = activity;
        if (!PayApplication.initialized) {
            Toast.makeText(this.activity, "尚未加载so，请配置PayApplication!", Toast.LENGTH_LONG).show();
        } else {
            PluginLoader.initPayPrefix(activity.getApplicationContext());
            if (PluginLoader.getPayPrefix() == null) {
                Toast.makeText(this.activity,
                        "未打包支付插件，请将插件apk放到assets目录下!",
                        Toast.LENGTH_LONG).show();
            } else if (this.callbackHandler == null) {
                res = PAY_RETURN_UNINIT_ERROR;
            } else if (activity != null && orderInfo != null) {
                if (this.payStatus != PAY_STATUS_IDLE) {
                    res = PAY_RETURN_PAYING_ERROR;
                } else {
                    // Status is set before the launch so a later call is refused; nothing here
                    // resets it, so setmPayStatus(PAY_STATUS_IDLE) or uninit must run before
                    // another payment can start.
                    this.payStatus = PAY_STATUS_IS_PAYING;
                    this.orderInfo = orderInfo;
                    // Captured before startActivity so the image shows the caller's screen, not
                    // the payment activity.
                    this.screenShot = captureScreen(activity);
                    this.activity.startActivity(new Intent(this.activity, SkyPayActivity.class));
                    res = PAY_RETURN_SUCCESS;
                }
            }
        }
        return res;
    }

    /**
     * Same pattern as cancelPay, but invokes the static startUp(Activity, String) on
     * DoInBackground with the activity itself and the order string; every failure is silent.
     */
    public synchronized void startUp(Activity activity, String orderInfo) {
        try {
            if (NetworkState.getNetworkType(activity.getApplicationContext()) == 1) {
                return;
            }
        } catch (StateException e2) {
            return;
        }
        PluginLoader.loadPayPlugin(activity.getApplicationContext(),
                ChannelInfo.resolveStoredPluginDir(activity.getApplicationContext()), false);
        try {
            backgroundClass = PluginLoader.loadPayClass(".common.util.DoInBackground");
        } catch (Exception e) {
        }
        if (backgroundClass != null) {
            try {
                Method method = backgroundClass.getMethod("startUp", new Class[] {
                        Activity.class, String.class
                });
                method.invoke(backgroundClass, new Object[] {
                        activity, orderInfo
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets pay status, order and handler and drops the static singleton, so getInstance then
     * returns a new object and init must be called again. The prefetch fields, screenshot and
     * activity are left as they were.
     */
    public void uninit() {
        payStatus = PAY_STATUS_IDLE;
        orderInfo = null;
        instance = null;
        callbackHandler = null;
        backgroundClass = null;
        phoneInfoClass = null;
    }

}
