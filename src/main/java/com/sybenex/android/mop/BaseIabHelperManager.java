package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * InAPP 관련 API를 제공하기 위한 Base Class
 */

abstract class BaseIabHelperManager {
    private static final String TAG = "BaseIabHelperManager";
    protected NcCallback mCallback;
    /**
     * Implementations must call onDestroy() once resources are released. Otherwise the pending
     * event is never sent.
     */
    abstract void destroy(OnDestroyListener destroyListener);

    protected void executeCallbackPostAction() {}
    protected void executeCallbackPreAction() {}

    /**
     * Billing Manager 자원을 반납하고, NcResult 를 콜백을 하는 경우 아래와 같이 사용한다.
     * <pre>
     * {@code
     *      sendEventAndDestroyManager(NcResultBuilder.buildSuccess());
     * }
     * </pre>
     *
     * @param data result to deliver; a success result is delivered when null.
     */
    protected void sendEventAndDestroyManager(final NcResult data) {
        // Resources are released first; the event is sent only from onDestroy().
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                sendEvent(data);
            }
        });
    }

    /**
     * Billing Manager 와 관련된 리소스를 해제 하지 않고 콜백을 수행한다.
     *
     * @param data result to deliver; a success result is delivered when null.
     */
    protected void sendEvent(NcResult data) {
        executeCallbackInternal(data);
    }

    /**
     * Billing Manager 와 관련된 리소스를 해제 하지 않고 NcResult를 만들어 콜백을 수행한다.
     */
    protected void sendEvent(NcJSONObject data, NcJSONObject info) {
        executeCallbackInternal(NcResultBuilder.build(data, info));
    }

    /**
     * 에러 처리를 한다.
     * 자원을 해제하고 에러를 보낸다.
     *
     * @param error
     */
    protected void sendErrorEventAndDestroyManager(final NcJSONObject error) {
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                sendErrorEvent(error);
            }
        });
    }

    /**
     * 에러 처리를 한다. 자원을 해제하지 않고 에러를 보낸다.
     *
     * @param error
     */
    protected void sendErrorEvent(NcJSONObject error) {
        executeCallbackInternal(NcResultBuilder.buildError(error));
    }

    /**
     * Fixed order: pre-action hook, then callback, then post-action hook. The hooks run even when
     * mCallback is null.
     */
    private void executeCallbackInternal(NcResult data) {
        executeCallbackPreAction();
        if (mCallback != null) {
            // A null result is delivered as a plain success.
            mCallback.onCompleted(data == null ? NcResultBuilder.buildSuccess() : data);
        }
        executeCallbackPostAction();
    }

    /**
     * destroy() 수행 후 실행할 작업을 구현한다.
     *
     */
    interface OnDestroyListener {
        /**
         * destroy() 에서 자원을 해제한 후 호출된다.
         */
        void onDestroy();
    }
}
