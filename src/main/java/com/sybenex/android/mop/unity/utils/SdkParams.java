/*
 * Wraps a JSON string whose top-level "Params" object holds the arguments of one Unity call, with
 * its "_transactionInfo" child kept apart for MetaData. The typed getters read only from Params.
 * Most of them return null when a key is absent or JSON null. getInt and getLong throw instead,
 * getBoolean falls back to false, and getDouble falls back to NaN. getBundle turns a flat JSON
 * object into an Android Bundle, choosing each entry's type from its value.
 */
package com.sybenex.android.mop.unity.utils;

import android.os.Bundle;

import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.utils.JsonUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkParams {

    private JSONObject _params;
    /**
     * Null when Params has no "_transactionInfo" object.
     */
    private JSONObject _metadata;

    /**
     * SdkParams
     * @param jsonString Json String Type "Params: { key: value }"
     * @throws JSONException
     */
    public SdkParams(String jsonString) throws JSONException{

        // Throws JSONException when the string is not JSON or has no "Params" object, so callers
        // reach their error branch before reading any arguments.
        _params = new JSONObject(jsonString).getJSONObject("Params");
        if(_params != null){
            _metadata = _params.optJSONObject("_transactionInfo");
        }
    }

    /**
     * _metadata may be null here when no transaction info was sent.
     */
    public MetaData getMetaData(){
        return MetaData.fromJson(_metadata);
    }

    public boolean getBoolean(String key) throws JSONException { return _params.optBoolean(key, false); }
    public int getInt(String key) throws JSONException { return _params.getInt(key); }
    public String getString(String key) throws JSONException { return _params.isNull(key)? null: _params.getString(key); }
    public long getLong(String key) throws JSONException { return _params.getLong(key); }
    /**
     * Unlike optDouble below, a missing key gives NaN instead of null.
     */
    public double getDouble(String key) throws JSONException { return _params.optDouble(key); }
    public Double optDouble(String key) throws JSONException { return _params.isNull(key)? null: _params.getDouble(key); }
    public Map<String, Object> getObjectMap(String key) throws JSONException { return _params.isNull(key)? null: JsonUtils.toMap(_params.getJSONObject(key)); }
    public Map<String, String> getStringMap(String key) throws JSONException { return _params.isNull(key)? null: UnityUtils.getStringMapFromJsonObject(_params.getJSONObject(key)); }
    public Map<String, Long> getLongMap(String key) throws JSONException { return _params.isNull(key)? null: UnityUtils.getLongMapFromJsonObject(_params.getJSONObject(key)); }
    /**
     * These two test has rather than isNull, so a key set to JSON null still reaches the
     * converter, with optJSONArray yielding null.
     */
    public List<String> getStringList(String key) throws JSONException { return _params.has(key) ? UnityUtils.toJsonStringList(_params.optJSONArray(key)) : null; }
    public List<Integer> getIntegerList(String key) throws JSONException { return _params.has(key) ? UnityUtils.toJsonIntegerList(_params.optJSONArray(key)) : null; }
    public List<Object> getObjectList(String key) throws JSONException { return _params.isNull(key)? null: JsonUtils.toList(_params.getJSONArray(key)); }
    public String[] getStringArray(String key) throws JSONException { return _params.isNull(key)? null: UnityUtils.getStringArrayFromJsonArray(_params.getJSONArray(key)); }

    public Bundle getBundle(String key) throws JSONException {
        JSONObject bundleValue = _params.optJSONObject(key);
        // An absent, null or empty object all give null, not an empty Bundle.
        if ( _params.isNull(key) || bundleValue.length() == 0){
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator iter = bundleValue.keys();
        while (iter.hasNext()){
            String keyString = (String) iter.next();
            JSONArray tempArray = bundleValue.optJSONArray(keyString);
            // optDouble coerces numeric strings, so {"n":"3"} is stored as the double 3.0 by the
            // scalar branch below.
            Double tempDouble = bundleValue.optDouble(keyString);
            String tempString = bundleValue.optString(keyString);
            if(tempArray!=null && tempArray.length()<=0) {
                bundle.putStringArray(keyString, new String[0]);
            } else if (tempArray!=null && !Double.isNaN(tempArray.optDouble(0))){
                double[] doubleArray = new double[tempArray.length()];
                for ( int i = 0; i < tempArray.length(); i++) {
                    doubleArray[i] = tempArray.optDouble(i);
                }
                bundle.putDoubleArray(keyString, doubleArray);
            } else if (tempArray!=null && tempArray.optString(0)!=null) {
                String[] stringArray = new String[tempArray.length()];
                for ( int i = 0; i < tempArray.length(); i++) {
                    stringArray[i] = tempArray.optString(i);
                }
                bundle.putStringArray(keyString, stringArray);
            } else if(!tempDouble.isNaN()) {
                bundle.putDouble(keyString, tempDouble);
            } else if(tempString != null) {
                bundle.putString(keyString, tempString);
            }else {
                throw new JSONException("Unable to transform json to bundle " + key);
            }
        }
        return bundle;
    }

    public String getCallbackId() throws JSONException {
        // The callback id travels inside Params under "_callbackId".
        return getString("_callbackId");
    }

    public JSONObject getJsonObject(String key) throws JSONException {
        return _params.isNull(key)? null :_params.getJSONObject(key);
    }

    public JSONArray getJsonArray(String key) throws JSONException {
        return _params.isNull(key)? null :_params.getJSONArray(key);
    }

}
