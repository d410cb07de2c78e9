/*
 * Sets up process-wide state when the app process starts: crash reporting, PRNGFixes.apply, the
 * ReaderManager singleton, the database and the download service. onCreate runs these in a fixed
 * order because later steps read what earlier ones set; for example, the installation id and the
 * config load both need the context that ReaderManager.setContext stores. The download service is
 * both started and bound. Its connection callbacks keep a static reference that getDownloadSevice
 * hands out, and that reference is null before connection and after disconnect.
 */
package com.velronor.activetextbook.reader;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.security.PRNGFixes;
import com.velronor.activetextbook.reader.services.AtbDownloadService;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "",
        formUri = "https://crash-reports.example/acra-publisher",
        reportType = HttpSender.Type.JSON, httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "YOUR_ACRA_LOGIN",
        formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD")

public class ReaderApplication extends Application
{
    private static final String LOG_TAG = ReaderApplication.class.getSimpleName();

    /**
     * Static, so any class can reach the service without a reference to the Application. It is
     * written only by the connection callbacks, which Android runs on the main thread.
     */
    private static AtbDownloadService sDownloadService = null;
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.d(LOG_TAG, "onServiceConnected()");
            
            sDownloadService = ((AtbDownloadService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Log.d(LOG_TAG, "onServiceDisconnected()");
            sDownloadService = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Crash reporting is initialised first so that failures in the steps below can be
        // reported.
        ACRA.init(this);
        
        PRNGFixes.apply();

        Context appContext = getApplicationContext();

        ReaderManager.getInstance().setContext(appContext);
        String id = ReaderManager.getInstallationId();
        Log.d(LOG_TAG, "Id = " + id);
        
        Handler handler = new Handler();
        // The Handler is created here on the main thread, so it posts to the main looper for
        // whoever fetches it from ReaderManager.
        ReaderManager.setHandler(handler);
        ReaderManager.loadConfig();

        AtbDBAdapter.getInstance().open();
        
        Intent intent = new Intent(this, AtbDownloadService.class);
        
        // Started as well as bound, so it runs onStartCommand and outlives its binding. Binding is
        // asynchronous: onServiceConnected follows on the main thread before any screen can use
        // getDownloadSevice.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate()
    {
        Log.d(LOG_TAG, "onTerminate()");
        super.onTerminate();
    }
    
    public static AtbDownloadService getDownloadSevice()
    {
        return sDownloadService;
    }

}
