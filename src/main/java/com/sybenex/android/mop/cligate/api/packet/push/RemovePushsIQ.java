/*
 * Sends /MplayerPush/RemovePushs carrying only the PlayAppId from setParams. The Provider stores
 * the XML reply, converted to a JSON string, as response data without reshaping it.
 */
package com.sybenex.android.mop.cligate.api.packet.push;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class RemovePushsIQ extends IQ {
	public static final String NAME = "/MplayerPush/RemovePushs";
	
	private String mPlayAppId;

	public RemovePushsIQ() {
		super(NAME);
	}

	public void setParams(String playAppId) {
		this.mPlayAppId = playAppId;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();
		
		// If setParams was never called, mPlayAppId is still null when it is passed here.
		StringUtils.hugToTag(builder, "PlayAppId", mPlayAppId);

		return builder.toString();

	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			RemovePushsIQ iq = new RemovePushsIQ();
			iq.setResponseData(XML.toJSONObject(data).toString());
			return iq;
		}
	}
}
