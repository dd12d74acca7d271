/*
 * Stands in for the tiny module pool plugin's entrance (outside code): registers the square and
 * notice screens as plugin fragments and keeps the feature registry the container gives this plugin.
 */
package com.mellario.moposns.tinymodulepool;

import android.support.v4.app.Fragment;

import com.mellario.moposns.tinymodulepool.modules.notice.NoticeFragment;
import com.mellario.moposns.tinymodulepool.modules.square.SquareFragment;
import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.IFragmentInstancePool;
import com.mellario.plugin.api.IPluginFacade;
import com.mellario.plugin.api.fragment.FGUtil;

public class TinyModulePoolFacade implements IPluginFacade {

    public static IFeatureRegistry registry;

    @Override
    public void initPlugin(IFeatureRegistry registry) {
        TinyModulePoolFacade.registry = registry;
        FGUtil.registerFragment(SquareFragment.class, new IFragmentInstancePool.IFragmentFactory() {
            @Override
            public Fragment getOrCreateFragment() {
                return new SquareFragment();
            }
        });
        FGUtil.registerFragment(NoticeFragment.class, new IFragmentInstancePool.IFragmentFactory() {
            @Override
            public Fragment getOrCreateFragment() {
                return new NoticeFragment();
            }
        });
    }
}
