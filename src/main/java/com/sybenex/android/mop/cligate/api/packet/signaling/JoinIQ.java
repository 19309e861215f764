/*
 * Builds the /MplayerSignaling/Join request from the values stored by setParams and parses its
 * reply into a JSON response string. getContent writes the tags in this order: UserType, an
 * optional Configure block with the viewport size, and CreateType. ErrorCode and ErrorMsg follow
 * only when CreateType is 0, and PlayAppId comes last.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class JoinIQ extends IQ {
	public static final String NAME = "/MplayerSignaling/Join";

	private int mUserType;

	private String mPlayAppId;
	private int mViewportWidth;
	private int mViewportHeight;
	private int mCreateType;
	private int mErrorCode;
	private String mErrorMsg;

	public JoinIQ() {
		super(NAME);
	}

	/**
	 *
	 * @param userType
	 * @param playAppId
	 * @param viewportWidth
	 * @param viewportHeight
	 * @param createType
	 * @param errorCode createType이 0일 때만 전송된다.
	 * @param errorMsg createType이 0일 때만 전송된다.
	 */
	public void setParams(int userType, String playAppId, int viewportWidth, int viewportHeight, int createType, int errorCode, String errorMsg) {
		this.mUserType = userType;
		this.mPlayAppId = playAppId;
		this.mViewportWidth = viewportWidth;
		this.mViewportHeight = viewportHeight;
		this.mCreateType = createType;
		this.mErrorCode = errorCode;
		this.mErrorMsg = errorMsg;
	}

	@Override
	protected String getContent() {
		StringBuilder builder = new StringBuilder();

		StringUtils.hugToTag(builder, "UserType", mUserType);

		// Configure is sent only if both dimensions are non-zero. For example, 1280 by 0 leaves
		// the whole block out instead of sending half of it.
		if (mViewportWidth != 0 && mViewportHeight != 0) {
			StringUtils.hugToOpenTag(builder, "Configure");
			{
				StringUtils.hugToTag(builder, "ViewportWidth", mViewportWidth);
				StringUtils.hugToTag(builder, "ViewportHeight", mViewportHeight);
			}
			StringUtils.hugToCloseTag(builder, "Configure");
		}

		StringUtils.hugToTag(builder, "CreateType", mCreateType);
		// CreateType 0 is also the int default, so a request built without setParams includes
		// ErrorCode 0 and a null ErrorMsg.
		if (mCreateType == 0) {
			StringUtils.hugToTag(builder, "ErrorCode", mErrorCode);
			StringUtils.hugToTag(builder, "ErrorMsg", mErrorMsg);
		}

		StringUtils.hugToTag(builder, "PlayAppId", mPlayAppId);

		return builder.toString();
	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser, String data) throws Exception {
			JoinIQ iq = new JoinIQ();
			iq.setResponseData(XML.toJSONObject(data).toString());
			return iq;
		}
	}
}
