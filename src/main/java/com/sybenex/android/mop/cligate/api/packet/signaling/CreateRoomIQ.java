/*
 * Sends /MplayerSignaling/CreateRoom with UserType and then PlayAppId, both taken from setParams.
 * The Provider puts the XML reply, converted to a JSON string, on a fresh CreateRoomIQ, so the
 * parsed object carries none of the request parameters.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class CreateRoomIQ extends IQ {
	public static final String NAME = "/MplayerSignaling/CreateRoom";

	private int mUserType;

	private String mPlayAppId;

	public CreateRoomIQ() {
		super(NAME);
	}

	public void setParams(int userType, String playAppId) {
		this.mUserType = userType;
		this.mPlayAppId = playAppId;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();

		// mUserType is an int, so it is written as 0 when setParams was not called.
		StringUtils.hugToTag(builder, "UserType", mUserType);
		StringUtils.hugToTag(builder, "PlayAppId", mPlayAppId);

		return builder.toString();

	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			CreateRoomIQ iq = new CreateRoomIQ();
			iq.setResponseData(XML.toJSONObject(data).toString());
			return iq;
		}
	}
}
