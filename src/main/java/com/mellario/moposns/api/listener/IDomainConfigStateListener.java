/*
 * Callback that receives a session id, or DomainConfigBiz.ERROR_MSG on failure.
 */
package com.mellario.moposns.api.listener;

public interface IDomainConfigStateListener {
	void onStateChanged(String sessionId);

}
