package com.sybenex.android.mop.unity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Utility class for Unity
 * 
 * @section DESCRIPTION
 * Utility class for Unity
 */
public class UnityUtils {
	private static final String TAG = UnityUtils.class.getSimpleName();

	// BEGIN [Send Message Method]
	public static void sendMessage(String gameObject, String method, NcResult result) {
		sendMessage(gameObject, method, result.toJsonString());
	}

	public static void sendMessage(String gameObject, String method, NcResult result, String callbackID) {
		// A null callbackID sends the plain result JSON; otherwise the id is added to the same
		// JSON under "_callbackId".
		sendMessage(gameObject, method, (callbackID != null) ? result.toJsonStringAdditional("_callbackId", callbackID)
				: result.toJsonString());
	}

	public static void sendJsonErrorMessage(String logTAG, String gameObject, String method, NcDomain domain,
			NcError.Error error, String message) {
		NcJSONObject errorJSON = NcJSONObject.buildError(domain, error, "JSON Exception : " + message);
		sendMessage(gameObject, method, new NcResult(null, errorJSON));
		LogUtils.d(logTAG, "JSON Exception : " + message);
	}

	public static void sendJsonErrorMessage(String logTAG, String gameObject, String method, NcDomain domain,
			NcError.Error error, String message, String callbackID) {
		NcJSONObject errorJSON = NcJSONObject.buildError(domain, error, "JSON Exception : " + message);
		sendMessage(gameObject, method, new NcResult(null, errorJSON), callbackID);
		LogUtils.d(logTAG, "JSON Exception : " + message);
	}

	public static void sendUnknownErrorMessage(String logTAG, String gameObject, String method, NcDomain domain,
			Exception ex, String callbackID) {
		// Only the exception message reaches Unity; the stack trace goes to the debug log alone.
		NcJSONObject errorJSON = NcJSONObject.buildError(domain, NcError.Error.UNKNOWN, "Unknown Exception : " + ex.getMessage());
		sendMessage(gameObject, method, new NcResult(null, errorJSON), callbackID);
		LogUtils.d(logTAG, "Unknown Exception : %s\n%s", ex.getMessage(), Log.getStackTraceString(ex));
	}

	public static void printJsonErrorMessage(NcDomain domain, JSONException e) {
		LogUtils.e(TAG, "JSON Exception Domain=%d, Code=%d", domain.getCode(), NcError.Error.INVALID_JSON_DATA.getErrorCode());
		LogUtils.e(TAG, "JSON Exception", e);
	}

	/**
	 * Every overload above ends here, so this is the single point where messages cross into Unity.
	 */
	public static void sendMessage(String gameObject, String method, String message) {
		UnityPlayer.UnitySendMessage(gameObject, method, message);
	}

	// END [Send Message Method]

	/**
	 * Method convert the text separated with '\n' into ArrayList
	 * 
	 * @param text
	 *            String : text separated with line(\n)
	 * @return ArrayList<String> : text to ArrayList
	 */
	public static ArrayList<String> stringWithDelimeterToArrayList(String text) {
		// Null or empty input returns null rather than an empty list, so callers must check for
		// null.
		if (TextUtils.isEmpty(text)) {
			return null;
		}

		// String.split drops trailing empty strings, so a final "\n" adds no extra entry. A line
		// that is not valid Base64 makes Base64.decode throw, and that exception is not caught
		// here.
		String[] array = text.split("\n");

		ArrayList<String> list = new ArrayList<String>();

		for (String str : array) {
			list.add(getBase64DecodedString(str));
		}

		return list;
	}

	/**
	 * Method convert the text separated with '\n' into Map<String, String>
	 * 
	 * @param text
	 *            String : text separated with line(\n)
	 * @return Map<String, String> : text to Map<String, String>
	 */
	public static Map<String, String> stringWithDelimeterToStringMap(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}

		String[] array = text.split("\n");

		Map<String, String> map = new HashMap<String, String>();

		for (String str : array) {
			String[] items = getSplitStringWithDelimeter(str);
			// A line with no '=' gives a null key and null value. A repeated key keeps the value
			// from the later line.
			map.put(items[0], items[1]);
		}

		return map;
	}

	/**
	 * Method convert the text separated with '\n' into Map<String, Long>
	 * 
	 * @param text
	 *            String : text separated with '\n'
	 * @return Map<String, Long> : text to Map<String, Long>
	 */
	public static Map<String, Long> stringWithDelimeterToLongMap(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}

		String[] array = text.split("\n");

		Map<String, Long> map = new HashMap<String, Long>();

		for (String str : array) {
			String[] items = getSplitStringWithDelimeter(str);
			// A null or non-numeric decoded value makes Long.parseLong throw
			// NumberFormatException, which is not caught here.
			map.put(items[0], Long.parseLong(items[1]));
		}

		return map;
	}

	/**
	 * Method decode and return a base64-encoded substring
	 * 
	 * @param encoded
	 *            String : encoded string
	 * @return String : decoded string
	 */
	private static String getBase64DecodedString(String encoded) {
		// The decoded bytes are read with the default charset, which is UTF-8 on Android.
		return new String(Base64.decode(encoded, Base64.NO_WRAP));
	}

	/**
	 * Splits "key=value" at the first '=', so the key cannot contain '=', but the Base64 value may
	 * end in '=' padding. If there is no '=', substring(0, -1) throws and both items stay null. If
	 * decoding fails, only items[1] is null.
	 */
	private static String[] getSplitStringWithDelimeter(String text) {
		String[] items = new String[2];

		// Finding index of '='
		int index = text.indexOf("=");

		try {
			items[0] = text.substring(0, index);
			items[1] = getBase64DecodedString(text.substring(index + 1));
		} catch (Exception e) {
			LogUtils.w(TAG, "String parsing error : ", e);
		}

		return items;
	}

	/**
	 * Method to parse the JSONArray type of {@link ArrayList<String>}
	 * 
	 * @param jsonArray : JSONArray type of {@link ArrayList<String>}
	 * @return List<String> : ArrayList type of {@link ArrayList<String>} parsed
	 *         by jsonArray
	 */
	public static List<String> toJsonStringList(JSONArray jsonArray) {
		List<String> strList = null;

		// A null array returns null rather than an empty list.
		if (jsonArray != null) {
			strList = new ArrayList<String>();
			for (int i = 0, len = jsonArray.length(); i < len; i++) {
				String iValue = jsonArray.optString(i);
				if (iValue != null) {
					strList.add(iValue);
				}
			}
		}

		return strList;
	}

	/**
	 * Method to parse the JSONArray type of {@link ArrayList<Integer>}
	 * 
	 * @param jsonArray : JSONArray type of {@link ArrayList<Integer>}
	 * @return List<Integer> : ArrayList type of {@link ArrayList<Integer>} parsed by jsonArray
	 */
	public static List<Integer> toJsonIntegerList(JSONArray jsonArray) {
		List<Integer> intList = null;

		if (jsonArray != null) {
			intList = new ArrayList<Integer>();
			for (int i = 0, len = jsonArray.length(); i < len; i++) {
				// optInt yields 0 for elements that are not numeric, so they arrive as 0 instead
				// of being skipped.
				Integer iValue = jsonArray.optInt(i);
				if (iValue != null) {
					intList.add(iValue);
				}
			}
		}

		return intList;
	}
	
	/**
	 * Display the android message
	 * 
	 * @param message
	 *            String : The message to display
	 * @return void
	 */
	public static void showAlertDialog(final Activity activity, final String message) {
		showAlertDialog(activity, null, message);
	}
	
	/**
	 * Display the android message
	 * 
	 * @param message
	 *            String : The message to display
	 * @return void
	 */
	public static void showAlertDialog(final Activity activity, final String tag, final String message) {

		if (activity == null) {
			return;
		}

		// The dialog is built and shown on the UI thread, so this method may be called from any
		// thread and returns before the dialog appears.
		activity.runOnUiThread(new Runnable() {
			public void run() {

				LogUtils.n(tag, "showAlertDialog : " + message);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				StringBuffer title = new StringBuffer();
				// The title is "tag : Result" when a tag is given, else just "Result".
				if(!TextUtils.isEmpty(tag))
				{
					title.append(tag);
					title.append(" : ");
				}
				title.append("Result");

				builder.setTitle(title.toString());

				builder.setMessage(message);
				builder.setPositiveButton("Confirm", null);
				builder.create().show();
			}
		});

	}
	
	public static String toWebViewEventJsonString(String eventName, String values)
	{
		// Null arguments become empty strings, e.g. ("close", null) gives {"event":"close",
		// "values":""}. Both are quoted as JSON strings, so quotes and backslashes are escaped.
		return String.format("{\"event\":%s, \"values\":%s}", JSONObject.quote(eventName != null?eventName:""), JSONObject.quote(values != null?values:""));
	}
	
	/**
	 * Convert {@link Map} object type to {@link String} object type
	 * 
	 * @param map - input parameter {@link Map} object
	 * @return {@link Map} object to {@link String} object
	 */
	public static Map<String, String> convertObjectMapToStringMap(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		Map<String, String> result = new HashMap<String, String>();
		for (String key : map.keySet()) {
			// Every map value must be non-null, because toString() is called on it.
			result.put(key, map.get(key).toString());
		}
		return result;
	}
	
	public static Calendar convertISO8601ToCalender(String strTime) throws JSONException {
		if (strTime == null) {
			throw new JSONException("No time");
		}
    	Calendar calendar   = GregorianCalendar.getInstance();
    	
    	// Turns a trailing "Z" into "+00:00" so UTC and offset inputs share one shape.
    	String strTimeZone = strTime.replace("Z", "+00:00");
    	
    	try {
    		// In the 25-character form yyyy-MM-ddTHH:mm:ss+hh:mm, index 22 is the colon inside the
    		// offset. Removing it gives "+hhmm", which the 'Z' pattern accepts. Fractional seconds
    		// shift that index, so the input must have none. Inputs shorter than 23 characters are
    		// reported as JSONException.
    		strTimeZone = strTimeZone.substring(0, 22) + strTimeZone.substring(23);
    	} catch (IndexOutOfBoundsException e) {
    		throw new JSONException("ISO8601 Index Out Of Bounds Exception");
    	}
    	
    	try {
	        // A new SimpleDateFormat is made on each call, so no instance is shared between
	        // threads.
	        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	        Date date = SDF.parse(strTimeZone);
	        
	        calendar.setTime(date);
    	} catch (ParseException e) {
    		throw new JSONException("SimpleDateFormat Parse Exception");
    	}
    	
    	return calendar;
	}
	
	public static void invokePrivateMethod(Class clazz, final String methodName, final Object... args) {
		// The parameter types are those of the declared method with this name that takes as many
		// parameters as args holds; with none, null matches only a method with no parameters.
		Class[] parameterTypes = null;
		for (Method method : clazz.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == (args != null ? args.length : 0)) {
				parameterTypes = method.getParameterTypes();
			}
		}
		invokePrivateMethod(clazz, methodName, parameterTypes, args);
	}
	
	/**
	 * Creates a fresh instance through the no-argument constructor (private allowed) on every
	 * call. Only methods declared on clazz itself are found, not inherited ones. Any failure is
	 * printed and swallowed, and the return value is dropped.
	 */
	public static void invokePrivateMethod(Class clazz, final String methodName, final Class[] parameterTypes, final Object... args) {
		try {
			Constructor constructor = clazz.getDeclaredConstructor((Class[])null);
			constructor.setAccessible(true);
			final Object sharedObject = constructor.newInstance((Object[])null);

			Method method = sharedObject.getClass().getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
			method.invoke(sharedObject, args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, String> getStringMapFromJsonObject(JSONObject info) throws JSONException
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		for(Iterator<String> i = info.keys(); i.hasNext();) {
			String key = i.next();
	    	String value = info.getString(key);
	    	// getString returns the text "null" for a JSON null, so this check stores a real null
	    	// instead.
	    	if(info.isNull(key)) {
	    		value = null;
	    	}
	    	headers.put(key, value);
	    }
		
		return headers;
	}
	
	public static Map<String, Long> getLongMapFromJsonObject(JSONObject info) throws JSONException
	{
		Map<String, Long> map = new HashMap<String, Long>();
		
		for(Iterator<String> i = info.keys(); i.hasNext();) {
			String key = i.next();
	    	// JSON null is stored as 0, so a null and a real 0 cannot be told apart. A non-numeric
	    	// string makes getLong throw.
	    	long value = 0;
	    	if(!info.isNull(key)) {
	    		value = info.getLong(key);
	    	}
	    	map.put(key, value);
	    }
		
		return map;
	}
	
	public static String[] getStringArrayFromJsonArray(JSONArray jsonArray) throws JSONException{
		
		// The result always has the same length as the array, and the array must be non-null.
		String[] values = new String[jsonArray.length()];
		
		for (int i = 0; i < jsonArray.length(); i++) {
			String iValue = jsonArray.optString(i);
			if (iValue != null) {
				values[i] = iValue;
			}

		}
		
		return values;
	}
	
	/*
	 * Strings passed back to Unity must not be null; null becomes an empty string.
	 */
	public static String returnStringToUnity(String returnString) {
		
		if (returnString == null) {
			returnString = "";
		}
		
		return returnString;
	}
}
