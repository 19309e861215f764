/*
 * Sends /MplayerSignaling/GetAppData with a single DataKey tag from setParams. The Provider
 * returns a new GetAppDataIQ whose response data is the XML reply converted to a JSON string.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class GetAppDataIQ extends IQ {
	public static final String NAME = "/MplayerSignaling/GetAppData";

	private String mDataKey;

	public GetAppDataIQ() {
		super(NAME);
	}

	public void setParams(String dataKey) {
		this.mDataKey = dataKey;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();

		StringUtils.hugToTag(builder, "DataKey", mDataKey);

		return builder.toString();

	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			// A new instance is made for each reply, so mDataKey is null on the parsed object.
			GetAppDataIQ iq = new GetAppDataIQ();
			iq.setResponseData(XML.toJSONObject(data).toString());
			return iq;
		}
	}
}
