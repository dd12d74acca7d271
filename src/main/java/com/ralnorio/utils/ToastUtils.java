/*
 * Shows a short toast message for the given context.
 */
package com.ralnorio.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils 
{
	public static void showToast(final Context context, final String message) 
	{
		// Toast creation needs a thread with a Looper, normally the main thread.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
