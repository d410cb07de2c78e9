/*
 * Checks the low-storage offer in the library: with little room on the device volume and plenty on
 * a mounted SD card, signing in brings up a warning that offers to move the books. The test first
 * declines, then declines with the don't-show-again box ticked, and finally clears the remembered
 * choice and accepts, sending a media-mounted broadcast between steps. It checks the storage root
 * after each answer. The SD card is registered with ShadowEnvironment, and its free space is set
 * per folder with ShadowStatFs. ShadowContextWithSdCard, installed through @Config, makes the
 * application list a files folder for each volume, so the app sees both.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import com.velronor.activetextbook.reader.resource.util.StorageUtil;
import com.velronor.activetextbook.reader.view.LibraryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Low storage: with the device storage nearly full and an SD card with room, the library offers to
 * move the books to the card. Declining asks again when a card is mounted; ticking "don't show
 * again" before declining stops the warning; accepting moves the storage root to the card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LowStorageWarningTest.ShadowContextWithSdCard.class)
public class LowStorageWarningTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();
    private File sdCard;

    @Before
    public void setUp() throws Exception {
        harness.backend.createUser("low@example.org", "pass1234", "Lowe");
        // Adds a second external volume named sdcard and marks it mounted; the custom shadow then
        // lists a files folder for it after the device's own folder.
        sdCard = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_MOUNTED);
        List<File> dirs = Arrays.asList(RuntimeEnvironment.getApplication().getExternalFilesDirs(null));
        // Guards the setup: the count of two holds only with ShadowContextWithSdCard in effect,
        // and the stats below depend on the device folder being first and the card second.
        assertEquals("device storage and SD card", 2, dirs.size());
        // 100 MiB free on the device, 2 GiB on the card (the threshold is 700 MiB)
        ShadowStatFs.registerStats(dirs.get(0), 1 << 20, 25600, 25600);
        // With ShadowStatFs's 4096-byte blocks, 25600 free blocks are 25600 × 4096 = 104857600
        // bytes, which is 100 MiB, and 524288 blocks are 2 GiB; each volume reports 1 << 20
        // blocks, or 4 GiB, in total.
        ShadowStatFs.registerStats(dirs.get(1), 1 << 20, 524288, 524288);
    }

    @Test
    public void lowDeviceStorageOffersTheSdCard() throws Exception {
        LibraryActivity library = ReaderHarness.signIn("low@example.org", "pass1234").get();
        String warning = library.getString(R.string.storage_low_memory_warning);
        // Read before any answer, so the later assertions show that declining leaves the storage
        // root unchanged.
        String root = StorageUtil.getStorageLocationPath();

        // declined without the tick: asked again when a card is mounted
        ReaderHarness.waitForDialogText(library, warning);
        ReaderHarness.clickInDialog(library, library.getString(android.R.string.no));
        assertEquals(root, StorageUtil.getStorageLocationPath());
        // After a plain No, the next mount broadcast brings the warning back, and this time it
        // must include the don't-show-again box.
        mountCard();
        String dialog = ReaderHarness.waitForDialogText(library, warning);
        assertTrue(dialog, dialog.contains(library.getString(R.string.label_dont_show_again)));

        // declined with "don't show again": no more warnings
        ReaderHarness.find(ReaderHarness.shownDialogs(library).get(0).getWindow().getDecorView(), CheckBox.class)
                .performClick();
        // The box was ticked in the first shown dialog before No is clicked, so the refusal is
        // given with the box set.
        ReaderHarness.clickInDialog(library, library.getString(android.R.string.no));
        mountCard();
        // No dialog may appear after this mount; if one does, the failure message lists the texts
        // of the dialogs that are shown.
        assertTrue(ReaderHarness.dialogs(library).toString(), ReaderHarness.dialogs(library).isEmpty());
        assertEquals(root, StorageUtil.getStorageLocationPath());

        // accepted (the remembered choice cleared): the books go to the card
        library.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        // With the activity's private preferences cleared just above, this mount must raise the
        // warning again.
        mountCard();
        ReaderHarness.waitForDialogText(library, warning);
        ReaderHarness.clickInDialog(library, library.getString(android.R.string.yes));
        // Accepting leads to the warning about removing the card; after that, the storage root is
        // the card's files folder, which is the second entry of getExternalFilesDirs.
        ReaderHarness.waitForDialogText(library, library.getString(R.string.storage_sd_card_uninstall_warning));
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[1].getAbsolutePath(),
                StorageUtil.getStorageLocationPath());
    }

    /**
     * Sends the broadcast the system sends when the card is mounted, then runs the main looper so
     * that receivers handle it before the method returns.
     */
    private void mountCard() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdCard)));
        ReaderHarness.idle();
    }

    /**
     * Robolectric's context lists only its one external files folder; a device lists one per
     * mounted volume. This adds, after that folder, the framework's own folders for the volumes
     * added with ShadowEnvironment.addExternalDir (here the SD card).
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowContextWithSdCard extends ShadowContextImpl {

        /**
         * The real ContextImpl behind this shadow, handed to the reflector so that the framework's
         * own method can be called on it.
         */
        @RealObject
        private Context realContext;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            List<File> dirs = new ArrayList<File>(Arrays.asList(super.getExternalFilesDirs(type)));
            // The super call gives Robolectric's single folder, which stays at index 0; the
            // framework's folders for the added volumes are appended after it, which puts the card
            // at index 1.
            dirs.addAll(Arrays.asList(reflector(FrameworkContext.class, realContext).getExternalFilesDirs(type)));
            return dirs.toArray(new File[0]);
        }
    }

    @ForType(className = "android.app.ContextImpl")
    interface FrameworkContext {
        @Direct
        File[] getExternalFilesDirs(String type);
    }
}
