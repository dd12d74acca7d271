/*
 * Maps fragment names to factories and asks the matching factory for its fragment on each lookup.
 */
package com.mellario.plugin.impl;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mellario.plugin.api.IFragmentInstancePool;

import java.util.HashMap;
import java.util.Map;

public class FragmentInstancePoolImpl implements IFragmentInstancePool {
    public final Map<String, IFragmentFactory> factoryMap = new HashMap<String, IFragmentFactory>();

    @Override
    public void addFragmentFactory(final String fragmentName, final IFragmentFactory factory) {
        if (TextUtils.isEmpty(fragmentName)) {
            throw new IllegalArgumentException("fragmentName为空");
        }
        if (factory == null) {
            throw new IllegalArgumentException("FragmentFactory为空");
        }
        // Adding under a name that is already present replaces the earlier factory.
        factoryMap.put(fragmentName, factory);
    }

    @Override
    public Fragment getFragment(final String fragmentName) {
        // An unknown name yields null. Whether an existing fragment is reused is left to the
        // factory's getOrCreateFragment.
        return factoryMap.get(fragmentName) != null ? factoryMap.get(fragmentName)
                .getOrCreateFragment() : null;
    }
}
