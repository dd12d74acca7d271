/*
 * Hook given a Menu to fill with options; it returns a boolean result.
 */
package com.mellario.plugin.api;

import android.view.Menu;

public interface IOptionsMenuListener {
	boolean onCreateOptionsMenu(Menu menu);
}
