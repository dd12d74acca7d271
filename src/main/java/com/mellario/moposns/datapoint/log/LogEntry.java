/*
 * A bean with fluent setters for an access path and an access time. toJson writes them under
 * ACCESS_PATH and ACCESS_TIME. putField is shared with subclasses, so a null string becomes an
 * empty value instead of a missing key.
 */
package com.mellario.moposns.datapoint.log;

import com.alibaba.fastjson.JSONObject;

public class LogEntry {
	
	private String accessPath;
	private String accessTime;
	
	
	public LogEntry setAccessPath(String path) {
		this.accessPath = path;
		return this;
	}
	
	
	
	public String getAccessPath() {
        return accessPath;
    }



    /**
     * A null json or fieldName makes the call a no-op. A null value is stored as an empty string,
     * so the key is always present in the output.
     */
    public void putField(JSONObject json, String fieldName, String value) {
         if (json !=null && fieldName!=null){
             if (value!=null){
                 json.put(fieldName, value);
             } else {
                 json.put(fieldName, "");
             }
         }
    }

    public LogEntry setAccessTime(String accessTime) {
		this.accessTime = accessTime;
		return this;
	}


	public String getAccessTime() {
        return accessTime;
    }
	
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		putField(json, "ACCESS_PATH", getAccessPath());
		putField(json, "ACCESS_TIME", getAccessTime());
		return json;
	}
	

}
