/*
 * Decides whether a batch of plugin descriptions may be initialized at runtime and, if so, hands
 * each one to the dependency manager. A batch is accepted only when none of its plugin IDs is
 * already known and none of its capability features is already registered. If either check fails,
 * the whole batch is rejected before any plugin is initialized.
 */
package com.mellario.plugin.dynamic;

import android.util.Log;

import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.impl.PluginDependentManager;

import java.util.List;

public class DynamicPluginInitMgr {
    private static final String TAG = DynamicPluginInitMgr.class.getName();

    private final PluginDependentManager pluginDepMgr;

    public DynamicPluginInitMgr(final PluginDependentManager pluginDepMgr) {
        this.pluginDepMgr = pluginDepMgr;
    }

    public boolean initDynamicPlugin(final List<PluginDescription> plugins) {
        boolean result = true;

        Log.i(TAG, "准备动态初始化插件");
        if (plugins == null) {
            Log.e(TAG, "initDynamicPlugin 失败，参数为空");
            return false;
        }

        // 已存在的插件不能动态初始化
        for (final PluginDescription description : plugins) {
            // One already-known ID rejects the batch, so the later entries need not be checked.
            if (this.pluginDepMgr.getPluginById(description.getPluginId()) != null) {
                result = false;
                break;
            }
        }
        Log.i(TAG, "是否允许动态初始的结果为" + result);

        if (result) {
            for (final PluginDescription description : plugins) {
                // 判断是否存在冲突的已注册的 Feature
                if (description.getCapability() != null && description.getCapability().length > 0) {
                    for (final String feature : description.getCapability()) {
                        // Returns at the first clash, before the init loop below, so nothing from
                        // the batch has been initialized. An empty list passes both checks and
                        // returns true with nothing done.
                        if (this.pluginDepMgr.isFeatureExsit(feature)) {
                            Log.i(TAG,
                                    String.format("该插件%s对应的feature %s 已经存在，初始化失败",
                                            description.getPluginId(), feature));
                            return false;
                        }
                    }
                }
            }

            // 1.初始化插件容器中的feature
            for (final PluginDescription description : plugins) {
                this.pluginDepMgr.initPlugin(description);
            }
        }
        return result;
    }

}
