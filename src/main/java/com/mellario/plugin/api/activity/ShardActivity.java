/*
 * Hosts one plugin fragment per activity. onCreate reads the fragment name from the "_fragment_"
 * intent extra, or from PluginConfig.defaultFragment when the extra is empty. If the fragment pool
 * is not yet registered, it waits for the plugin container. It then installs the owning plugin's
 * class loader and resources and puts the fragment in the content view. The resource, asset, theme
 * and class loader getters return the plugin's objects once setOverrideResources has run, and the
 * host's objects otherwise. Touch, back, menu and result callbacks reach the fragment first when
 * it implements the matching listener.
 */
package com.mellario.plugin.api.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;

import com.mellario.plugin.api.IBackPressedListener;
import com.mellario.plugin.api.IDispatchTouchEventListener;
import com.mellario.plugin.api.IFragmentInstancePool;
import com.mellario.plugin.api.IOnActivityResult;
import com.mellario.plugin.api.IOnTouchEventListener;
import com.mellario.plugin.api.IOptionsMenuListener;
import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginResource;
import com.mellario.plugin.api.PluginConfig;
import com.mellario.plugin.api.PluginStateNotifySupport;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.fragment.FGUtil;
import com.mellario.plugin.api.theme.IDynamicTheme;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginUtil;

/**
 * 与fragment的映射关系为1:1
 */
public class ShardActivity extends FragmentActivity {

    private static final String TAG = ShardActivity.class.getSimpleName();

    /*
     * resources相关覆盖
     */
    private IPluginResource           overrideResource;
    private Resources                 resources;
    private AssetManager              assetManager;
    private Resources.Theme           theme;

    // 插件对应的类加载器
    private IPluginClassLoader        classLoader;

    private Fragment                  fragment;

    /**
     * Finishes this activity and every activity on ActivityStack, then kills the process, so no
     * stacked screens survive the exit.
     */
    private void exitApplication() {
        ShardActivity.this.finish();
        ActivityStack.getActivityStack().finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * 将当前Activity压入栈
     */
    private void setCurrentActivity() {
        ActivityStack.getActivityStack().push(this);
    }

    /**
     * Applies the no-title light style to whatever getTheme returns, which after
     * setOverrideResources is the plugin-side theme copy. A fragment implementing IDynamicTheme
     * can then adjust it. onCreate calls this before super.onCreate so the theme is set when the
     * window is built.
     */
    private void setDynamicTheme() {
        getTheme().applyStyle(android.R.style.Theme_Light_NoTitleBar, true);
        if (fragment instanceof IDynamicTheme) {
            ((IDynamicTheme) fragment).setTheme(this);
        }
    }

    /**
     * Looks up the owning plugin and installs its loader and resources only if the container is
     * ready. A missing plugin description or resource throws rather than running on host
     * resources. Returns false when the wait fails.
     */
    private boolean setRuntimeClassLoader(String fragmentName) {
        boolean flag = false;
        if (this.waitAndLaunchFragment()) {
            PluginDescription desc = PluginUtil.getPluginByFeatureName(fragmentName);
            if (desc == null) {
                throw new RuntimeException(String.format("ShardActivity里setRuntimeClassLoader获取不到feature:%s对应的插件信息",
                    fragmentName));
            }
            this.classLoader = IPluginClassLoader.HOLDER.getImpl(desc.getPluginId());
            IPluginResource pluginResource = IPluginResource.HOLDER.getImpl(desc.getPluginId());
            if (null == pluginResource) {
                throw new RuntimeException("Fragment[" + this.getClass().getCanonicalName() + "]找不到对应的pluginResource");
            }
            this.setOverrideResources(pluginResource);

            Log.d(TAG, "Fragment[" + fragmentName + "] 对应的PluginResource为" + pluginResource);

            flag = true;
        }
        return flag;
    }

    /**
     * Blocks the thread running onCreate until all plugins report started. When the container is
     * neither booted nor booting, it polls every 500 ms up to waitStartRetryTime times. While it
     * is booting, it polls every 100 ms up to waitBootingRetryNum times, so a limit of 30 waits
     * about 3 s. The counters are static and never reset here, so retries spent by one activity
     * are not available to later ones. When a limit is hit, the whole process exits and false is
     * returned.
     */
    private boolean waitAndLaunchFragment() {
        boolean flag = false;
        // 插件容器已全部启动则直接返回
        if (FeatureRegistryHolder.getFeatureRegisry() != null) {
            PluginStateNotifySupport notifySupport = FeatureRegistryHolder.getFeatureRegisry().queryFeature(
                PluginStateNotifySupport.class);

            if (notifySupport != null && notifySupport.isAllPluginsStarted()) {
                flag = true;
                return flag;
            }
        }

        Log.i(TAG, "当前插件启动状态为:" + PluginUtil.PluginsBooted + ". 正在启动状态为" + PluginUtil.PluginsBooting);
        while (true) {
            // Set on every pass, so exceptionBoot is true after any wait, whether or not it
            // succeeds.
            PluginUtil.exceptionBoot = true;
            // Both boot flags are re-read on each pass; if they never change, only the retry
            // counters end the loop.
            if (!PluginUtil.PluginsBooted && !PluginUtil.PluginsBooting) {
                if (PluginConfig.waitStartTryTime < PluginConfig.waitStartRetryTime) {
                    PluginConfig.waitStartTryTime = PluginConfig.waitStartTryTime + 1;
                    SystemClock.sleep(500);
                } else {
                    // 退出程序
                    super.onCreate(null);
                    exitApplication();
                    break;
                }
            } else {
                // 在容器启动中，等待容器的启动
                if (PluginConfig.waitBootingTryNum < PluginConfig.waitBootingRetryNum) {
                    if (FeatureRegistryHolder.getFeatureRegisry() != null) {
                        PluginStateNotifySupport notifySupport = FeatureRegistryHolder.getFeatureRegisry().queryFeature(
                            PluginStateNotifySupport.class);
                        if (notifySupport != null && notifySupport.isAllPluginsStarted()) {
                            flag = true;
                            Log.i(TAG, "插件容器启动成功");
                            break;
                        }
                    }
                    Log.i(TAG, "插件容器没有启动，继续等待");
                    PluginConfig.waitBootingTryNum = PluginConfig.waitBootingTryNum + 1;
                    SystemClock.sleep(100);
                } else {
                    // 退出程序
                    super.onCreate(null);
                    exitApplication();
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * A true result from the fragment consumes the event, and the normal dispatch to views is
     * skipped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (fragment instanceof IDispatchTouchEventListener) {
            if (((IDispatchTouchEventListener) fragment).dispatchTouchEvent(ev)) {
                return true;
            }
        }
        // 如果Fragment中不消耗则用ShardActivity的
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Keeps ActivityStack in step with finished activities, so a later finishAll does not touch
     * this instance.
     */
    @Override
    public void finish() {
        ActivityStack.getActivityStack().remove(this);
        super.finish();
    }

    @Override
    public AssetManager getAssets() {
        return assetManager == null ? super.getAssets() : assetManager;
    }

    /**
     * getSelf supplies the plugin's ClassLoader, so classes resolved through the activity come
     * from the plugin.
     */
    @Override
    public ClassLoader getClassLoader() {
        return classLoader == null ? super.getClassLoader() : classLoader.getSelf();
    }

    public Fragment getFragment() {
        return fragment;
    }

    public IPluginResource getOverrideResources() {
        return overrideResource;
    }

    /**
     * After setOverrideResources, views the fragment inflates resolve IDs against the plugin
     * package. Before that call, or after a null override, the host's resources are used.
     */
    @Override
    public Resources getResources() {
        return resources == null ? super.getResources() : resources;
    }

    @Override
    public Resources.Theme getTheme() {
        return theme == null ? super.getTheme() : theme;
    }

    /**
     * The fragment sees the result first, and FragmentActivity still handles it afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fragment instanceof IOnActivityResult) {
            ((IOnActivityResult) fragment).onActivityResult(requestCode, resultCode, data);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the fragment handles back, default handling is skipped entirely, so the fragment must
     * finish the activity itself.
     */
    @Override
    public void onBackPressed() {
        if (fragment instanceof IBackPressedListener) {
            ((IBackPressedListener) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        // 读取配置的Fragment
        String fragmentName = intent.getStringExtra("_fragment_");
        if (TextUtils.isEmpty(fragmentName)) {
            Log.e(TAG, "FragmentName为空,使用默认的Fragment");
            fragmentName = PluginConfig.defaultFragment;
            if (fragmentName == null || "".equals(fragmentName)) {
                super.onCreate(null);
                exitApplication();
                return;
            }
        }
        Log.i(TAG, "FragmentName为" + fragmentName);

        // The wait runs only if the registry or the pool is missing. When both exist, isInit stays
        // true without checking plugin start state.
        boolean isInit = true;
        if ((FeatureRegistryHolder.getFeatureRegisry() == null)
            || (FeatureRegistryHolder.getFeatureRegisry().queryFeature(IFragmentInstancePool.class) == null)) {
            isInit = waitAndLaunchFragment();
        }

        if (isInit) {
            IFragmentInstancePool fragmentPool = FeatureRegistryHolder.getFeatureRegisry().queryFeature(
                IFragmentInstancePool.class);
            if (fragmentPool == null) {
                Log.i(TAG, "fragmentPool仍然为空，退出");
                super.onCreate(null);
                exitApplication();
            } else {
                // 设置ShardActivity.classLoader
                this.setRuntimeClassLoader(fragmentName);
                fragment = fragmentPool.getFragment(fragmentName);
                // - 在super.onCreate调用前,设置主题
                setDynamicTheme();
                setCurrentActivity();

                // With rebuild disabled, the saved state never reaches the framework. A recreated
                // activity merges the bundle into its intent, relaunches through FGUtil and
                // finishes, so the fragment starts fresh.
                if (PluginConfig.activityRebuild) {
                    super.onCreate(savedInstanceState);
                } else {
                    super.onCreate(null);
                    if (savedInstanceState != null) {
                        Log.i(TAG, "系统试图重建Acitivity.Fragment为" + fragment);
                        intent.putExtras(savedInstanceState);
                        FGUtil.launchActivity(this, intent, fragmentName);
                        this.finish();
                        return;
                    }

                }

                FragmentManager manager = this.getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                // The fragment's view fills the window content. commit only schedules the
                // transaction, so the view exists after onCreate returns.
                ft.replace(android.R.id.content, fragment);
                ft.commit();
            }
        } else {
            Log.i(TAG, "退出当前的Activity。Fragment=" + fragmentName);
            this.finish();
        }
    }

    /**
     * The fragment's return value decides whether the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fragment instanceof IOptionsMenuListener) {
            return ((IOptionsMenuListener) fragment).onCreateOptionsMenu(menu);
        } else {
            return super.onCreateOptionsMenu(menu);
        }

    }

    @Override
    public void onDestroy() {
        // ActivityStack.finish runs after the framework teardown, in addition to the removal done
        // in finish().
        super.onDestroy();
        ActivityStack.getActivityStack().finish(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (fragment instanceof IOnTouchEventListener) {
            if (((IOnTouchEventListener) fragment).onTouchEvent(event)) {
                return true;
            }
        }
        // 如果Fragment中不消耗则用ShardActivity的
        return super.onTouchEvent(event);
    }

    /**
     * Passing null clears all four overrides, so the getters fall back to the host. Otherwise a
     * new theme is created from the plugin resources and copied from getTheme(). Because the theme
     * field still holds its old value at that point, the first call copies the host theme and
     * later calls copy the previous override.
     */
    public void setOverrideResources(IPluginResource newOverrideResources) {
        this.overrideResource = newOverrideResources;
        if (newOverrideResources == null) {
            resources = null;
            assetManager = null;
            theme = null;
        } else {

            resources = newOverrideResources.getResources();
            assetManager = newOverrideResources.getAssets();
            Resources.Theme tempTheme = newOverrideResources.getResources().newTheme();
            tempTheme.setTo(this.getTheme());
            theme = tempTheme;
        }
    }

    /**
     * Names the hosted fragment class so log output shows which page this instance holds.
     */
    @Override
    public String toString() {
        if (fragment != null) {
            return "ShardActivity [ fragment=" + fragment.getClass().getName() + "]";
        } else {
            return super.toString();
        }
    }
}
