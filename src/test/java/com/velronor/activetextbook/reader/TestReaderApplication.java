/*
 * Sets the storage state and the download service binding before ReaderApplication.onCreate runs.
 * The application only creates the service and starts it after that, so the service is there when
 * the application has bound to it.
 */
package com.velronor.activetextbook.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.velronor.activetextbook.reader.services.AtbDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stand-in for the device around ReaderApplication: Robolectric runs a class of this name in place
 * of the manifest's application. The device's external storage is mounted (Robolectric reports no
 * state for the app's external files folder), and after ReaderApplication starts and binds
 * AtbDownloadService the system creates the service and hands its binder to the connection, which
 * Robolectric does not do on its own (it would connect a null binder).
 */
public class TestReaderApplication extends ReaderApplication {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // getExternalFilesDirs(null) lists every external files folder, and each one is marked
        // mounted on its own as well as the global state.
        for (File dir : getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        Intent intent = new Intent(this, AtbDownloadService.class);
        ServiceController<AtbDownloadService> service = Robolectric.buildService(AtbDownloadService.class, intent);
        // The binder is registered before super.onCreate because that call makes the bind;
        // registered later, the binding would not receive this LocalBinder.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AtbDownloadService.class),
                service.get().new LocalBinder());
        super.onCreate();
        // startCommand(0, 1) passes no flags and start id 1.
        service.create().startCommand(0, 1);
    }
}
