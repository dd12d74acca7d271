/*
 * The device's part of starting the app under Robolectric: the app as the host installs it, signed
 * with the build's key (Robolectric gives an app no signature), so that its plugin container checks
 * the stand-in plugins as on a device. Everything else is MoposnsApplication's own.
 */
package com.mellario.host;

import com.mellario.appstore.relqueue.QueuesHolder;
import com.mellario.moposns.MoposnsApplication;
import com.mellario.moposns.PluginExtractor;
import com.mellario.moposns.activitymanager.MoposnsActivityManager;
import com.mellario.moposns.api.bean.AppInfo;
import com.mellario.moposns.api.bean.DomainConfigInfo;
import com.mellario.moposns.biz.DomainConfigBiz;
import com.mellario.moposns.common.UrlConfig;
import com.mellario.pay.PluginLoader;
import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.IPluginResource;
import com.mellario.plugin.api.activity.ActivityStack;
import com.mellario.plugin.api.fragment.FGUtil;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginUtil;
import com.mellario.plugin.impl.PluginFacadeLoader;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

public class HostApplication extends MoposnsApplication {
    @Override
    protected void setConfiguration() {
        freshProcess();
        // this JVM keeps an earlier start's native libraries of the pay SDK mapped: the SDK writes them
        // anew (the stand-ins' size is not the one it expects) instead of over the mapped files
        new File(getFilesDir(), "liblocal.so").delete();
        new File(getFilesDir(), "libmylib.so").delete();
        HostSignature.install(this);
        super.setConfiguration();
    }

    /** Robolectric keeps statics between apps of one run: each start begins as a new process. */
    public static void freshProcess() {
        PluginUtil.PluginsBooted = false;
        PluginUtil.PluginsBooting = false;
        FeatureRegistryHolder.destory();
        ActivityStack.getActivityStack().finishAll();
        IPluginClassLoader.HOLDER.getImplMap().clear();
        IPluginResource.HOLDER.getImplMap().clear();
        PluginFacadeLoader.interfacePlugin = null;
        UrlConfig.urlOverrides.clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(PluginFacadeLoader.class, "PLUGINFACADEMAP").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(QueuesHolder.class, "queueMap").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FGUtil.class, "fgLaunchTimeMap").clear();
        ReflectionHelpers.<List<?>>getStaticField(PluginExtractor.class, "pluginList").clear();
        ReflectionHelpers.setStaticField(PluginExtractor.class, "prefs", null);
        ReflectionHelpers.setStaticField(MoposnsActivityManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DomainConfigBiz.class, "domainConfigInfo", new DomainConfigInfo());
        ReflectionHelpers.setStaticField(AppInfo.class, "context", null);
        PluginLoader.reset();
    }
}
