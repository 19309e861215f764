/*
 * Argument check that fails only for a null value and logs its JSON value through
 * Utils.getJsonEscapedString.
 */
package com.sybenex.android.mop.internal.validate;

import com.sybenex.android.mop.Utils;

public class NotNullValidator extends AbstractValidator<Object> {
    public NotNullValidator(String name, Object value) {
        super(name, value);
    }

    @Override
    public boolean isValid() {
        return (mValue != null);
    }

    @Override
    public Object getJsonValue() {
        return Utils.getJsonEscapedString(mValue);
    }

    @Override
    public String getDisplayErrorMessage() {
        // Example: the name token gives "Argument token cannot be null."
        return String.format("Argument %s cannot be null.", mName);
    }

}
