/*
 * Stands in for the chat room plugin's entrance (outside code): registers the chat room screen as a
 * plugin fragment and keeps the feature registry the container gives this plugin.
 */
package com.mellario.moposns.chatroom;

import android.support.v4.app.Fragment;

import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.IFragmentInstancePool;
import com.mellario.plugin.api.IPluginFacade;
import com.mellario.plugin.api.fragment.FGUtil;

public class ChatRoomFacade implements IPluginFacade {

    public static IFeatureRegistry registry;

    @Override
    public void initPlugin(IFeatureRegistry registry) {
        ChatRoomFacade.registry = registry;
        FGUtil.registerFragment(ChatRoomFragment.class, new IFragmentInstancePool.IFragmentFactory() {
            @Override
            public Fragment getOrCreateFragment() {
                return new ChatRoomFragment();
            }
        });
    }
}
