package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.requests.CampaignRequest;
import com.sybenex.android.mop.internal.WebViewFragment;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Campaigns by placement: a web campaign is shown in the SDK's web view, a native one is handed to the game.
 */
public class NcCampaign {
    private static final String TAG = "NcCampaign";

    /** The campaigns prefetchCampaigns fetched, by placement. */
    private static final Map<String, JSONObject> sCampaigns = new HashMap<>();

    private NcCampaign() {
    }

    /**
     * A web campaign opens over activity and is answered when its page is closed; a native campaign is answered
     * at once. Either answer is the campaign. A prefetched campaign is not fetched again.
     */
    public static void showWebTypeCampaignOrGetNativeTypeCampaignData(final Activity activity, String placement, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "showWebTypeCampaignOrGetNativeTypeCampaignData",
                NcDomain.NcCampaign_ShowWebTypeCampaignOrGetNativeTypeCampaignData, cb, metaData) {
            @Override
            public void onResponse(HttpResponse response) {
                show(activity, response.getData(), mCallback);
            }
        };
        call.check(new NotNullValidator("activity", activity)).check(new NotEmptyValidator("placement", placement));
        if (!call.isValid()) {
            return;
        }
        JSONObject campaign = sCampaigns.get(placement);
        if (campaign != null) {
            show(activity, campaign, call.mCallback);
        } else {
            CampaignRequest.getCampaign(placement, NcPreference.getSession(), call).execute(call.mMetaData);
        }
    }

    private static void show(Activity activity, final JSONObject campaign, final NcCallback c) {
        if (!"web".equals(campaign.optString("type"))) {
            c.onCompleted(NcResultBuilder.buildSuccess(campaign));
            return;
        }
        WebViewFragment.open(activity, campaign.optString("url"), null, 1, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                c.onCompleted(NcResultBuilder.buildSuccess(campaign));
            }
        });
    }

    /**
     * Receives the values a campaign's page hands to the game; null stops it.
     */
    public static void setOnWebViewEventListener(OnWebViewEventListener listener, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setOnWebViewEventListener", NcDomain.NcCampaign_SetOnWebViewEventListener);
        if (new Validate(md).isValid()) {
            WebViewReceiverHandler.setCampaignWebViewEventListener(listener);
        }
    }

    /**
     * Fetches and keeps the campaigns of the placements; answers those found ("campaigns").
     */
    public static void prefetchCampaigns(List<String> placements, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "prefetchCampaigns", NcDomain.NcCampaign_PrefetchCampaigns, cb, metaData) {
            @Override
            public void onResponse(HttpResponse response) {
                JSONArray campaigns = response.getData().optJSONArray("campaigns");
                for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
                    JSONObject campaign = campaigns.optJSONObject(i);
                    sCampaigns.put(campaign.optString("placement"), campaign);
                }
                super.onResponse(response);
            }
        };
        call.check(new NotEmptyValidator("placements", placements));
        call.send(CampaignRequest.getCampaigns(ServiceCall.params("placements", placements), NcPreference.getSession(), call));
    }
}
