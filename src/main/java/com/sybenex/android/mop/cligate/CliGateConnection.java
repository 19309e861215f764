/*
 * Keeps one TCP link to the gateway. connect() dials, starts a daemon reader thread and an
 * optional ping timer, and sends the connect message; login() then runs the two-step token
 * handshake through request(). sendPacket() writes whole frames under the object's monitor, which
 * the ping timer, login and other callers share, and close() uses the same monitor. The reader
 * thread splits the stream into frames, turns each into a reply or a push through parse(), and
 * hands it to Connection.dispatch(). Requests and replies meet through mPending: sendPacket()
 * stores the request's name by transaction id, and parseReply() takes it back out to pick the
 * provider.
 */
package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.cligate.api.packet.Notice;
import com.sybenex.android.mop.cligate.api.packet.UserInfo;
import com.sybenex.android.mop.cligate.api.packet.UserLogout;
import com.sybenex.android.mop.cligate.api.packet.push.GetPushsBadgeCountIQ;
import com.sybenex.android.mop.cligate.api.packet.push.ListPushsIQ;
import com.sybenex.android.mop.cligate.api.packet.push.RemovePushsIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.CreateRoomIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.GetAppDataIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.JoinIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.LeaveRoomIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.NotifySignaling;
import com.sybenex.android.mop.cligate.api.packet.signaling.RegisterUserIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SendMessageIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SetAppDataIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SignalingKeepAliveIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.UpdateRoomIQ;
import com.sybenex.android.mop.cligate.filter.IQTransactionIdFilter;
import com.sybenex.android.mop.cligate.packet.CliGateError;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.LoginTokenStartIQ;
import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.packet.TokenKeyDataIQ;
import com.sybenex.android.mop.cligate.parser.JSONObject;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.provider.NotificationProvider;
import com.sybenex.android.mop.cligate.util.PacketParserUtils;
import com.sybenex.android.mop.cligate.util.StringUtils;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The TCP connection to the gateway.
 * <p>
 * connect() opens the socket, sends the one-way connect message with the client's identity, and starts the
 * reader thread and the ping. login(authnToken) runs the token handshake: LoginTokenStart answers the server's
 * RSA public key, TokenKeyData sends the premaster secret and the authn token encrypted to it, and its reply
 * gives the connection id. Replies are matched to their requests by transaction id and read by the provider of
 * the request's name; pushes are read by the provider of their name, and unknown ones are dropped.
 * </p>
 */
public class CliGateConnection extends Connection
{
    private static final String TAG = CliGateConnection.class.getSimpleName();
    private static final String CONNECT = "/Sts/Connect";
    private static final String PING = "/Sts/Ping";
    /**
     * Byte counts of the client random sent with LoginTokenStart and of the premaster secret sent
     * with TokenKeyData.
     */
    private static final int CLIENT_RAND_LENGTH = 32;
    private static final int PREMASTER_LENGTH = 48;

    /**
     * Keyed by the request's name, not by anything in the reply, because a reply's start line
     * carries only a status; parseReply() finds the name through mPending.
     */
    private static final Map<String, IQProvider> IQ_PROVIDERS = new HashMap<>();
    /**
     * Keyed by the name in a push's start line; parse() drops any push whose name is missing here.
     */
    private static final Map<String, NotificationProvider> NOTIFICATION_PROVIDERS = new HashMap<>();

    static {
        IQ_PROVIDERS.put(LoginTokenStartIQ.NAME, new LoginTokenStartIQ.Provider());
        IQ_PROVIDERS.put(TokenKeyDataIQ.NAME, new TokenKeyDataIQ.Provider());
        IQ_PROVIDERS.put(RegisterUserIQ.NAME, new RegisterUserIQ.Provider());
        IQ_PROVIDERS.put(SignalingKeepAliveIQ.NAME, new SignalingKeepAliveIQ.Provider());
        IQ_PROVIDERS.put(CreateRoomIQ.NAME, new CreateRoomIQ.Provider());
        IQ_PROVIDERS.put(JoinIQ.NAME, new JoinIQ.Provider());
        IQ_PROVIDERS.put(UpdateRoomIQ.NAME, new UpdateRoomIQ.Provider());
        IQ_PROVIDERS.put(LeaveRoomIQ.NAME, new LeaveRoomIQ.Provider());
        IQ_PROVIDERS.put(SendMessageIQ.NAME, new SendMessageIQ.Provider());
        IQ_PROVIDERS.put(GetAppDataIQ.NAME, new GetAppDataIQ.Provider());
        IQ_PROVIDERS.put(SetAppDataIQ.NAME, new SetAppDataIQ.Provider());
        IQ_PROVIDERS.put(ListPushsIQ.NAME, new ListPushsIQ.Provider());
        IQ_PROVIDERS.put(RemovePushsIQ.NAME, new RemovePushsIQ.Provider());
        IQ_PROVIDERS.put(GetPushsBadgeCountIQ.NAME, new GetPushsBadgeCountIQ.Provider());
        NOTIFICATION_PROVIDERS.put(UserInfo.NAME, new UserInfo.Provider());
        // These three types have no provider class here; each lambda ignores the parser and fills
        // a fresh packet through withJson().
        NOTIFICATION_PROVIDERS.put(Notice.NAME, (parser, data) -> withJson(new Notice(), data));
        NOTIFICATION_PROVIDERS.put(UserLogout.NAME, (parser, data) -> withJson(new UserLogout(), data));
        NOTIFICATION_PROVIDERS.put(NotifySignaling.NAME, (parser, data) -> withJson(new NotifySignaling(), data));
    }

    private final CliGateConfiguration mConfiguration;
    /**
     * Supplies the client random for the first login step and the premaster secret for the second.
     */
    private final SecureRandom mRandom = new SecureRandom();
    /** The names of the requests sent with a transaction id, by that id, until their reply comes. */
    private final Map<Long, String> mPending = new ConcurrentHashMap<>();
    private Socket mSocket;
    /**
     * Written only inside synchronized(this), so frames from different threads never interleave on
     * the wire.
     */
    private OutputStream mOut;
    private Timer mPing;
    /**
     * Volatile because connect() and close() write it while the reader, the ping timer and other
     * callers read it.
     */
    private volatile boolean mConnected;
    private volatile boolean mAuthenticated;

    public CliGateConnection(CliGateConfiguration configuration)
    {
        mConfiguration = configuration;
    }

    @Override
    public void connect() throws CliGateException
    {
        // A failure in this block throws before mSocket and mConnected change.
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mConfiguration.serverIp, mConfiguration.port),
                    mConfiguration.connectionTimeout);
            // A silent link then makes the reader's blocked read throw SocketTimeoutException, an
            // IOException, which read() handles like a dropped connection.
            socket.setSoTimeout(mConfiguration.readTimeout);
            mOut = socket.getOutputStream();
        } catch (IOException e) {
            throw new CliGateException(e);
        }
        mSocket = socket;
        // Set before the reader starts and before the connect message, since sendPacket() refuses
        // to write while it is false.
        mConnected = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(socket);
            }
        }, "cligate-reader");
        // A daemon thread, so the reader alone never keeps the process running.
        reader.setDaemon(true);
        reader.start();
        // The connect message is written before any login request can be, since login() comes only
        // after connect() returns.
        sendPacket(new Message(CONNECT, connectContent()));
        // A non-positive interval schedules nothing; Timer.schedule would reject a period of zero
        // or less anyway.
        if (mConfiguration.keepAliveInterval > 0) {
            mPing = new Timer("cligate-ping", true);
            mPing.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message ping = new Message(PING, null);
                    // With an id, so that the server answers it and the read timeout never hits a live link.
                    ping.getTransactionId();
                    try {
                        sendPacket(ping);
                    } catch (CliGateException e) {
                        // A failed ping is only logged; a dead link shows up through the reader's
                        // timeout or error instead.
                        LogUtils.e(TAG, "ping CliGateException : %s", e.toString());
                    }
                }
            }, mConfiguration.keepAliveInterval, mConfiguration.keepAliveInterval);
        }
    }

    @Override
    public void login(String authnToken) throws CliGateException
    {
        LoginTokenStartIQ start = new LoginTokenStartIQ();
        start.setParams(random(CLIENT_RAND_LENGTH));
        // Blocks until the reply arrives; a timeout throws out of login() with neither listener
        // told.
        IQ reply = request(start);
        // Only a successful first step leads to the second; an error from either step reaches the
        // same failure report below.
        if (!reply.hasError()) {
            TokenKeyDataIQ keyData = new TokenKeyDataIQ();
            // The server's RSA key comes from the PublicKey field of the first reply; a key
            // TokenKeyDataIQ can't use surfaces as a CliGateException from sendPacket().
            keyData.setParams(String.valueOf(mConfiguration.appId),
                    new JSONObject(reply.getResponseData()).optString("PublicKey"), authnToken,
                    random(PREMASTER_LENGTH));
            reply = request(keyData);
        }
        // On an error isAuthenticated() stays false and login() returns normally, so callers learn
        // of the failure only through connectionFailed.
        if (reply.hasError()) {
            mConnectionCreationListener.connectionFailed(reply.getError());
            return;
        }
        // Set before the listener is called, so isAuthenticated() already reads true inside
        // connectionCreated.
        mAuthenticated = true;
        mConnectionCreationListener.connectionCreated(new JSONObject(reply.getResponseData()).optString("ConnectionId"));
    }

    @Override
    public void disconnect() throws CliGateException
    {
        // close() returns true only for the call that really closed, so a disconnect() after the
        // reader has closed, or a second disconnect(), tells the listener nothing.
        if (close() && mConnectionListener != null) {
            mConnectionListener.connectionClosed();
        }
    }

    @Override
    public void sendPacket(Packet packet) throws CliGateException
    {
        // Throws for a packet sent before connect() or after close() instead of writing to a
        // closed stream.
        if (!mConnected) {
            throw new CliGateException("Not connected");
        }
        byte[] frame;
        try {
            // Notification.toPacket() returns null, so sending a push type fails here with a
            // runtime exception that the catch below turns into a CliGateException.
            String text = packet.toPacket();
            // The head is parsed back out of the packet's own text, up to the first blank line, to
            // learn whether it carries a transaction id; a text with no blank line makes substring
            // throw.
            Packet.Header header = PacketParserUtils.parseHeader(text.substring(0, text.indexOf("\r\n\r\n")));
            if (IQ.isIQ(header)) {
                // Stored before the frame is written, so the name is already there when the reader
                // gets the reply.
                mPending.put(header.getTransactionId(), packet.getName());
            }
            // The default charset, as IQ counts the content length in it.
            frame = text.getBytes();
        } catch (RuntimeException e) {
            // A request that can't be written, such as TokenKeyData without a usable server key.
            throw new CliGateException(e);
        }
        try {
            // Same monitor as close(), so a close waits until a frame being written has been
            // flushed.
            synchronized (this) {
                mOut.write(frame);
                mOut.flush();
            }
        } catch (IOException e) {
            throw new CliGateException(e);
        }
    }

    @Override
    public boolean isConnected()
    {
        return mConnected;
    }

    @Override
    public boolean isAuthenticated()
    {
        return mAuthenticated;
    }

    /** Sends iq and waits, up to the read timeout, for its reply. */
    private IQ request(IQ iq) throws CliGateException
    {
        // Capacity one: the first matching reply is kept and any later offer fails without
        // blocking the reader thread.
        final BlockingQueue<IQ> replies = new ArrayBlockingQueue<>(1);
        PacketListener listener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                replies.offer((IQ) packet);
            }
        };
        // Registered before sending, so a fast reply dispatched by the reader thread is never
        // missed.
        addPacketListener(listener, new IQTransactionIdFilter(iq.getTransactionId()));
        try {
            sendPacket(iq);
            IQ reply = replies.poll(mConfiguration.readTimeout, TimeUnit.MILLISECONDS);
            // Null from poll means the read timeout ran out with no matching reply.
            if (reply == null) {
                throw new CliGateException("No reply to " + iq.getName());
            }
            return reply;
        } catch (InterruptedException e) {
            throw new CliGateException(e);
        } finally {
            // Removed on every path, whether reply, timeout, interrupt or failed send, so waiting
            // listeners never pile up in Connection.
            removePacketListener(listener);
        }
    }

    /** Closes the socket; says whether it was open. */
    private synchronized boolean close()
    {
        // Only the first call after a connect gets past here, and concurrent callers take turns on
        // the monitor.
        if (!mConnected) {
            return false;
        }
        mConnected = false;
        mAuthenticated = false;
        if (mPing != null) {
            // Stops the timer thread, which would otherwise keep firing pings that fail in
            // sendPacket().
            mPing.cancel();
        }
        try {
            // This also makes the reader's blocked read throw; there close() returns false, so
            // after disconnect() only connectionClosed is reported.
            mSocket.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "close IOException : %s", e.toString());
        }
        return true;
    }

    /** The reader thread: reads frames until the socket ends, then tells of an end that disconnect() didn't make. */
    private void read(Socket socket)
    {
        try {
            // Buffered because readHead() pulls one byte at a time.
            InputStream in = new BufferedInputStream(socket.getInputStream());
            for (String head; (head = PacketParserUtils.readHead(in)) != null; ) {
                Packet.Header header = PacketParserUtils.parseHeader(head);
                // The body size comes from the head's l line, so the next head starts right after
                // these bytes.
                byte[] body = new byte[header.getContentLength()];
                // DataInputStream adds no buffer of its own, so wrapping per frame loses no bytes;
                // readFully throws EOFException if the stream ends early.
                new DataInputStream(in).readFully(body);
                Packet packet = parse(header, new String(body, StandardCharsets.UTF_8));
                if (packet != null) {
                    dispatch(packet);
                }
            }
            // A clean end of stream, when readHead() returns null, takes the same close-and-report
            // path as a read error.
            throw new EOFException("The server closed the connection");
        } catch (IOException e) {
            // Reports the error only if this call did the close, so a read failure caused by
            // disconnect() stays silent.
            if (close() && mConnectionListener != null) {
                mConnectionListener.connectionClosedOnError(e);
            }
        }
    }

    /** The packet of a frame read: a reply, a push, or null when nothing takes it. */
    Packet parse(Packet.Header header, String body)
    {
        String data = PacketParserUtils.innerXml(body);
        if (IQ.isIQ(header)) {
            return parseReply(header, data);
        }
        NotificationProvider provider = NOTIFICATION_PROVIDERS.get(header.getUri());
        if (provider == null) {
            LogUtils.w(TAG, "Dropped a push of unknown name %s", header.getUri());
            return null;
        }
        try {
            // The parser argument is null in every call here; providers work from the data string
            // alone.
            Notification notification = provider.parseNotification(null, data);
            notification.setHeader(header);
            return notification;
        } catch (Exception e) {
            LogUtils.e(TAG, "Dropped the unreadable push " + header.getUri(), e);
            return null;
        }
    }

    /**
     * The reply of a request sent: read by the provider of the request's name, or carrying the server's error.
     * A reply the provider can't read still comes, with an error, so that its request is answered.
     */
    private IQ parseReply(Packet.Header header, String data)
    {
        // Removing the entry means each transaction id is answered once; a second reply with the
        // same id finds no name and is dropped.
        String name = mPending.remove(header.getTransactionId());
        // A ping's reply is one case: its name, /Sts/Ping, is removed from mPending but has no
        // provider, so the reply is dropped.
        IQProvider provider = name == null ? null : IQ_PROVIDERS.get(name);
        if (provider == null) {
            LogUtils.d(TAG, "No request waits for reply %d (%s)", header.getTransactionId(), name);
            return null;
        }
        IQ iq;
        try {
            // Any status other than OK skips the provider and yields a bare Message holding the
            // parsed error, so request() still gets an IQ whose hasError() is true.
            if (header.getStatus() == IQ.RESPONSE_OK) {
                iq = provider.parseIQ(null, data);
            } else {
                iq = new Message(name, null);
                iq.setError(PacketParserUtils.parseError(header.getStatus(), data));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Unreadable reply to " + name, e);
            iq = new Message(name, null);
            CliGateError error = new CliGateError(NcError.Error.INVALID_RESPONSE_DATA.getErrorCode());
            error.setText(e.toString());
            iq.setError(error);
        }
        // The provider builds its IQ from the data alone, so the id and header are copied here for
        // IQTransactionIdFilter to match the waiting request.
        iq.setTransactionId(header.getTransactionId());
        iq.setHeader(header);
        return iq;
    }

    private String connectContent()
    {
        // One tagged value per configured identity field, in this fixed order, becomes the connect
        // message's content.
        StringBuilder sb = new StringBuilder();
        StringUtils.hugToTag(sb, "UserId", mConfiguration.userId);
        StringUtils.hugToTag(sb, "Pid", mConfiguration.pid);
        StringUtils.hugToTag(sb, "Address", mConfiguration.localIp);
        StringUtils.hugToTag(sb, "ConnType", mConfiguration.connType);
        StringUtils.hugToTag(sb, "Build", mConfiguration.buildId);
        StringUtils.hugToTag(sb, "AppId", mConfiguration.appId);
        StringUtils.hugToTag(sb, "ProductType", mConfiguration.productType);
        StringUtils.hugToTag(sb, "AppIndex", mConfiguration.appIndex);
        return sb.toString();
    }

    private byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        mRandom.nextBytes(bytes);
        return bytes;
    }

    private static Notification withJson(Notification notification, String data)
    {
        // The push's inner XML is stored as JSON text, for example a NotifySignaling push whose
        // JSON has a top-level Command.
        notification.setResponseData(XML.toJSONObject(data).toString());
        return notification;
    }

    /** A packet of the connection itself (the connect message, the ping), or a reply that no provider read. */
    private static class Message extends IQ
    {
        /**
         * Null for the ping and for error replies, which carry no content.
         */
        private final String mContent;

        Message(String name, String content)
        {
            super(name);
            mContent = content;
        }

        @Override
        protected String getContent()
        {
            return mContent;
        }
    }
}
