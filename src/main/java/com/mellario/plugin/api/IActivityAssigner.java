/*
 * Declares assigning activity classes, optionally per ActivityType, and finding the activity class
 * linked to a feature name.
 */
package com.mellario.plugin.api;

import com.mellario.plugin.api.fragment.annotation.ActivityType;

public interface IActivityAssigner {

	void assignAcitivity(ActivityType type,Class<?> activity);
	
	void assignAcitivity(Class<?> activity);
	
	Class<?> getAssociatedAcitivity(String feature);
}
