/*
 * Assigns each named operation a fixed integer code and resolves codes back to constants. Every
 * constant passes its number to the constructor, which stores it in the code field. Once all
 * constants exist, a static block copies each one into a shared map keyed by that number.
 * valueOf(int) reads that map and getCode returns the stored number, so the two convert in both
 * directions as long as no two constants share a code. Codes are grouped by the text before the
 * underscore, and each group takes its own block of hundreds.
 */
package com.sybenex.android.mop;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants are declared in group order, but neither lookup depends on that order. valueOf(int)
 * goes through the code, and the inherited valueOf(String) goes through the exact identifier.
 * Reordering constants changes ordinal() and the order of values() without changing which constant
 * a code resolves to.
 */
public enum NcDomain {
    /**
     * Within a group the last two digits usually count up from 01, so NcAuth_Login is group 11
     * followed by 09, giving 1109. A new constant needs a code not used anywhere else in the list,
     * since the map keeps only one constant per code.
     */
    NcAuth_CreateSession(1101),
    NcAuth_CreateTransferCode(1102),
    NcAuth_GetAppleGameCenterAuthnToken(1103),
    NcAuth_GetAppleGameCenterLoginState(1104),
    NcAuth_GetAuthnToken(1105),
    NcAuth_GetGameAccountIdMovableState(1106),
    NcAuth_GetGameAccountInfoByTransferCode(1107),
    NcAuth_GetLastLoggedInAuthProviderCode(1108),
    NcAuth_Login(1109),
    NcAuth_LoginAppleGameCenter(1110),
    NcAuth_LoginForTransferAccount(1111),
    NcAuth_LoginPlaync(1112),
    NcAuth_LoginViaAppleGameCenter(1113),
    NcAuth_LoginViaAuthProviderCode(1114),
    NcAuth_LoginViaGuest(1115),
    NcAuth_LoginViaPlaync(1116),
    NcAuth_Logout(1117),
    NcAuth_LogoutAll(1118),
    NcAuth_MoveGameAccountId(1119),
    NcAuth_MoveGameAccountIdByTransferCode(1120),
    NcAuth_RemoveGuestToken(1121),
    NcAuth_ShowAccountPageInAppleGameCenterApp(1122),
    NcAuth_ShowLogin(1123),
    NcAuth_TransferAccount(1124),
    NcAuth_UpdateSession(1125),
    NcAuth_VerifySession(1126),
    NcAuth_TokenLogin(1127),
    NcAuth_RegisterWebLogoutCallback(1128),
    NcAuth_UnregisterWebLogoutCallback(1129),
    NcAuth_GetCurrentSession(1130),
    NcAuth_ShowAppleGameCenter(1131),
    /**
     * After 1131 this group jumps to 1198 and 1199, so any code from 1132 to 1197 finds no
     * constant and valueOf(int) returns null for it.
     */
    NcAuth_RefreshSession(1198),
    NcAuth_OauthToken(1199),

    NcBackupAuth_FinishBackupAuthAuthentication(1201),
    NcBackupAuth_FinishBackupAuthRegistration(1202),
    NcBackupAuth_GetAuthTypeInfo(1203),
    NcBackupAuth_GetAuthTypes(1204),
    NcBackupAuth_StartBackupAuthAuthentication(1205),
    NcBackupAuth_StartBackupAuthRegistration(1206),
    /**
     * These two identifiers start lowercase after the underscore. The inherited valueOf(String)
     * matches names exactly, so passing NcBackupAuth_StartBackupAuthUnregistration would throw
     * IllegalArgumentException instead of finding this constant.
     */
    NcBackupAuth_startBackupAuthUnregistration(1298),
    NcBackupAuth_finishBackupAuthUnregistration(1299),

    NcBeanfunAuth_GetBeanfunAccessToken(1301),
    NcBeanfunAuth_GetBeanfunAuthnToken(1302),
    NcBeanfunAuth_LoginBeanfun(1303),
    NcBeanfunAuth_LoginViaBeanfun(1304),
    NcBeanfunAuth_LogoutBeanfun(1305),

    NcBeanfunSdk_Initialize(1401),

    NcCampaign_PrefetchCampaigns(1501),
    NcCampaign_ShowWebTypeCampaignOrGetNativeTypeCampaignData(1502),
    NcCampaign_SetOnWebViewEventListener(1503),

    NcChannel_Connect(1601),
    NcChannel_CreateChannel(1602),
    NcChannel_DisablePush(1603),
    NcChannel_Disconnect(1604),
    NcChannel_EnablePush(1605),
    NcChannel_GeneralWhisper(1606),
    NcChannel_GetChannelInfo(1607),
    NcChannel_GetChannelMembers(1608),
    NcChannel_GetChannelMessages(1609),
    NcChannel_GetFileUploadUrl(1610),
    NcChannel_Initialize(1611),
    NcChannel_Invite(1612),
    NcChannel_JoinChannel(1613),
    NcChannel_JoinGroupChannel(1614),
    NcChannel_LeaveChannel(1615),
    NcChannel_LogoutChannel(1616),
    NcChannel_SetChannelInfo(1617),
    NcChannel_SetPermission(1618),
    NcChannel_Talk(1619),
    NcChannel_UnsetPermission(1620),
    NcChannel_Whisper(1621),

    NcConfiguration_GetConfiguration(1701),
    NcConfiguration_GetConfigurationServerUrl(1702),
    NcConfiguration_GetMaintenanceInfo(1703),
    NcConfiguration_SetConfigurationServerUrl(1704),
    NcConfiguration_ShowMaintenanceInfo(1705),

    NcCoupon_ConsumeCoupon(1801),
    NcCoupon_GetConsumedCoupons(1802),

    NcExtra_GetReportingState(1901),
    NcExtra_Report(1902),
    NcExtra_ShowGoodReviews(1903),
    NcExtra_GetGeoLocation(1904),
    NcExtra_SendDeviceFactor(1905),

    NcFacebookAppEventLogger_ActivateApp(2001),
    NcFacebookAppEventLogger_DeactivateApp(2002),
    NcFacebookAppEventLogger_LogEvent(2003),
    NcFacebookAppEventLogger_LogPurchase(2004),

    NcFacebookAuth_AddFacebookPublishPermissions(2101),
    NcFacebookAuth_GetFacebookAccessToken(2102),
    NcFacebookAuth_GetFacebookAuthnToken(2103),
    NcFacebookAuth_GetFacebookLoginState(2104),
    NcFacebookAuth_LinkFacebook(2105),
    NcFacebookAuth_LoginFacebook(2106),
    NcFacebookAuth_LoginViaFacebook(2107),
    NcFacebookAuth_LogoutFacebook(2108),
    NcFacebookAuth_RevokeFacebookAllPermissions(2109),

    NcFacebookFriend_GetFacebookFriends(2201),
    NcFacebookFriend_ShowFacebookFriendsForInvitation(2202),

    NcFacebookSdk_Initialize(2301),

    NcFacebookShare_ShowFacebookShareLink(2401),

    NcFacebookUser_GetFacebookUserId(2501),

    NcFriend_GetPlayncFriends(2601),

    NcGoogleAchievement_IncreaseStep(2701),
    NcGoogleAchievement_ShowAchievements(2702),
    NcGoogleAchievement_UnlockAchievement(2703),

    NcGoogleAuth_GetGoogleAuthnToken(2801),
    NcGoogleAuth_GetGoogleLoginState(2802),
    NcGoogleAuth_GetGooglePlayGameAuthnToken(2803),
    NcGoogleAuth_GetGooglePlayGameLoginState(2804),
    NcGoogleAuth_LoginGoogle(2805),
    NcGoogleAuth_LoginGooglePlayGame(2806),
    NcGoogleAuth_LoginViaGoogle(2807),
    NcGoogleAuth_LoginViaGooglePlayGame(2808),
    NcGoogleAuth_LogoutGoogle(2809),
    NcGoogleAuth_LogoutGooglePlayGame(2810),

    NcGoogleLeaderboard_ShowLeaderboard(2901),
    NcGoogleLeaderboard_ShowLeaderboards(2902),
    NcGoogleLeaderboard_SubmitScore(2903),

    NcGoogleSdk_Initialize(3001),

    NcLogger_SendAbLog(3101),
    NcLogger_SendCampaignClickLog(3102),
    NcLogger_SendCampaignViewLog(3103),
    NcLogger_SendCustomLog(3104),
    NcLogger_SendEndLog(3105),
    NcLogger_SendInstallLog(3106),
    NcLogger_SendPurchaseLog(3107),
    NcLogger_SendStartLog(3108),
    NcLogger_SetAbInfo(3109),
    NcLogger_SetConfiguration(3110),
    NcLogger_SetReferrer(3111),
    NcLogger_SetStore(3112),
    NcLogger_SetUserGroup(3113),
    NcLogger_SetUserId(3114),
    NcLogger_SetUserLevel(3115),
    NcLogger_SendLatencyLog(3116),

    NcMobileSdk_CheckRuntimePermissions(3201),
    NcMobileSdk_GetAppId(3202),
    NcMobileSdk_GetAppSignature(3203),
    NcMobileSdk_GetAppVersion(3204),
    NcMobileSdk_GetConfiguration(3205),
    NcMobileSdk_GetConfigurationServerUrl(3206),
    NcMobileSdk_GetCountryCode(3207),
    NcMobileSdk_GetDeviceId(3208),
    NcMobileSdk_GetDeviceLanguageCode(3209),
    NcMobileSdk_GetEnvironment(3210),
    NcMobileSdk_GetLanguageCode(3211),
    NcMobileSdk_GetMaintenanceInfo(3212),
    NcMobileSdk_GetMobileCountryCode(3213),
    NcMobileSdk_GetPluginVersion(3214),
    NcMobileSdk_GetSdkVersion(3215),
    NcMobileSdk_GetSimCountryCode(3216),
    NcMobileSdk_GetTimeZoneOffset(3217),
    NcMobileSdk_Initialize(3218),
    NcMobileSdk_IsSmsAvailable(3219),
    NcMobileSdk_OpenWebView(3220),
    NcMobileSdk_RefreshCountryCode(3221),
    NcMobileSdk_SetAddress(3222),
    NcMobileSdk_SetConfigurationServerUrl(3223),
    NcMobileSdk_SetEnableLog(3224),
    NcMobileSdk_SetEnableMapLog(3225),
    NcMobileSdk_SetEnvironment(3226),
    NcMobileSdk_SetLanguageCode(3227),
    NcMobileSdk_SetRegion(3228),
    NcMobileSdk_SetSmsReceptionEnabled(3229),
    NcMobileSdk_ShowAgreement(3230),
    NcMobileSdk_ShowMaintenanceInfo(3231),
    NcMobileSdk_UpdateAppVersion(3232),
    NcMobileSdk_SetApplicationContext(3233),
    /**
     * This constant differs from NcMobileSdk_CheckRuntimePermissions (3201) only by the final s.
     * They are separate constants with separate codes, so a code always selects exactly one of
     * them.
     */
    NcMobileSdk_CheckRuntimePermission(3234),
    NcMobileSdk_SetOnWebViewEventListener(3235),

    NcMobileStock_CheckSaleLimit(3301),
    NcMobileStock_GetMyPurchasedItems(3302),
    NcMobileStock_GetMySellingItems(3303),
    NcMobileStock_GetMyUndeliveredItems(3304),
    NcMobileStock_GetPolicyInfo(3305),
    NcMobileStock_GetSalesData(3306),

    /**
     * NcMobileStock_CheckSaleLimit uses 3301 while this one uses 3401. Matching suffixes in
     * different groups do not share a code, because the leading digits keep them apart in a
     * lookup.
     */
    NcMobileTrade_CheckSaleLimit(3401),
    NcMobileTrade_GetAverageSalePriceInfo(3402),
    NcMobileTrade_GetDeliveredEarnings(3403),
    NcMobileTrade_GetMySellingItems(3404),
    NcMobileTrade_GetPolicyInfo(3405),
    NcMobileTrade_GetSellingItems(3406),
    NcMobileTrade_GetSellingItemStates(3407),
    NcMobileTrade_GetUndeliveredEarnings(3408),

    NcOneStorePayment_CreateOrder(3501),
    NcOneStorePayment_GetItemQuotas(3502),
    NcOneStorePayment_GetItems(3503),
    NcOneStorePayment_GetUnfinishedOrders(3504),
    NcOneStorePayment_Purchase(3505),

    NcOneStorePaymentV2_GetItemQuotas(3601),
    NcOneStorePaymentV2_GetItems(3602),
    NcOneStorePaymentV2_GetMyWarehouseItems(3603),
    NcOneStorePaymentV2_Purchase(3604),
    NcOneStorePaymentV2_Restore(3605),
    NcOneStorePaymentV2_CreateOrder(3696),
    NcOneStorePaymentV2_GetUnfinishedOrders(3698),
    /**
     * This group fills 3601 to 3605 and then uses 3696, 3698 and 3699. Codes 3606 to 3695 and 3697
     * have no constant here and resolve to null.
     */
    NcOneStorePaymentV2_FinishOrder(3699),

    NcPayment_CreateOrder(3701),
    NcPayment_FinishOrder(3702),
    NcPayment_GetAbnormalRefundPolicyInfo(3703),
    NcPayment_GetItemQuotas(3704),
    NcPayment_GetItems(3705),
    NcPayment_GetMyWarehouseItems(3706),
    NcPayment_GetUnfinishedOrders(3707),
    NcPayment_Purchase(3708),
    NcPayment_PurchaseLostOrder(3709),
    NcPayment_ShowAbnormalRefund(3710),
    NcPayment_ShowAbnormalRefundAlert(3711),
    NcPayment_ShowAbnormalRefundRestriction(3712),
	/**
	 * Although it sits just before the 37-98 entry, its code 3713 continues the regular count
	 * after 3712, so valueOf(3713) returns NcPayment_GetItem.
	 */
	NcPayment_GetItem(3713),
    NcPayment_GetAbnormalRefunds(3798),
	NcPayment_CreateAbnormalRefundOrder(3799),

    NcPaymentV2_GetAbnormalRefundPolicyInfo(3801),
    NcPaymentV2_GetItemQuotas(3802),
    NcPaymentV2_GetItems(3803),
    NcPaymentV2_GetMyWarehouseItems(3804),
    NcPaymentV2_Purchase(3805),
    NcPaymentV2_Restore(3806),
    NcPaymentV2_ShowAbnormalRefund(3807),
    NcPaymentV2_ShowAbnormalRefundAlert(3808),
    NcPaymentV2_ShowAbnormalRefundRestriction(3809),

    NcPaymentV2_GetMyLimit(3810),
    NcPaymentV2_RegisterMyLimit(3811),
    NcPaymentV2_GetLimits(3812),

    NcPush_GetDeviceToken(3901),
    NcPush_GetDeviceTokenInfo(3902),
    NcPush_PopNotifications(3903),
    NcPush_RegisterDeviceToken(3904),
    NcPush_RegisterLocalNotificationWithCalendar(3905),
    NcPush_RegisterLocalNotificationWithInterval(3906),
    NcPush_UnregisterDeviceToken(3907),
    NcPush_UnregisterLocalNotification(3908),
    NcPush_UpdateDeviceTokenOptions(3909),
    NcPush_ShowNotification(3910),
	NcPush_MediaAttachement(3911),

    /**
     * 3999 closes the push group after 3911, so codes 3912 to 3998 resolve to null.
     */
    NcPush_SendPushMessage(3999),

    NcSecondaryAuth_AuthenticateDevice(4001),
    NcSecondaryAuth_FinishSecondaryAuthAuthentication(4002),
    NcSecondaryAuth_GetDeviceId(4003),
    NcSecondaryAuth_GetDevices(4004),
    NcSecondaryAuth_RegisterDevice(4005),
    NcSecondaryAuth_StartSecondaryAuthAuthentication(4006),
    NcSecondaryAuth_UnregisterDevice(4007),
    NcSecondaryAuth_UpdateDeviceAlias(4008),

    NcSimpleAuth_ShowLogin(4101),
    NcSimpleAuth_ShowLoginWebView(4198),
    NcSimpleAuth_ShowLoginView(4199),

    NcStorage_GetBucket(4201),
    NcStorage_GetBucketObject(4202),
    NcStorage_GetBucketObjects(4203),
    NcStorage_GetBuckets(4204),
    NcStorage_GetMultipleBucketObjects(4205),
    NcStorage_AddBucketObject(4206),
    NcStorage_UpdateBucketObject(4207),
    NcStorage_RemoveBucketObject(4208),

    NcTwitterAuth_GetTwitterAuthToken(4301),
    NcTwitterAuth_LoginTwitter(4302),
    NcTwitterAuth_LogoutTwitter(4303),
    NcTwitterAuth_GetTwitterAuthnToken(4304),
    NcTwitterAuth_GetTwitterLoginState(4305),
    NcTwitterAuth_LoginViaTwitter(4306),

    NcTwitterSdk_Initialize(4401),

    NcTwitterUser_GetTwitterUserId(4501),

    NcUser_GetAssociatedAccountInfo(4601),
    NcUser_GetAssociatedAuthProviders(4602),
    NcUser_GetGameAccountId(4603),
    NcUser_GetProfileImage(4604),
    NcUser_GetUserId(4605),
    NcUser_SetMyProfileImage(4606),
    NcUser_GetAccountsByGameCode(4607),
    NcUser_UploadMyProfileImage(4608),
    NcUser_RemoveMyProfileImage(4609),

    NcUtil_GetAdvertisingId(4701),
    NcUtil_GetDeviceModelName(4702),
    NcUtil_GetTimeZoneOffset(4703),
    NcUtil_CheckAndroidEmulator(4704),
    NcUtil_GetDevicelResource(4705),
    NcUtil_OpenAppSettings(4706),

    NcConsole_Initialize(4801),
    NcConsole_Activate(4802),
    NcConsole_Deactivate(4803),

    NcSamsungPayment_GetItemQuotas(4901),
    NcSamsungPayment_GetItems(4902),
    NcSamsungPayment_GetMyWarehouseItems(4903),
    NcSamsungPayment_Purchase(4904),
    NcSamsungPayment_Restore(4905),
    NcSamsungPayment_CreateOrder(4996),
    NcSamsungPayment_GetUnfinishedOrders(4998),
    NcSamsungPayment_FinishOrder(4999),


    NcDailyStamp_GetPolicyInfo(5001),
    NcDailyStamp_GetMyDashboards(5002),
    NcDailyStamp_TakeRewards(5003),

    NcMobileTradeV2_CheckSaleLimit(5101),
	NcMobileTradeV2_GetAverageSalePriceInfo(5102),
	NcMobileTradeV2_GetDeliveredEarnings(5103),
	NcMobileTradeV2_GetMySellingItems(5104),
	NcMobileTradeV2_GetPolicyInfo(5105),
	NcMobileTradeV2_GetSellingItems(5106),
	NcMobileTradeV2_GetSellingItemStates(5107),
	NcMobileTradeV2_GetUndeliveredEarnings(5108),
	NcMobileTradeV2_GetSalesChart(5109),

	NcMobileTradeV2_GetMyFavorites(5110),
	NcMobileTradeV2_RegisterMyFavorites(5111),
	NcMobileTradeV2_RemoveMyFavorites(5112),

    NcLineSdk_Initialize(5201),

    NcShop_GetAbnormalRefundPolicyInfo(5301),
    NcShop_ShowAbnormalRefundAlert(5302),
    NcShop_ShowAbnormalRefundRestriction(5303),
    NcShop_GetMyWarehouseItems(5304),

    NcShop_GetMyLimit(5305),
    NcShop_RegisterMyLimit(5306),
    NcShop_GetLimits(5307),

	NcShop_GetPaymentGoodsQuotas(5308),
	NcShop_GetGameGoodsQuotas(5309),
	NcShop_GetGameGoodsListForDisplay(5310),

	/**
	 * No group uses the 5400 block, so valueOf(int) returns null for every code from 5401 to 5499.
	 * The same holds for 5507 to 5600, which lie between this group and the next.
	 */
	NcYetiStreaming_StartStreaming(5501),
	NcYetiStreaming_StopStreaming(5502),
	NcYetiStreaming_SetOnTouchEventListener(5503),
	NcYetiStreaming_SetOnTextEventListener(5504),
	NcYetiStreaming_SetOnStateEventListener(5505),
	NcYetiStreaming_GetConnectionState(5506),

    NcItemTrade_CallApi(5601),
    /**
     * The final constant ends the list with a semicolon, which Java requires before the field and
     * constructor declarations that follow. Its code 9901 stands apart from every other group.
     */
    Android_BuildResult(9901);

    /**
     * Set once by the constructor, then read by the static block and by getCode.
     */
    private int code;
    /**
     * The constructor cannot add each constant to this map. Java rejects references to this static
     * field from an enum constructor, and the map does not exist yet while the constants are being
     * built. Filling it is therefore left to the static block below.
     */
    private static Map<Integer, NcDomain> map = new HashMap<>();
    NcDomain(int code) {
        this.code = code;
    }

    static {
        // Runs after the map initializer above, so the map is ready. values() returns constants in
        // declaration order, so if two constants shared a code, the later one would overwrite the
        // earlier one and valueOf(int) could never return the earlier constant.
        for (NcDomain domain : NcDomain.values()) {
            map.put(domain.code, domain);
        }
    }

    /**
     * This overloads the enum's built-in valueOf(String). Passing an int selects this version,
     * which returns null for any code not listed above instead of throwing. Callers must check for
     * null. The map is written only during class initialization, which the JVM finishes before
     * this method can run, so calls here only read it.
     */
    public static NcDomain valueOf(int code) {
        // The int is boxed to an Integer key for the HashMap lookup. For example, valueOf(2106)
        // returns NcFacebookAuth_LoginFacebook, while valueOf(0) or valueOf(-1) returns null
        // because no constant uses those codes.
        return map.get(code);
    }

    /**
     * Pairs with valueOf(int): for any constant c, valueOf(c.getCode()) returns c, because no code
     * in the list is repeated.
     */
    public int getCode() {
        return code;
    }
}
