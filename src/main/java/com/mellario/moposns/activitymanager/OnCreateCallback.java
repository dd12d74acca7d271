/*
 * Hook that MoposnsBaseFragment runs during onCreate once it is set on the manager.
 */
package com.mellario.moposns.activitymanager;

public interface OnCreateCallback {

	public void callback();
	
}
