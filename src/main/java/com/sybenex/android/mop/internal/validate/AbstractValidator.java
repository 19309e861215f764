/*
 * Base for argument checks: it stores a name and value and leaves the pass rule and the error text
 * to subclasses. It also supplies the name, the raw JSON value and the printable value that
 * Validate logs.
 */
package com.sybenex.android.mop.internal.validate;

public abstract class AbstractValidator<T> {
    protected String mName;
    protected T mValue;

    public AbstractValidator(String name, T value) {
        mName = name;
        mValue = value;
    }

    /**
     * validate result
     */
    abstract public boolean isValid();

    /**
     * error message string
     */
    abstract public String getDisplayErrorMessage();

    public String getName() {
        return mName;
    }

    public Object getJsonValue() {
        return mValue;
    }

    public String getDisplayValue() {
        return (mValue == null ? "null" : mValue.toString());
    }

}
