/*
 * Keeps a bounded, oldest-first trail of breadcrumb entries, each a JSON object holding a numeric
 * type, the text and a timestamp, and mirrors it under the "breadCrumbs" key of the "nccr" shared
 * preferences. LeaveBreadCrumb trims the text, evicts the oldest entries to make room, appends the
 * new entry, then saves the whole queue. LoadBreadCrumbs restores the queue from the saved JSON
 * array text. GetBreadCrumbs returns either the live queue or a copy holding only the entries
 * newer than the second most recent handled exception. The storage methods take their context from
 * NCCrashReporter.GetApplicationContext.
 */
package com.sybenex.crashreport.Collector;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.NCCrashReporter;
import com.sybenex.crashreport.Utility.TimeStampUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCCRBreadCrumbs {

    public enum BREADCRUMB_TYPE {
        USER_DEFINED(0),
        HANDLED_EXCEPTION(1),
        UN_HANDLED_EXCEPTION(2),
        NCCR_INFO(3);

        private final int value;
        private BREADCRUMB_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants one by one for a matching numeric value; an int that matches no
         * constant, such as 4, yields null.
         */
        public static BREADCRUMB_TYPE Convert(int i) {
            for (BREADCRUMB_TYPE b : BREADCRUMB_TYPE.values()) {
                if (b.getValue() == i) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * Limit applied when adding: after LeaveBreadCrumb appends, the queue holds at most this many
     * entries.
     */
    int maxCount;

    /**
     * The head holds the oldest entry and the tail the newest; the elements are JSON objects,
     * either built by LeaveBreadCrumb or read back by LoadBreadCrumbs.
     */
    Queue<Object> breadCrumbsQue;

    public NCCRBreadCrumbs(int _maxCount) {
        maxCount = _maxCount;
        breadCrumbsQue = new LinkedList<Object>();

        NCCRLogManager.v("NCCRBreadCrumbs is initialized with max count : " + String.valueOf(maxCount));
    }

    //사용자 입력 함수
    public boolean LeaveBreadCrumb(String str) {
        return LeaveBreadCrumb(str, BREADCRUMB_TYPE.USER_DEFINED, null);
    }

    public boolean LeaveBreadCrumb(String str, BREADCRUMB_TYPE type) {
        return LeaveBreadCrumb(str, type, null);
    }

    /**
     * A null text returns false and queues nothing. A null time is replaced by the current ISO
     * 8601 time, so callers can pass an existing stamp to keep it.
     */
    public boolean LeaveBreadCrumb(String str, BREADCRUMB_TYPE type, String strTime) {
        NCCRLogManager.v("LeaveBreadCrumb : " + str);
        if (str == null)
            return false;

        if (strTime == null)
            strTime = TimeStampUtil.getISO8601StringForCurrentDate();

        JSONObject jsonObject = new JSONObject();
        boolean bRet = false;
        try {
            // Text exactly at the limit is cut to its own length, so only longer text actually
            // changes.
            if (str.length() >= Config.NCCFG_BREADCRUMB_STRING_MAX) {
                str = str.substring(0, Config.NCCFG_BREADCRUMB_STRING_MAX);
                NCCRLogManager.v("LeaveBreadCrumb is not allowed for more than 240 characters.");
            }

            //fixed size
            while (breadCrumbsQue.size() >= maxCount) {
                breadCrumbsQue.poll();
            }

            jsonObject.put("type", type.getValue());
            jsonObject.put("breadcrumb", str);
            jsonObject.put("time", strTime);

        } catch (NullPointerException e) {
            NCCRLogManager.e("LeaveBreadCrumb 문자열 자르기에 실패하였습니다.");
        } catch (JSONException e) {
            NCCRLogManager.e("LeaveBreadCrumb JSON 데이터 입력에 실패하였습니다.");
        } catch (Exception e) {
            NCCRLogManager.e("LeaveBreadCrumb : 처리하지 않은 예외가 발생하였습니다");
        }

        // Every successful offer saves the full queue, so storage always reflects the latest add.
        bRet = breadCrumbsQue.offer(jsonObject);

        if (bRet == true)
            SaveBreadCrumbs();
        else
            NCCRLogManager.e("LeaveBreadCrumb : breadCrumbsQue.offer failed !!!");

        return bRet;
    }

    //BREADCRUMB_TYPE.HANDLED_EXCEPTION 타입의 2번째 이전 로그부터 호출하기 위해
    public Queue<Object> GetBreadCrumbs(boolean bHandledException) {
        // Returns the internal queue itself rather than a copy, so caller changes affect the trail
        // and what is saved next.
        if (bHandledException == false) {
            NCCRLogManager.v("GetBreadCrumbs : " + breadCrumbsQue.toString());
            return breadCrumbsQue;
        } else {
            Queue<Object> newQue = new LinkedList<Object>();
            List<Object> breadCrumbsList = new ArrayList<Object>(breadCrumbsQue);
            ListIterator<Object> iterator = breadCrumbsList.listIterator(breadCrumbsList.size());

            int countOfStr = 0;
            // number of entries visited from the end
            int countOfLoop = 0;
            int cutSize = 0;
            // The second condition lets the loop run once more to set cutSize when the second
            // match is the oldest entry and the iterator is already exhausted.
            while (iterator.hasPrevious() || countOfStr > 1) {
                //CutSize가 결정되면 더 이상 카운트 할 필요 없음
                if (countOfStr > 1) {
                    // Example: with six entries and handled exceptions at indexes 5 and 3, three
                    // entries are visited, so cutSize is 6 - 3 + 1 = 4, and only indexes 4 and 5
                    // are kept. With fewer than two matches, cutSize stays 0 and the whole queue
                    // is copied.
                    cutSize = breadCrumbsQue.size() - countOfLoop + 1;
                    break;
                }

                try {
                    JSONObject jsonObj = new JSONObject(iterator.previous().toString());
                    if (Integer.valueOf(jsonObj.get("type").toString()) == BREADCRUMB_TYPE.HANDLED_EXCEPTION.getValue()) {
                        ++countOfStr;
                    }
                } catch (JSONException e) {
                    NCCRLogManager.e("GetBreadCrumbs JSON 데이터 변환에 실패하였습니다.");
                } catch (Exception e) {
                    NCCRLogManager.e("GetBreadCrumbs : 처리하지 않은 예외가 발생하였습니다");
                }
                // Entries that fail to parse still count as visited, which keeps cutSize aligned
                // with queue positions.
                ++countOfLoop;
            }

            //새로운 Que로 변환
            int i = 0;
            for (Object obj : breadCrumbsQue) {
                if (i >= cutSize)
                    newQue.offer(obj);
                i++;
            }
            NCCRLogManager.v("GetBreadCrumbs : " + newQue.toString());
            return newQue;
        }
    }

    public void ClearBreadCrumbs() {
        breadCrumbsQue.clear();

        // SaveBreadCrumbs keeps nothing for an empty queue, so the stored trail is removed here.
        Context context = NCCrashReporter.GetApplicationContext();
        context.getSharedPreferences("nccr", Context.MODE_PRIVATE).edit().remove("breadCrumbs").apply();
    }

    public void SaveBreadCrumbs() {
        //null 과 사이즈 체크 확인
        if (breadCrumbsQue == null || breadCrumbsQue.size() == 0) {
            return;
        }

        Context context = NCCrashReporter.GetApplicationContext();
        try {
            SharedPreferences preferences = context.getSharedPreferences("nccr", Context.MODE_PRIVATE);
            // The list's string form wraps each JSONObject's JSON text in brackets separated by
            // commas, which LoadBreadCrumbs parses back as a JSONArray.
            String strBreadCrumbs = breadCrumbsQue.toString();
            preferences.edit().putString("breadCrumbs", strBreadCrumbs).apply();
            preferences.edit().commit();
        } catch (Exception e) {
            NCCRLogManager.e("SaveBreadCrumbs : 처리하지 않은 예외가 발생하였습니다");
        }
    }

    public void LoadBreadCrumbs() {
        Context context = NCCrashReporter.GetApplicationContext();

        SharedPreferences preferences = context.getSharedPreferences("nccr", Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        // When nothing has been saved, the current queue is left untouched.
        String strBreadCrumbs = preferences.getString("breadCrumbs", null);
        if (strBreadCrumbs == null)
            return;

        try {
            JSONArray jsonArray = new JSONArray(strBreadCrumbs);
            NCCRLogManager.v(jsonArray.toString());

            // The queue is cleared only after the stored text parses, so a malformed value keeps
            // the current entries.
            breadCrumbsQue.clear();
            for (int i = 0; i < jsonArray.length(); ++i) {
                breadCrumbsQue.offer(jsonArray.get(i));
            }
            NCCRLogManager.v("LoadBreadCrumbs : " + breadCrumbsQue.toString());

        } catch (JSONException e) {
            NCCRLogManager.e("LoadBreadCrumbs JSON 데이터 로딩에 실패하였습니다.");
        } catch (Exception e) {
            NCCRLogManager.e("LoadBreadCrumbs : 처리하지 않은 예외가 발생하였습니다");
        }
    }

}
