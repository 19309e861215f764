/*
 * Finds the VM type through NCCrashReporter.FindVMType on a background thread and stores it in the
 * "nccrPref" shared preferences. When a type other than Unknown is already stored, run stops at
 * once. Otherwise run probes repeatedly, and each stored value overwrites the last. ReadAndStore
 * builds a reader with the given time budget, starting interval and growth rate, and starts it on
 * a new thread.
 */
package com.sybenex.crashreport.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.NCCrashReporter;

public class NCGMVMTypeReader implements Runnable{

    private long timeLimit = 5000;
    private long interval = 1000;
    private long incIntervalRate = 2;

    public NCGMVMTypeReader(long timeLimit, long interval, long incIntervalRate)
    {
        this.timeLimit = timeLimit;
        this.interval = interval;
        this.incIntervalRate = incIntervalRate;
    }

    @Override
    public void run()
    {
        NCCRLogManager.v("[NcgmVMTypeReader] VM Type 검사를 시작합니다.");
        final SharedPreferences sharedPreferences = NCCrashReporter.GetApplicationContext().getSharedPreferences("nccrPref", Context.MODE_PRIVATE);

        String preVmtype = sharedPreferences.getString("nccrPref_key_vmtype", null);
        // A stored "Unknown" does not count as found, so the next run probes again.
        if(preVmtype != null && !preVmtype.equals(Config.VM_TYPE.Unknown.toString())){
            NCCRLogManager.v("[NcgmVMTypeReader] VM Type이 이미 저장 되어 있습니다. : " + preVmtype);
            return;
        }

        Config.VM_TYPE vmtype = Config.VM_TYPE.Unknown;
        long currTime = 0;
        long lastTime = 0;

        // Poll with a growing interval until a VM type is found or the time limit is reached
        while (currTime < timeLimit)
        {
            if(vmtype == null || vmtype == Config.VM_TYPE.Unknown)
            {
                // lastTime starts at 0, so the first probe runs immediately. Between probes the
                // loop keeps re-checking the clock.
                if(System.currentTimeMillis() - lastTime > interval)
                {
                    currTime += interval;
                    interval *= incIntervalRate;
                    lastTime = System.currentTimeMillis();

                    long vmtypeValue = NCCrashReporter.FindVMType();
                    if(vmtypeValue == 10001){
                        NCCRLogManager.v("[Ncgm VM Type Reader] Could not find ncgm module");
                        // These two codes store nothing and leave vmtype Unknown, so the next
                        // interval probes again.
                        continue;
                    }
                    else if(vmtypeValue == 10002){
                        NCCRLogManager.v("[Ncgm VM Type Reader] Could not find ncgm method");
                        continue;
                    }

                    vmtype = Config.VM_TYPE.Convert(vmtypeValue);
                    // A value Convert cannot map is stored as NotYetAdded. vmtype stays null, so
                    // probing continues.
                    String vmtypeStr = (vmtype != null) ? vmtype.toString() : Config.VM_TYPE.NotYetAdded.toString();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("nccrPref_key_vmtype" , vmtypeStr);
                    // commit writes synchronously, so the value is on disk before the log line.
                    editor.commit();

                    NCCRLogManager.v("[Ncgm VM Type Reader] VM Type이 새로 저장되었습니다.." + vmtypeStr);
                }
            }
            else
            {
                break;
            }
        }

        NCCRLogManager.v("[Ncgm VM Type Reader finish] time limit is " + timeLimit);
    }

    public static void ReadAndStore(long timeLimit, long interval, long incRate){
        NCGMVMTypeReader vmTypeReader = new NCGMVMTypeReader(timeLimit, interval, incRate);
        Thread vmTypeReadThread = new Thread(vmTypeReader);
        vmTypeReadThread.start();
    }

}
