/*
 * Reads the platform's internal icon, text and title view ids by reflection when the class loads.
 * Lookups run in order, so a failure leaves that id and those after it at 0.
 */
package com.mellario.moposns.activitymanager;

import java.lang.reflect.Field;

public class NotificationInternalID {
	public static  int id_icon, id_text, id_title;
	
	static{
		try {
			Class<?> idClazz = Class.forName("com.android.internal.R$id");
			Field iconField = idClazz.getField("icon");
			iconField.setAccessible(true);
			id_icon = iconField.getInt(null);
			
			Field textField = idClazz.getField("text");
			textField.setAccessible(true);
			id_text = textField.getInt(null);
			
			Field titleField = idClazz.getField("title");
			titleField.setAccessible(true);			
			id_title = titleField.getInt(null);
		} catch (Exception e) {		
		}
	}
}
