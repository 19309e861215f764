/*
 * Sends /MplayerSignaling/RegisterUser carrying a single UserType tag from setParams. The Provider
 * returns a new RegisterUserIQ whose response data is the XML reply converted to a JSON string.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class RegisterUserIQ extends IQ {
	public static final String NAME = "/MplayerSignaling/RegisterUser";

	private int mUserType;

	public RegisterUserIQ() {
		super(NAME);
	}

	public void setParams(int userType) {
		this.mUserType = userType;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();

		// mUserType is an int, so an unset user type goes out as 0.
		StringUtils.hugToTag(builder, "UserType", mUserType);

		return builder.toString();

	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			RegisterUserIQ iq = new RegisterUserIQ();
			iq.setResponseData(XML.toJSONObject(data).toString());
			return iq;
		}
	}
}
