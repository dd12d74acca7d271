/*
 * Keeps feature objects in a map keyed by string ID. The Class overloads use the canonical name as
 * the ID, so a feature registered by class can also be found by that name string. The constructor
 * registers the registry itself under IFeatureRegistry.
 */
package com.mellario.plugin.impl;

import android.util.Log;

import com.mellario.plugin.api.IFeatureRegistry;

import java.util.HashMap;

public class FeatureRegistryImpl implements IFeatureRegistry {
    private static final String TAG = "FeatureRegistryImpl";

    private final HashMap<String, Object> featureMap = new HashMap<String, Object>();

    public FeatureRegistryImpl() {
        registerFeature(IFeatureRegistry.class.getCanonicalName(), this);
    }

    @Override
    public void destory() {
        // Removes every entry, including the registry's own, so querying IFeatureRegistry
        // afterwards returns null.
        this.featureMap.clear();
    }

    @Override
    public <F> F queryFeature(final Class<?> type) {
        return queryFeature(type.getCanonicalName());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <F> F queryFeature(final String id) {
        return (F) this.featureMap.get(id);
    }

    @Override
    public void registerFeature(final Class<?> type, final Object featureObj) {
        registerFeature(type.getCanonicalName(), featureObj);
    }

    @Override
    public void registerFeature(final String id, final Object featureObj) {
        // A second registration under the same ID throws, but an ID whose stored value is null can
        // be registered again.
        if (this.featureMap.get(id) != null) {
            Log.e(TAG, "重复的feature名称，请检查");
            throw new RuntimeException("重复的feature名称,请检查");
        }
        this.featureMap.put(id, featureObj);
    }
}
