/*
 * Callback that is given a new network state as an int code.
 */
package com.mellario.moposns.api.listener;

public interface INetworkStateChangeListener {
	void onStateChange(int state);
}
