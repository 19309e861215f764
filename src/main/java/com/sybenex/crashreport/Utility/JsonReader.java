/*
 * Reads a whole file as text and returns one string value from its JSON, either at the top level
 * or inside one named nested object. Both GetJsonValue overloads go through readJsonFile. A
 * missing file, invalid JSON, a missing key or a missing root object all end in a printed
 * exception and a null result.
 */
package com.sybenex.crashreport.Utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader
{
    public static String GetJsonValue(String filepath, String key)
    {
        String jsonstr = readJsonFile(filepath);

        try
        {
            JSONObject jsonobj = new JSONObject(jsonstr);
            if(null == jsonobj) return null;

            return jsonobj.getString(key);
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    public static String GetJsonValue(String filepath, String root, String key)
    {
        String jsonstr = readJsonFile(filepath);

        try
        {
            JSONObject jsonobj = new JSONObject(jsonstr);
            if(null == jsonobj) return null;

            // getJSONObject throws JSONException when root is absent or is not an object, so the
            // catch returns null.
            JSONObject obj = jsonobj.getJSONObject(root);
            if(null == obj) return null;

            return obj.getString(key);
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    public static String readJsonFile(String filepath) {
        // An unreadable file leaves this as "". Parsing "" then fails, and GetJsonValue returns
        // null.
        String returnValue = "";
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(filepath));
            String str;
            while ((str = br.readLine()) != null) {
                returnValue += str + "\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally
        {
            try {
                if(null != br)
                    br.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

       return returnValue;
    }
}
