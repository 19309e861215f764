/*
 * Checks CliGateConnection's reading and dispatch against a loopback ServerSocket that plays the
 * server, so each test writes the exact bytes of every reply and push frame. A frame is a text
 * head of CRLF-separated lines, an "l:" line giving the body length, a blank line, then the body.
 * setUp connects and accepts the one client socket, then reads away the connect frame. request
 * registers a listener filtered by the request's transaction id, sends a keep-alive IQ and reads
 * the id back from the frame the peer got; reply echoes that id in its "s:" line. Further tests
 * cover list parsing, concurrent transaction ids and a bad server key.
 */
package com.sybenex.android.mop.cligate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import com.sybenex.android.mop.cligate.api.packet.Notice;
import com.sybenex.android.mop.cligate.api.packet.push.ListPushsIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SignalingKeepAliveIQ;
import com.sybenex.android.mop.cligate.filter.IQTransactionIdFilter;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.packet.TokenKeyDataIQ;
import com.sybenex.android.mop.cligate.util.PacketParserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The connection's reading and dispatch, against a peer whose every byte the test writes. */
@RunWith(RobolectricTestRunner.class)
public class CliGateConnectionTest {
    /**
     * Listens with a backlog of 1, enough for the connection's single socket.
     */
    private ServerSocket server;
    /**
     * The server end of the connection's socket: tests read the client's frames from it and write
     * replies and pushes into it.
     */
    private Socket peer;
    private CliGateConnection connection;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the configuration then reads back through
        // getLocalPort.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CliGateConfiguration configuration = new CliGateConfiguration("u1", "127.0.0.1", server.getLocalPort(), 1, null,
                400, 1001, 2201, 1000, 1);
        configuration.setReadTimeout(5000);
        connection = new CliGateConnection(configuration);
        // connect comes before accept, because accept blocks until a client socket arrives.
        connection.connect();
        peer = server.accept();
        // The first frame the client writes is its connect request; reading it whole here leaves
        // the stream at the start of the next request's head.
        assertEquals("POST /Sts/Connect STS/1.0", readHead().split("\r\n")[0]);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnect before the server closes.
        connection.disconnect();
        server.close();
    }

    @Test
    public void aFrameSplitAcrossReadsIsReadWhole() throws Exception {
        BlockingQueue<Packet> replies = new LinkedBlockingQueue<>();
        long id = request(replies);
        String frame = reply(id, 200, "<Reply><UserType>1</UserType></Reply>");

        // Cuts the frame after 7 and 30 characters, inside the status line and inside the head,
        // with 50 ms between writes so the pieces tend to arrive in separate reads; the reader has
        // to hold partial data until the head and all "l:" body bytes are in. For id 5 the frame
        // is "STS/1.0 200 X\r\ns:5\r\nl:37\r\n\r\n" plus the 37-character body, and the first
        // piece is just "STS/1.0".
        for (String piece : new String[] {frame.substring(0, 7), frame.substring(7, 30), frame.substring(30)}) {
            write(piece);
            Thread.sleep(50);
        }

        // The XML body arrives as JSON without its root element:
        // <Reply><UserType>1</UserType></Reply> becomes {"UserType":1}.
        assertEquals(1, new JSONObject(((IQ) replies.poll(5, TimeUnit.SECONDS)).getResponseData()).getInt("UserType"));
    }

    @Test
    public void eachReplyReachesTheListenerOfItsRequest() throws Exception {
        BlockingQueue<Packet> first = new LinkedBlockingQueue<>();
        BlockingQueue<Packet> second = new LinkedBlockingQueue<>();
        long firstId = request(first);
        long secondId = request(second);

        // Both replies go out in one write and in reverse order, so the reader must split them by
        // their "l:" lengths and route each by its "s:" id rather than by the order in which the
        // requests were sent.
        write(reply(secondId, 200, "<Reply><N>2</N></Reply>") + reply(firstId, 200, "<Reply><N>1</N></Reply>"));

        assertEquals("{\"N\":1}", ((IQ) first.poll(5, TimeUnit.SECONDS)).getResponseData());
        assertEquals("{\"N\":2}", ((IQ) second.poll(5, TimeUnit.SECONDS)).getResponseData());
    }

    @Test
    public void anErrorStatusBecomesACliGateError() throws Exception {
        BlockingQueue<Packet> replies = new LinkedBlockingQueue<>();
        long id = request(replies);

        // The Error element's Code and Text become the reply's error code and text; the 403 status
        // line goes with them.
        write(reply(id, 403, "<Reply><Error><Code>4031</Code><Text>Not in the room</Text></Error></Reply>"));

        IQ reply = (IQ) replies.poll(5, TimeUnit.SECONDS);
        assertEquals(4031, reply.getError().getCode());
        assertEquals("Not in the room", reply.getError().getText());
    }

    @Test
    public void anUnknownPushIsDroppedAndTheNextOneRead() throws Exception {
        BlockingQueue<Packet> pushed = new LinkedBlockingQueue<>();
        // A null filter; this listener receives every packet, pushes included.
        connection.addPacketListener(pushed::add, null);

        // The unknown push comes first in the same write; its body still has to be consumed by its
        // "l:" length, or the Notice after it would not parse from its head.
        write(push("/Presence/Unknown", "<Message><A>1</A></Message>") + push(Notice.NAME, "<Message><Text>hi</Text></Message>"));

        Packet packet = pushed.poll(5, TimeUnit.SECONDS);
        assertEquals(Notice.NAME, packet.getName());
        assertEquals("{\"Text\":\"hi\"}", packet.getResponseData());
        // The 200 ms wait returning nothing shows that the unknown push never reached the
        // listener.
        assertNull(pushed.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aListOfOneOrMoreValuesIsAlwaysAnArray() throws Exception {
        // parseIQ is called directly, with null as its first argument and no socket involved; a
        // single Value element still has to come out as a one-item JSON array, so callers index
        // Value the same way for one or for many.
        String one = new ListPushsIQ.Provider().parseIQ(null, "<Pushs><Value><Id>1</Id></Value></Pushs>").getResponseData();
        String two = new ListPushsIQ.Provider().parseIQ(null,
                "<Pushs><Value><Id>1</Id></Value><Value><Id>2</Id></Value></Pushs>").getResponseData();

        assertEquals(1, new JSONObject(one).getJSONObject("Pushs").getJSONArray("Value").getJSONObject(0).getInt("Id"));
        JSONArray values = new JSONObject(two).getJSONObject("Pushs").getJSONArray("Value");
        assertEquals(2, values.length());
        assertEquals(2, values.getJSONObject(1).getInt("Id"));
    }

    /** Sends a request whose reply goes to replies; its transaction id, read back from the frame the peer got. */
    private long request(BlockingQueue<Packet> replies) throws Exception {
        SignalingKeepAliveIQ iq = new SignalingKeepAliveIQ();
        // The listener exists before sendPacket, so no reply can come back ahead of it.
        connection.addPacketListener(replies::add, new IQTransactionIdFilter(iq.getTransactionId()));
        connection.sendPacket(iq);
        // The id is read from the header that actually went over the wire; if it differed from
        // iq.getTransactionId(), the filter would never match and the test's poll would time out.
        return PacketParserUtils.parseHeader(readHead()).getTransactionId();
    }

    private static String reply(long id, int status, String body) {
        // The "l:" value is body.length(), a count of characters, while write sends UTF-8 bytes;
        // the two agree only for ASCII bodies, which all bodies here are.
        return "STS/1.0 " + status + " X\r\ns:" + id + "\r\nl:" + body.length() + "\r\n\r\n" + body;
    }

    private static String push(String name, String body) {
        // A push opens with POST and its name, and has no "s:" transaction id line.
        return "POST " + name + " STS/1.0\r\nl:" + body.length() + "\r\n\r\n" + body;
    }

    /** The head of the next frame the peer gets; its body is skipped. */
    private String readHead() throws Exception {
        InputStream in = peer.getInputStream();
        String head = PacketParserUtils.readHead(in);
        // readNBytes discards exactly the body length named in the head, leaving the stream at the
        // next frame's head.
        in.readNBytes(PacketParserUtils.parseHeader(head).getContentLength());
        return head;
    }

    private void write(String text) throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void requestsMadeOnTwoThreadsAtOnceGetDistinctIds() throws Exception {
        // Taking one id first records where the shared counter stands before the race.
        long first = new SignalingKeepAliveIQ().getTransactionId();
        long end = System.currentTimeMillis() + 2000;
        long[] taken = new long[2];
        // Both threads take ids in a loop until the same deadline, so the requests overlap for
        // about 2 s.
        Thread other = new Thread(() -> taken[1] = take(end));
        other.start();
        taken[0] = take(end);
        // join makes the other thread's count in taken[1] visible before the sum.
        other.join();

        // Each id is one more than the one before, so an id handed out twice leaves the next one behind.
        assertEquals(first + taken[0] + taken[1] + 1, new SignalingKeepAliveIQ().getTransactionId());
    }

    @Test
    public void aServerKeyThatCannotBeReadStopsTheKeyDataWithItsReason() {
        TokenKeyDataIQ keyData = new TokenKeyDataIQ();
        // The key argument is Base64 of plain text, not of a key blob, so building the packet
        // fails while reading it.
        keyData.setParams("2201", Base64.encodeToString("not a key blob at all".getBytes(), Base64.NO_WRAP), "tok-1",
                new byte[48]);

        // toPacket wraps the key failure in a RuntimeException; the reason is the message of its
        // cause, not of the outer exception.
        RuntimeException e = assertThrows(RuntimeException.class, keyData::toPacket);

        assertEquals("Not an RSA public key blob", e.getCause().getMessage());
    }

    /** Takes the transaction ids of new requests until end; how many it took. */
    private static long take(long end) {
        long taken = 0;
        // taken grows after each id taken; for example, with first at 10 and counts of 3 and 4,
        // ids 11 to 17 are used and the next one is 18.
        for (; System.currentTimeMillis() < end; taken++) {
            new SignalingKeepAliveIQ().getTransactionId();
        }
        return taken;
    }
}
