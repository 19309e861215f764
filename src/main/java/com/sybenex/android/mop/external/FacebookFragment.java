/*
 * Hosts one Facebook SDK interaction per instance: login with read or publish permissions, a game
 * request dialog, or a share-link dialog, chosen by the EXTRA_ACTION code in its arguments.
 * onCreate starts the chosen interaction. The SDK's results come back through onActivityResult
 * into the fragment's CallbackManager, and the registered FacebookCallback forwards them to
 * InternalCallbackHelper under the matching callback id. Before each forward it registers a
 * matching FINISH callback that dismisses progress and finishes the screen when run. If the
 * fragment is destroyed without finishing, onDestroy reports the interaction as user-canceled.
 */
package com.sybenex.android.mop.external;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.List;

public class FacebookFragment extends BaseNcFragment {
    private static final String TAG = FacebookFragment.class.getSimpleName();
    
	/**
	 * Bundle keys shared with FacebookBridge, which writes them; the values must match on both
	 * sides.
	 */
	public static final String EXTRA_ACTION = "extra_action";
	public static final String EXTRA_USER_FILTER = "request_filter";
	/** 공유할 share link uri string */
	public static final String EXTRA_SHARE_CONTENT_URL = "content_url";
	/** share link dialog mode */
	public static final String EXTRA_SHARE_DIALOG_MODE = "share_dialog_node";

	/**
	 * Action codes carried under EXTRA_ACTION. onCreate, onActivityResult and onDestroy all switch
	 * on them, so a new action needs a case in each of the three.
	 */
	public static final int ACTION_LOGIN_WITH_READ_PERMISSIONS = 10000;
	public static final int ACTION_GAME_REQUESTS = 10001;
	public static final int ACTION_SHOW_SHARE_LINK = 10002;
	public static final int ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS = 20000;
	
	/**
	 * Created once in onCreate and shared by every callback registration in this fragment; it must
	 * exist before any login or dialog starts so that results can be routed back.
	 */
	private CallbackManager mCallbackManager;
	/**
	 * Saved in onCreate so that onDestroy knows which callback id to cancel.
	 */
	private int mAction;

	@Override
	protected int getLayoutResId() {
		return -1;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialization must come before the CallbackManager is created and before any login or
		// dialog call.
		FacebookSdk.sdkInitialize(NcMobileSdk.getApplicationContext());
		
		mCallbackManager = CallbackManager.Factory.create();
		
		Bundle params = getArguments();
		mAction = params.getInt(EXTRA_ACTION);
		// An action code not listed here starts nothing.
		switch(mAction) {
			case ACTION_LOGIN_WITH_READ_PERMISSIONS:
				logInWithReadPermissions();
				break;
			case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS:
				logInWithPublishPermissions();
				break;
			case ACTION_GAME_REQUESTS:
			{
				String strFilter =  params.getString(EXTRA_USER_FILTER);
				GameRequestContent.Filters filter = null;
				// TextUtils.equals accepts null, so a missing filter string leaves filter null and
				// no filter is applied.
				if ( TextUtils.equals(strFilter, "app_users") ) {
					filter = GameRequestContent.Filters.APP_USERS;
				} else if ( TextUtils.equals(strFilter, "app_non_users") ) {
					filter = GameRequestContent.Filters.APP_NON_USERS;
				}
				
				gameRequests(filter);					
			}
				break;
			case ACTION_SHOW_SHARE_LINK:
				showShareLink(params.getString(EXTRA_SHARE_CONTENT_URL), (ShareDialog.Mode) params.getSerializable(EXTRA_SHARE_DIALOG_MODE));
				break;
		}
	}

	private LoginManager makeLoginManager() {
		LoginManager loginManager = LoginManager.getInstance();
		// LoginManager is the SDK's shared instance. The callback is registered against this
		// fragment's mCallbackManager, so results only arrive after onActivityResult forwards
		// them.
		loginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				AccessToken accessToken = loginResult.getAccessToken();
				
				// Success forwards true, the token string and the user id, in that order.
				response(true, accessToken.getToken(), accessToken.getUserId());
			}
			@Override
			public void onCancel() {
				response(false, NcError.Error.USER_CANCELED.getErrorCode());
			}
			@Override
			public void onError(FacebookException error) {
				Log.e(TAG, "error : " + error);
				
				// Clearing the current token on error means a later FacebookBridge.getAccessToken
				// returns null.
				AccessToken.setCurrentAccessToken(null);
				
				// A null error yields an empty message instead of null.
				response(false, NcError.Error.FACEBOOK_LOGIN_FAIL.getErrorCode(), error == null ? "" : error.getMessage());
			}
			
			// The first argument is the success flag, followed by either the result values or an
			// NcError code with an optional message. Only the login path calls showProgress here.
			private void response(Object... objects) {
				showProgress(false, false);
				
				// The FINISH callback is registered before the result callback runs, so the
				// receiver can close this screen once it has handled the result.
				InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH
						, new InternalCallback() {
					
					@Override
					public Object callback(Object... parameters) {
						dismissProgress();
						finish();
						return null;
					}
				});
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN, objects);
			}
		});
		
		loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
		loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
		
		return loginManager;
	}
	
	/**
     * Login Facebook with read permissions
     */
    private void logInWithReadPermissions() {
    	makeLoginManager().logInWithReadPermissions(getActivity(), FacebookBridge.get().getReadPermissions());
    }
    
    private void logInWithPublishPermissions() {
    	makeLoginManager().logInWithPublishPermissions(getActivity(), FacebookBridge.get().getPublishPermissions());
    }
    
	/**
	 * 페이스북 친구 초대 다이얼로그를 출력한다.
	 * @param requestFilter 초대 대상 필터, null 이면 필터를 적용하지 않는다.
	 */
	private void gameRequests(GameRequestContent.Filters requestFilter) {
		FacebookSdk.sdkInitialize(NcMobileSdk.getApplicationContext());
		
		GameRequestDialog requestDialog = new GameRequestDialog(getActivity());
		requestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				String requestId = result.getRequestId();
				List<String> recipients = result.getRequestRecipients();
				
				response(true, requestId, recipients);
			}
			@Override
			public void onCancel() {
				response(false, NcError.Error.USER_CANCELED.getErrorCode());
			}
			@Override
			public void onError(FacebookException error) {
				Log.e(TAG, "error : " + error);
				
				int errorCode = parseErrorCode(error);
				// Only parsed codes 190 and 102 clear the current token; any other code, or -1
				// from a failed parse, leaves it in place.
				if ( 190 == errorCode || 102 == errorCode ) {
					AccessToken.setCurrentAccessToken(null);
				}
				response(false, NcError.Error.FACEBOOK_GAME_REQUESTS_FAIL.getErrorCode(), error.getMessage());
			}
			
			private void response(Object... objects) {
				InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS_FINISH
						, new InternalCallback() {
					
					@Override
					public Object callback(Object... parameters) {
						dismissProgress();
						finish();
						return null;
					}
				});
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS, objects);
			}
		});
		
		// Title and message are looked up by resource name at run time from the application
		// context.
		GameRequestContent.Builder builder = new GameRequestContent.Builder()
				.setTitle(NcMobileSdk.getApplicationContext().getString(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_invite_title")))
				.setMessage(NcMobileSdk.getApplicationContext().getString(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_invite_message")));
		
		if ( requestFilter != null ) {
			builder.setFilters(requestFilter);
		}
		
		requestDialog.show(builder.build());
	}
	
/**
 * 
 * 예외메세지에서 facebookErrorCode 추출
 * 
 * example : code.facebookErrorCode: 190, facebookErrorType=OAuthException, message={"error":{"message":"Error validating access token: The session has been invalidated because the user changed their password or Facebook has changed the session for security reasons.","type":"OAuthException","code":190,"error_subcode":460,"fbtrace_id":"Fv/h6d2KyCb"}}
 *
 */
	private int parseErrorCode(FacebookException e) {
		// Reads the number between "facebookErrorCode:" and the next comma. For example, "...
		// facebookErrorCode: 190, facebookErrorType=..." gives the substring " 190", which trims
		// to 190. A null or empty message, a missing marker or comma, or text that is not an
		// integer all give -1.
		String strException = e.getMessage();
		if ( TextUtils.isEmpty(strException) ) {
			return -1;
		}
		
		final String DELIMITER_OF_START = "facebookErrorCode:";
		final String DELIMITER_OF_END = ",";
		int  startIndex = strException.indexOf(DELIMITER_OF_START);
		int startDelimiterLength = DELIMITER_OF_START.length();
		if ( startIndex != -1 ) {
			int endIndex = strException.indexOf(DELIMITER_OF_END, startIndex + startDelimiterLength);
			if ( endIndex != -1 ){
				String strErrorCode = strException.substring(startIndex + startDelimiterLength, endIndex);
				try{
					return Integer.parseInt(strErrorCode.trim());
				} catch (Exception ex){
					LogUtils.e(TAG, "parseErrorCode : " + ex.getMessage());
				}
			}
		}

		return -1;
	}


	private void showShareLink(String shareContentUrl, ShareDialog.Mode mode) {
		// Here the SDK is initialized with the fragment's context, not the application context
		// used in the other paths.
		FacebookSdk.sdkInitialize(getContext());
		ShareDialog shareDialog = new ShareDialog(getActivity());
		shareDialog.registerCallback(
				mCallbackManager,
				new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						LogUtils.d(TAG, "showShareLink onSuccess PostId : %s", result.getPostId());
						response(true, result.getPostId());
					}

					@Override
					public void onCancel() {
						LogUtils.d(TAG, "showShareLink onCancel");
						response(false, NcError.Error.USER_CANCELED.getErrorCode());
					}

					@Override
					public void onError(FacebookException e) {
						LogUtils.e(TAG, "showShareLink onError FacebookException : %s", e.toString());
						response(false, NcError.Error.FACEBOOK_SHARE_LINK_FAIL.getErrorCode(), e.getMessage());
					}

					private void response(Object... objects) {
						InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK_FINISH
								, new InternalCallback() {

							@Override
							public Object callback(Object... parameters) {
								dismissProgress();
								finish();
								return null;
							}
						});
						InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK, objects);
					}
				});

		LogUtils.d(TAG, "showShareLink mode : %s", mode.toString());

		// When no share dialog can be shown, the failure is reported at once with the same
		// argument layout as onError, and the screen finishes without registering the FINISH
		// callback.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(shareContentUrl))
					.build();

			shareDialog.show(linkContent, mode);
		}else{
			InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK, false, NcError.Error.FACEBOOK_SHARE_LINK_FAIL.getErrorCode(), "Can not open ShareDialog.");
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Bundle params = getArguments();
		int action = params.getInt(EXTRA_ACTION);
		// Reads the action from the arguments again instead of using mAction. Every known action
		// forwards the result to mCallbackManager, which dispatches it to whichever
		// FacebookCallback was registered.
		switch(action) {
			case ACTION_LOGIN_WITH_READ_PERMISSIONS:
			case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS:
			case ACTION_GAME_REQUESTS:
			case ACTION_SHOW_SHARE_LINK:
				mCallbackManager.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// isFinished is inherited from BaseNcFragment; when it is set no cancel is sent. Otherwise
		// the pending caller gets a user-canceled result under the action's callback id.
		if ( isFinished ) {
			return ;
		}
		
		switch(mAction) {
			case ACTION_LOGIN_WITH_READ_PERMISSIONS:
			case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN);
				break;
			case ACTION_GAME_REQUESTS:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS);
				break;
			case ACTION_SHOW_SHARE_LINK:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK);
				break;
		}
		
	}

}
