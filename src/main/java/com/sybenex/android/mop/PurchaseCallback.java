/*
 * Single-method callback that receives an HttpResponse through onComplete.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.HttpResponse;

public interface PurchaseCallback {
    public void onComplete(HttpResponse response);
}
