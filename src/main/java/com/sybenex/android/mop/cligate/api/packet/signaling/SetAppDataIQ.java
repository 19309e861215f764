/*
 * Sends /MplayerSignaling/SetAppData with the DataKey and Data strings from setParams, in that
 * order. The Provider returns a new SetAppDataIQ whose response data is the XML reply converted to
 * a JSON string.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class SetAppDataIQ extends IQ {
	public static final String NAME = "/MplayerSignaling/SetAppData";

	private String mDataKey;
	private String mData;

	public SetAppDataIQ() {
		super(NAME);
	}

	public void setParams(String dataKey, String data) {
		this.mDataKey = dataKey;
		this.mData = data;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();

		StringUtils.hugToTag(builder, "DataKey", mDataKey);
		// Data is passed to hugToTag as given, with no processing in this class.
		StringUtils.hugToTag(builder, "Data", mData);

		return builder.toString();

	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			SetAppDataIQ iq = new SetAppDataIQ();
			iq.setResponseData(XML.toJSONObject(data).toString());
			return iq;
		}
	}
}
