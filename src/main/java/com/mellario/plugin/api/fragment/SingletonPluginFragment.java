package com.mellario.plugin.api.fragment;

import com.mellario.plugin.api.fragment.annotation.ActivityType;
import com.mellario.plugin.api.fragment.annotation.AssociatedActivity;

/**
 * 由独占的SingleInstanceActivity承载的插件Fragment
 */
@AssociatedActivity(type = ActivityType.SINGLETON)
public abstract class SingletonPluginFragment extends PluginFragment {
}
