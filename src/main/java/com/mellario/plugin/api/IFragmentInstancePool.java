/*
 * Registers fragment factories under class names and returns a fragment by class name. Each
 * factory either reuses an existing fragment or creates one.
 */
package com.mellario.plugin.api;

import android.support.v4.app.Fragment;

public interface IFragmentInstancePool {

    void addFragmentFactory(String className,IFragmentFactory factory);
    
    Fragment getFragment(String className);

    public interface IFragmentFactory{
        Fragment getOrCreateFragment();
    }
}
