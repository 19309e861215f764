/*
 * Mutable record of one network connection, whose public fields other classes fill in. toString
 * renders only the URL, method, status, content type, start and end times, and byte counts. The
 * host and the four first/last timestamps are left out.
 */
package com.sybenex.crashreport.Net;

public class NCCRSocketStatistics 
{
	
	public String url 					= "";
	public String host  				= "";
	public String httpMethod 			= "";
    public int    httpStatusCode 		= 0;
    public String responseContentType  	= "";
    public String requestStartTime 		= "";
	public String responseEndTime  		= "";

	public String firstOutputTimestamp = "";
	public String lastOutputTimestamp  = "";
	public String firstInputTimestamp  = "";
	public String lastInputTimestamp   = "";
	
	/**
	 * Byte counters start at 0 and are printed with %s in toString.
	 */
	public long dataInBytes    = 0;
	public long dataOutBytes   = 0;
	
	
	
	@Override
	public String toString()
	{
		return String.format("\r\nNetwork Info[%s] %s|%d|%s|%s|%s| [%s/%s] bytes(In/Out voulume)", 
				url, httpMethod, httpStatusCode, responseContentType, requestStartTime, responseEndTime, dataInBytes, dataOutBytes);
	}
}
