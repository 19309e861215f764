/*
 * Installs a process-wide default handler for uncaught exceptions. It turns a crash's stack trace
 * into text, logs it and hands it to the crash reporter, then passes the same thread and throwable
 * on to whichever default handler was set before. Initialize must run before any crash, since that
 * is when the earlier handler is saved.
 */
package com.sybenex.crashreport.ExceptionHandler;

import android.util.Log;

import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.NCCrashReporter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class NCExceptionHandler
{
	public static class UncaughtExceptionHandlerJava implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			String message = _getStackTrace( e );
			Log.e("uncaughtException", message);
			NCCrashReporter.UnHandledExceptionString(message);

			// Forwarding lets the earlier handler still act on the crash after the report text has
			// been recorded.
			mUncaughtExceptionHandler.uncaughtException(t, e);
		}
	}

	static private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
	static public boolean Initialize()
	{
		UncaughtExceptionHandlerJava handler = new UncaughtExceptionHandlerJava();
		if( handler == null )
			return false;

		// Read before replacing, since afterwards getDefaultUncaughtExceptionHandler would return
		// this handler itself.
		mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler( handler );
		NCCRLogManager.v("[ NCExceptionHandler ] NCExceptionHandler 정상적으로 초기화 되었습니다.");
		return true;
	}

	private static String _getStackTrace( Throwable t )
	{
		final Writer w = new StringWriter();
		final PrintWriter pw = new PrintWriter( w );
		// printStackTrace writes the cause chain too, so one call gives the full text.
		t.printStackTrace( pw );
		return w.toString();
	}

	private static String getStackTrace(Throwable e)
	{
		// Getting the Stack trace
		final Writer w = new StringWriter();
		final PrintWriter pw = new PrintWriter(w);
		while (e != null)
		{
			e.printStackTrace(pw);
			e = e.getCause();
		}
		String message = w.toString();
		pw.close();
		return message;
	}
}
