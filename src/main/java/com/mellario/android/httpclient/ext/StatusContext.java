/*
 * Mutable record of one request's URL, response code, data size, and begin and end times; the
 * numbers start at zero.
 */
package com.mellario.android.httpclient.ext;

public class StatusContext {
	
	public StatusContext(String url)
	{
      this.url=url;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public int responseCode=0;
	
	public int datasize=0;
	
    public long beginTime=0;
    
    public long endTime=0;
    
	String url;
}
