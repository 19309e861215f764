/*
 * Builds the /MplayerPush/ListPushs request for one page and parses its reply. setParams stores
 * the app id, page and size, and getContent writes them as tags after a fixed DeviceType. If
 * setParams is not called first, those tags carry null and 0. The Provider converts the XML reply
 * to JSON, normalizes Pushs.Value to an array, and stores the JSON string as response data.
 */
package com.sybenex.android.mop.cligate.api.packet.push;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.JSONArray;
import com.sybenex.android.mop.cligate.parser.JSONObject;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class ListPushsIQ extends IQ {
	public static final String NAME = "/MplayerPush/ListPushs";

	private String mPlayAppId;
	private int mPage;
	private int mSize;

	public ListPushsIQ() {
		super(NAME);
	}
	
	public void setParams(String playAppId, int page, int size){
		mPlayAppId = playAppId;
		mPage = page;
		mSize = size;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();

		// DeviceType is written as 0 on every request, whatever setParams received.
		StringUtils.hugToTag(builder, "DeviceType", 0);
		StringUtils.hugToTag(builder, "PlayAppId", mPlayAppId);
		StringUtils.hugToTag(builder, "Page", mPage);
		StringUtils.hugToTag(builder, "Size", mSize);

		return builder.toString();

	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			ListPushsIQ iq = new ListPushsIQ();
			JSONObject response = XML.toJSONObject(data);

			// Value가 JSONObject 하나로 들어오는 경우, 이를 JSONArray로 만들어준다
			Object value = response.optJSONObject("Pushs", new JSONObject()).opt("Value");

			// A missing Pushs or Value stays missing. A single object such as {"Id":1} becomes [{"Id":1}],
			// and any value that is neither an object nor an array becomes [].
			if(value!= null){

				if(value instanceof JSONObject){
					JSONArray array = new JSONArray();
					array.put(value);

					// Pushs exists here, because a non-null value can only come from the real
					// Pushs object and not from the empty default.
					response.optJSONObject("Pushs").put("Value", array);

				}
				else if(value instanceof JSONArray){
					//nothing
				}
				else{
					response.optJSONObject("Pushs").put("Value", new JSONArray());
				}

			}

			iq.setResponseData(response.toString());

			return iq;
		}

	}
}
