/*
 * Builds one settings screen from one of four preference XML resources, chosen by a section name
 * passed in the fragment arguments. On every resume it refills that section's dynamic values: the
 * storage choices, the signed-in user's name, the build version or the debug test launcher. It
 * listens for preference writes only between onResume and onPause. When the stored server address
 * changes, it overwrites the shared NetworkConstants.SERVER_ADDRESS. When the storage location
 * changes, it shows a warning dialog and passes the new path to StorageUtil. The section parsed in
 * onCreate also selects what onResume fills in.
 */
package com.velronor.activetextbook.reader.view.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velronor.activetextbook.reader.Installation;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.resource.util.StorageUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.lanviza.sdk.LanviZa;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Resource IDs of the preference key strings, exposed so other classes can resolve the same
	 * keys through getString.
	 */
	public static final int KEY_RES_ABOUT_VERSION_BUILD_PREF = R.string.pref_key_about_ver_build;

	public static final int KEY_RES_SERVER_URL_PREF = R.string.pref_key_server_url;

	public static final int KEY_RES_SELECTED_STORAGE = R.string.pref_key_selected_storage;

	public static final int KEY_RES_USER = R.string.pref_key_user;

	public static final int KEY_RES_USER_CAT = R.string.pref_key_user_cat;

	public static final int KEY_RES_DEBUG_TEST_3RD_APP = R.string.pref_key_debug_test_3rd_app;

	public static final int KEY_RES_DEBUG_TEST_3RD_APP_list = R.string.pref_key_debug_test_3rd_app_test_list;

	public static enum SettingType {
		GENERAL, USER, ABOUT, DEBUG;
		/**
		 * Compares names ignoring case, so "about", "About" and "ABOUT" all give ABOUT; a null or
		 * unrecognised name gives null.
		 */
		public static SettingType parse(String type) {
			if (type != null) {
				for (SettingType m : values()) {
					if (m.toString().toLowerCase()
							.equalsIgnoreCase(type.toLowerCase())) {
						return m;
					}
				}
			} else
				return null;
			return null;
		}
	}

	private static final String LOG_TAG = ReaderSettingFragment.class
			.getSimpleName();

	private SettingType mSettingType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The section name is read under the setting_header_key string; without arguments no XML
		// is loaded and mSettingType stays null.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mSettingType = SettingType.parse(bundle
					.getString(
							getString(R.string.setting_header_key),
							null));

			// Zero means no resource was chosen, so addPreferencesFromResource is skipped when no
			// case matched.
			int fragmentResId = 0;
			switch (mSettingType) {
			case GENERAL:
				fragmentResId = R.xml.preference_general_fragment;
				break;
			case USER:
				fragmentResId = R.xml.preference_user_fragment;
				break;
			case ABOUT:
				fragmentResId = R.xml.preference_about_fragment;
				break;
			case DEBUG:
				fragmentResId = R.xml.preference_debug_fragment;
				break;
			}

			if (fragmentResId != 0)
				addPreferencesFromResource(fragmentResId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The dynamic values are refilled on every resume rather than once in onCreate, so a
		// screen shown again reflects, for example, a change in login state since the last visit.
		switch (mSettingType) {
		case GENERAL:
			setGeneralDefalutValue();
			break;
		case USER:
			setUserDefaultValues();
			break;
		case ABOUT:
			setAboutDefalutValue();
			break;
		case DEBUG:
			setDebugDefalutValue();
			break;
		}

		// Registered here and removed in onPause, so change callbacks arrive only while the
		// fragment is resumed and the listener is not left attached afterwards.
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		// set OnSharedPreferenceChangeListener
		pref.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		// remove OnSharedPreferenceChangeListener
		pref.unregisterOnSharedPreferenceChangeListener(this);

	}

	protected void setGeneralDefalutValue() {
		// With readAgain false, the XML defaults are written only if defaults were never applied
		// before, so values the user already chose are kept.
		PreferenceManager.setDefaultValues(getActivity(),
				R.xml.preference_general_fragment, false);

		// fill the selected storage list preference
		setStorage();

		// Signed-out users lose the whole user category, while signed-in users see their login
		// name as the user entry's title; the null checks cover XML that has no such category or
		// entry.
		boolean isLoggedIn = AtbUserManager.getInstance().isLoggedIn();
		String key = getString(R.string.pref_key_user_cat);
		PreferenceCategory pc = (PreferenceCategory) findPreference(key);
		if (!isLoggedIn && pc != null) {
			// not signed in
			getPreferenceScreen().removePreference(pc);
		} else if (pc != null) {
			key = getString(R.string.pref_key_user);
			Preference pf = (Preference) findPreference(key);
			if (pf != null)
				pf.setTitle(AtbUserManager.getInstance().getCurrentUser()
						.getUserLoginName());
		}
	}

	protected void setAboutDefalutValue() {
		String key = getString(R.string.pref_key_about_ver_build);
		Preference pref = findPreference(key);
		if (pref != null) {
			// The title is the localized label followed directly by Installation.VERSION, with no
			// separator added here.
			pref.setTitle(getString(R.string.setting_about_ver_build)
					+ Installation.VERSION);
		}
	}

	protected void setDebugDefalutValue() {
		String key = getString(R.string.pref_key_debug_test_3rd_app);
		Preference pref = findPreference(key);

		String listKey = getString(R.string.pref_key_debug_test_3rd_app_test_list);
		final ListPreference list = (ListPreference) findPreference(listKey);
		if (list != null) {
			// The title shows the readable entry for the stored value, found by taking the value's
			// index in the entry-values array and reading the same index in the entries array.
			final CharSequence[] entries = list.getEntries();
			list.setTitle("Current test is " + entries[list.findIndexOfValue(list.getValue())]);
			list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	list.setTitle("Current test is " + entries[list.findIndexOfValue(newValue.toString())]);
	                return true;
	            }
	        });
			
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
									
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The stored test value is read at click time, so the intent always
						// carries the latest selection as the test query parameter of a fixed URI,
						// sent to a fixed explicit component.
						String test = list.getValue();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setComponent(new ComponentName("com.mcalyur.trainer", "com.mcalyur.trainer.AlyurActivity"));
						intent.setData(Uri.parse("http://trainer.example/?test=" + test));
						ReaderSettingFragment.this.startActivity(intent);

						return true;    		
					}
				});
			}
		}
	}

	/**
	 * The user section has no dynamic values to fill, but onResume still calls this for USER.
	 */
	protected void setUserDefaultValues() {

	}
	
	private void setStorage() {
		String key = getString(R.string.pref_key_selected_storage);
		ListPreference listPreference = (ListPreference) findPreference(key);

		List<StorageUtil.StorageInfo> storageInfoList = StorageUtil.getStorageList();

		// keys holds display names and values holds paths at the same index, matching the entries
		// and entryValues pairing that ListPreference expects.
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();

		StorageUtil.StorageInfo primary = StorageUtil.getPrimaryStorage();
		boolean foundPrimary = false;
		for (StorageUtil.StorageInfo storageInfo : storageInfoList) {
			String path = storageInfo.path;
			// Only the first volume whose path equals the primary path, ignoring case, is swapped
			// for the app's file directory. foundPrimary blocks a second match, and a null primary
			// means no swap. For example, volumes A (primary) and B yield values [app file dir,
			// B's path].
			if (!foundPrimary
					&& (primary == null ? false : primary.path
							.equalsIgnoreCase(path))) {
				// the primary storage uses the app's file directory
				path = FileUtil.getFileDir().getAbsolutePath();
				foundPrimary = true;
			}
			keys.add(storageInfo.getDisplayName());
			values.add(path);
		}
		
		listPreference.setEntries(keys.toArray(new String[keys.size()]));
		listPreference.setEntryValues(values.toArray(new String[values.size()]));
		String curValue = listPreference.getValue();
		// With nothing stored yet, the first listed path becomes the selection. Because onResume
		// calls this before registering the listener, this write does not reach this fragment's
		// onSharedPreferenceChanged.
		if (curValue == null) {
			listPreference.setValue(values.get(0));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d(LOG_TAG, "onSharedPreferenceChanged() - key = " + key);

		// Keys are compared against the resource strings, so only the server URL and storage keys
		// trigger work; any other changed key is only logged.
		if (key.equals(getString(R.string.pref_key_server_url))) {
			String value = sharedPreferences.getString(key, null);
			Log.d(LOG_TAG,
					"onSharedPreferenceChanged() - previous NetworkConstants.SERVER_ADDRESS  = "
							+ NetworkConstants.SERVER_ADDRESS
							+ ", new value = " + value);

			// Overwrites the shared static field, so later code reading
			// NetworkConstants.SERVER_ADDRESS uses the new address; a missing preference yields
			// null here.
			NetworkConstants.SERVER_ADDRESS = value;
		} else if (key.equals(getString(R.string.pref_key_selected_storage))) {
			
			final String value = sharedPreferences.getString(key, null);
			
			// show dialog
			
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.setting_storage_location)
					.setMessage(R.string.storage_sd_card_uninstall_warning)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.show();
			LanviZa.onShow(dialog);

			StorageUtil.setStorageLocationPath(value);
		}
	}
}
