package com.sybenex.crashreport.Net;

import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.NCCrashReporter;
import com.sybenex.crashreport.Utility.TimeStampUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a socket input stream and records response data into the shared NCCRSocketStatistics. That
 * object is handed to NCCrashReporter after every successful three-argument read.
 */
class NCCRInputStream extends InputStream
{
	InputStream org;
	NCCRSocketStatistics stat;
	int streamBytes = 0;
	
    NCCRInputStream(InputStream _org, NCCRSocketStatistics _stat)
    {
        org = _org;
        stat = _stat;
    }

	@Override
	public int available() throws IOException
	{
		return org.available();
	}

	@Override
	public void close() throws IOException
	{
		org.close();
	}

	@Override
	public void mark(int readlimit)
	{
		org.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		return org.markSupported();
	}

	@Override
	public void reset() throws IOException
	{
		org.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException
	{
        return org.skip(byteCount);
	}

	@Override
	public int read() throws IOException
	{
		System.out.print("NCCRInputStream::read()\n");
		int org_ret = org.read();
		if( org_ret >= 0 ) stat.dataInBytes++;
		return org_ret;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		System.out.print("NCCRInputStream::read(b)\n");
		return read(b, 0, b.length);
	}

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        // A negative count means end of stream. It is passed through without touching the
        // statistics.
        int org_ret = org.read(buffer, byteOffset, byteCount);
        if( org_ret < 0 ){
            NCCRLogManager.e("NCCRInputStream read failed");
            return org_ret;
        }
        stat.dataInBytes += org_ret;

        NCCRLogManager.v("NCCRInputStream read start = " + org_ret);
        String result = new String(buffer, byteOffset, org_ret);

        // Only the first chunk read that holds data is parsed as the response head. The status code
        // is the second space-separated token of the status line, so "HTTP/1.1 200 OK" gives 200;
        // a status line cut before its code leaves it 0.
        if( stat.firstInputTimestamp.length() == 0 && org_ret > 0 ) {
            stat.firstInputTimestamp = TimeStampUtil.getISO8601StringForCurrentDate();

            String[] resultInfo = result.split("\\r\\n\\r\\n");
            String headerInfo = resultInfo[0];

            String[] requestLines = headerInfo.split("\\r\\n");
            String[] firstLine = requestLines[0].split(" ");

            if( firstLine.length > 1 && firstLine[1].matches("\\d{3}") )
                stat.httpStatusCode = Integer.valueOf(firstLine[1]);
            // Only the first token after the header name is kept, up to its first semicolon:
            // "Content-Type: text/html; charset=utf-8" gives "text/html".
            stat.responseContentType = getValue(headerInfo, "Content-Type:");
            stat.responseContentType = stat.responseContentType.split(";", 2)[0];
        }

        stat.lastInputTimestamp = TimeStampUtil.getISO8601StringForCurrentDate();
        stat.responseEndTime = stat.lastInputTimestamp;

        NCCrashReporter.AddNetworkRequest( stat );
        return org_ret;
    }

    /**
     * The keyword must include the colon and is matched case-insensitively. An empty string is
     * returned when the header is absent or has no value, and the monitor skips entries with an
     * empty content type.
     */
    private String getValue(String headerInfo, String keyword){
        String[] requestLines = headerInfo.split("\\r\\n");
        for(String requestLine : requestLines){
            String[] tokens = requestLine.split(" ");
            if(tokens[0].equalsIgnoreCase(keyword)){
                return tokens.length > 1 ? tokens[1] : "";
            }
        }
        return "";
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
