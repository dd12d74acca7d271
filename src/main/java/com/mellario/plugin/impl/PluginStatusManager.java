/*
 * Tracks a status for each plugin id and version pair, and remembers the last version registered
 * for each id. The init methods seed entries as NOTSTARTED and record that version. The
 * one-argument getter uses the recorded version, and setPluginStatus changes only the status of a
 * pair, never the recorded version. Statuses live in a concurrent map keyed by "id-version", while
 * versions live in a plain HashMap.
 */
package com.mellario.plugin.impl;

import android.util.Log;

import com.mellario.plugin.api.IPluginStatusManager;
import com.mellario.plugin.api.bean.ApiPluginDescription;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;
import com.mellario.plugin.api.util.PluginStatus;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PluginStatusManager implements IPluginStatusManager {
    private final static String TAG = PluginStatusManager.class.getName();
    
    /**
     * Keys come from getIdVersionString, so each version of a plugin has its own status entry.
     */
    private final ConcurrentMap<String, PluginStatus> pluginStatusMap = new ConcurrentHashMap<String, PluginStatus>();
    
    /**
     * Holds only the most recent version passed to init for each id, which is what the
     * one-argument getter uses.
     */
    private final HashMap<String, Integer> pluginVersionMap = new HashMap<String, Integer>();
    
    /**
     * Builds the status map key, for example "abc" and 3 give "abc-3"; a null id becomes "null"
     * through String.valueOf.
     */
    private String getIdVersionString(String pluginId, Integer version) {
        return new StringBuilder(String.valueOf(pluginId)).append("-").append(version).toString();
    }

    
    @Override
    public PluginStatus getPluginStatus(String pluginId) {
        // With no recorded version, or a recorded version of 0, the plugin counts as undefined
        // instead of being looked up.
        Integer version = pluginVersionMap.get(pluginId);
        if (version == null || version == 0) {
            return PluginStatus.NOTDEFINED;
        }
        return getPluginStatus(pluginId, version);
    }
    
    @Override
    public PluginStatus getPluginStatus(String pluginId, Integer version) {
        if (pluginId == null 
                || version == null || version < 0) {
            throw new IllegalArgumentException("参数pluginid或者version不正确");
        }
        
        // Asking for a version below the recorded one is rejected, for example recorded 2 and
        // requested 1 throws, while requested 3 passes.
        Integer ver = pluginVersionMap.get(pluginId);
        if (ver != null && version < ver) {
            throw new IllegalArgumentException(String.format("插件%s欲获取的版本%s小于当前版本%s，请检查!"
                    , pluginId, version, ver));
        }
        
        PluginStatus status = PluginStatus.NULL;

        // Falls back to NULL when the pair was never initialised or set, for example requesting
        // "abc" version 3 after only version 2 was registered.
        status = pluginStatusMap.get(getIdVersionString(pluginId, version)) != null ? pluginStatusMap.get(getIdVersionString(pluginId, version)) : status;

        return status;
    }
    
    
    /**
     * 根据单个插件进行初始化
     * @param pluginDescription
     */
    public void init(PluginDescription pluginDescription) {
        if (pluginDescription == null) {
            Log.w(TAG, "无法初始化状态插件为空");
            return;
        }
        Log.i(TAG, String.format("初始化插件状态 %s", pluginDescription.getPluginId()));
        // Re-initialising an id with a new version adds a new key and leaves the old version's
        // status entry in place.
        pluginStatusMap.put(getIdVersionString(pluginDescription.getPluginId(), pluginDescription.getVersion()), PluginStatus.NOTSTARTED);
        pluginVersionMap.put(pluginDescription.getPluginId(), pluginDescription.getVersion());
    }
    
    public void init(PluginSetDescription pluginSetDescription) {
        Log.w(TAG, "正在初始化插件状态信息表");
        if (pluginSetDescription == null) {
            Log.w(TAG, "插件集为空");
            return;
        }
        // API plugins are registered before ordinary plugins, so if an id appears in both, the
        // ordinary plugin's version ends up recorded.
        if ((pluginSetDescription.getApiPlugins() != null) && (pluginSetDescription.getApiPlugins().length > 0)) {
            for (ApiPluginDescription plugin : pluginSetDescription.getApiPlugins()) {
                pluginStatusMap.put(getIdVersionString(plugin.getPluginId(), plugin.getVersion()), PluginStatus.NOTSTARTED);
                pluginVersionMap.put(plugin.getPluginId(), plugin.getVersion());
            }
        }
        if ((pluginSetDescription.getPlugins() != null) && (pluginSetDescription.getPlugins().length > 0)) {
            for (PluginDescription plugin : pluginSetDescription.getPlugins()) {
                pluginStatusMap.put(getIdVersionString(plugin.getPluginId(), plugin.getVersion()), PluginStatus.NOTSTARTED);
                pluginVersionMap.put(plugin.getPluginId(), plugin.getVersion());
            }
        }
    }

    
    /**
     * Version 0 is accepted here, but a pair set this way is only reachable through the
     * two-argument getter, since the recorded version is not updated.
     */
    public void setPluginStatus(String pluginId, Integer version, PluginStatus status) {
    	if (pluginId == null || version == null || version < 0 || status == null) {
    		throw new IllegalArgumentException("参数pluginid或version或status不正确");
    	}
		Log.d(TAG, String.format("设置插件%s-%s对应的status为%s", pluginId, version, status));
        pluginStatusMap.put(getIdVersionString(pluginId, version), status);
    }
}
