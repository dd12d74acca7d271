/*
 * Callback that hands a received Android Intent to its implementer.
 */
package com.mellario.moposns.api.listener;

import android.content.Intent;

public interface IGetReceiverActionListener {
	public void onReceive(Intent intent);
}
