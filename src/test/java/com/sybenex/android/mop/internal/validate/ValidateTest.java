/*
 * Checks Validate, which reports the first failed validator to an NcCallback, and RangeValidator
 * used on its own. validate builds a Validate whose MetaData holds the api info "T", "call" and
 * 1234, and adds the given validators in order. The callback keeps each reported result in the
 * result field, so assertions read the outcome of the latest failing check. Tests that go through
 * initialization start the game first.
 */
package com.sybenex.android.mop.internal.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.UnityCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ValidateTest {
    /**
     * Set by the callback; a passing validation leaves the previous value in place.
     */
    private NcResult result;
    private final NcCallback callback = new NcCallback() {
        @Override
        public void onCompleted(NcResult r) {
            result = r;
        }
    };

    private Validate validate(AbstractValidator... validators) {
        // The third api-info value, 1234, comes back as the "domain" of a reported error.
        Validate validate = new Validate(callback, MetaData.get().setApiInfo("T", "call", 1234));
        for (AbstractValidator validator : validators) {
            validate.addValidator(validator);
        }
        return validate;
    }

    @Test
    public void aCallBeforeInitializeAnswersNotInitialized() throws Exception {
        UnityCalls.startGame();
        // Clears the private static mInitialized flag by reflection so the call looks like one
        // made before initialize; the finally block sets it back so later tests in the same
        // process see the SDK initialized.
        Field initialized = NcMobileSdk.class.getDeclaredField("mInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        try {
            assertFalse(validate(new NotNullValidator("a", "x")).isValid());
            assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), result.getError().getInt("error"));
            assertEquals(1234, result.getError().getInt("domain"));
            // With false as the third argument, a Validate without validators is valid even while
            // the SDK is not initialized.
            assertTrue(new Validate(callback, MetaData.get(), false).isValid());
        } finally {
            initialized.set(null, true);
        }
    }

    @Test
    public void theFirstNullOrEmptyArgumentAnswersInvalidParameter() throws Exception {
        UnityCalls.startGame();

        // An empty string passes NotNullValidator, which rejects only null.
        assertTrue(validate(new NotNullValidator("a", ""), new NotEmptyValidator("b", "x")).isValid());

        // The empty list fails and its message, naming list, is the one reported, not the message
        // for the null b.
        assertFalse(validate(new NotEmptyValidator("list", new ArrayList<>()), new NotNullValidator("b", null)).isValid());
        JSONObject error = result.getError();
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error.getInt("error"));
        assertEquals("Argument list cannot be null or empty.", error.getString("message"));

        assertFalse(validate(new NotNullValidator("b", null)).isValid());
        assertEquals("Argument b cannot be null.", result.getError().getString("message"));
    }

    @Test
    public void aRangeLimitsOnlyByTheBoundsThatAreSet() {
        // Both bounds are inclusive: 1 and 4 pass, 0 and 5 fail, and with only a minimum set even
        // Integer.MAX_VALUE passes.
        assertTrue(new RangeValidator("n", 1).setMin(1).setMax(4).isValid());
        assertTrue(new RangeValidator("n", 4).setMin(1).setMax(4).isValid());
        assertFalse(new RangeValidator("n", 0).setMin(1).setMax(4).isValid());
        assertFalse(new RangeValidator("n", 5).setMin(1).setMax(4).isValid());
        assertTrue(new RangeValidator("n", Integer.MAX_VALUE).setMin(1).isValid());
        assertEquals("Argument n must be at least 1.", new RangeValidator("n", 0).setMin(1).getDisplayErrorMessage());
    }
}
