/*
 * Fetches the app's crash-report properties from the collect server on a background thread and
 * passes the parsed JSON object to NCCrashReporter.InitServerProperties. ReadAndSetting builds a
 * reader and starts a new thread for it. run builds the URL, reads the whole response body and
 * parses it. A network, URL or parse failure is printed, and InitServerProperties is not called.
 */
package com.sybenex.crashreport.Utility;

import com.sybenex.crashreport.NCCrashReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NCCRPropertiesReader implements Runnable{

    private String collectServerUrl;
    private String appID;

    public NCCRPropertiesReader(String collectServerUrl, String appID)
    {
        this.collectServerUrl = collectServerUrl;

        this.appID = appID;
    }

    @Override
    public void run()
    {
        String getUrl = collectServerUrl + "/cr/v1.0/" + appID + ":1/properties";

        BufferedReader br = null;
        try
        {
            URL propertiesUrl = new URL(getUrl);
            InputStreamReader isr = new InputStreamReader(propertiesUrl.openStream());
            br = new BufferedReader(isr);

            String str = "";
            String jsonStr = "";
            // Lines are joined without separators. This is harmless for JSON, since newlines
            // between tokens carry no meaning.
            while ((str = br.readLine()) != null)
                jsonStr += str;

            br.close();

            JSONObject jsonObject = new JSONObject(jsonStr);
            NCCrashReporter.InitServerProperties(jsonObject);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // Closes the reader when an exception skipped the close above.
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {}
        }
    }

    public static void ReadAndSetting(String url, String aid){
        NCCRPropertiesReader nccrPropertiesReader = new NCCRPropertiesReader(url, aid);
        // Each call starts its own thread and does not wait for it. Properties therefore arrive
        // some time after this returns.
        Thread nccrPropertiesReadTread = new Thread(nccrPropertiesReader);
        nccrPropertiesReadTread.start();
    }

}
