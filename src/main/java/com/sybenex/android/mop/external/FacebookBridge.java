/*
 * Wraps the Facebook SDK for the rest of the library as a lazily created singleton that keeps the
 * read and publish permission lists used at login. Login, game request and share-link calls do not
 * talk to the SDK directly. Each one packs an EXTRA_ACTION code and its arguments into a Bundle
 * and starts FacebookFragment, which reads the permission lists back through get() and reports the
 * outcome through InternalCallbackHelper. Token, user id, analytics, permission revoke and
 * friend-list calls act on the SDK in place, and where a NcCallback is passed they answer with
 * NcResultBuilder results.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;

public class FacebookBridge extends BaseProviderBridge {
	private static final String TAG = FacebookBridge.class.getCanonicalName();
	
	private static final String FACEBOOK_PACKAGE = "com.facebook";
	private static final String FACEBOOK_DOMAIN = "facebook.com";

    private static final String FACEBOOK_PERMISSION_PUBLIC_PROFILE = "public_profile";
    private static final String FACEBOOK_PERMISSION_EMAIL = "email";
    
	private static FacebookBridge instance = null;
	
	/**
	 * Starts with email and public_profile from the constructor; setReadPermissions replaces the
	 * contents, keeping only public_profile plus the given names.
	 */
	private ArrayList<String> mReadPermissions = new ArrayList<String>();
	/**
	 * Starts empty and only grows through addPublishPermissions; nothing in this class removes
	 * entries, so repeated adds accumulate, duplicates included.
	 */
	private ArrayList<String> mPublishPermissions = new ArrayList<String>();
	
	private FacebookBridge() {
		if ( mReadPermissions == null) {
			mReadPermissions = new ArrayList<String>();
		}
		mReadPermissions.add(FACEBOOK_PERMISSION_EMAIL);
		mReadPermissions.add(FACEBOOK_PERMISSION_PUBLIC_PROFILE);
	}
	
	/**
	 * Double-checked lazy creation under the class lock gives one shared instance. SDK debug mode
	 * is switched on only at that first creation and only when NcEnvironment logging is enabled,
	 * so later changes to that setting are not applied here.
	 */
	public static FacebookBridge get() {
		if (instance == null) {
			synchronized (FacebookBridge.class) {
				if (instance == null) {
					instance = new FacebookBridge();
					
					if ( NcEnvironment.get().getCurrentEnableLog() ) {
						FacebookSdk.setIsDebugEnabled(true);
					}
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * 읽기 권한을 세팅한다.
	 * 기존 읽기 권한은 지워지며 {@link #FACEBOOK_PERMISSION_PUBLIC_PROFILE} 권한은 항상 포함된다.
	 * @param permissions 추가할 읽기 권한
	 * @see #FACEBOOK_PERMISSION_PUBLIC_PROFILE
	 */
	public void setReadPermissions(String... permissions) {
		// Clearing also drops the email permission added by the constructor, so callers that still
		// want it must pass it again; a null array leaves just public_profile.
		mReadPermissions.clear();
		mReadPermissions.add(FACEBOOK_PERMISSION_PUBLIC_PROFILE);

		if ( permissions != null ) {
			mReadPermissions.addAll(Arrays.asList(permissions));
		}
	}
	
	/**
	 * SDK 버전을 조회한다.
	 * 
	 * @return 페이스북 SDK 버전
	 */
	public String getSdkVersion() {
		return FacebookSdk.getSdkVersion();
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's edits change what the next read-permission
	 * login in FacebookFragment requests.
	 */
	public ArrayList<String> getReadPermissions() {
		return mReadPermissions;
	}
	
	/**
	 * 발행 권한을 추가한다.
	 * @param permissions 추가할 발행 권한
	 */
	public void addPublishPermissions(String... permissions) {
		if ( mPublishPermissions != null ) {
			// Arrays.asList throws NullPointerException if the varargs array itself is null.
			mPublishPermissions.addAll(Arrays.asList(permissions));
		}
	}
	
	public ArrayList<String> getPublishPermissions() {
		return mPublishPermissions;
	}
	
	public void logInWithReadPermissions(Activity activity) {
		// Only the action code goes into the Bundle; the fragment fetches the permission list
		// itself from get(), so permissions must be set before this call.
		Bundle requestParams = new Bundle();
		requestParams.putInt(FacebookFragment.EXTRA_ACTION, FacebookFragment.ACTION_LOGIN_WITH_READ_PERMISSIONS);
		
		login(activity, requestParams);
	}
	
	public void logInWithPublishPermissions(Activity activity) {
		Bundle requestParams = new Bundle();
		requestParams.putInt(FacebookFragment.EXTRA_ACTION, FacebookFragment.ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS);
		
		login(activity, requestParams);
	}
	
	@Override
	protected void login(Activity activity, Bundle params) {
		// When initialization fails the request is dropped without any callback being run.
		if ( !sdkValidated() ) {
			return ;
		}
		
		Utils.startNcActivity(activity, FacebookFragment.class, params);
	}

	@Override
	public void logout() {
		// Cookies for FACEBOOK_DOMAIN are cleared before the SDK check, so that step still happens
		// when initialization fails; the current token is cleared only after initialization
		// succeeds.
		clearCookies(FACEBOOK_DOMAIN);
		
		if ( !sdkValidated() ) {
			return ;
		}
		
		AccessToken.setCurrentAccessToken(null);
	}

	/**
	 * 현재 access token 값을 반환한다.<br>
	 * 만료 된 access token 이 아니면 token 을 반환한다.
	 * 
	 * @return access token 값
	 */
	public String getAccessToken() {
		if ( !sdkValidated() ) {
			return null;
		}
		
		// An expired token is treated like no token: a stored but expired token yields null, never
		// its string.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if ( accessToken == null ) {
			return null;
		} else if ( accessToken.isExpired() ) {
			return null;
		}
		
		return accessToken.getToken();
	}
	
	/**
	 * 페이스북 친구 초대 다이얼로그를 출력한다.
	 *
	 * @param activity 현재 Activity
	 * @param requestFilter 친구 초대 다이얼로그에서 필터링 기능을 적용한다.
	 */
	public void gameRequests(Activity activity, String requestFilter) {
		if ( !sdkValidated() ) {
			return ;
		}
		
		Bundle requestParams = new Bundle();
		requestParams.putInt(FacebookFragment.EXTRA_ACTION, FacebookFragment.ACTION_GAME_REQUESTS);
		// The filter string is passed through unchanged; FacebookFragment maps only "app_users"
		// and "app_non_users" to SDK filters, and any other value, null included, means no filter.
		requestParams.putString(FacebookFragment.EXTRA_USER_FILTER, requestFilter);
		
		Utils.startNcActivity(activity, FacebookFragment.class, requestParams);
	}

	/**
	 * 페이스북 SDK 초기화
	 * 
	 * @return 초기화에 성공하면 {@code true}
	 */
	private boolean sdkValidated() {
		
		// sdkInitialize runs on every call, not once. Any exception is logged as a warning and
		// becomes false, which the callers turn into a silent return or a null.
		try {
			FacebookSdk.sdkInitialize(NcMobileSdk.getApplicationContext());
			return true;
		} catch ( Exception e ) {
			LogUtils.w(TAG, "Exception : ", e);
			return false;
		}
	}

	/**
	 * 페이스북 user id를 조회한다.
	 * @return 인증 된 페이스북 user id
	 */
	public String getUserId() {
		if ( !sdkValidated() ) {
			return null;
		}
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if ( accessToken == null ) {
			return null;
		} else {
			// Unlike getAccessToken, the user id is returned even when the token has expired.
			return accessToken.getUserId();
		}
	}
	
	/**
	 * Measure Facebook Analytics の使用を開始する。<br/>
	 * 
	 * @param activity アプリの起動を記録する Activity
	 */
	public void activateApp(Activity activity) {
		try {
			// Exceptions are logged and swallowed, so the caller gets no sign of failure.
			AppEventsLogger.activateApp(activity, FacebookSdk.getApplicationId());
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception : ", e);
		}
	}

	/**
	 * Measure Facebook Analytics の使用を中止する。<br/>
	 * @param activity アプリの非アクティブ化を記録する Activity
	 */
	public void deactivateApp(Activity activity) {
		try {
			AppEventsLogger.deactivateApp(activity, FacebookSdk.getApplicationId());
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception : ", e);
		}
	}

	/**
	 * Measure Facebook Analyticsにイベントを送信する。
	 * 
	 * @param activity        Facebookログをするため活用する。
	 * @param eventName       ログするイベントの名前
	 * @param valueToSum      ログするイベントの値 - null可
	 * @param bundle          ログするイベントのパラメータ- null可
	 * @param callback        ログした結果の受信コールバック - null可
	 * @param metaData        ログするとき利用する {@link MetaData}
	 */
    public void logEvent(Activity activity, String eventName, Double valueToSum, Bundle bundle, final NcCallback callback, final MetaData metaData) {
        // APP_EVENTS logging is added only for the span of this call and is removed again in the
        // finally block, whatever the outcome.
        if (NcEnvironment.get().getCurrentEnableLog()) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);

            // A null valueToSum selects the overload without a value instead of logging zero.
            if (valueToSum == null) {
                logger.logEvent(eventName, bundle);
            } else {
                logger.logEvent(eventName, valueToSum, bundle);
            }

            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);

            if (callback != null) {
                // Only the failure path reads metaData, to get the API domain of the error result.
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.UNKNOWN, e.toString()));
            }
        } finally {
            if (NcEnvironment.get().getCurrentEnableLog()) {
                FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
        }
    }

    public void logPurchase(Activity activity, Double purchaseAmount, String currencyCode, Bundle bundle, final NcCallback callback, final MetaData metaData) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            // A null purchaseAmount, or a currency code that Currency.getInstance rejects, throws
            // inside the try, so the callback gets an UNKNOWN error and the exception does not
            // escape. For example, 9.99 with "USD" logs BigDecimal 9.99 in US dollars.
            logger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currencyCode), bundle);

            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);

            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.UNKNOWN, e.toString()));
            }
        } finally {
            if (NcEnvironment.get().getCurrentEnableLog()) {
                FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
        }
    }

	/**
	 * show share Link
	 *
	 * @param contentUrl The URL of the link to share
	 * @param mode share dialog mode
	 */
	public void showShareLink(Activity activity, String contentUrl, ShareDialog.Mode mode) {
		// Unlike the other dialog entry points, this one does not run sdkValidated;
		// FacebookFragment initializes the SDK itself before showing the dialog.
		Bundle requestParams = new Bundle();
		requestParams.putInt(FacebookFragment.EXTRA_ACTION, FacebookFragment.ACTION_SHOW_SHARE_LINK);
		requestParams.putString(FacebookFragment.EXTRA_SHARE_CONTENT_URL, contentUrl);
		requestParams.putSerializable(FacebookFragment.EXTRA_SHARE_DIALOG_MODE, mode);

		Utils.startNcActivity(activity, FacebookFragment.class, requestParams);
	}

	/**
	 * 현재 access token 의 모든 권한을 '/me/permissions' DELETE Graph API 로 해제한다.
	 */
	public void revokeFacebookAllPermissions(final NcCallback callback, final MetaData meta) {
		FacebookSdk.sdkInitialize(NcMobileSdk.getApplicationContext());

		// Uses whatever token is current at call time. The callback is optional here, and a Graph
		// error is reported with its message as FACEBOOK_GRAPH_REQUEST_FAIL.
		GraphRequest request = GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), "/me/permissions", new GraphRequest.Callback() {
        	@Override
    		public void onCompleted(GraphResponse response) {
        		if ( callback != null ) {
        			if ( response.getError() != null ) {
        				callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain() 
        																, NcError.Error.FACEBOOK_GRAPH_REQUEST_FAIL
        																, response.getError().getErrorMessage()));
        			} else {
        				 callback.onCompleted(NcResultBuilder.buildSuccess());
        			}
        		}
        	}
		});
		
		request.executeAsync();
	}

	/**
	 * One page (pageIndex from 1) of the friends who use this app, by the Graph API's GET /me/friends:
	 * {friends:[{id, name, picture_url}]}.
	 */
	public void getFriends(int pageIndex, int pageSize, final NcCallback callback, final MetaData meta) {
		FacebookSdk.sdkInitialize(NcMobileSdk.getApplicationContext());

		GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/friends", new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if ( response.getError() != null ) {
					callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.FACEBOOK_GRAPH_REQUEST_FAIL, response.getError().getErrorMessage()));
					return;
				}
				// A missing data array yields an empty friends list, not an error.
				JSONArray data = response.getJSONObject().optJSONArray("data");
				JSONArray friends = new JSONArray();
				for ( int i = 0; data != null && i < data.length(); i++ ) {
					JSONObject friend = data.optJSONObject(i);
					NcJSONObject f = new NcJSONObject();
					f.put("id", friend.optString("id"));
					f.put("name", friend.optString("name"));
					// The url is read from picture.data.url; the picture field is only present
					// because the fields parameter below requests it.
					f.put("picture_url", friend.optJSONObject("picture").optJSONObject("data").optString("url"));
					friends.put(f);
				}
				NcJSONObject result = new NcJSONObject();
				result.put("friends", friends);
				callback.onCompleted(NcResultBuilder.buildSuccess(result));
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,picture");
		parameters.putString("limit", String.valueOf(pageSize));
		// Pages are 1-based and are turned into an offset: pageIndex 3 with pageSize 20 sends
		// limit 20 and offset 40, and pageIndex 1 gives offset 0.
		parameters.putString("offset", String.valueOf((pageIndex - 1) * pageSize));
		request.setParameters(parameters);
		request.executeAsync();
	}
}
