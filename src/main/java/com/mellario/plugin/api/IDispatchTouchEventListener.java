/*
 * Hook that receives a MotionEvent during dispatch and returns a boolean result.
 */
package com.mellario.plugin.api;

import android.view.MotionEvent;

public interface IDispatchTouchEventListener {
	boolean dispatchTouchEvent(MotionEvent event);
}
