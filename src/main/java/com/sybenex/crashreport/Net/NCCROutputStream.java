/*
 * Wraps a socket's output stream, forwards every write unchanged and reads the outgoing HTTP text
 * into the statistics object it shares with the input-side wrapper of the same socket. The first
 * array write supplies the method, URL, start time and initial byte count; later writes only add
 * Content-Length values. Single-byte writes are forwarded but neither parsed nor counted.
 */
package com.sybenex.crashreport.Net;

import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.Utility.TimeStampUtil;

import java.io.IOException;
import java.io.OutputStream;

class NCCROutputStream extends OutputStream
{
	OutputStream org;
	NCCRSocketStatistics stat;
	int streamBytes = 0;
	
    /* package */ NCCROutputStream(OutputStream _org, NCCRSocketStatistics _ncstats)
    {
        org = _org;
        stat = _ncstats;
    }

	@Override
	public void close() throws IOException
	{
		org.close();
	}

	@Override
	public void flush() throws IOException
	{
        org.flush();
	}

	@Override
	public void write(int oneByte) throws IOException
	{
		System.out.print( "NCCRInputStream::write(int b)\n" );
		org.write(oneByte);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		System.out.print( "NCCROutputStream::write(bytes[] b)\n" );
		write(b, 0, b.length);
	}

    public void write(byte[] buffer, int offset, int count) throws IOException
    {
        System.out.print("NCCROutputStream::write(bytes[] b, int off, int len)\n");
        // The bytes go out before any parsing, so an exception raised by parsing comes only after
        // the peer already has the data.
        org.write(buffer, offset, count);

        // Decoded with the platform default charset; the header tokens it looks for are ASCII.
        String buff = new String(buffer, offset, count);

        // Text before the first blank line is the head; a write with no blank line is taken whole.
        String[] requestInfo = buff.split("\\r\\n\\r\\n");
        String headerInfo = requestInfo[0];

        // The first write is taken as the request head. "GET /path HTTP/1.1" gives method GET and
        // url host + "/path", and this write's time becomes the request start time. A first line
        // without a path leaves url empty.
        if( stat.firstOutputTimestamp.length() == 0){
            stat.firstOutputTimestamp = TimeStampUtil.getISO8601StringForCurrentDate();

            stat.requestStartTime = stat.firstOutputTimestamp;

            String[] requestLines = headerInfo.split("\\r\\n");
            String[] firstLine = requestLines[0].split(" ");
            stat.httpMethod = firstLine[0];
            if( firstLine.length > 1 )
                stat.url = stat.host + firstLine[1];

            // For "Content-Length: 15" this gives 15; without that header the whole write size,
            // head included, is counted.
            String value = getValue(headerInfo, "Content-Length:");
            if(value == null){
                stat.dataOutBytes = count;
            }
            else{
                stat.dataOutBytes = Integer.valueOf(value);
            }
        }
        else{
            String value = getValue(headerInfo, "Content-Length:");
            if(value != null){
                // Body chunks written without headers add nothing; a non-numeric value makes
                // Integer.valueOf throw NumberFormatException.
                stat.dataOutBytes += Integer.valueOf(value);
            }
        }

        stat.lastOutputTimestamp = TimeStampUtil.getISO8601StringForCurrentDate();
    }

    /**
     * Unlike the input side, this returns null when the header is absent or has no value, which
     * selects the count fallback above.
     */
    private String getValue(String headerInfo, String keyword){
    	String[] requestLines = headerInfo.split("\\r\\n");
    	for(String requestLine : requestLines){
    		String[] tokens = requestLine.split(" ");
    		// Lines are split on single spaces, so "Content-Length:15" with no space does not
    		// match the keyword.
    		if(tokens[0].equalsIgnoreCase(keyword)){
    			return tokens.length > 1 ? tokens[1] : null;
    		}
    	}
    	return null;
    }

    private void printLog(String log_head, String raw_data){
    	NCCRLogManager.v(log_head + "\n");
    	String[] requestLines = raw_data.split("\\r\\n");
    	for(String requestLine : requestLines){
    		String tab_requestLine = "\t" + requestLine;
    		NCCRLogManager.v(tab_requestLine);
    	}
    }

}
