package com.sybenex.android.mop.cligate.util;

import com.sybenex.android.mop.cligate.packet.CliGateError;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.parser.JSONArray;
import com.sybenex.android.mop.cligate.parser.JSONObject;
import com.sybenex.android.mop.cligate.parser.XML;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the gateway's frames and reshapes what the packets carry.
 * <p>
 * A frame is a start line, "key:value" lines and an empty line, each ending in CRLF, then exactly "l" bytes of
 * body. The start line of a reply is "STS/1.0 status reason", that of a push or a request "METHOD name STS/1.0".
 * "s" is the transaction id of a request and its reply.
 * </p>
 */
public class PacketParserUtils
{
    private static final int CRLF_CRLF = 0x0d0a0d0a;
    private static final String KEY_PERMISSIONS = "Permissions";
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_GAME_ACCOUNT_ID = "GameAccountId";

    /** The head of the next frame, up to and without its empty line; null when the stream ends before one starts. */
    public static String readHead(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        for (int c; (c = in.read()) >= 0; ) {
            head.write(c);
            last = last << 8 | c;
            if (last == CRLF_CRLF) {
                return new String(head.toByteArray(), 0, head.size() - 4, StandardCharsets.UTF_8);
            }
        }
        if (head.size() > 0) {
            throw new EOFException("The stream ended inside a frame head");
        }
        return null;
    }

    /** The header of a frame head: status or name from the start line, then the transaction id and length. */
    public static Packet.Header parseHeader(String head)
    {
        String[] lines = head.split("\r\n");
        String[] start = lines[0].split(" ");
        Packet.Header header = new Packet.Header();
        if (start[0].startsWith("STS/")) {
            header.setStatus(Integer.parseInt(start[1]));
        } else {
            header.setUri(start[1]);
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            String key = lines[i].substring(0, colon).trim();
            String value = lines[i].substring(colon + 1).trim();
            if (key.equals("s")) {
                // An id may carry a mark after its digits, such as "12R".
                header.setTransactionId(Long.parseLong(value.replaceAll("\\D+$", "")));
            } else if (key.equals("l")) {
                header.setContentLength(Integer.parseInt(value));
            }
        }
        return header;
    }

    /** The XML inside a body's root element ({@code <Reply>} or {@code <Message>}); "" for an empty root. */
    public static String innerXml(String body)
    {
        String xml = body.trim();
        int open = xml.indexOf('>');
        int close = xml.lastIndexOf("</");
        if (open < 0 || xml.charAt(open - 1) == '/' || close < open) {
            return "";
        }
        return xml.substring(open + 1, close);
    }

    /** The error of a reply with another status than 200: its {@code <Error>} element, or the status alone. */
    public static CliGateError parseError(int status, String data)
    {
        JSONObject error = XML.toJSONObject(data).optJSONObject("Error");
        if (error == null) {
            return new CliGateError(status);
        }
        CliGateError cliGateError = new CliGateError(error.optInt("Code", status));
        cliGateError.setServer(error.optInt("Server"));
        cliGateError.setModule(error.optInt("Module"));
        cliGateError.setLine(error.optInt("Line"));
        cliGateError.setText(error.optString("Text", null));
        return cliGateError;
    }

    /** A member's comma-separated permissions ("chat,voice") become an array of names. */
    public static void parsePermissions(JSONObject member)
    {
        Object permissions = member.opt(KEY_PERMISSIONS);
        if (permissions == null || permissions instanceof JSONArray) {
            return;
        }
        JSONArray names = new JSONArray();
        for (String name : String.valueOf(permissions).split(",")) {
            if (!name.trim().isEmpty()) {
                names.put(name.trim());
            }
        }
        member.put(KEY_PERMISSIONS, names);
    }

    /** The gateway's user id of a member is the game account id; with removeUserId only the latter stays. */
    public static void userIdToGameAccountId(JSONObject member, boolean removeUserId)
    {
        if (!member.has(KEY_USER_ID)) {
            return;
        }
        member.put(KEY_GAME_ACCOUNT_ID, member.opt(KEY_USER_ID));
        if (removeUserId) {
            member.remove(KEY_USER_ID);
        }
    }
}
