/*
 * Process-wide singleton that holds the application context and derives shared settings from it:
 * debug-signature detection, package version, image loader setup, screen density, cookie sync and
 * the client access id. Most static helpers forward to the single instance. setContext must
 * therefore run before any of them that touch the context or resources, or they throw
 * NullPointerException, and before that getDBAdapter returns null. It also keeps a map of per-path
 * ReentrantLocks so code working on the same file can serialise access, and it registers or
 * unregisters the network monitor receiver on request.
 */
package com.velronor.activetextbook.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.x500.X500Principal;

public class ReaderManager
{
    public static final String UTF8_ENCODING = "UTF-8";
    /**
     * Filled from a string resource at the end of setContext, and null until then.
     */
    public static String CLIENT_ACCESS_ID = null;

    public enum ServiceErrorCode
    {
        OK, LOG_OUT_FAILED, FILE_NOT_FOUND, MAL_FORMED_URL, SERVER_TIMEOUT, UNKNOWN_HOST, SERVER_ERROR, IO_ERROR,
        UNSUPPORT_ENCODING, NO_SUCH_ALGORITHM, ILLEGAL_BLOCK_SIZE, BAD_PADDING, OTHERS
    }

    private static AtomicBoolean sIsAtbStoreView = new AtomicBoolean(true);

    private static final ReaderManager sInstance;
    
    /**
     * A failing constructor is rethrown as ExceptionInInitializerError, so the class fails to load
     * and every later use of ReaderManager throws NoClassDefFoundError.
     */
    static
    {
        try
        {
            sInstance = new ReaderManager();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }

    public static ReaderManager getInstance()
    {
        return sInstance;
    }

    /**
     * Defaults to true; only the two-argument setContext changes it.
     */
    private boolean isStartedFromApp = true;

    private Context mContext = null;
    private AtbDBAdapter mDBAdapter = null;
    private Handler mHandler = null;
    private boolean mIsDebug = false;

    private String mAppVersionName = "";

    // One lock per file path, shared by all callers
    private final Map<String, ReentrantLock> mFileLocks = new HashMap<String, ReentrantLock>();

    /**
     * Guards mFileLocks, because HashMap is not thread-safe. All three lock-map methods
     * synchronise on this object.
     */
    static Object fileLocksLock = new Object();

    private ReaderManager()
    {
    }

    public void startServices()
    {
        // Registers the shared NetWorkMonitor with its own filter on the stored context.
        // pauseServices must only follow a start, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        mContext.registerReceiver(NetWorkMonitor.getInstance(), NetWorkMonitor.getInstance().getIntentFilter());
    }

    public void pauseServices()
    {
        mContext.unregisterReceiver(NetWorkMonitor.getInstance());
    }

    public void killServices()
    {

    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * mContext is stored first because every later step relies on it: debug detection, version
     * lookup, image loader init, density and cookie sync. CLIENT_ACCESS_ID is read last, once
     * resources are reachable.
     */
    public void setContext(Context context)
    {
        mContext = context;

        // Determine whether application is signed with debug certificate or not.
        mIsDebug = isDebuggable(mContext);

        PackageManager pm = context.getPackageManager();

        try
        {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            // If the package is not found, Installation.VERSION is left unchanged.
            Installation.VERSION = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        mDBAdapter = AtbDBAdapter.getInstance();

        // Image loader configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();

        // Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);

        // The default display's density becomes the initial DEVICE_DENSITY_DPI, which
        // setDeviceHorizontalDpi can overwrite later.
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        DeviceInfo.DEVICE_DENSITY_DPI = metrics.densityDpi;

        CookieSyncManager.createInstance(context);

        try
        {
            mAppVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            mAppVersionName = "1.0";
            e.printStackTrace();
        }
        
        CLIENT_ACCESS_ID = getStringRes(R.string.client_access_id);
    }

    public void setContext(Context context, boolean isFromApp)
    {
        // setContext runs first, so this flag is set after all the context-derived state.
        setContext(context);
        isStartedFromApp = isFromApp;
    }

    public static String getInstallationId()
    {
        // Depends on setContext having stored the context.
        return Installation.getInstance().id(ReaderManager.getInstance().getContext());
    }

    public String getStringRes(int id)
    {
        return mContext.getResources().getString(id);
    }

    public static AtbDBAdapter getDBAdapter()
    {
        return sInstance.mDBAdapter;
    }

    public static Context getAppContext()
    {
        return ReaderManager.getInstance().getContext();
    }

    public static void setDeviceHorizontalDpi(int dpi)
    {
        getInstance().setDevHorizontalDpi(dpi);
    }

    private void setDevHorizontalDpi(int dpi)
    {
        DeviceInfo.DEVICE_DENSITY_DPI = dpi;
    }

    public static int getDeviceDensityDpi()
    {
        return ReaderManager.getInstance().getDevDensityDpi();
    }

    private int getDevDensityDpi()
    {
        return DeviceInfo.DEVICE_DENSITY_DPI;
    }

    public static void setLibraryViewType(boolean isAtbStoreView)
    {
        // compareAndSet(!x, x) swaps only when the current value differs, and either way the flag
        // ends up equal to x. For example, with the flag true, setLibraryViewType(false) leaves it
        // false, and a second false call changes nothing.
        sIsAtbStoreView.compareAndSet(!isAtbStoreView, isAtbStoreView);
    }

    public static void setHandler(Handler handler)
    {
        getInstance().mHandler = handler;
    }

    public static Handler getHandler()
    {
        return getInstance().mHandler;
    }

    public static void loadConfig()
    {
        Context context = sInstance.getContext();

        // Without a context nothing is loaded. A stored server URL replaces
        // NetworkConstants.SERVER_ADDRESS, while a missing preference leaves that field with the
        // value it already has.
        if (context != null)
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref != null)
            {
                String key = context.getString(R.string.pref_key_server_url);
                String url = sharedPref.getString(key, null);

                if (url != null)
                {
                    NetworkConstants.SERVER_ADDRESS = url;
                }
            }
        }

    }

    public static String getResString(int id)
    {
        return getInstance().getStringRes(id);
    }

    /**
     * Equal paths get the same lock while the entry exists, and one is created on first request.
     * Entries stay until removeFileLock or clearFileLocks drops them.
     */
    public static ReentrantLock getFileLock(String url)
    {
        // Lookup and insert happen as one step under fileLocksLock, so two threads asking for the
        // same new path cannot each create their own lock. Example: getFileLock("a.epub") called
        // twice returns the same lock; after removeFileLock("a.epub") the next call makes a fresh
        // one, which a holder of the old lock does not exclude.
        synchronized (fileLocksLock)
        {
            ReaderManager instance = getInstance();
            ReentrantLock lock = instance.mFileLocks.get(url);
            
            if (lock == null)
            {
                lock = new ReentrantLock();
                instance.mFileLocks.put(url, lock);
            }
            
            return lock;
        }
    }
    
    public static void removeFileLock(String uri)
    {
        synchronized (fileLocksLock)
        {
            ReaderManager instance = getInstance();
            // Only drops the map entry; a thread holding or waiting on that lock keeps it.
            instance.mFileLocks.remove(uri);
        }    
    }
    
    public static void clearFileLocks()
    {
        synchronized (fileLocksLock)
        {
            ReaderManager instance = getInstance();
            // Empties every entry at once, with the same effect as removing each path.
            instance.mFileLocks.clear();
        }  
    }

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Reads the package's signing certificates and reports true as soon as one subject equals
     * DEBUG_DN. A missing package or an unparsable certificate leaves the result false.
     */
    private static boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;

        try
        {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // A package installed without signatures (as under a test host) has no debug certificate.
            Signature signatures[] = pinfo.signatures != null ? pinfo.signatures : new Signature[0];

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int i = 0; i < signatures.length; i++)
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                // Each iteration overwrites debuggable, so the break is what keeps a match from
                // being cleared by a later certificate.
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);

                if (debuggable)
                    break;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        catch (CertificateException e)
        {
        }

        return debuggable;
    }

    public boolean isDebugBuild()
    {
        return mIsDebug;
    }

    public static Resources getAppResource()
    {
        return getInstance().getContext().getResources();
    }

    public static AssetManager getAssets()
    {
        return getInstance().getContext().getResources().getAssets();
    }

    public static String getAppVersionName()
    {
        return getInstance().mAppVersionName;
    }

    public static void startActivityFromIntent(Intent intent)
    {
        getInstance().getContext().startActivity(intent);
    }

    public static boolean isStartFromApp()
    {
        return getInstance().isStartedFromApp;
    }
}
