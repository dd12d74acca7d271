/*
 * Hook that receives a touch MotionEvent and returns a boolean result.
 */
package com.mellario.plugin.api;

import android.view.MotionEvent;

public interface IOnTouchEventListener {
	boolean onTouchEvent(MotionEvent event);
}
