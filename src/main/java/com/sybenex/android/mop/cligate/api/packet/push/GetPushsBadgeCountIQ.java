package com.sybenex.android.mop.cligate.api.packet.push;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.JSONArray;
import com.sybenex.android.mop.cligate.parser.JSONObject;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Request with an empty body. The response's Games/Value is made to always be an array.
 */
public class GetPushsBadgeCountIQ extends IQ {
	public static final String NAME = "/MplayerPush/GetPushsBadgeCount";

	public GetPushsBadgeCountIQ() {
		super(NAME);
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();

		return builder.toString();
	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			GetPushsBadgeCountIQ iq = new GetPushsBadgeCountIQ();
			JSONObject response = XML.toJSONObject(data);

			// Value가 JSONObject 하나로 들어오는 경우, 이를 JSONArray로 만들어준다
			Object value = response.optJSONObject("Games", new JSONObject()).opt("Value");
			// A missing Games or Value stays missing. A single object is wrapped in a one-element array, an
			// array is kept, and any other non-null value becomes an empty array.
			if(value!= null){

				if(value instanceof JSONObject){
					JSONArray array = new JSONArray();
					array.put(value);

					response.optJSONObject("Games").put("Value", array);

				}
				else if(value instanceof JSONArray){
					//nothing
				}
				else{
					response.optJSONObject("Games").put("Value", new JSONArray());
				}

			}

			iq.setResponseData(response.toString());

			return iq;
		}

	}
}
