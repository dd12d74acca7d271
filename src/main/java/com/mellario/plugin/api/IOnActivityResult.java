/*
 * Callback receiving an activity result's request code, result code and data Intent.
 */
package com.mellario.plugin.api;

import android.content.Intent;

public interface IOnActivityResult {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
