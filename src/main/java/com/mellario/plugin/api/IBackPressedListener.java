/*
 * Callback for back-press events; it returns nothing, so it cannot report whether the press was
 * handled.
 */
package com.mellario.plugin.api;

public interface IBackPressedListener {

	void onBackPressed();
}
