/*
 * Holds per-call logging context: the API class, method and domain code, a transaction id in
 * logTid, and a sequence counter in logSid. MetaData.get either builds an instance with a fresh
 * tid or fills in an empty tid on an existing one. The setApiInfo overloads return this so they
 * can be chained after get. fromJson and fromJsonString rebuild only the domain, uuid, tid and sid
 * fields from JSON.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.io.Serializable;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaData implements Serializable  {

	private static final String TAG = MetaData.class.getSimpleName();

	private String apiClass;
	private String apiMethod;
	private int apiDomain;
	private String logApiKey;
	private boolean logIsActivated;
	private String logTag;
	private String logUuid;
	private String logTid;
	/**
	 * Starts at 0, so the first nextLogSequenceId call returns 1.
	 */
	private AtomicInteger logSid = new AtomicInteger(0);
	private int nativeCallLogSid;

	public MetaData() {
		logIsActivated = false;
		// The generated id goes into logTag and logTid stays null; get(metaData) fills an empty
		// tid later.
		logTag = MetaData.getNewTid(); // Random 값 생성
	}

	public MetaData(String logTid) {
		logIsActivated = false;
		this.logTid = logTid;
	}

	public String getApiClass() {
		return apiClass;
	}

	public String getApiMethod() {
		return apiMethod;
	}

	public int getApiDomain() {
		return apiDomain;
	}

	public String getLogApiKey() {
		return logApiKey;
	}

	public boolean isLogIsActivated() {
		return logIsActivated;
	}

	public String getLogTag() {
		return logTag;
	}

	public String getLogUuid() {
		return logUuid;
	}

	public String getLogTid() {
		return logTid;
	}

	public AtomicInteger getLogSid() {
		return logSid;
	}

	public MetaData setApiInfo(String apiClass, String apiMethod) {
		this.apiClass = apiClass;
		this.apiMethod = apiMethod;
		return this;
	}

	public MetaData setApiInfo(String apiClass, String apiMethod, int apiDomain) {
		this.apiClass = apiClass;
		this.apiMethod = apiMethod;
		this.apiDomain = apiDomain;
		return this;
	}

	public MetaData setApiInfo(String apiClass, String apiMethod, NcDomain domain) {
		this.apiClass = apiClass;
		this.apiMethod = apiMethod;
		// Stores only the numeric code of the domain.
		this.apiDomain = domain.getCode();
		return this;
	}

	public int getNativeCallLogSid() {
		return nativeCallLogSid;
	}

	public void setNativeCallLogSid(int nativeLogSid) {
		this.nativeCallLogSid = nativeLogSid;
	}

	public int nextLogSequenceId() {
		// Increments atomically, then returns the new value. After fromJson with sid 5, the next
		// call returns 6.
		return logSid.incrementAndGet();
	}


	public static MetaData get() {
		return get(null);
	}

	public static MetaData get(MetaData metaData) {
		// A null argument gives a new instance. Otherwise the same instance is mutated and
		// returned, so a tid assigned once is kept on later calls.
		if(metaData == null){
			return new MetaData(MetaData.getNewTid());
		}else if(TextUtils.isEmpty(metaData.logTid)){
			metaData.logTid = MetaData.getNewTid();
		}

		LogUtils.d(TAG, "get : " + metaData.toString());

		return metaData;
	}


	/**
	 * Builds the current milliseconds followed by a zero-padded three-digit random number. For
	 * example, time 123456 and random 7 give "123456007".
	 */
	private static String getNewTid() {
		// - 현재 시각(ms) + 랜덤 3 자릿수
		return String.format("%d%03d", System.currentTimeMillis(), new Random().nextInt(1000));
	}

	public static MetaData fromJson(JSONObject jsonObject) {
		// Missing keys become 0 or the empty string through optInt and optString. A missing tid
		// therefore stays empty, and get would then replace it.
		if (jsonObject == null) return null;

		MetaData meta = new MetaData();
		meta.apiDomain = jsonObject.optInt("domain");
		meta.logUuid = jsonObject.optString("uuid");
		meta.logTid = jsonObject.optString("tid");
		meta.logSid = new AtomicInteger(jsonObject.optInt("sid"));
		return meta;
	}

	public static MetaData fromJsonString(String jsonStr) {

		// A null or empty string gives null. Malformed JSON gives a fresh instance whose tid is
		// the current milliseconds.
		if(TextUtils.isEmpty(jsonStr)){
			return null;
		}

		try{
			JSONObject jsonObject = new JSONObject(jsonStr);

			MetaData meta = new MetaData();
			meta.apiDomain = jsonObject.optInt("domain");
			meta.logUuid = jsonObject.optString("uuid");
			meta.logTid = jsonObject.optString("tid");
			meta.logSid = new AtomicInteger(jsonObject.optInt("sid"));
			return meta;
		}catch (JSONException e){
			LogUtils.e(TAG, "fromJSON JSONException", e);
			return new MetaData(String.valueOf(System.currentTimeMillis()));
		}
	}

	@Override
	public String toString() {
		// Used by the debug log in get.
		return "MetaData{" +
				"apiClass='" + apiClass + '\'' +
				", apiMethod='" + apiMethod + '\'' +
				", apiDomain=" + apiDomain +
				", logApiKey='" + logApiKey + '\'' +
				", logIsActivated=" + logIsActivated +
				", logTag='" + logTag + '\'' +
				", logUuid='" + logUuid + '\'' +
				", logTid='" + logTid + '\'' +
				", logSid=" + logSid +
				'}';
	}
}
