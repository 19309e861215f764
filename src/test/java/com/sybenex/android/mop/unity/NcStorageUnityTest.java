/*
 * Writes go straight through NcStorage with a Java callback, while reads go through the
 * NcStorageUnity bridge and are answered through UnityCalls.nextResult(). Each test therefore
 * checks that the bridge reports what the SDK wrote. Every test runs against a started game with a
 * signed-in user. Errors carry HTTP-style codes, 409 for a duplicate add and 404 for a missing
 * object, together with a storage domain that belongs to the bridge call.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcStorage;
import com.sybenex.android.mop.UnityCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NcStorageUnityTest {
    /**
     * Results collected by onWritten; the list is cleared before each write, so index 0 holds that
     * write's result.
     */
    private final List<NcResult> written = new ArrayList<>();
    private final NcCallback onWritten = new NcCallback() {
        @Override
        public void onCompleted(NcResult result) {
            written.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        UnityCalls.startGame();
        UnityCalls.signIn();
    }

    /**
     * Runs one write, blocks until its callback fires, and returns the data on success or the
     * error object otherwise, so callers read either one from a single return value.
     */
    private JSONObject write(Runnable write) throws Exception {
        written.clear();
        write.run();
        // The callback arrives asynchronously; without this wait, written.get(0) would fail on an
        // empty list.
        UnityCalls.waitFor(() -> !written.isEmpty());
        NcResult result = written.get(0);
        return result.isSucceed() ? result.getData() : result.getError();
    }

    private static JSONObject data(JSONObject result) throws Exception {
        return result.getJSONObject("data");
    }

    /** Adds the objects to the bucket, each holding its name. */
    private void add(String bucket, String... objects) throws Exception {
        for (String object : objects) {
            // Each object holds its own name: object "c" holds "c". Checking the returned value
            // confirms that each add succeeded.
            assertEquals(object, write(() -> NcStorage.addBucketObject(bucket, object, object, onWritten, null)).getString("value"));
        }
    }

    @Test
    public void getBucketObjectAnswersWhatWasWrittenAndAMissingObjectAsNotFound() throws Exception {
        add("save", "slot1");
        // A second add under an existing name answers 409; update is the way to change the object.
        assertEquals(409, write(() -> NcStorage.addBucketObject("save", "slot1", "again", onWritten, null)).getInt("error"));
        write(() -> NcStorage.updateBucketObject("save", "slot1", "level 4", onWritten, null));

        NcStorageUnity.getBucketObject("Obj", "OnObject", "1", "{\"Params\":{\"bucketName\":\"save\",\"objectName\":\"slot1\"}}");
        assertEquals("level 4", data(UnityCalls.nextResult()).getString("value"));

        write(() -> NcStorage.removeBucketObject("save", "slot1", onWritten, null));
        // After removal, update answers 404 rather than creating the object again.
        assertEquals(404, write(() -> NcStorage.updateBucketObject("save", "slot1", "x", onWritten, null)).getInt("error"));
        NcStorageUnity.getBucketObject("Obj", "OnObject", "2", "{\"Params\":{\"bucketName\":\"save\",\"objectName\":\"slot1\"}}");
        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        // getBucketObject answers in domain 4202, alongside the server's 404.
        assertEquals(4202, error.getInt("domain"));
        assertEquals(404, error.getInt("error"));
    }

    @Test
    public void getBucketAndGetBucketObjectsPageTheBucket() throws Exception {
        add("items", "c", "a", "b");

        NcStorageUnity.getBucket("Obj", "OnBucket", "3", "{\"Params\":{\"bucketName\":\"items\"}}");
        assertEquals(3, data(UnityCalls.nextResult()).getInt("object_count"));

        // Offset 1 and count 5 over three objects leave two objects on the page, while total_count
        // still counts all three.
        NcStorageUnity.getBucketObjects("Obj", "OnObjects", "4", "{\"Params\":{\"bucketName\":\"items\",\"offset\":1,\"count\":5}}");
        JSONObject page = data(UnityCalls.nextResult());
        assertEquals(3, page.getInt("total_count"));
        assertEquals(2, page.getJSONArray("objects").length());
    }

    @Test
    public void getBucketsPagesAllBuckets() throws Exception {
        for (String bucket : new String[] {"bk-1", "bk-2", "bk-3"}) {
            add(bucket, "o");
        }

        NcStorageUnity.getBuckets("Obj", "OnBuckets", "5", "{\"Params\":{\"offset\":1,\"count\":2}}");
        JSONObject page = data(UnityCalls.nextResult());

        // Buckets written by other tests may exist, so the total is only checked from below; the
        // page still holds count=2 entries.
        assertTrue(page.getInt("total_count") >= 3);
        assertEquals(2, page.getJSONArray("buckets").length());
    }

    @Test
    public void getMultipleBucketObjectsAnswersThoseThatExistInOrder() throws Exception {
        add("multi", "x", "y");

        // The missing "none" is left out, and the others come back in the requested order, y then
        // x, not in the order they were added.
        NcStorageUnity.getMultipleBucketObjects("Obj", "OnMulti", "7", "{\"Params\":{\"bucketObjectNames\":["
                + "{\"BucketName\":\"multi\",\"ObjectName\":\"y\"},{\"BucketName\":\"multi\",\"ObjectName\":\"none\"},"
                + "{\"BucketName\":\"multi\",\"ObjectName\":\"x\"}]}}");
        JSONArray objects = data(UnityCalls.nextResult()).getJSONArray("objects");

        assertEquals(2, objects.length());
        assertEquals("y", objects.getJSONObject(0).getString("value"));
        assertEquals("x", objects.getJSONObject(1).getString("value"));
    }

    @Test
    public void missingBucketObjectNamesAnswersInvalidJsonData() throws Exception {
        NcStorageUnity.getMultipleBucketObjects("Obj", "OnMulti", "8", "{\"Params\":{}}");

        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error.getInt("error"));
        // Domain 4205 belongs to getMultipleBucketObjects; a missing required list is reported as
        // invalid JSON data.
        assertEquals(4205, error.getInt("domain"));
    }
}
