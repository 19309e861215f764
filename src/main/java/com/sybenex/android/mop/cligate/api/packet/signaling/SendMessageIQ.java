/*
 * Builds the /MplayerSignaling/SendMessage request: Command, RoomId only when non-null, UserType,
 * IsTxn as "true" or "false", and then a Messages element built from the options map. Only the
 * options entry keyed exactly "Value" contributes to it. A String value becomes one Value tag, a
 * Map value becomes a Value tag whose content is the map's non-null entries written as child tags,
 * and a value of any other type adds nothing. The Provider stores the XML reply as a JSON string.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import android.text.TextUtils;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SendMessageIQ extends IQ {
    public static final String NAME = "/MplayerSignaling/SendMessage";

    private String mCommand;
    private String mRoomId;
    private int mUserType;
    private boolean mIsTxn = false;
    private Map<String, Object> mOptions;


    public SendMessageIQ() {
        super(NAME);
    }

    public void setParams(String command, String roomId, int userType, boolean isTxn, Map<String, Object> options) {
        mCommand = command;
        mRoomId = roomId;
        mUserType = userType;
        mIsTxn = isTxn;
        mOptions = options;
    }

    @Override
    protected String getContent() {
        StringBuilder builder = new StringBuilder();

        StringUtils.hugToTag(builder, "Command", mCommand);

        if (mRoomId != null) {
            StringUtils.hugToTag(builder, "RoomId", mRoomId);
        }

        StringUtils.hugToTag(builder, "UserType", mUserType);
        StringUtils.hugToTag(builder, "IsTxn", String.valueOf(mIsTxn));

        if (mOptions != null) {

            // Stays null unless a non-null "Value" entry exists, and this decides whether Messages
            // is written. For example, options {"Foo":"x"} give no Messages, while a non-null
            // Value of another type, such as an Integer, still creates the builder and produces an
            // empty Messages element.
            StringBuilder messageValueBuilder = null;

            // Map keys are unique, so at most one key matches "Value", and messageValueBuilder
            // ends up holding at most one Value tag.
            for (String key : mOptions.keySet()) {

                Object value = mOptions.get(key);

                if (value != null && TextUtils.equals(key, "Value")) {
                    if (messageValueBuilder == null) {
                        messageValueBuilder = new StringBuilder();
                    }

                    if (value instanceof String) {
                        StringUtils.hugToTag(messageValueBuilder, "Value", value.toString());

                    } else if (value instanceof Map) {

                        StringBuilder valueBuilder = new StringBuilder();
                        for (String innerKey : ((Map<String, Object>) value).keySet()) {
                            Object innerValue = ((Map<String, Object>) value).get(innerKey);
                            // A null entry is left out.
                            if (innerValue != null) {
                                StringUtils.hugToTag(valueBuilder, innerKey, innerValue.toString());
                            }
                        }

                        StringUtils.hugToTag(messageValueBuilder, "Value", valueBuilder.toString());
                    }
                }
            }

            if (messageValueBuilder != null) {
                StringUtils.hugToArrayTag(builder, "Messages", messageValueBuilder.toString());
            }

        }

        return builder.toString();

    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
            SendMessageIQ iq = new SendMessageIQ();
            iq.setResponseData(XML.toJSONObject(data).toString());
            return iq;
        }
    }
}
