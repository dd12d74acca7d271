/*
 * Loads plugin APKs through dex class loaders and calls their entry methods by reflection.
 * refreshPlugin reads a version number from the plugin path and reloads the shared app-UI loader
 * in PluginLoader when that number is higher. startPluginUi then loads a class through that
 * loader, instantiates it, and calls a five-argument method whose int result 0 means success.
 * invokePlugin caches one PluginLoadInfo per APK path, so repeated calls reuse the loader, class
 * and instance. pluginClass and pluginObject hold the last UI plugin so destroyPlugin can call its
 * onDestroy, and clearPlugins drops both along with the cache.
 */
package com.mellario.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import dalvik.system.DexClassLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ApkPluginManager {
	private static Logger log = Logger.forTag("[SkyPayApkList]");
	/**
	 * Class and instance of the last UI plugin set by startPluginUi; destroyPlugin acts only when
	 * both are non-null.
	 */
	private Class<?> pluginClass = null;
	private Object pluginObject = null;
	/**
	 * Cache keyed by APK path, created lazily on the first invokePlugin and set back to null by
	 * clearPlugins.
	 */
	private Map<String, PluginLoadInfo> loadedPlugins = null;
	 /** 支付客户端的包名*/
    public static String appUiPackage = "com.mellario.appui";
    /** 支付客户端的端类名 */
    public static String pluginServerClass = ".sdk.SkyPayPluginServer";
    /** 支付客户端的服务方法 */
    public static String startMethodName = "startAppUI";

    public static int statusCode300 = 300;
    public static int statusCode510 = 510;
    public static int statusCode200 = 200;
    public static int statusCode210 = 210;
    public static int statusCode211 = 211;
    
    /**
     * apkPath is not used; the path comes from NetworkState.getPluginPath instead. Every exception
     * is swallowed. For example, if the path does not contain the app-UI prefix, indexOf returns
     * -1 and substring throws, so the loader stays as it was.
     */
    public static void refreshPlugin(Context context, String apkPath) {
        try {
            String apk = NetworkState.getPluginPath(context);

            if (apk != null) {
                boolean loadNew = false;
                // Keeps the text from the app-UI prefix onward, then strips everything up to the
                // last underscore, the letters apk, any v or V, and every dot. A name ending in
                // _v1.2.3.apk becomes v1.2.3.apk, then v1.2.3., then 1.2.3., and finally 123.
                String ver = apk.substring(apk.indexOf(PluginLoader.getAppUiPrefix()))
                    .replaceAll(".*_", "").replaceAll("apk", "")
                    .replaceAll("v|V", "").replaceAll("\\.", "");
                if (ver != null) {
                    int apkVer = PayUtils.parseIntSafe(ver);
                    if (apkVer > PluginLoader.getAppUiVersion()) {
                        loadNew = true;
                    }
                }
                // loadNew forces a rebuild only when the file's number beats the loaded version;
                // otherwise loadAppUiPlugin builds a loader only if none exists yet.
                PluginLoader.loadAppUiPlugin(context, apk, loadNew);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears only the shared app-UI loader; pluginClass, pluginObject and the cache are kept, and
     * the next startPluginUi loads again through refreshPlugin.
     */
    public void releaseLoader() {
        PluginLoader.setAppUiLoader(null);
    }

    /**
     * [Action 启动客户端插件UI]
     *
     * @param activity 调用方Activity
     * @param actionArray 插件路径、类名、方法名和参数
     * @param modeChangeListener 充值方式改变监听器
     * @param cancelListener 取消按钮监听器
     * @return true 调用成功；false 则失败
     */
    public boolean startPluginUi(Activity activity, Context context,
        Handler handler, String[] actionArray, View.OnClickListener modeChangeListener,
        View.OnClickListener cancelListener) {
        boolean success = false;

        // An array with fewer than four entries fails without touching any state.
        if (actionArray == null || actionArray.length < 4) {
            return success;
        }

        String apkPath = actionArray[0];
        String className = actionArray[1];
        String methodName = actionArray[2];
        String parameter = actionArray[3];

        try {
            // The shared loader is created only when absent, so an existing loader is reused as it
            // stands.
            if (PluginLoader.getAppUiLoader() == null) {
                refreshPlugin(context, apkPath);
            }
            
            if (PluginLoader.getAppUiLoader() != null) {
                // loadAppUiClass prepends the app-UI prefix, ".v" and the version. With prefix p
                // and version 123, className .sdk.Server resolves to p.v123.sdk.Server, so
                // className must begin with a dot.
                pluginClass = PluginLoader.loadAppUiClass(className);

                if (pluginClass != null) {
                    // newInstance needs an accessible no-argument constructor; the new object
                    // replaces pluginObject even if the method call below then fails.
                    pluginObject = pluginClass.newInstance();
                    if (pluginObject != null) {
                        // The target must declare exactly these five parameter types and return an
                        // Integer; a missing method or a non-Integer result lands in the catch and
                        // leaves success false.
                        int ret = ((Integer) (pluginClass.getMethod(methodName,
                                new Class[] {
                                    Activity.class, Handler.class,
                                    String.class, View.OnClickListener.class,
                                    View.OnClickListener.class
                                }).invoke(pluginObject,
                                    new Object[] {
                                        activity, handler, parameter,
                                        modeChangeListener, cancelListener
                                    }))).intValue();
                        // Only a return value of 0 counts as success.
                        success = (ret == 0);
                    }
                }
            }
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Works like startPluginUi but uses a loader per APK path and a three-argument method whose
     * return value is discarded, so success means only that the call returned without an
     * exception. pluginClass and pluginObject are not touched here, so destroyPlugin does not
     * reach these plugins.
     */
    public boolean invokePlugin(Activity activity, Context context,
        Handler handler, String[] actionArray, boolean forcePayPlugin) {
        boolean success = false;

        if (actionArray == null || actionArray.length < 4) {
            return success;
        }

        String apkPath = actionArray[0];
        String className = actionArray[1];
        String methodName = actionArray[2];
        String parameter = actionArray[3];

        PluginLoadInfo pluginInfo = null;

        if (loadedPlugins != null) {
            pluginInfo = loadedPlugins.get(apkPath);
            // forcePayPlugin discards the cached entry so a fresh loader is built; the new entry
            // then replaces the old one under the same key.
            if (forcePayPlugin) {
            	pluginInfo = null;
            }
        } else {
            loadedPlugins = new HashMap<String, PluginLoadInfo>();
        }

        if (pluginInfo == null) {
            // createLoader returns null on failure, in which case nothing is cached and false is
            // returned.
            DexClassLoader dcl = PluginLoader.createLoader(context, apkPath);

            if (dcl != null) {
                pluginInfo = new PluginLoadInfo(this);
                pluginInfo.setLoader(dcl);
                pluginInfo.setClassName(className);
            }
        }

        if (pluginInfo != null) {
            Class<?> clazz = null;
            Object instance = null;

            try {
                DexClassLoader dcl = pluginInfo.getLoader();

                // A cached class and instance are reused only for the same class name; any other
                // name is loaded through the cached loader and replaces them.
                if (pluginInfo.getClassName().equals(className)) {
                    clazz = pluginInfo.getPluginClass();
                    instance = pluginInfo.getPluginObject();
                }

                if (clazz == null || instance == null) {
                    clazz = dcl.loadClass(className);

                    if (clazz != null) {
                        instance = clazz.newInstance();
                    }
                }

                if (clazz != null && instance != null) {
                    ((Integer) (clazz.getMethod(methodName,
                            new Class[] {
                                Activity.class, Handler.class, String.class
                            }).invoke(instance,
                            new Object[] { activity, handler, parameter })))
                        .intValue();

                    success = true;
                }
            } catch (Exception e) {
            }

            // Stored even after an exception. If newInstance failed, the class is cached with a
            // null instance, and the next call sees instance == null and loads again.
            pluginInfo.setPluginClass(clazz);
            pluginInfo.setPluginObject(instance);
            loadedPlugins.put(apkPath, pluginInfo);
        }

        return success;
    }

    /**
     * Calls a public no-argument onDestroy on the last UI plugin if it has one; failures are
     * ignored, and the references stay until clearPlugins.
     */
    public void destroyPlugin() {
        if (pluginClass != null && pluginObject != null) {
            try {
                pluginClass.getMethod("onDestroy").invoke(pluginObject);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops the UI plugin references and the whole cache; the next invokePlugin starts with a new
     * empty map.
     */
    public void clearPlugins() {
    	
        pluginClass = null;
        pluginObject = null;

        if (loadedPlugins != null) {
            Set<String> apkIds = loadedPlugins.keySet();
            Iterator<String> it = apkIds.iterator();

            while (it.hasNext()) {
                String apkId = it.next();
                PluginLoadInfo pluginInfo = loadedPlugins
                    .get(apkId);
                
                if (pluginInfo != null){
                }
            }

        }
        loadedPlugins = null;
	}
}
