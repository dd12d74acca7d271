/*
 * Single-method callback that sets the theme of the given Activity.
 */
package com.mellario.plugin.api.theme;

import android.app.Activity;

/**
 * 由Fragment实现，在宿主Activity创建前设置其主题
 */
public interface IDynamicTheme {

	void setTheme(Activity activity);
}
