// Stand-in for the game's socket gateway (cligate; a game's server, not rebuilt): a TCP server on a loopback
// port that speaks the gateway's text frames (a start line, "s:" transaction id and "l:" length lines, an empty
// line, then the body) and answers each request from what it was sent. It runs the login handshake with its own
// RSA key pair (the public key goes out as a little-endian key blob; TokenKeyData is decrypted with the private
// key) and takes an authn token that the platform API stand-in issued (ApiServer; one use each): its user is
// the gateway's user.
// It keeps rooms and their members, app data and a push inbox per user; it pushes the user info at login, a
// logout (and closes the socket) when the same user logs in again, and each signaling message, join and leave
// to the other members of the room. The operator's part: notice, logout, addPush, and a player of the
// operator's that joins and signals (join, signal; what it receives is printed). Replies are
// {@code <Reply>...</Reply>}, errors {@code <Reply><Error><Code/><Text/></Error></Reply>} with the code as status.
// The Unity host runner starts it and names it ${cligate.host} and ${cligate.port}.
package unityhost;

import com.sybenex.android.mop.cligate.parser.JSONArray;
import com.sybenex.android.mop.cligate.parser.JSONObject;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class CliGateServer {
    private static ServerSocket server;
    private static KeyPair keys;
    private static int count;
    /** The users connected, and the operator's players (no socket). */
    private static final List<Client> clients = new ArrayList<>();
    /** Rooms by id: their play app id and members. */
    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    /** App data by user id: values by data key. */
    private static final Map<String, Map<String, String>> appData = new HashMap<>();
    /** The push inbox: pushes by user id. */
    private static final Map<String, List<JSONObject>> inbox = new HashMap<>();

    static class Client {
        final Socket socket;
        String userId;
        String connectionId;
        int userType;
        JSONObject configure;

        Client(Socket socket, String userId) {
            this.socket = socket;
            this.userId = userId;
        }
    }

    static class Room {
        final String id;
        final String playAppId;
        final List<Client> members = new ArrayList<>();

        Room(String id, String playAppId) {
            this.id = id;
            this.playAppId = playAppId;
        }
    }

    /** A request refused: its status and text. */
    static class Refused extends Exception {
        final int status;

        Refused(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    /** Starts the server (once) and returns its port. */
    public static synchronized int start() throws Exception {
        if (server == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread reader = new Thread(() -> serve(socket), "cligate-server");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "cligate-accept");
            accept.setDaemon(true);
            accept.start();
        }
        return server.getLocalPort();
    }

    /** The operator's notice to every user logged in. */
    public static synchronized void notice(String text) {
        for (Client c : new ArrayList<>(clients)) {
            if (c.connectionId != null) {
                push(c, "/Presence/Notice", new JSONObject().put("Text", text));
            }
        }
    }

    /** Logs the user out: a logout push, then the socket is closed. */
    public static synchronized void logout(String userId) {
        for (Client c : new ArrayList<>(clients)) {
            if (userId.equals(c.userId) && c.socket != null && c.connectionId != null) {
                logout(c, "Logged out by the server");
            }
        }
    }

    /** Puts a push in the user's inbox. */
    public static synchronized void addPush(String userId, String playAppId, String title, String message) {
        inbox.computeIfAbsent(userId, k -> new ArrayList<>()).add(new JSONObject().put("PushId", "push-" + ++count)
                .put("PlayAppId", playAppId).put("Title", title).put("Message", message));
    }

    /** A player of the operator's joins the room of the play app, as Join does; what it is sent is printed. */
    public static synchronized void join(String userId, String playAppId) throws Refused {
        Client player = new Client(null, userId);
        player.connectionId = "operator";
        clients.add(player);
        enter(playing(playAppId), player, new JSONObject());
    }

    /** The operator's player sends a signaling message with a text value to the others in its room. */
    public static synchronized void signal(String userId, String command, String value) throws Refused {
        for (Client c : clients) {
            if (c.userId.equals(userId) && c.socket == null) {
                Room room = room(roomOf(c));
                toOthers(room, c, new JSONObject().put("Command", command).put("RoomId", room.id).put("UserId", userId)
                        .put("Messages", new JSONObject().put("Value", value)));
                return;
            }
        }
        throw new Refused(404, "No player " + userId);
    }

    private static void serve(Socket socket) {
        Client client = new Client(socket, null);
        synchronized (CliGateServer.class) {
            clients.add(client);
        }
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (String start; (start = line(in)) != null; ) {
                long id = 0;
                int length = 0;
                for (String line; !(line = line(in)).isEmpty(); ) {
                    if (line.startsWith("s:")) {
                        id = Long.parseLong(line.substring(2));
                    } else if (line.startsWith("l:")) {
                        length = Integer.parseInt(line.substring(2));
                    }
                }
                byte[] body = new byte[length];
                in.readFully(body);
                Object request = XML.toJSONObject(new String(body, StandardCharsets.UTF_8)).opt("Request");
                answer(client, start.split(" ")[1], id, request instanceof JSONObject ? (JSONObject) request : new JSONObject());
            }
        } catch (Exception e) {
            // the client is gone
        } finally {
            synchronized (CliGateServer.class) {
                leaveAll(client);
                clients.remove(client);
            }
        }
    }

    /** Answers a request; one without a transaction id gets no reply. */
    private static synchronized void answer(Client client, String name, long id, JSONObject request) {
        JSONObject reply;
        try {
            reply = reply(client, name, request);
        } catch (Exception e) {
            int status = e instanceof Refused ? ((Refused) e).status : 400;
            if (id > 0) {
                send(client, "STS/1.0 " + status + " Error\r\ns:" + id, "Reply",
                        new JSONObject().put("Error", new JSONObject().put("Code", status).put("Text", e.getMessage())));
            }
            if (name.equals("/Auth/TokenKeyData")) {
                close(client);
            }
            return;
        }
        if (id > 0) {
            send(client, "STS/1.0 200 OK\r\ns:" + id, "Reply", reply);
        }
        if (name.equals("/Auth/TokenKeyData")) {
            JSONObject member = new JSONObject().put("UserId", client.userId).put("ConnectionId", client.connectionId);
            push(client, "/Presence/UserInfo", new JSONObject().put("Member", member).put("Status", "Online"));
        }
    }

    /** The reply to a request, from what it was sent. */
    private static JSONObject reply(Client client, String name, JSONObject request) throws Exception {
        if (name.equals("/Sts/Connect")) {
            client.userId = request.optString("UserId");
            return new JSONObject();
        }
        if (name.equals("/Auth/LoginTokenStart")) {
            return new JSONObject().put("PublicKey", Base64.getEncoder().encodeToString(publicKeyBlob()));
        }
        if (name.equals("/Auth/TokenKeyData")) {
            String token = new String(decrypt(request.optString("AuthnToken")), StandardCharsets.UTF_8);
            decrypt(request.optString("PremasterSecret"));
            String user = ApiServer.takeAuthnToken(token);
            if (user == null) {
                throw new Refused(401, "Authn token not valid");
            }
            client.userId = user;
            for (Client other : new ArrayList<>(clients)) {
                if (other != client && other.socket != null && other.connectionId != null && other.userId.equals(client.userId)) {
                    logout(other, "Logged in elsewhere");
                }
            }
            client.connectionId = "conn-" + ++count;
            return new JSONObject().put("ConnectionId", client.connectionId);
        }
        if (client.connectionId == null) {
            throw new Refused(401, "Not logged in");
        }
        JSONObject me = new JSONObject().put("UserId", client.userId).put("UserType", request.optInt("UserType", client.userType));
        switch (name) {
            case "/Sts/Ping":
                return new JSONObject();
            case "/MplayerSignaling/RegisterUser":
                client.userType = request.optInt("UserType");
                return me;
            case "/MplayerSignaling/KeepAlive":
                return me;
            case "/MplayerSignaling/CreateRoom": {
                Room room = new Room("room-" + ++count, request.optString("PlayAppId"));
                rooms.put(room.id, room);
                client.configure = null;
                room.members.add(client);
                return describe(room);
            }
            case "/MplayerSignaling/Join": {
                Room room = playing(request.optString("PlayAppId"));
                request.remove("PlayAppId");
                enter(room, client, request);
                return describe(room);
            }
            case "/MplayerSignaling/UpdateRoom": {
                Room room = member(client, request.optString("RoomId"));
                client.configure = request.optJSONObject("Configure");
                return describe(room);
            }
            case "/MplayerSignaling/LeaveRoom": {
                Room room = member(client, request.optString("RoomId"));
                leave(room, client);
                return new JSONObject().put("RoomId", room.id).put("UserId", client.userId);
            }
            case "/MplayerSignaling/SendMessage": {
                Room room = member(client, request.has("RoomId") ? request.optString("RoomId") : roomOf(client));
                if (request.optJSONObject("Messages") != null) {
                    request.optJSONObject("Messages").remove("type");
                }
                JSONObject signaling = new JSONObject().put("Command", request.optString("Command")).put("RoomId", room.id)
                        .put("UserId", client.userId).put("Messages", request.opt("Messages"));
                return new JSONObject().put("RoomId", room.id).put("Command", request.optString("Command"))
                        .put("Receivers", toOthers(room, client, signaling));
            }
            case "/MplayerSignaling/SetAppData":
                appData.computeIfAbsent(client.userId, u -> new HashMap<>()).put(request.optString("DataKey"), request.optString("Data"));
                return new JSONObject().put("DataKey", request.optString("DataKey")).put("Data", request.optString("Data"));
            case "/MplayerSignaling/GetAppData": {
                Map<String, String> mine = appData.getOrDefault(client.userId, new HashMap<>());
                if (!mine.containsKey(request.optString("DataKey"))) {
                    throw new Refused(404, "No app data " + request.optString("DataKey"));
                }
                return new JSONObject().put("DataKey", request.optString("DataKey")).put("Data", mine.get(request.optString("DataKey")));
            }
            case "/MplayerPush/ListPushs":
                return pushes(client, request);
            case "/MplayerPush/RemovePushs": {
                List<JSONObject> mine = inbox.getOrDefault(client.userId, new ArrayList<>());
                int before = mine.size();
                mine.removeIf(p -> p.optString("PlayAppId").equals(request.optString("PlayAppId")));
                return new JSONObject().put("PlayAppId", request.optString("PlayAppId")).put("Removed", before - mine.size());
            }
            case "/MplayerPush/GetPushsBadgeCount": {
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (JSONObject p : inbox.getOrDefault(client.userId, new ArrayList<>())) {
                    counts.merge(p.optString("PlayAppId"), 1, Integer::sum);
                }
                JSONObject games = new JSONObject().put("Total", counts.values().stream().mapToInt(Integer::intValue).sum());
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    games.append("Value", new JSONObject().put("PlayAppId", e.getKey()).put("Count", e.getValue()));
                }
                return new JSONObject().put("Games", games);
            }
            default:
                throw new Refused(404, "Unknown request " + name);
        }
    }

    /** One page (from 1) of the user's pushes of a play app, the newest first. */
    private static JSONObject pushes(Client client, JSONObject request) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : inbox.getOrDefault(client.userId, new ArrayList<>())) {
            if (p.optString("PlayAppId").equals(request.optString("PlayAppId"))) {
                mine.add(0, p);
            }
        }
        int size = Math.max(1, request.optInt("Size"));
        int from = (Math.max(1, request.optInt("Page")) - 1) * size;
        JSONObject page = new JSONObject().put("Total", mine.size()).put("Page", Math.max(1, request.optInt("Page")));
        for (JSONObject p : mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()))) {
            page.append("Value", p);
        }
        return new JSONObject().put("Pushs", page);
    }

    private static JSONObject describe(Room room) {
        JSONArray members = new JSONArray();
        for (Client c : room.members) {
            members.put(new JSONObject().put("UserId", c.userId).put("UserType", c.userType).putOpt("Configure", c.configure));
        }
        return new JSONObject().put("RoomId", room.id).put("PlayAppId", room.playAppId).put("Members", new JSONObject().put("Member", members));
    }

    private static void enter(Room room, Client client, JSONObject request) {
        client.configure = request.optJSONObject("Configure");
        room.members.add(client);
        toOthers(room, client, request.put("Command", "UserJoin").put("RoomId", room.id).put("UserId", client.userId));
    }

    private static void leave(Room room, Client client) {
        room.members.remove(client);
        toOthers(room, client, new JSONObject().put("Command", "LeaveRoom").put("RoomId", room.id).put("UserId", client.userId));
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    private static void logout(Client client, String reason) {
        push(client, "/Presence/UserLogout", new JSONObject().put("UserId", client.userId).put("Reason", reason));
        leaveAll(client);
        close(client);
    }

    private static void close(Client client) {
        try {
            client.socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    private static void leaveAll(Client client) {
        for (Room room : new ArrayList<>(rooms.values())) {
            if (room.members.contains(client)) {
                leave(room, client);
            }
        }
    }

    /** The newest room of the play app. */
    private static Room playing(String playAppId) throws Refused {
        Room found = null;
        for (Room room : rooms.values()) {
            if (room.playAppId.equals(playAppId)) {
                found = room;
            }
        }
        if (found == null) {
            throw new Refused(404, "No room plays " + playAppId);
        }
        return found;
    }

    private static Room room(String roomId) throws Refused {
        Room room = rooms.get(roomId);
        if (room == null) {
            throw new Refused(404, "No room " + roomId);
        }
        return room;
    }

    private static Room member(Client client, String roomId) throws Refused {
        Room room = room(roomId);
        if (!room.members.contains(client)) {
            throw new Refused(403, client.userId + " is not in " + roomId);
        }
        return room;
    }

    private static String roomOf(Client client) {
        for (Room room : rooms.values()) {
            if (room.members.contains(client)) {
                return room.id;
            }
        }
        return null;
    }

    /** Sends a NotifySignaling to the other members; says to how many. */
    private static int toOthers(Room room, Client from, JSONObject signaling) {
        int n = 0;
        for (Client c : room.members) {
            if (c != from) {
                push(c, "/MplayerSignaling/NotifySignaling", signaling);
                n++;
            }
        }
        return n;
    }

    private static void push(Client client, String uri, JSONObject message) {
        send(client, "POST " + uri + " STS/1.0", "Message", message);
    }

    /** Writes a frame to the client; to a player of the operator's, prints it. */
    private static void send(Client client, String head, String root, JSONObject body) {
        String xml = "<" + root + ">" + XML.toString(body) + "</" + root + ">";
        if (client.socket == null) {
            System.out.println("  gateway to " + client.userId + ": " + head.split(" ")[1] + " " + xml);
            return;
        }
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        try {
            OutputStream out = client.socket.getOutputStream();
            out.write((head + "\r\nl:" + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the client is gone; its reader ends it
        }
    }

    /** A line of a frame head without its CRLF; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return null;
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
    }

    /** The public key as a little-endian key blob: header, "RSA1", bit length, exponent, modulus. */
    private static byte[] publicKeyBlob() {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        int bits = key.getModulus().bitLength();
        byte[] modulus = key.getModulus().toByteArray();
        modulus = Arrays.copyOfRange(modulus, modulus.length - bits / 8, modulus.length);
        return ByteBuffer.allocate(20 + modulus.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 6).put((byte) 2)
                .putShort((short) 0).putInt(0xa400).putInt(0x31415352).putInt(bits)
                .putInt(key.getPublicExponent().intValue()).put(ByteUtils.swap(modulus)).array();
    }

    /** What the client encrypted: Base64, little-endian ciphertext of the little-endian plain bytes. */
    private static byte[] decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return ByteUtils.swap(cipher.doFinal(ByteUtils.swap(Base64.getDecoder().decode(base64))));
    }
}
