package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.requests.DailyStampRequest;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;

import java.util.List;
import java.util.Map;

/**
 * Daily attendance ("daily dash"): its policies, the user's boards of stamps, and the rewards they earn.
 */
public class NcDailyStamp {
    private static final String TAG = "NcDailyStamp";

    private NcDailyStamp() {
    }

    /**
     * The policies of the daily dashes named (of all when dailyDashIds is null or empty).
     */
    public static void getPolicyInfo(boolean isCompact, List<Integer> dailyDashIds, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getPolicyInfo", NcDomain.NcDailyStamp_GetPolicyInfo, cb, metaData);
        call.send(DailyStampRequest.getPolicyInfo(ServiceCall.params("is_compact", isCompact, "daily_dash_ids", dailyDashIds),
                NcPreference.getSession(), call));
    }

    /**
     * The user's boards of the daily dashes named; the first call of a day stamps it.
     */
    public static void getMyDashboards(List<Integer> dailyDashIds, Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getMyDashboards", NcDomain.NcDailyStamp_GetMyDashboards, cb, metaData);
        call.send(DailyStampRequest.getMyDashboards(ServiceCall.params("daily_dash_ids", dailyDashIds, "extra_data", extraData),
                NcPreference.getSession(), call));
    }

    /**
     * targetRewards: the rewards to take, each {daily_dash_id, day}; a day's reward is taken once, when stamped.
     */
    public static void takeRewards(List<Object> targetRewards, Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "takeRewards", NcDomain.NcDailyStamp_TakeRewards, cb, metaData)
                .check(new NotEmptyValidator("targetRewards", targetRewards));
        call.send(DailyStampRequest.takeRewards(ServiceCall.params("target_rewards", targetRewards, "extra_data", extraData),
                NcPreference.getSession(), call));
    }
}
