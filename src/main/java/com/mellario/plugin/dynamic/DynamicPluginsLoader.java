/*
 * Reacts to a finished plugin download by initializing, at runtime, the plugins in its current
 * list. The list must be set with setDynamicPluginList before the download callback fires. The
 * batch is checked and registered through DynamicPluginInitMgr, then started through
 * PluginInitializer in two passes. Finally it is announced to whatever PluginUpdateStatusNotify
 * feature is registered.
 */
package com.mellario.plugin.dynamic;

import android.util.Log;

import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.bean.ApiPluginDescription;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.util.PluginUpdateStatusNotify;
import com.mellario.plugin.impl.PluginDownloadListener;
import com.mellario.plugin.impl.PluginInitializer;
import com.mellario.plugin.impl.PluginStatusManager;

import java.util.ArrayList;
import java.util.List;

public class DynamicPluginsLoader implements PluginDownloadListener {

    private static final String TAG = DynamicPluginsLoader.class.getName();

    private final DynamicPluginInitMgr dynPluginDepMgr;

    private PluginInitializer pluginInitializer;

    private final IFeatureRegistry featureRegistry;
    private final PluginStatusManager pluginStatusMgr;

    /**
     * Starts empty. A callback before any list is set therefore checks an empty batch, which is
     * accepted, initializes nothing and still sends the started notification with an empty list.
     */
    private List<PluginDescription> dynamicPluginList = new ArrayList<PluginDescription>();

    public DynamicPluginsLoader(final DynamicPluginInitMgr dynPluginDepMgr,
            final PluginInitializer pluginInitializer, final IFeatureRegistry featureRegistry,
            final PluginStatusManager pluginStatusMgr) {
        this.dynPluginDepMgr = dynPluginDepMgr;
        this.pluginInitializer = pluginInitializer;
        this.featureRegistry = featureRegistry;
        this.pluginStatusMgr = pluginStatusMgr;
    }

    private void notifyPluginStatus() {
        // The notifier is optional: if no feature is registered for this type, the loader only
        // logs.
        final PluginUpdateStatusNotify ps = this.featureRegistry
                .queryFeature(PluginUpdateStatusNotify.class);
        if (ps != null) {
            Log.i(TAG, "通知插件动态加载完毕。" + this.dynamicPluginList);
            ps.onPluginStarted(this.dynamicPluginList);
        } else {
            Log.i(TAG, "没有对应的插件通知实现，忽略！");
        }
    };

    @Override
    public void onDownloadSucceed() {
        Log.i(TAG, "监听到插件下载成功......");
        // This is false for a null list or for any plugin whose ID or feature already exists, and
        // then the whole batch is skipped.
        if (this.dynPluginDepMgr.initDynamicPlugin(this.dynamicPluginList)) {

            // 先注册apiPlugin
            for (final PluginDescription description : this.dynamicPluginList) {
                this.pluginStatusMgr.init(description);
                // Every plugin gets its status entry in this first pass, while only API plugins
                // are initialized here, ahead of the rest.
                if (description instanceof ApiPluginDescription) {
                    this.pluginInitializer.initPlugin(description);
                }
            }

            // 初始化插件
            for (final PluginDescription description : this.dynamicPluginList) {
                this.pluginInitializer.initPlugin(description);
            }

            notifyPluginStatus();
        } else {
            Log.i(TAG, "不能动态加载本次更新的插件. 更新的插件不是全新的插件，而是旧有的版本升级");
        }
    }

    public void setDynamicPluginList(final List<PluginDescription> dynamicPluginList) {
        this.dynamicPluginList = dynamicPluginList;
    }

}
