/*
 * Stands in for the game hall plugin's entrance (outside code): registers the hall screen as a
 * plugin fragment and keeps the feature registry the container gives this plugin.
 */
package com.mellario.moposns.gamehall;

import android.support.v4.app.Fragment;

import com.mellario.moposns.gamehall.keep.GameHallFragment;
import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.IFragmentInstancePool;
import com.mellario.plugin.api.IPluginFacade;
import com.mellario.plugin.api.fragment.FGUtil;

public class GameHallFacade implements IPluginFacade {

    public static IFeatureRegistry registry;

    @Override
    public void initPlugin(IFeatureRegistry registry) {
        GameHallFacade.registry = registry;
        FGUtil.registerFragment(GameHallFragment.class, new IFragmentInstancePool.IFragmentFactory() {
            @Override
            public Fragment getOrCreateFragment() {
                return new GameHallFragment();
            }
        });
    }
}
