/*
 * Exposes NcStorage's bucket and object lookups to Unity. Each public method posts a task to the
 * UI thread of UnityPlayer.currentActivity, parses the JSON argument string into SdkParams, reads
 * the fields that lookup needs, and calls NcStorage with a callback and the parsed metadata. Every
 * NcResult goes back through UnityUtils.sendMessage to the Unity object and method named by the
 * caller, carrying callbackId so replies can be matched to requests. A JSONException while reading
 * arguments is sent to the same target as INVALID_JSON_DATA under that method's own NcDomain
 * constant.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcStorage;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcStorageUnity {
    private static final String TAG = NcStorageUnity.class.getSimpleName();

    private NcStorageUnity() {
    }

    /**
     * Reads "bucketName" and fetches that one bucket. The method returns before the request even
     * starts, since all work is posted to the UI thread.
     */
    public static void getBucket(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    String bucketName = params.getString("bucketName");

                    NcStorage.getBucket(bucketName, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBucket, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Lists buckets in a page given by the integer "offset" and "count" arguments. No range check
     * is done here, so both values reach NcStorage unchanged.
     */
    public static void getBuckets(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    int offset = params.getInt("offset");
                    int count = params.getInt("count");

                    NcStorage.getBuckets(offset, count, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBuckets, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Fetches a single object identified by both "bucketName" and "objectName". If either field
     * can't be read, no NcStorage call is made.
     */
    public static void getBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    String bucketName = params.getString("bucketName");
                    final String objectName = params.getString("objectName");

                    NcStorage.getBucketObject(bucketName, objectName, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Lists objects within "bucketName", paged by "offset" and "count" the same way getBuckets
     * pages buckets.
     */
    public static void getBucketObjects(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    String bucketName = params.getString("bucketName");
                    int offset = params.getInt("offset");
                    int count = params.getInt("count");

                    NcStorage.getBucketObjects(bucketName, offset, count, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBucketObjects, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Fetches several objects, possibly from different buckets, in one NcStorage call. Before the
     * call, it renames each entry's keys from the form Unity sends to the form passed to NcStorage
     * here.
     */
    public static void getMultipleBucketObjects(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONArray bucketObjectNames = params.getJsonArray("bucketObjectNames");
                    // A null result from getJsonArray is turned into a JSONException. That gives
                    // it the same INVALID_JSON_DATA reply as malformed input, instead of failing
                    // at bucketObjectNames.length() on the UI thread.
                    if (bucketObjectNames == null) {
                        throw new JSONException("No bucketObjectNames");
                    }

                    JSONArray objectNamesArray = new JSONArray();

                    // Each entry must be an object with string fields "BucketName" and
                    // "ObjectName". A non-object entry or a missing field makes getJSONObject or
                    // getString throw, which aborts the whole request with no partial call. For
                    // example, [{"BucketName":"b1","ObjectName":"o1"}] becomes
                    // [{"bucket_name":"b1","object_name":"o1"}]. Order is kept, and an empty input
                    // gives an empty array.
                    for (int i = 0; i < bucketObjectNames.length(); i++) {
                        JSONObject jsonObject = bucketObjectNames.getJSONObject(i);
                        String bucketName = jsonObject.getString("BucketName");
                        String objectName = jsonObject.getString("ObjectName");

                        JSONObject objectNamesJsonObject = new JSONObject();
                        objectNamesJsonObject.put("bucket_name", bucketName);
                        objectNamesJsonObject.put("object_name", objectName);

                        objectNamesArray.put(objectNamesJsonObject);
                    }

                    // Only the rebuilt array is sent, so any other keys in the input entries are
                    // dropped.
                    NcStorage.getMultipleBucketObjects(objectNamesArray, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetMultipleBucketObjects, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
