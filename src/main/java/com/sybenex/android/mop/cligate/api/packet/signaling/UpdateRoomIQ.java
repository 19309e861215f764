/*
 * Sends /MplayerSignaling/UpdateRoom with RoomId and UserType. When both viewport dimensions are
 * non-zero, a Configure block holding them follows. The Provider wraps the XML reply, converted to
 * a JSON string, in a new UpdateRoomIQ as response data.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class UpdateRoomIQ extends IQ {
	public static final String NAME = "/MplayerSignaling/UpdateRoom";
	
	private String mRoomId;
	private int mUserType;
	private int mViewportWidth;
	private int mViewportHeight;

	public UpdateRoomIQ() {
		super(NAME);
	}

	public void setParams(String roomId, int userType, int viewportWidth, int viewportHeight) {
		this.mRoomId = roomId;
		this.mUserType = userType;
		this.mViewportWidth = viewportWidth;
		this.mViewportHeight = viewportHeight;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();
		
		StringUtils.hugToTag(builder, "RoomId", mRoomId);
		StringUtils.hugToTag(builder, "UserType", mUserType);
		
		// Same rule as in JoinIQ: a 0 in either dimension, for example 0 by 720, drops the
		// Configure block, so a zero dimension can never be sent.
		if (mViewportWidth != 0 && mViewportHeight != 0) {
			StringUtils.hugToOpenTag(builder, "Configure");
			{
				StringUtils.hugToTag(builder, "ViewportWidth", mViewportWidth);
				StringUtils.hugToTag(builder, "ViewportHeight", mViewportHeight);
			}
			StringUtils.hugToCloseTag(builder, "Configure");
		}

		return builder.toString();

	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			UpdateRoomIQ iq = new UpdateRoomIQ();
			iq.setResponseData(XML.toJSONObject(data).toString());
			return iq;
		}
	}
}
