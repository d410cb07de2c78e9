/*
 * Checks the settings screen that the library's menu opens. It reads the header titles from the
 * list adapter, then opens the General and About headers the way a tap does on a phone. Setting
 * the server address must change NetworkConstants.SERVER_ADDRESS right away. The storage list must
 * offer the app's files folder first and have it selected, and About must show the app version.
 * The account created in setUp lets signIn reach the library.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.view.LibraryActivity;
import com.velronor.activetextbook.reader.view.ReaderSettingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings from the library menu: the four headers, the server address, the storage location, About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        // The account must exist in the backend before signIn runs in the test.
        harness.backend.createUser("set@example.org", "pass1234", "Setty");
    }

    /** Opens a header as a tap on it does on a phone: the same activity again, showing its fragment. */
    private static PreferenceFragment open(ActivityController<ReaderSettingActivity> headers, int position)
            throws Exception {
        // position indexes the header list in the order the test asserts: 0 General, 1 Account, 2
        // About, 3 Debug.
        PreferenceActivity.Header header = (PreferenceActivity.Header) headers.get().getListAdapter().getItem(position);
        // onBuildStartFragmentIntent builds the intent that relaunches ReaderSettingActivity with
        // the header's fragment and arguments; the two zeros pass no title resources.
        ActivityController<ReaderSettingActivity> shown = ReaderHarness.start(headers.get()
                .onBuildStartFragmentIntent(header.fragment, header.fragmentArguments, 0, 0), ReaderSettingActivity.class);
        // The relaunched activity is expected to hold the header's fragment as its only fragment,
        // so index 0 is taken.
        return (PreferenceFragment) shown.get().getFragmentManager().getFragments().get(0);
    }

    @Test
    public void headersServerAddressStorageAndAbout() throws Exception {
        ActivityController<LibraryActivity> library = ReaderHarness.signIn("set@example.org", "pass1234");
        shadowOf(library.get()).clickMenuItem(R.id.action_setttings);
        ActivityController<ReaderSettingActivity> headers = ReaderHarness.follow(library, ReaderSettingActivity.class);

        List<String> titles = new ArrayList<String>();
        // Each title is resolved with the activity's resources because a header may hold its title
        // as a resource id instead of text.
        for (int i = 0; i < headers.get().getListAdapter().getCount(); i++) {
            titles.add(((PreferenceActivity.Header) headers.get().getListAdapter().getItem(i))
                    .getTitle(headers.get().getResources()).toString());
        }
        assertEquals("[General, Account, About, Debug]", titles.toString());

        PreferenceFragment general = open(headers, 0);
        EditTextPreference server = (EditTextPreference) general.findPreference(general.getString(R.string.pref_key_server_url));
        // The address is checked on the very next line, so the change must reach SERVER_ADDRESS as
        // soon as setText stores it.
        server.setText("http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9", NetworkConstants.SERVER_ADDRESS);
        ListPreference storage = (ListPreference) general.findPreference(general.getString(R.string.pref_key_selected_storage));
        // The first entry value must be the absolute path of the app's files folder, and the next
        // assertion requires it to be the selected value too.
        assertEquals(FileUtil.getFileDir().getAbsolutePath(), storage.getEntryValues()[0]);
        assertEquals(storage.getEntryValues()[0], storage.getValue());

        PreferenceFragment about = open(headers, 2);
        assertEquals("Version " + ReaderManager.getAppVersionName(),
                about.findPreference(about.getString(R.string.pref_key_about_ver_build)).getTitle().toString());
    }
}
