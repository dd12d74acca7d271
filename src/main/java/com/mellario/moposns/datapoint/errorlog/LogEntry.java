/*
 * Extends the access entry with an integer error type and two descriptions, and marks its JSON
 * with a fixed log category key. These are the records that LogReporter stores and replays. The
 * setters declared here return this subtype, but the inherited setters return the base type, so
 * put them last in a chained call.
 */
package com.mellario.moposns.datapoint.errorlog;

import com.alibaba.fastjson.JSONObject;

public class LogEntry extends com.mellario.moposns.datapoint.log.LogEntry {
	
	
	private int errorType;
	//异常描述
	private String exceptionDesc;
	//可读的错误描述
	private String errorDesc;


	public LogEntry setErrorType(int errorType) {
		this.errorType = errorType;
		return this;
	}
	
	
	
	
	@Override
	public JSONObject toJson() {
	    JSONObject json = super.toJson();
	    // errorType is a primitive, so it is always written, as 0 when it was never set. The
	    // string fields instead fall back to an empty string.
	    json.put("ERROR_TYPE", getErrorType());
	    putField(json, "EXCEPTION_DESC", getExceptionDesc());
        putField(json, "ERROR_DESC", getErrorDesc());
	    json.put("@LogCategory", "mkt.client.error");
		return json;
	}




	public LogEntry setExceptionDesc(String exceptionDesc) {
		this.exceptionDesc = exceptionDesc;
		return this;
	}


	public int getErrorType() {
        return errorType;
    }




    public LogEntry setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
		return this;
	}

	public String getExceptionDesc(){
	    return exceptionDesc;
	}

    public String getErrorDesc(){
        return errorDesc;
    }
}
