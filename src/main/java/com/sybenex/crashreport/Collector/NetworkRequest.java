/*
 * Keeps a bounded queue of recent network request records, each a JSONObject built from socket
 * statistics, and mirrors the queue to shared preferences on each add or clear. AddNetworkRequest
 * trims the oldest records, appends the new one and saves. LoadNetworkRequests restores the queue
 * from the saved JSON array text. GetNetworkRequest can return either the whole queue or only the
 * records whose response ended at or after a given time.
 */
package com.sybenex.crashreport.Collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.NCCrashReporter;
import com.sybenex.crashreport.Net.NCCRSocketStatistics;
import com.sybenex.crashreport.Utility.TimeStampUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest {

  /**
   * Returned directly by the getters, so callers share this queue rather than a copy.
   */
  Queue<Object> networkRequestQue;
  /**
   * Size limit that AddNetworkRequest enforces on each add.
   */
  int maxCount;


  public NetworkRequest(int nMaxSize) {
    maxCount = nMaxSize;
    networkRequestQue = new LinkedList<Object>();
    NCCRLogManager.v("NetworkRequest is initialized with max count : " + String.valueOf(maxCount));
  }

  public boolean AddNetworkRequest(NCCRSocketStatistics info) {
    NCCRLogManager.v("AddNetworkRequest : " + info);
    if (info == null)
      return false;
    // If a put below fails, the partly filled object is still queued and saved.
    JSONObject network;
    network = new JSONObject();
    try {
      // The oldest entries are dropped until maxCount - 1 remain. For example, with maxCount 3 and
      // three entries, the first is removed and the queue ends at 3 again after the offer.
      while (networkRequestQue.size() >= maxCount) {
        networkRequestQue.poll();
      }

      network.put("url", info.url);
      network.put("httpMethod", info.httpMethod);
      network.put("httpStatusCode", info.httpStatusCode);
      network.put("requestStartTime", info.requestStartTime);
      network.put("responseEndTime", info.responseEndTime);
      network.put("responseContentType", info.responseContentType);
      network.put("dataOutBytes", info.dataOutBytes);
      network.put("dataInBytes", info.dataInBytes);
      Log.v(NCCRLogManager.tag, "Network monitor stats : " + info.toString());

    } catch (JSONException e) {
      e.printStackTrace();
    }
    // On a LinkedList, offer returns true, so each add here saves the queue.
    boolean isOfferOK = networkRequestQue.offer(network);
    if ( isOfferOK ) {
      SaveNetworkRequests();
    }
    else
    {
      NCCRLogManager.e("AddNetworkRequest : networkRequestQue.offer failed !!!");
    }
    return isOfferOK;
  }

  public Queue<Object> GetNetworkRequest() {
    return networkRequestQue;
  }

  /**
   * Returns the live queue when afterTime is null or empty. Otherwise returns a new queue of
   * records whose responseEndTime is at or after afterTime. For example, with afterTime 10:00:05 a
   * record ending at 10:00:04 is skipped and one ending at 10:00:05 is kept, because only a
   * compareTo result below zero skips.
   */
  public Queue<Object> GetNetworkRequest(String afterTime) {

    if (afterTime == null || afterTime.length() == 0) {
      return networkRequestQue;
    }
    Queue<Object> filteredNetworkRequest;
    filteredNetworkRequest = new LinkedList<Object>();
    Date crashTime = TimeStampUtil.getDate(afterTime);
    for (Object reqInfo : networkRequestQue) {
      try {
        JSONObject network;
        network = new JSONObject(reqInfo.toString());

        NCCRLogManager.v("Front breadCrumb : " + network);


        Date requestDate = TimeStampUtil.getDate(network.getString("responseEndTime"));
        if (requestDate.compareTo(crashTime) < 0) {
          continue;
        }

        filteredNetworkRequest.add(reqInfo);
      } catch (JSONException je) {
        je.printStackTrace();
      }
    }

    return filteredNetworkRequest;
  }

  public void ClearNetworkRequests() {
    networkRequestQue.clear();
    SaveNetworkRequests();
  }

  /**
   * Saves the queue's toString under networkRequests. For a LinkedList of JSONObjects this gives
   * JSON array text, the form LoadNetworkRequests parses.
   */
  public void SaveNetworkRequests() {
    if (networkRequestQue != null) {
      Context context;
      context = NCCrashReporter.GetApplicationContext();

      try {
        String requestData;
        SharedPreferences prefs = context.getSharedPreferences("nccr", Context.MODE_PRIVATE);
        requestData = networkRequestQue.toString();
        prefs.edit().putString("networkRequests", requestData).apply();
        prefs.edit().commit();

      } catch (Exception e) {
        NCCRLogManager.e(("SaveNetworkRequests : 처리하지 않은 예외가 발생하였습니다"));
      }
    }
  }

  /**
   * Replaces the in-memory queue with the saved array. If nothing is saved, the queue is left as
   * it is. Trimming to maxCount happens only on the next add.
   */
  public void LoadNetworkRequests() {
    Context context;

    context = NCCrashReporter.GetApplicationContext();
    SharedPreferences prefs = context.getSharedPreferences("nccr", Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    String requestData = prefs.getString("networkRequests", null);
    if (requestData == null) {
      return;
    }
    try {
      JSONArray json = new JSONArray(requestData);
      NCCRLogManager.v(json.toString());

      // Cleared only after the text has parsed, so a parse failure keeps the current records.
      networkRequestQue.clear();
      for (int i = 0; i < json.length(); i++) {
        networkRequestQue.offer(json.get(i));
      }
      NCCRLogManager.v("LoadNetworkRequests : " + networkRequestQue.toString());
    } catch (JSONException je) {
      NCCRLogManager.e("LoadNetworkRequests JSON 데이터 로딩에 실패하였습니다.");
    } catch (Exception e) {
      NCCRLogManager.e(("LoadNetworkRequests : 처리하지 않은 예외가 발생하였습니다"));
    }
  }


}
