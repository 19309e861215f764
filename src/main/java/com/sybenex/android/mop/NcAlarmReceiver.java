/*
 * Handles an alarm broadcast off the main thread. goAsync keeps the broadcast pending while an
 * AsyncTask on the thread pool sets the SDK application context, logs the "data" bundle, records
 * an API log event and shows a local notification from that bundle. The pending result is then
 * finished with RESULT_OK.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sybenex.android.mop.utils.LogUtils;

public class NcAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = NcAlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final PendingResult result = goAsync();
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				LogUtils.d(TAG, "Alarm onReceive");
				// The context is set before NcEnvironment, ApiLogManager and NotificationManager
				// are used below.
				NcMobileSdk.setApplicationContextInternal(context);

				Bundle data = intent.getBundleExtra("data");
				if(data != null && NcEnvironment.get().getCurrentEnableLog()) {
					StringBuilder strBuilder = new StringBuilder();
					for (String key : data.keySet()) {
						// Each entry is written as "key=value, " and the entries are logged only
						// when environment logging is on.
						strBuilder.append(String.format("%s=%s, ", key, String.valueOf(data.get(key))));
					}

					LogUtils.d(TAG, String.format("received data [%s]", strBuilder.toString()));
				}

				MetaData metaData = MetaData.get().setApiInfo(TAG, "onReceive");
				if(ApiLogManager.get().isActive(metaData) && intent != null) {
					ApiLogManager.get().event(metaData, new String[]{"data"}, data);
				}

				if(data != null) {
					// A local notification is shown only when the intent carries a data bundle.
					NotificationManager.get(context).showNotification(context, NotificationManager.TYPE_LOCAL, data);
				}
				// finish releases the broadcast held open by goAsync.
				result.setResultCode(Activity.RESULT_OK);
				result.finish();
				return null;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
