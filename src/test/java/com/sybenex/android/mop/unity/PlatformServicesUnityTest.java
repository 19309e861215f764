/*
 * Each test starts a game and signs in, then stores canned responses on ApiServer at the service
 * paths and calls a bridge with an object, method, callback id and JSON. Answers are read from
 * UnityCalls.nextResult() in call order. The data() and error() helpers each consume one answer,
 * so each call here is followed by one of them or by nextResult. The campaign tests also build the
 * NcActivity that the bridge launches, so they can drive its WebView and check the messages sent
 * to Unity. Errors are checked by code and by a domain that differs for each bridge method.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.sybenex.aion.legions.of.war.R;
import com.sybenex.android.mop.NcActivity;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.UnityCalls;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unityhost.ApiServer;

// Coupons, daily stamps, campaigns and friends through their bridges, and what every service bridge answers
// before login and to malformed JSON.
@RunWith(RobolectricTestRunner.class)
public class PlatformServicesUnityTest {
    /**
     * Campaign tests read the activity launched from this game through its shadow.
     */
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = UnityCalls.startGame();
        UnityCalls.signIn();
    }

    private static String params(String inner) {
        return "{\"Params\":{" + inner + "}}";
    }

    /**
     * Consumes the next answer; on an error answer, getJSONObject("data") throws JSONException.
     */
    private static JSONObject data() throws Exception {
        return UnityCalls.nextResult().getJSONObject("data");
    }

    private static JSONObject error() throws Exception {
        return UnityCalls.nextResult().getJSONObject("error");
    }

    @Test
    public void aConsumedCouponIsListedAndCannotBeConsumedTwice() throws Exception {
        ApiServer.put("/coupon/v1.0/coupons/SPRING-1", "{\"reward\":\"100 gems\"}");
        // gameServerId is sent as a string and expected back in the list as the number 12.
        String consume = params("\"couponKey\":\"SPRING-1\",\"gameServerId\":\"12\",\"characterKey\":\"c-1\",\"characterName\":\"Aria\"");

        NcCouponUnity.consumeCoupon("Obj", "OnCoupon", "1", consume);
        assertEquals("100 gems", data().getString("reward"));
        NcCouponUnity.consumeCoupon("Obj", "OnCoupon", "2", consume);
        // Consuming the same coupon again answers 409.
        assertEquals(409, error().getInt("error"));

        NcCouponUnity.getConsumedCoupons("Obj", "OnCoupons", "3", params("\"pageIndex\":0,\"pageSize\":50"));
        JSONArray coupons = data().getJSONArray("coupons");
        // The newly consumed coupon is expected at the end of the page.
        JSONObject last = coupons.getJSONObject(coupons.length() - 1);
        assertEquals("SPRING-1", last.getString("coupon_key"));
        assertEquals(12, last.getInt("game_server_id"));
    }

    @Test
    public void aNonNumericGameServerIdAnswersAnError() throws Exception {
        // "main" cannot be read as a number, so the call answers UNKNOWN in the coupon domain
        // 1801.
        NcCouponUnity.consumeCoupon("Obj", "OnCoupon", "4", params("\"couponKey\":\"K\",\"gameServerId\":\"main\""));

        JSONObject error = error();
        assertEquals(1801, error.getInt("domain"));
        assertEquals(NcError.Error.UNKNOWN.getErrorCode(), error.getInt("error"));
    }

    @Test
    public void dailyStampAnswersPoliciesBoardsAndRewards() throws Exception {
        ApiServer.put("/mobile_daily_dash/v1.0/policies/1", "{\"daily_dash_id\":1,\"title\":\"Week one\"}");
        ApiServer.put("/mobile_daily_dash/v1.0/policies/2", "{\"daily_dash_id\":2,\"title\":\"Week two\"}");

        // Only id 2 is asked for, so one of the two stored policies comes back.
        NcDailyStampUnity.getPolicyInfo("Obj", "OnPolicy", "5", params("\"isCompact\":true,\"dailyDashIds\":[2]"));
        JSONArray policies = data().getJSONArray("policies");
        assertEquals(1, policies.length());
        assertEquals("Week two", policies.getJSONObject(0).getString("title"));

        NcDailyStampUnity.getMyDashboards("Obj", "OnBoards", "6", params("\"dailyDashIds\":[1],\"extraData\":{}"));
        assertEquals(1, data().getJSONArray("boards").getJSONObject(0).getInt("stamp_count"));

        String day1 = params("\"targetRewards\":[{\"daily_dash_id\":1,\"day\":1}],\"extraData\":{}");
        // Claiming day 1 of dash 1 answers one reward.
        NcDailyStampUnity.takeRewards("Obj", "OnRewards", "7", day1);
        assertEquals(1, data().getJSONArray("rewards").length());
    }

    @Test
    public void aWebCampaignShowsItsPageAndHandsItsValuesToTheListener() throws Exception {
        ApiServer.put("/campaign/v1.0/campaigns/lobby", "{\"type\":\"web\",\"url\":\"https://campaign.test/spring\"}");
        NcCampaignUnity.setOnWebViewEventListener("Obj", "OnCampaignEvent", params(""));

        NcCampaignUnity.showWebTypeCampaignOrGetNativeTypeCampaignData("Obj", "OnCampaign", "10", params("\"placement\":\"lobby\""));
        // The bridge launches NcActivity asynchronously, so the test waits until the intent is
        // queued and then builds the screen from that same intent.
        UnityCalls.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        ActivityController<NcActivity> screen = Robolectric.buildActivity(NcActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        WebView web = screen.get().findViewById(R.id.ncmop_webview);
        assertEquals("https://campaign.test/spring", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ncmop://custom_value?values=gift");
        assertEquals("{\"event\":\"custom_value\", \"values\":\"gift\"}", UnityCalls.nextMessage()[2]);
        // No further message is queued, so the link produced exactly one message.
        assertNull(UnityPlayer.sentMessages.peek());
        screen.get().findViewById(R.id.btn_webview_close).performClick();
        screen.pause().stop().destroy();
        // The campaign answer is read after the screen is closed and destroyed, and it reports the
        // web type.
        assertEquals("web", data().getString("type"));
    }

    @Test
    public void aNativeCampaignIsAnsweredAndAPrefetchedOneIsNotFetchedAgain() throws Exception {
        ApiServer.put("/campaign/v1.0/campaigns/shop", "{\"type\":\"native\",\"banner\":\"sale\"}");
        NcCampaignUnity.showWebTypeCampaignOrGetNativeTypeCampaignData("Obj", "OnCampaign", "11", params("\"placement\":\"shop\""));
        assertEquals("sale", data().getString("banner"));

        // Prefetching "shop" and the unknown "none" yields one campaign; after that, the
        // prefetched banner "sale" is served even though the server's copy has changed.
        NcCampaignUnity.prefetchCampaigns("Obj", "OnPrefetch", "12", params("\"placements\":[\"shop\",\"none\"]"));
        assertEquals(1, data().getJSONArray("campaigns").length());
        ApiServer.put("/campaign/v1.0/campaigns/shop", "{\"type\":\"native\",\"banner\":\"changed\"}");
        NcCampaignUnity.showWebTypeCampaignOrGetNativeTypeCampaignData("Obj", "OnCampaign", "13", params("\"placement\":\"shop\""));
        assertEquals("sale", data().getString("banner"));
    }

    @Test
    public void getPlayncFriendsAnswersAPage() throws Exception {
        ApiServer.put("/friends/v1.0/me/plaync_friends", "[{\"name\":\"a\"},{\"name\":\"b\"},{\"name\":\"c\"}]");

        // Page 1 of size 2, while total_count counts all three friends.
        NcFriendUnity.getPlayncFriends("Obj", "OnFriends", "14", params("\"pageIndex\":1,\"pageSize\":2"));

        assertEquals(3, data().getInt("total_count"));
    }

    @Test
    public void afterLogoutAServiceAnswersTheSessionError() throws Exception {
        NcAuthUnity.logout("Obj", "OnLogout", "15", params(""));
        // The logout answer is consumed here so that error() reads the storage call's answer.
        UnityCalls.nextResult();
        NcStorageUnity.getBucket("Obj", "On", "16", params("\"bucketName\":\"b\""));

        JSONObject error = error();
        // getBucket answers 401 in storage domain 4201 once the session has ended.
        assertEquals(401, error.getInt("error"));
        assertEquals(4201, error.getInt("domain"));
    }

    @Test
    public void malformedJsonAnswersInvalidJsonData() throws Exception {
        NcStorageUnity.getBuckets("Obj", "On", "21", "{");
        NcExtraUnity.report("Obj", "On", "22", "{");
        NcCouponUnity.consumeCoupon("Obj", "On", "23", "{");
        NcDailyStampUnity.takeRewards("Obj", "On", "24", "{");
        NcCampaignUnity.showWebTypeCampaignOrGetNativeTypeCampaignData("Obj", "On", "25", "{");
        NcFriendUnity.getPlayncFriends("Obj", "On", "26", "{");

        // The domains follow the order of the calls above: getBuckets 4204, report 1902,
        // consumeCoupon 1801, takeRewards 5003, the campaign call 1502, friends 2601; each error()
        // reads the next answer in that order.
        for (int domain : new int[] {4204, 1902, 1801, 5003, 1502, 2601}) {
            JSONObject error = error();
            assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error.getInt("error"));
            assertEquals(domain, error.getInt("domain"));
        }
    }
}
