/*
 * Uploads one crash report file to an HTTPS endpoint on its own thread. The file is gzipped to a
 * sibling ".gz" file, and those bytes are POSTed with gzip content encoding. On status 200, the
 * crashId from the JSON reply is paired with the report's crashTime and appended to
 * crashResult.serverlog in the report's directory. Cleanup in finally closes the streams and, when
 * auto-delete is on, removes both the report and its .gz copy.
 */
package com.sybenex.crashreport.Sender;

import android.util.Log;

import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.Utility.DumpFileUtil;
import com.sybenex.crashreport.Utility.JsonReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportSender implements Runnable
{
	String targetUri = "";
	String filePath = "";
	boolean deleteAfterSend = true;
	
	/**
	 * Starts a new thread per call and returns at once; the caller learns nothing of the outcome.
	 */
	public static void Send(String targetUri, String filePath, boolean autoDelete)
	{
		ReportSender sender = new ReportSender(targetUri, filePath, autoDelete);
		new Thread(sender).start();
	}
	
	public ReportSender(String targetUri, String filePath, boolean autoDelete)
	{
		this.targetUri = targetUri;
		this.filePath = filePath;
		this.deleteAfterSend = autoDelete;
	}
	
	@Override
	public void run() 
	{
		// For example, "/dir/r.json" gives "/dir/r.json.gz"; compression writes this path and the
		// finally block deletes it.
		String compressedFilePath = filePath + ".gz";
		
		// send report to gzip server
		HttpsURLConnection connection 	= null;
		FileInputStream 	 fileInStream = null;
		BufferedReader 		       serverReceiveReader = null;
		DataOutputStream 	 serverSendStream = null;
		
		try 
		{
			URL serverURL = new URL(targetUri);
			// The cast needs an https URL; other schemes fail here and fall into the generic
			// catch.
			connection = (HttpsURLConnection)serverURL.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);	   
		    connection.setUseCaches(false);
		
		    connection.setRequestMethod("POST");
		    connection.setRequestProperty("Content-Encoding", "gzip");
		    connection.setRequestProperty("Connection","Keep-Alive");
		    connection.setRequestProperty("Content-Type", "application/json");
		    connection.setConnectTimeout(Config.NCCFG_CONNECT_TIMEOUT);

		    // 서버로 데이타 전송
		    serverSendStream = new DataOutputStream(connection.getOutputStream());
		   
			DumpFileUtil.compressGzipFile(filePath, compressedFilePath);
			fileInStream = new FileInputStream(compressedFilePath);
		    
			int bufferSize = 1024;
			// Chunks are min(available, 1024) bytes. A 2500-byte file is sent as 1024, 1024 and
			// 452 bytes; then a zero-length read returns 0 and ends the loop. An empty file sends
			// nothing.
			int bytesSend = Math.min(fileInStream.available(), bufferSize);
			byte[] buffer = new byte[bytesSend];

		    // 파일 읽기
			int bytesRead = fileInStream.read(buffer, 0, bytesSend);           
			while (bytesRead > 0) 
			{
				serverSendStream.write(buffer, 0, bytesSend);   
				
				bytesSend = Math.min(fileInStream.available(), bufferSize);
				buffer = new byte[bytesSend];
				bytesRead = fileInStream.read(buffer, 0, bytesSend);
			}
			
			serverSendStream.flush();

			// Completes the request and blocks until the status line arrives.
			int ServerResponseCode = connection.getResponseCode();

			if (200 <= ServerResponseCode && ServerResponseCode <= 299)
				serverReceiveReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			else
				serverReceiveReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

			// On 400 the original report is deleted even when auto-delete is off, and the body is
			// left unread; finally still runs.
			if (ServerResponseCode == 400)
			{
				File file = new File(filePath);
				if (file.exists())
				{
					file.delete();
					NCCRLogManager.v("file deleted = " + file.getName());
				}
				
				NCCRLogManager.e("Error send crash report : " + targetUri + ", responseCode : " + ServerResponseCode + ", file : " + filePath);
				return;
			}
			// Any status other than 200, including other 2xx codes, is logged as a failure, and
			// the report stays unless auto-delete removes it.
			if (ServerResponseCode != 200)
			{
				NCCRLogManager.e("Error send crash report : " + targetUri + ", responseCode : " + ServerResponseCode + ", file : " + filePath);
				return;
			}
			else
			{
				NCCRLogManager.v( "Send Report File success = " + targetUri + ", responseCode : " + ServerResponseCode );
				// Must run before finally, because it reads crashTime from the report file that
				// finally may delete.
				LogServerReturnMessgage(serverReceiveReader);
			}
		} 
		catch (Exception e) 
		{
			Log.e(NCCRLogManager.tag, "send crash-report is failed. Please check nccr-url : " + targetUri);
			e.printStackTrace();
		} 
		finally {
			
			if (serverReceiveReader != null)
				try {
					serverReceiveReader.close();
				} catch (IOException e) {}

			if (serverSendStream != null)
				try {
					serverSendStream.close();
				} catch (IOException e) {}

			if (fileInStream != null)
				try {
					fileInStream.close();
				} catch (IOException e) {}
			
			// Runs on success, on error statuses and after exceptions alike.
			if (this.deleteAfterSend) {
				File file = new File(filePath);
				if (file.exists()) {
					NCCRLogManager.v( "file deleted = " + file.getName() + ", size : " + Long.toString(file.length()) + " bytes" );
					file.delete();
				}
				
				File zippedFile = new File(compressedFilePath);
				if (zippedFile.exists()) {
					NCCRLogManager.v(  "gzipfile deleted = " + zippedFile.getName() + ", size : " + Long.toString(zippedFile.length()) + " bytes" );
					zippedFile.delete();
				}
			}
		}
	}
	
	/**
	 * Reads crashTime from the original report. If it is absent, returns without reading the
	 * response body.
	 */
	private void LogServerReturnMessgage(BufferedReader serverReceiveReader) 
	{
		if (serverReceiveReader == null) return;
		
    	// 파일 읽어서 crashTime 값 찾기
    	String crashTime = JsonReader.GetJsonValue(filePath, "crash", "crashTime");
		if (crashTime == null) return;

    	// Receive 결과 변수
		String jsonResponse = null;
    	StringBuilder httpsResponseString = new StringBuilder();
    	
    	try 
    	{
			String responseData = null;
			// Lines are joined without separators, which is harmless for a JSON body.
			while ( (responseData = serverReceiveReader.readLine()) != null )
			{
			    httpsResponseString.append(responseData);
			}
			
    		JSONObject  json = new JSONObject(httpsResponseString.toString());
    		NCCRLogManager.v("https server response = " + json);
    		// getString throws when crashId is missing; the catch leaves jsonResponse null, which
    		// the next check reports.
    		jsonResponse = json.getString("crashId");			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	if (jsonResponse == null) 
    	{
    		Log.e(NCCRLogManager.tag, "LogServerReturnMessgage() crashId is null !!!!!");
    		return;
    	}
    	
    	try
    	{
    		JSONObject serverResultObj    = new JSONObject();
			serverResultObj.put("crashTime", crashTime);
			serverResultObj.put("crashId",   jsonResponse);
			
	    	// The result log goes in the report's parent directory.
	    	File pathDir = new File(filePath);
	    	addResultToFile(pathDir.getParent(), serverResultObj);
    	} catch (JSONException e) {
    		NCCRLogManager.e("_collectCrashInfo JSON 데이터 입력에 실패하였습니다.");
    		e.printStackTrace();
    	} catch (Exception e) {
			NCCRLogManager.e("_collectCrashInfo : 처리하지 않은 예외가 발생하였습니다");
			e.printStackTrace();
    	}    	
    	
    	NCCRLogManager.v("LogServerReturnMessgage crashTime = " + crashTime + ", crashID = " + jsonResponse);
	}
	
	/**
	 * Read-modify-write of a JSON array file. A missing file (IOException) starts an empty list.
	 * Malformed content fails in the JSONArray constructor before any entry is copied, so the file
	 * is rewritten holding only the new entry.
	 */
	private boolean addResultToFile(String dirPath, JSONObject serverResultObj) 
	{
		String resultFilePath = dirPath + "/" + "crashResult.serverlog";
		List<JSONObject> serverResultList = new ArrayList<JSONObject>();
		
		try {
			String fileContent = DumpFileUtil.readFile(resultFilePath);
			JSONArray serverResultArray = new JSONArray(fileContent);
			JSONObject serverResult = null;
			
			for (int iCount = 0; iCount < serverResultArray.length(); iCount++)
			{
				serverResult = (JSONObject)serverResultArray.get(iCount);
				serverResultList.add(serverResult);
			}
		} catch (IOException e) {
			NCCRLogManager.v("addResultToFile [no-file] : " + resultFilePath);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		serverResultList.add(serverResultObj);

		Writer writer = null;
		try 
		{
		    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resultFilePath), "utf-8"));
		    // List.toString of JSONObjects gives "[{...}, {...}]", which the JSONArray parse above
		    // can read back on the next call.
		    writer.write(serverResultList.toString());
		    writer.flush();
		    writer.close();			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {}
		}
    	
		NCCRLogManager.v("addResultToFile : " + serverResultList.toString());
		serverResultList.add(serverResultObj);
		return true;
	}
	
}
