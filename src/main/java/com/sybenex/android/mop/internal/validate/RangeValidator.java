/*
 * Checks an int against optional bounds set through chained setters. isValid treats each unset
 * bound as open, and the error message names only the bounds that are set.
 */
package com.sybenex.android.mop.internal.validate;

/**
 * Valid when the value lies within the bounds that are set; a bound not set does not limit.
 */
public class RangeValidator extends AbstractValidator<Integer> {
    private Integer mMin;
    private Integer mMax;

    public RangeValidator(String name, int value) {
        super(name, value);
    }

    public RangeValidator setMin(int min) {
        mMin = min;
        return this;
    }

    public RangeValidator setMax(int max) {
        mMax = max;
        return this;
    }

    @Override
    public boolean isValid() {
        // Both bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass, while 0 and
        // 11 fail.
        return (mMin == null || mValue >= mMin) && (mMax == null || mValue <= mMax);
    }

    @Override
    public String getDisplayErrorMessage() {
        if (mMax == null) {
            return String.format("Argument %s must be at least %d.", mName, mMin);
        } else if (mMin == null) {
            return String.format("Argument %s must be at most %d.", mName, mMax);
        }
        return String.format("Argument %s must be between %d and %d.", mName, mMin, mMax);
    }
}
