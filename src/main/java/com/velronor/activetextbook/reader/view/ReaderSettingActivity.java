/*
 * Shows the reader's settings as preference headers, choosing the header set from whether a user
 * is currently logged in. Every header is routed to ReaderSettingFragment, and isValidFragment
 * admits only that class, so the two must stay in step.
 */
package com.velronor.activetextbook.reader.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.settings.ReaderSettingFragment;

import java.util.List;

public class ReaderSettingActivity extends PreferenceActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.setting_title);
    }

	@Override
	public void onBuildHeaders(List<Header> target) {
		User user = AtbUserManager.getInstance().getCurrentUser();
		
		if ( null==user ) {
			// user is not logged in, load the ATB log off setting resource file
			loadHeadersFromResource(R.xml.preference_headers_logoff, target);
		} else {
			// user has already logged in, load the ATB setting resource file
			loadHeadersFromResource(R.xml.preference_headers, target);
		}

		// Overwriting each header's fragment is what lets isValidFragment accept it; a header left
		// pointing at another class would be refused when opened.
		for ( Header one: target ) {
			// set all setting fragment to ReaderSettingFragment
			one.fragment = ReaderSettingFragment.class.getName();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean isSuccessful = true;
    	
    	switch ( item.getItemId() ) {
	    	// The up arrow enabled in onCreate arrives here and simply closes the screen.
	    	case android.R.id.home:
	    		finish();
	    		break;
	    	
	    	default:
	    		isSuccessful = super.onOptionsItemSelected(item);
	    		break;
    	}
    	
    	return isSuccessful;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only an exact match of the full class name passes.
		return ReaderSettingFragment.class.getName().equals(fragmentName);
	}


}
