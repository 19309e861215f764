/*
 * Sends /MplayerSignaling/LeaveRoom with UserType and RoomId from setParams. The Provider wraps
 * the XML reply, converted to a JSON string, in a new LeaveRoomIQ as response data.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class LeaveRoomIQ extends IQ {
	public static final String NAME = "/MplayerSignaling/LeaveRoom";

	private int mUserType;

	private String mRoomId;


	public LeaveRoomIQ() {
		super(NAME);
	}

	/**
	 * getContent reads these fields directly, so they must be set before the content is built.
	 */
	public void setParams(int userType, String roomId) {
		this.mUserType = userType;
		this.mRoomId = roomId;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();

		StringUtils.hugToTag(builder, "UserType", mUserType);
		// RoomId is written here even when it is null, unlike in SendMessageIQ.
		StringUtils.hugToTag(builder, "RoomId", mRoomId);

		return builder.toString();

	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			LeaveRoomIQ iq = new LeaveRoomIQ();
			iq.setResponseData(XML.toJSONObject(data).toString());
			return iq;
		}
	}
}
