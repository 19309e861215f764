/*
 * Wraps another SSL socket factory so that each socket it creates is recorded for network
 * monitoring. Every createSocket overload first adds an NCCRSocketStatistics entry for the host to
 * a caller-supplied shared list. It then asks the wrapped factory for the real socket and returns
 * it wrapped in an NCCRSSLSocket that holds that entry. Cipher-suite queries are passed straight
 * through to the wrapped factory.
 */
package com.sybenex.crashreport.Net;

import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.NCCRLogManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class NCCRSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Delegate that builds every real socket; each overload passes its arguments to it unchanged.
	 */
	SSLSocketFactory orgSslSocketFactory = null;
	/**
	 * List owned by the caller and shared with the wrapping sockets; each createSocket call
	 * appends exactly one entry.
	 */
	Vector<NCCRSocketStatistics> stats = null;
	
	public NCCRSSLSocketFactory(SSLSocketFactory orgSslSocketFactory, Vector<NCCRSocketStatistics> stats)
	{
		
		this.orgSslSocketFactory = orgSslSocketFactory;
		this.stats = stats;
	}
	private NCCRSocketStatistics createSocketStatics(String host)
	{
		if (stats.size() >= Config.NCCFG_NETWORKMONITOR_MAX) NCCRNetworkMonitor.ProcessNetMonitorData();
		NCCRSocketStatistics socketStatics = new NCCRSocketStatistics();
		socketStatics.host  = "https://" + host;
		stats.add(socketStatics);
		return socketStatics;
	}
	
	/**
	 * Layers TLS over an existing socket. The statistics entry is added before the delegate call,
	 * so if the delegate throws, the entry stays in the list.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException 
	{
		NCCRLogManager.v("NCCRSSLSocketFactory host : " + host);
		NCCRSocketStatistics socketStatics = createSocketStatics(host);
		return new NCCRSSLSocket(orgSslSocketFactory.createSocket(s, host, port, autoClose), socketStatics);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return orgSslSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return orgSslSocketFactory.getSupportedCipherSuites();
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		NCCRLogManager.v("NCCRSSLSocketFactory host : " + host);
		// InetAddress overloads record getHostName(), which may do a reverse DNS lookup when the
		// address was created without a name.
		NCCRSocketStatistics socketStatics = createSocketStatics(host.getHostName());
		return new NCCRSSLSocket(orgSslSocketFactory.createSocket(host, port), socketStatics);
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException
	{
		NCCRLogManager.v("NCCRSSLSocketFactory : " + host + localHost);
		NCCRSocketStatistics socketStatics = createSocketStatics(host.getHostName());
		return new NCCRSSLSocket(orgSslSocketFactory.createSocket(host, port, localHost, localPort), socketStatics);
	}
	
	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		NCCRLogManager.v("NCCRSSLSocketFactory host : " + host);
		NCCRSocketStatistics socketStatics = createSocketStatics(host);
		return new NCCRSSLSocket(orgSslSocketFactory.createSocket(host, port), socketStatics);
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		System.out.println("NCCRSSLSocketFactory::createSocket() called.");
		NCCRSocketStatistics socketStatics = createSocketStatics(host);
		return new NCCRSSLSocket(orgSslSocketFactory.createSocket(host, port, localHost, localPort), socketStatics);
	}
	
	/**
	 * Static, so it hides SSLSocketFactory.getDefault rather than overriding it. It returns the
	 * platform default factory, not a wrapping instance of this class.
	 */
	public static SocketFactory getDefault()
	{
		return SSLSocketFactory.getDefault();
	}
	
}
