/*
 * Test screen that logs its own process uid, writes four verbose lines with unusual tags that
 * share one timestamp prefix, then reads logcat through ConsoleLogListener.
 */
package com.lanviza.sdk.tests;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.sdk.logcat.LogcatReader;
import com.lanviza.sdk.utils.ProcessUtils;

public class ProcessUtilsActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		int pid = android.os.Process.myPid();

		Log.v("TESTFAIRYSDK", "uid of " + pid + " is " + ProcessUtils.getUid(pid));

    	// The timestamp prefix plus suffixes 1 to 4 let this run's lines be told apart from
    	// earlier runs in the output.
    	String ts = "" + System.currentTimeMillis();
    	
        Log.v("A", ts + "1");
        
        Log.v("(A)", ts + "2");
        
        Log.v("(NativeSdk) FSM", ts + "3");
        
        Log.v("WEIRD {}<>#$%^&*()\\ SCIENCE", ts + "4");

		LogcatReader reader = new LogcatReader(new ConsoleLogListener(ProcessUtilsActivity.this));
		// run is called directly, so reading happens on the main thread inside onCreate.
		reader.run();
    }
    

}
