/*
 * Argument check that passes only for a non-empty String, JSONArray, List or Map, the four types
 * its constructors accept.
 */
package com.sybenex.android.mop.internal.validate;

import android.text.TextUtils;

import com.sybenex.android.mop.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class NotEmptyValidator extends AbstractValidator<Object> {
    public NotEmptyValidator(String name, String value) {
        super(name, value);
    }

    public NotEmptyValidator(String name, JSONArray value) {
        super(name, value);
    }

    public NotEmptyValidator(String name, List value) {
        super(name, value);
    }

    public NotEmptyValidator(String name, Map value) {
        super(name, value);
    }

    @Override
    public boolean isValid() {
        // A string is tested without trimming, so a single space passes while an empty string
        // fails.
        if (mValue instanceof String) {
            return !TextUtils.isEmpty((String) mValue);
        } else if (mValue instanceof JSONArray) {
            JSONArray arr = (JSONArray) mValue;
            return (!(arr == null || arr.length() == 0));
        } else if (mValue instanceof List) {
            List list = (List) mValue;
            return (!(list == null || list.size() == 0));
        } else if (mValue instanceof Map) {
            Map map = (Map) mValue;
            return (!(map == null || map.size() == 0));
        }

        // With these constructors, this is reached only for a null value, since a null value
        // matches none of the instanceof branches.
        return false;
    }

    @Override
    public Object getJsonValue() {
        // The logged JSON value goes through Utils.getJsonEscapedString instead of being returned
        // raw as in the base class.
        return Utils.getJsonEscapedString(mValue);
    }

    @Override
    public String getDisplayValue() {
        return (mValue == null ? "null" : mValue.toString());
    }

    @Override
    public String getDisplayErrorMessage() {
        // Example: the name userId gives "Argument userId cannot be null or empty."
        return String.format("Argument %s cannot be null or empty.", mName);
    }

}
