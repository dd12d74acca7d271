/*
 * Base fragment for plugins that starts other fragments through FGUtil, using its host activity as
 * the context.
 */
package com.mellario.plugin.api.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public abstract class PluginFragment extends Fragment {
	@Deprecated
	protected void launchFragment(Context context, Intent intent, String fragmentName) {
		FGUtil.launchActivity(context, intent, fragmentName);
	}
	
	protected void launchFragment(Intent intent, String fragmentName) {
		// getActivity() is null when the fragment is detached; FGUtil then falls back to another
		// context.
		FGUtil.launchActivity(getActivity(), intent, fragmentName);
	}
}
