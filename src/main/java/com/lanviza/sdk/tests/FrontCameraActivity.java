/*
 * Test screen with a red background that creates and shows a new front-camera overlay on every
 * resume and hides it on pause.
 */
package com.lanviza.sdk.tests;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.lanviza.sdk.camera.FrontCameraOverlay;

public class FrontCameraActivity extends Activity {

	/**
	 * Static, so it keeps the most recent overlay across activity instances; onPause hides only
	 * that one.
	 */
	static FrontCameraOverlay camera;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
    	RelativeLayout rl = new RelativeLayout(this);

        rl.setBackgroundColor(0xffff3030);
        
        setContentView(rl);
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		camera = new FrontCameraOverlay(this);
		camera.show(this);
	}

	@Override
	protected void onPause() {
		// Hidden before super.onPause runs.
		if (camera != null) {
			camera.hide(this);
		}
		
		super.onPause();
	}
}
