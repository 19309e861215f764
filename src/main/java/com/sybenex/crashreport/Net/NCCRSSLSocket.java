/*
 * Wraps an existing SSLSocket so that its traffic can be measured. Each overridden socket, option
 * and TLS call is passed straight to the wrapped socket, except for three methods. The two stream
 * getters return NCCRInputStream and NCCROutputStream around the real streams, both sharing the
 * statistics object given at construction. The output side fills in the request line, and the
 * input side fills in the response status and content type. getHandshakeSession is the one call
 * gated by API level.
 */
package com.sybenex.crashreport.Net;

import android.os.Build;

import com.sybenex.crashreport.NCCRLogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

class NCCRSSLSocket extends SSLSocket
{
    /**
     * The socket that really connects and encrypts; this object's inherited superclass state is
     * never connected, so overridden calls take their results from org.
     */
    SSLSocket org;
    /**
     * One object per wrapped socket, filled by both stream wrappers.
     */
    NCCRSocketStatistics stat;

    NCCRSSLSocket(Socket _org, NCCRSocketStatistics ncstats)
    {
        // Throws ClassCastException unless _org is an SSLSocket.
        org = (SSLSocket) _org;
        stat = ncstats;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
    	System.out.print("NCCRSslSocket::getInputStream()\n");
        // Each call builds a new wrapper, but all share stat, so their counts add up in one entry,
        // and the firstInputTimestamp check keeps head parsing to the first data read.
        return new NCCRInputStream(org.getInputStream(), stat);
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
    	System.out.print("NCCRSslSocket::getOutputStream()\n");
        // A later call cannot reset the request fields, since firstOutputTimestamp is already set
        // on the shared stat.
        return new NCCROutputStream(org.getOutputStream(), stat);
    }

    @Override
    public void bind(SocketAddress localAddr) throws IOException {
        // Binding and connecting act on org, so the address and port queries below also have to
        // ask org.
        org.bind(localAddr);
    }

    @Override
    public void close() throws IOException {
        // Closing org also ends the streams handed out above, because they wrap org's streams.
        org.close();
    }

    @Override
    public void connect(SocketAddress remoteAddr) throws IOException {
        org.connect(remoteAddr);
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        org.connect(remoteAddr, timeout);
    }

    @Override
    public SocketChannel getChannel() {
        return org.getChannel();
    }

    @Override
    public InetAddress getInetAddress() {
        // Reports org's remote peer; this wrapper has no address of its own.
        return org.getInetAddress();
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return org.getKeepAlive();
    }

    @Override
    public InetAddress getLocalAddress() {
        return org.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return org.getLocalPort();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return org.getLocalSocketAddress();
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return org.getOOBInline();
    }

    @Override
    public int getPort() {
        return org.getPort();
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return org.getReceiveBufferSize();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return org.getRemoteSocketAddress();
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return org.getReuseAddress();
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return org.getSendBufferSize();
    }

    @Override
    public int getSoLinger() throws SocketException {
        return org.getSoLinger();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return org.getSoTimeout();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return org.getTcpNoDelay();
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return org.getTrafficClass();
    }

    @Override
    public boolean isBound() {
        return org.isBound();
    }

    @Override
    public boolean isClosed() {
        return org.isClosed();
    }

    @Override
    public boolean isConnected() {
        return org.isConnected();
    }

    @Override
    public boolean isInputShutdown() {
        return org.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return org.isOutputShutdown();
    }

    @Override
    public void sendUrgentData(int value) throws IOException {
        // Urgent data goes straight to org, bypassing NCCROutputStream, so it is never counted.
        org.sendUrgentData(value);
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        org.setKeepAlive(keepAlive);
    }

    @Override
    public void setOOBInline(boolean oobinline) throws SocketException {
        org.setOOBInline(oobinline);
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency,
                                          int bandwidth) {
        org.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        org.setReceiveBufferSize(size);
    }

    @Override
    public void setReuseAddress(boolean reuse) throws SocketException {
        org.setReuseAddress(reuse);
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        org.setSendBufferSize(size);
    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        org.setSoLinger(on, timeout);
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        // The timeout is set on org, so reads through NCCRInputStream block under the same limit.
        org.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        org.setTcpNoDelay(on);
    }

    @Override
    public void setTrafficClass(int value) throws SocketException {
        org.setTrafficClass(value);
    }

    @Override
    public void shutdownInput() throws IOException {
        org.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        org.shutdownOutput();
    }

    @Override
    public String toString() {
        // Uses org's text, so logs show the real socket's endpoints.
        return org.toString();
    }

    @Override
    public void addHandshakeCompletedListener(
            HandshakeCompletedListener listener) {
        // The listener is registered on org, so completed-handshake events name org, not this
        // wrapper, as their socket.
        org.addHandshakeCompletedListener(listener);
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return org.getEnabledCipherSuites();
    }

    @Override
    public String[] getEnabledProtocols() {
        return org.getEnabledProtocols();
    }

    @Override
    public boolean getEnableSessionCreation() {
        return org.getEnableSessionCreation();
    }

    @Override
    public SSLSession getHandshakeSession() {
        // Below API 24 this logs a warning and returns null without asking org; for example, on
        // API 23 callers always get null here. From 24 on, org's handshake session is returned.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ){
            NCCRLogManager.w("NCCR does not support the Network Monitoring feature under Android API 24.");
            return null;
        }
        return org.getHandshakeSession();
    }

    @Override
    public boolean getNeedClientAuth() {
        return org.getNeedClientAuth();
    }

    @Override
    public SSLSession getSession() {
        // Calling getSession on org starts the handshake first if it has not happened yet.
        return org.getSession();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return org.getSSLParameters();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return org.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedProtocols() {
        return org.getSupportedProtocols();
    }

    @Override
    public boolean getUseClientMode() {
        return org.getUseClientMode();
    }

    @Override
    public boolean getWantClientAuth() {
        return org.getWantClientAuth();
    }

    @Override
    public void removeHandshakeCompletedListener(
            HandshakeCompletedListener listener) {
        org.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        org.setEnabledCipherSuites(suites);
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        org.setEnabledProtocols(protocols);
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        org.setEnableSessionCreation(flag);
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        org.setNeedClientAuth(need);
    }

    @Override
    public void setSSLParameters(SSLParameters p) {
        // Replaces org's settings, so the getEnabled calls above then return the values in p.
        org.setSSLParameters(p);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        // org throws IllegalArgumentException if the mode is changed after the handshake has
        // begun.
        org.setUseClientMode(mode);
    }

    @Override
    public void setWantClientAuth(boolean want) {
        org.setWantClientAuth(want);
    }

    @Override
    public void startHandshake() throws IOException {
        // org runs the handshake, and its streams carry decrypted application data, so the stream
        // wrappers see plain HTTP text.
        org.startHandshake();
    }

}
