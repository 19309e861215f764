/*
 * Notification type for the /Presence/UserInfo push. Its Provider converts the raw XML payload
 * into a JSON object and, when a Member entry exists, passes that object to
 * PacketParserUtils.parsePermissions and then PacketParserUtils.userIdToGameAccountId. It then
 * stores the serialized JSON as the response data of a fresh UserInfo. The typed fields and
 * mUserInfoList are reached only through the accessors here, and the Provider does not fill them.
 */
package com.sybenex.android.mop.cligate.api.packet;

import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.parser.JSONObject;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.NotificationProvider;
import com.sybenex.android.mop.cligate.util.PacketParserUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class UserInfo extends Notification {

    public static final String NAME = "/Presence/UserInfo";

    public String mUserId;

    public int mUserCenter;

    public String mUserName;

    public String mStatus;

    public JSONObject mrData;

    public List<String> mUserInfoList = new ArrayList<String>();

    public UserInfo() {
        super(NAME);
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public int getUserCenter() {
        return mUserCenter;
    }

    public void setUserCenter(int userCenter) {
        this.mUserCenter = userCenter;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    /**
     * Returns the list itself, so changes a caller makes are seen by this notification.
     */
    public List<String> getUserInfoList() {
        return mUserInfoList;
    }

    @Override
    public String toString() {
        // mrData is not part of this text.
        return "UserInfo{" +
                "mUserId='" + mUserId + '\'' +
                ", mUserCenter=" + mUserCenter +
                ", mUserName='" + mUserName + '\'' +
                ", mStatus='" + mStatus + '\'' +
                ", mUserInfoList=" + mUserInfoList +
                '}';
    }


    public static class Provider implements NotificationProvider {
        @Override
        public Notification parseNotification(XmlPullParser parser, String data) throws Exception {
            UserInfo notification = new UserInfo();
            JSONObject responseData = XML.toJSONObject(data);


            // The Member handling runs only when the key is present, and a reply without it is
            // stored as converted.
            if (responseData.has("Member")) {
                JSONObject member = responseData.optJSONObject("Member");
                PacketParserUtils.parsePermissions(member);
                PacketParserUtils.userIdToGameAccountId(member, false);
            }

            // Serialized after the Member calls, so whatever they changed on member is part of the
            // stored string.
            notification.setResponseData(responseData.toString());

            return notification;
        }
    }
}
