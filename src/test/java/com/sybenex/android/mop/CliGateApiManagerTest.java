/*
 * Tests CliGateApiManager against a local gate server started for each test, with the listener
 * calls recorded as "method json" strings in the static told list by dynamic proxies. setUp starts
 * the game activity and the API server, starts the gate server on a port, clears told, initializes
 * the manager with that port and installs the recorders; tearDown disconnects it. Requests go
 * through call(), which waits for the NcResult their callback receives, and pushes are awaited by
 * polling the size of told. A second raw CliGateConnection, built by otherMember, plays the other
 * room member for the signaling test.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sybenex.android.mop.cligate.CliGateConfiguration;
import com.sybenex.android.mop.cligate.CliGateConnection;
import com.sybenex.android.mop.cligate.ConnectionCreationListener;
import com.sybenex.android.mop.cligate.api.packet.signaling.JoinIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.NotifySignaling;
import com.sybenex.android.mop.cligate.model.ErrorData;
import com.sybenex.android.mop.cligate.packet.CliGateError;
import com.sybenex.android.mop.cligate.packet.PacketTypeFilter;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import unityhost.ApiServer;
import unityhost.CliGateServer;

@RunWith(RobolectricTestRunner.class)
public class CliGateApiManagerTest {
    /** What the listeners were told, as "method json", in order. The manager keeps its first signaling listener. */
    private static final List<String> told = new CopyOnWriteArrayList<>();
    /**
     * Static because JUnit builds a new instance for each test: the initializer of user then gives
     * user-1, user-2 and so on, a new name in each test.
     */
    private static int users;
    /**
     * The manager comes from get() on each instance; per the comment on told, it keeps the first
     * signaling listener it was given, and that proxy writes into the same static list, which is
     * why told is static and cleared rather than replaced.
     */
    private final CliGateApiManager gate = CliGateApiManager.get();
    private final String user = "user-" + ++users;
    /**
     * Set in setUp; otherMember reuses it to open its own connection to the same server.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // The game activity must exist first: the login test passes UnityPlayer.currentActivity to
        // NcAuth.login.
        UnityCalls.startGame();
        UnityCalls.useApiServer();
        port = CliGateServer.start();
        // Cleared after the server starts and before initialize and the listeners, so each test
        // counts only the calls of its own connection.
        told.clear();
        gate.initialize("127.0.0.1", port);
        // Each listener call becomes one entry of told, which is how the tests know how many
        // pushes have arrived.
        gate.setOnLoginListener(recorder(BaseCliGateManager.OnLoginListener.class));
        gate.addOnSignalingListener(recorder(BaseCliGateManager.OnSignalingListener.class));
    }

    @After
    public void tearDown() {
        // Leaves the shared manager unconnected for the next test; in the tests that already
        // disconnected, this is a second call.
        gate.disconnect();
    }

    @Test
    public void connectsWithAnAuthnTokenAndDisconnects() throws Exception {
        // Only the "conn-" prefix of the connection id in "result" is checked, not the full id.
        assertTrue(connect(user, token(user)).getData().getString("result").startsWith("conn-"));
        assertTrue(gate.isConnected());

        gate.disconnect();

        assertFalse(gate.isConnected());
    }

    @Test
    public void checkConnectedLogsTheSignedInUserInAndRegistersIt() throws Exception {
        String token = token(user);
        // A signed-in session is what checkConnected logs the gate in with; without this step the
        // test below shows it failing.
        call(cb -> NcAuth.login(UnityPlayer.currentActivity, token, "plaync", cb));

        assertEquals("onSuccess", checkConnected());
        assertTrue(gate.isConnected());
        // Registering pushes exactly one onUserInfo, whose Member.UserId is this test's user.
        UnityCalls.waitFor(() -> told.size() == 1);
        assertEquals(user, json("onUserInfo").getJSONObject("Member").getString("UserId"));
    }

    @Test
    public void checkConnectedWithoutASessionFailsWithTheReason() throws Exception {
        String failure = checkConnected();

        // The outcome is written as "code message", so the pattern asks for digits, a space and a
        // non-blank message; the outcome is also the assertion's failure text.
        assertTrue(failure, failure.matches("\\d+ \\S.*"));
        assertFalse(gate.isConnected());
    }

    @Test
    public void aTokenThePlatformDoesNotHoldIsRefused() throws Exception {
        // "tok-none" was never issued by ApiServer, so the server refuses it with 401 and the text
        // checked below, and no connection stays up.
        NcResult result = connect(user, "tok-none");

        assertEquals(401, result.getError().getInt("error"));
        assertEquals("Authn token not valid", result.getError().getString("text"));
        assertFalse(gate.isConnected());
    }

    @Test
    public void loginPushesUserInfoNoticeAndLogoutThenASystemErrorWhenTheServerCloses() throws Exception {
        connect(user, token(user));
        // The onUserInfo push is the first entry; its Member.GameAccountId is expected to equal
        // the user name too.
        UnityCalls.waitFor(() -> told.size() == 1);
        assertEquals(user, json("onUserInfo").getJSONObject("Member").getString("GameAccountId"));

        // One onNoticeMessage follows, the second entry, carrying the notice text under "Text".
        CliGateServer.notice("Restart at 10:00");
        UnityCalls.waitFor(() -> told.size() == 2);
        assertEquals("Restart at 10:00", json("onNoticeMessage").getString("Text"));

        // A logout from the server brings three more calls, five in all, among them onUserLogout
        // and onSystemError with 3002, and the connection ends; json() takes the first entry of
        // each method, so the order among the three is not checked.
        CliGateServer.logout(user);
        UnityCalls.waitFor(() -> told.size() == 5);
        assertEquals(user, json("onUserLogout").getString("UserId"));
        assertEquals(3002, json("onSystemError").getInt("error"));
        assertFalse(gate.isConnected());
    }

    @Test
    public void signalingReachesTheOtherMembersOfTheRoom() throws Exception {
        connect(user, token(user));
        // The RoomId answered here is what sendMessage and leaveRoom take, while the other member
        // joins by the play app id "play-" plus the user.
        String room = call(cb -> gate.createRoom("play-" + user, cb)).getData().getString("RoomId");
        LinkedBlockingQueue<NotifySignaling> other = otherMember("other-" + user, "play-" + user);
        // Waits until this manager's listener hears the other member join, so the offer sent next
        // has someone to reach.
        UnityCalls.waitFor(() -> told.stream().anyMatch(s -> s.contains("UserJoin")));

        JSONObject sdp = new JSONObject().put("Value", "sdp-1");
        // Receivers is 1, the single other member; that member's queue gets the NotifySignaling
        // with the command and the message object under "Messages".
        assertEquals(1, call(cb -> gate.sendMessage("Offer", room, true, sdp, cb)).getData().getInt("Receivers"));
        // poll waits at most five seconds and gives null when nothing came.
        JSONObject offer = new JSONObject(other.poll(5, TimeUnit.SECONDS).getResponseData());
        assertEquals("Offer", offer.getString("Command"));
        assertEquals("sdp-1", offer.getJSONObject("Messages").getString("Value"));

        call(cb -> gate.leaveRoom(room, cb));
        // Leaving the room is pushed to the remaining member as a "LeaveRoom" command.
        assertEquals("LeaveRoom", new JSONObject(other.poll(5, TimeUnit.SECONDS).getResponseData()).getString("Command"));
        // A play app id that no room was created for answers 404.
        assertEquals(404, call(cb -> gate.join("play-none", 0, 0, 1, 0, null, cb)).getError().getInt("error"));
    }

    @Test
    public void aRequestWithoutALoggedInConnectionAnswersAnErrorAtOnce() throws Exception {
        // Without connect, registerUser answers 3002 through its callback, the code the
        // server-close test sees in onSystemError; gate::registerUser fits Consumer<NcCallback>
        // because it takes only the callback.
        assertEquals(3002, call(gate::registerUser).getError().getInt("error"));
    }

    /** An authn token the platform API issued for the user. */
    private static String token(String user) throws Exception {
        // The token is issued for app id "app-1", the same app id the other member logs in with.
        return ApiServer.signIn(user, "app-1");
    }

    private NcResult connect(String user, String token) throws Exception {
        return call(cb -> gate.connect(user, 2201, token, cb));
    }

    /** "onSuccess", or the failure's code and message. */
    private String checkConnected() throws Exception {
        // A one-element array lets the anonymous callback hand out its outcome; waitFor polls
        // until one of the two methods has set it.
        String[] outcome = new String[1];
        gate.checkConnected(new BaseCliGateManager.CheckCligateConnectCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = "onSuccess";
            }

            @Override
            public void onConnectFail(ErrorData error) {
                outcome[0] = error.getCode() + " " + error.getMessage();
            }
        });
        UnityCalls.waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    /** A second client in the play app's room; the signaling it is pushed. */
    private LinkedBlockingQueue<NotifySignaling> otherMember(String user, String playAppId) throws Exception {
        // A separate connection, outside the manager, so its pushes land in its own queue and
        // never in told; its read timeout is set to 5000 ms.
        CliGateConfiguration configuration = new CliGateConfiguration(user, "127.0.0.1", port, 1, null, 400, 1001, 2201, 1000, 1);
        configuration.setReadTimeout(5000);
        CliGateConnection connection = new CliGateConnection(configuration);
        LinkedBlockingQueue<NotifySignaling> pushed = new LinkedBlockingQueue<>();
        // The filter passes only NotifySignaling packets, so the cast in the listener holds and
        // the queue holds only signaling.
        connection.addPacketListener(p -> pushed.add((NotifySignaling) p), new PacketTypeFilter(NotifySignaling.class));
        // Both callbacks are left empty, so a failed connection shows only as a poll that times
        // out.
        connection.setConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(String connectionId) {
            }

            @Override
            public void connectionFailed(CliGateError error) {
            }
        });
        connection.connect();
        connection.login(token(user));
        JoinIQ join = new JoinIQ();
        join.setParams(2, playAppId, 0, 0, 1, 0, null);
        join.getTransactionId();
        // The join is sent without waiting for an answer; the test's waitFor on "UserJoin" in told
        // is what confirms it took effect.
        connection.sendPacket(join);
        return pushed;
    }

    /** The result a call hands its callback, while the main looper runs. */
    private static NcResult call(Consumer<NcCallback> request) throws Exception {
        NcResult[] result = new NcResult[1];
        // The callback stores the result, and waitFor runs until it is set, which turns each
        // asynchronous request into a plain return value.
        request.accept(r -> result[0] = r);
        UnityCalls.waitFor(() -> result[0] != null);
        return result[0];
    }

    private static JSONObject json(String method) throws Exception {
        // Matches the method name plus a space, so a name that is a prefix of a longer one does
        // not match, and parses the rest as JSON; the first match wins, and without one the
        // AssertionError lists everything told.
        for (String s : told) {
            if (s.startsWith(method + " ")) {
                return new JSONObject(s.substring(method.length() + 1));
            }
        }
        throw new AssertionError("not told " + method + ": " + told);
    }

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type) {
        // Every method of the proxy appends its name and first argument to told and returns null,
        // which suits void listener methods that take at least one argument.
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    told.add(method.getName() + " " + args[0]);
                    return null;
                });
    }

    @Test
    public void connectingAgainClosesTheEarlierConnectionUnheard() throws Exception {
        // Two connects in a row with new tokens; the wait ends when at least two entries exist and
        // the last is an onUserInfo.
        connect(user, token(user));
        connect(user, token(user));
        UnityCalls.waitFor(() -> told.size() >= 2 && told.get(told.size() - 1).startsWith("onUserInfo"));

        // Exactly the two onUserInfo pushes: closing the first connection for the second raises no
        // onSystemError or logout, and the manager stays connected.
        assertEquals(told.toString(), 2, told.size());
        assertTrue(gate.isConnected());
    }

    @Test
    public void aNoticeWhoseLoginListenerWasRemovedBeforeItRunsIsDropped() throws Exception {
        connect(user, token(user));
        UnityCalls.waitFor(() -> told.size() == 1);

        CliGateServer.notice("Restart at 11:00");
        // Polls, for up to five seconds, until the main looper has work queued, that is until the
        // notice is posted but not yet delivered; the listener is removed only then, and idle()
        // delivers it.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        gate.setOnLoginListener(null);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the earlier onUserInfo remains, so the notice delivered after
        // setOnLoginListener(null) was not passed on.
        assertEquals(1, told.size());
    }
}
