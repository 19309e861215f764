/*
 * Runs one Google Play in-app purchase for the order in mOrderDatum through IabHelper.
 * initIabHelper creates the helper and calls startPurchase once setup succeeds. startPurchase
 * launches the purchase flow with RC_REQUEST, so the activity result must reach
 * handleActivityResult before the helper can call mPurchaseFinishedListener. That listener checks
 * the returned product and state. On success it asks GooglePaymentManager to complete the payment
 * on the server, and every other outcome becomes a typed error event. destroyIabHelper cancels any
 * payment callback still registered and disposes the helper.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

public class GooglePaymentFragment extends BasePaymentFragment {
	private static final String TAG = GooglePaymentFragment.class.getSimpleName();

	// The helper object
	private IabHelper mHelper;

	// The request code can be anything you want, and will be passed in to the
	// callback on launch. You can use this code to make sure the Activity
	// resultant is a call back from an intent you launched.
	static final int RC_REQUEST = 20001;

	// Callback when the purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// The payment log is sent before any check, so it also covers the null result that
			// startPurchase passes in when the launch throws.
			PaymentUtils.sendPaymentLog("purchase", mOrderDatum.getPaymentId(), mOrderDatum.getGoodsKey(), result, 0, mMetaData);
			LogUtils.i(TAG, "onIabPurchaseFinished [IabResult= %s, Purchase= %s]", result, purchase);

			// case : result is NULL
			//  - startPurchase 오류
			if (result == null) {
				// A null result only comes from the catch block in startPurchase, which calls this
				// listener with null for both arguments.
				sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.UNKNOWN, "IabAsyncInProgressException"));
				// A non-null result continues here. Success with a purchase is validated below.
				// Otherwise the response code picks the error: -1005 gives USER_CANCELED, 7 gives
				// ITEM_ALREADY_OWNED, and any other code gives IAB_PURCHASE_FAIL, which also
				// covers a success with a null purchase.
				return;
			}
			// case : result is SUCCESS
			if (result.isSuccess() && purchase != null) {
				// 상품 유효성검사
				if (!TextUtils.equals(purchase.getSku(), mOrderDatum.getGoodsKey())) {
					// The returned SKU must equal the ordered goods key exactly, or the purchase
					// is reported as an error and never sent to the server.
					sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.IAB_INVALID_GOODS_KEY, result.toString()));
				} else if (purchase.getPurchaseState() != 0) {
					// Only purchase state 0 is accepted; any other state ends in an error event.
					sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.IAB_INVALID_PURCHASE_STATE, result.toString()));
				} else {
					// 결제 성공
					if (TextUtils.isEmpty(purchase.getOrderId()) && TextUtils.isEmpty(purchase.getDeveloperPayload())) {
						// A purchase with both an empty order id and an empty developer payload is
						// marked as promo before the server request.
						mOrderDatum.setIsPromo(true);
					}

					// 서버 결제 요청
					mOrderDatum.setPaymentKey(purchase.getOrderId());
					// The server decides the final result. PURCHASED and the success event are set
					// only when the response has no error.
					GooglePaymentManager.get().requestCompletePayment(mOrderDatum, purchase.getSignature(), purchase.getOriginalJson(), new PurchaseCallback() {
						@Override
						public void onComplete(HttpResponse response) {
							if (!response.hasError()) {
								mOrderDatum.setStatus(OrderDatum.Status.PURCHASED);
								sendBillingSuccessEventAndFinishActivity(mOrderDatum);
							} else {
								// Both branches finish the activity; on error the server response
								// itself is turned into the error event.
								sendErrorEventAndFinishActivity(NcJSONObject.buildNpError(mMetaData.getApiDomain(), response));
							}

						}
					}, mMetaData);
				}
			}
			// case : 결제취소 (-1005) or errorCode : 7 = already_purchased
			else if (result.getResponse() == -1005) {
				// 결제 취소
				sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.USER_CANCELED, result.toString()));
			} else if (result.getResponse() == 7) {
				// 보유상품 오류
				sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.ITEM_ALREADY_OWNED, result.toString()));
			} else {
				// 결제 실패
				sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.IAB_PURCHASE_FAIL, result.toString()));
			}
		}
	};

	@Override
	protected void onFinishActivityWhenRestoreState() {
		// Closes the purchase activity started with RC_REQUEST, if it is still open.
		getActivity().finishActivity(RC_REQUEST);
	}

	@Override
	protected void initIabHelper() {
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(getActivity());
		// Helper debug logging follows the SDK environment's log switch.
		mHelper.enableDebugLogging(NcEnvironment.get().getCurrentEnableLog());

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					sendErrorEventAndFinishActivity(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.IAB_SETUP, result.toString()));
					return;
				}

				// The purchase starts only after the async setup reports success; a failed setup
				// ends the activity with an IAB_SETUP error.
				startPurchase();
			}
		});
	}

	@Override
	protected void destroyIabHelper() {

		// 남아있는 결제 callback 에 취소를 알리고 해제한다
		NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Payment);
		// A payment callback still registered is answered once with USER_CANCELED and then removed
		// from CallbackHelper.
		if (callback != null) {
			PaymentUtils.sendOrderDatumWithNcCallback(callback, null, NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.USER_CANCELED));
			CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.Payment);
		}

		if (mHelper != null) {
			LogUtils.n(TAG, "onDestroy! : helper is destroy.");
			// The helper is disposed and nulled. Later calls to handleActivityResult then return
			// false, and startPurchase reports an UNKNOWN error.
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	@Override
	protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false, meaning not handled, when there is no helper to pass the result to.
		if (mHelper == null) {
			return false;
		}

		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getItemType() {
		// goods type 3, 4 는 구독 상품
		if (mOrderDatum.getGoodsType() == 3 || mOrderDatum.getGoodsType() == 4) {
			// For example, goods type 3 gives "subs" and goods type 1 gives "inapp".
			return "subs";
		}
		return "inapp";
	}

	@Override
	protected void startPurchase() {
		LogUtils.n(TAG, "startPurchase");
		if (mHelper == null) {
			sendErrorEventAndFinishActivity(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.UNKNOWN, "IabHelper is null."));
			return;
		}

		String payload = mOrderDatum.getDeveloperPayload();

		LogUtils.d(TAG, "purchase developer payload : %s", payload);
		Bundle bundle = new Bundle();
		// The purchase is launched only when a game account id exists, and its SHA-256 goes in the
		// "accountId" extra. Otherwise the UNKNOWN "GameAccountId not exist" error is sent.
		if (!TextUtils.isEmpty(mGameAccountId)) {
			bundle.putString("accountId", Utils.toSHA256(mGameAccountId));

			try {
				mHelper.launchPurchaseFlow(getActivity(), mOrderDatum.getGoodsKey(), getItemType(), null, RC_REQUEST, mPurchaseFinishedListener, payload, bundle);
			} catch (Exception e) {
				LogUtils.e(TAG, "Exception : %s", e);
				// A launch exception is routed through the listener as a null result, which sends
				// the UNKNOWN error event. The exception log is written afterwards.
				mPurchaseFinishedListener.onIabPurchaseFinished(null, null);
				PaymentUtils.sendPaymentExceptionLog("start_purchase_launchPurchaseFlow_exception", mOrderDatum.getPaymentId(), mOrderDatum.getGoodsKey(), e.toString(), null, mMetaData);
			}
			// Returns here so the missing-account error below is not also sent.
			return;
		}

		sendErrorEventAndFinishActivity(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.UNKNOWN, "GameAccountId not exist"));
	}

}
