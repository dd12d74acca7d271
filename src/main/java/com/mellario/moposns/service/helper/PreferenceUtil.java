/*
 * Static helpers around app preferences and text. They open the preference file named after the
 * package, read a stored id, and wrap a key and value as a two-field JSON object with fastjson,
 * then read it back. They also load a whole UTF-8 file as one string. Failures come back as null
 * or a default value rather than an exception.
 */
package com.mellario.moposns.service.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class PreferenceUtil {

	public static int getPushId(SharedPreferences preferences) {
		// Returns 0 when no id has been stored.
		return preferences.getInt("push_id", 0);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "InlinedApi" })
	public static SharedPreferences getPreferences(Context context) {
		// On API 11 and later the file is opened with MODE_MULTI_PROCESS so other processes of the
		// app see fresh values. Older versions fall back to MODE_PRIVATE.
		return Build.VERSION.SDK_INT >= 11 ? context.getSharedPreferences(context.getPackageName(),
				Context.MODE_MULTI_PROCESS) :
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * 构建Key-Value对

	 * @return json字符串
	 */
	public static String toKeyValueJson(String key, String value) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", key);
			jsonObject.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * 解析Key-Value对

	 * @return Key-Value数组，按Key,Value排序
	 */
	public static String[] parseKeyValueJson(String json) {
		if (!TextUtils.isEmpty(json)) {
			try {
				// Null or empty input and unparseable JSON return null. A missing "key" or "value"
				// field gives a null entry in the array instead of failing.
				JSONObject jsonObject = JSONObject.parseObject(json);
				return new String[] { jsonObject.getString("key"), jsonObject.getString("value") };
			} catch (JSONException e) {
			}
		}
		return null;
	}

	public static String readFileText(String aFileName) {
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(aFileName), "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer buffer = new StringBuffer();
			String line;
			// readLine strips line terminators, so the lines are joined with no separator between
			// them.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();
			return (buffer.toString());
		} catch (Exception e) {
			return null;
		}

	}

}
