/*
 * Sends the signed-in user's storage requests to the server. Each public method builds a
 * ServiceCall from its name, domain, callback and metadata, and chains its argument checks onto
 * it. It then hands send a StorageRequest built with the session stored in NcPreference. The
 * private helpers shape the request parts: named adds the bucket and object name checks, page
 * builds the paging body and toBody builds the value body. Because the ServiceCall is also the
 * request's listener, answers reach the caller's callback through it.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.StorageRequest;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;

import org.json.JSONArray;

/**
 * The signed-in user's cloud storage: named objects, each holding a text value, kept in named buckets.
 */
public class NcStorage {
    private static final String TAG = "NcStorage";

    private NcStorage() {
    }

    /**
     * Fails when the bucket already holds an object of that name.
     */
    public static void addBucketObject(String bucketName, String objectName, String value, NcCallback cb, MetaData metaData) {
        // The request body is just {value}; the bucket and object names go to StorageRequest as
        // separate arguments.
        ServiceCall call = named(new ServiceCall(TAG, "addBucketObject", NcDomain.NcStorage_AddBucketObject, cb, metaData), bucketName, objectName);
        call.send(StorageRequest.addBucketObject(toBody(value), bucketName, objectName, NcPreference.getSession(), call));
    }

    /**
     * Fails when there is no such object.
     */
    public static void updateBucketObject(String bucketName, String objectName, String value, NcCallback cb, MetaData metaData) {
        ServiceCall call = named(new ServiceCall(TAG, "updateBucketObject", NcDomain.NcStorage_UpdateBucketObject, cb, metaData), bucketName, objectName);
        call.send(StorageRequest.updateBucketObject(toBody(value), bucketName, objectName, NcPreference.getSession(), call));
    }

    public static void removeBucketObject(String bucketName, String objectName, NcCallback cb, MetaData metaData) {
        ServiceCall call = named(new ServiceCall(TAG, "removeBucketObject", NcDomain.NcStorage_RemoveBucketObject, cb, metaData), bucketName, objectName);
        // Unlike add and update, removal sends no body, only the two names.
        call.send(StorageRequest.removeBucketObject(bucketName, objectName, NcPreference.getSession(), call));
    }

    /**
     * The bucket's name and how many objects it holds.
     */
    public static void getBucket(String bucketName, NcCallback cb, MetaData metaData) {
        // Only the bucket name is checked here, since no object is named.
        ServiceCall call = new ServiceCall(TAG, "getBucket", NcDomain.NcStorage_GetBucket, cb, metaData)
                .check(new NotEmptyValidator("bucketName", bucketName));
        call.send(StorageRequest.getBucket(bucketName, NcPreference.getSession(), call));
    }

    /**
     * count buckets from offset, in name order, with the total count.
     */
    public static void getBuckets(int offset, int count, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getBuckets", NcDomain.NcStorage_GetBuckets, cb, metaData)
                .checkPage("offset", offset, "count", count);
        // The offset and count that checkPage validated become the body, e.g. offset 20 and count
        // 10 give {offset: 20, count: 10}.
        call.send(StorageRequest.getBuckets(page(offset, count), NcPreference.getSession(), call));
    }

    public static void getBucketObject(String bucketName, String objectName, NcCallback cb, MetaData metaData) {
        ServiceCall call = named(new ServiceCall(TAG, "getBucketObject", NcDomain.NcStorage_GetBucketObject, cb, metaData), bucketName, objectName);
        call.send(StorageRequest.getBucketObject(bucketName, objectName, NcPreference.getSession(), call));
    }

    /**
     * count objects of the bucket from offset, in name order, with the total count.
     */
    public static void getBucketObjects(String bucketName, int offset, int count, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getBucketObjects", NcDomain.NcStorage_GetBucketObjects, cb, metaData)
                .checkPage("offset", offset, "count", count)
                .check(new NotEmptyValidator("bucketName", bucketName));
        // Both the page and the bucket name are checked; the page body and the name go to the
        // request separately.
        call.send(StorageRequest.getBucketObjects(page(offset, count), bucketName, NcPreference.getSession(), call));
    }

    /**
     * objectNames: [{bucket_name, object_name}]. Answers the objects that exist, in that order.
     */
    public static void getMultipleBucketObjects(JSONArray objectNames, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getMultipleBucketObjects", NcDomain.NcStorage_GetMultipleBucketObjects, cb, metaData)
                .check(new NotEmptyValidator("objectNames", objectNames));
        // The array is sent unchanged under the key objects; only that it is not empty is checked,
        // not the shape of its elements.
        call.send(StorageRequest.getMultipleBucketObjects(ServiceCall.params("objects", objectNames), NcPreference.getSession(), call));
    }

    /**
     * Adds a non-empty check for each of the two names; every method that names a single object
     * goes through it.
     */
    private static ServiceCall named(ServiceCall call, String bucketName, String objectName) {
        return call.check(new NotEmptyValidator("bucketName", bucketName)).check(new NotEmptyValidator("objectName", objectName));
    }

    private static NcJSONObject page(int offset, int count) {
        return ServiceCall.params("offset", offset, "count", count);
    }

    /**
     * Wraps the text as {value: ...}; add and update share it.
     */
    private static NcJSONObject toBody(String value) {
        return ServiceCall.params("value", value);
    }
}
