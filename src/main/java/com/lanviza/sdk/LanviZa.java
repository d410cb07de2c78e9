/*
 * Central singleton of a session-recording SDK: instrumented app code calls its static entry
 * points, which forward through getInstance() to private handlers. Activity callbacks drive the
 * lifecycle: the first accepted activity runs initialize(), which loads the session config and
 * options, then startSession() installs telemetry hooks, timers and the log reader. Hooks and
 * handlers turn touches, keys, activity and network changes into TelemetryEvent objects added to
 * the shared eventQueue, while GL and surface hooks read frames into the shared pixels buffer
 * under the capturing flag. Uncaught exceptions reach handleUncaughtException, which writes or
 * uploads a crash report before passing control to the previous handler.
 */
package com.lanviza.sdk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lanviza.sdk.activities.AutoUpdateActivity;
import com.lanviza.sdk.activities.ProvideFeedbackActivity;
import com.lanviza.sdk.activities.WelcomeActivity;
import com.lanviza.sdk.crash.CrashUploadThread;
import com.lanviza.sdk.crash.NativeCrashThread;
import com.lanviza.sdk.expiry.ExpiryChecker;
import com.lanviza.sdk.hooks.ActivityHook;
import com.lanviza.sdk.hooks.CallStateHook;
import com.lanviza.sdk.hooks.GestureHook;
import com.lanviza.sdk.hooks.HookManager;
import com.lanviza.sdk.hooks.InputHook;
import com.lanviza.sdk.hooks.LifecycleHook;
import com.lanviza.sdk.hooks.LocationHook;
import com.lanviza.sdk.hooks.NetworkHook;
import com.lanviza.sdk.hooks.SensorHook;
import com.lanviza.sdk.hooks.SystemEventHook;
import com.lanviza.sdk.hooks.TelephonyHook;
import com.lanviza.sdk.log.LogFileReader;
import com.lanviza.sdk.log.LogListener;
import com.lanviza.sdk.log.LogReader;
import com.lanviza.sdk.log.LogReader2;
import com.lanviza.sdk.monitor.BatteryMonitor;
import com.lanviza.sdk.net.ApiClient;
import com.lanviza.sdk.options.OptionsParser;
import com.lanviza.sdk.options.SdkOptions;
import com.lanviza.sdk.stats.StatsCounter;
import com.lanviza.sdk.upload.EventQueue;
import com.lanviza.sdk.util.FileNameFilter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class LanviZa {
	private static final String LOGTAG = "TESTFAIRYSDK";

	/**
	 * Lazily created by getInstance(); every static entry point goes through it, so all hooks
	 * share this one object's state.
	 */
	private static LanviZa instance = null;
	/**
	 * Guards creation of instance in getInstance().
	 */
	static Object instanceLock = new Object();

	/**
	 * The handler that was installed before this SDK's; both crash paths in
	 * handleUncaughtException forward to it after reporting.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

	Session session = null;
	SessionConfig sessionAsset;
	ApiClient restClient;
	private JSONObject deviceData;
	/**
	 * Shared sink for telemetry events; hooks, touch and key recorders, meta events and activity
	 * reports all add to it, and it is flushed on session resume, network recovery and crashes.
	 * Its directory is set in initialize() once storagePath is known.
	 */
	EventQueue eventQueue = new EventQueue();
	SdkOptions options;

	ScreenshotCapturer screenshotCapturer = new ScreenshotCapturer();
	private CrashHandler uncaughtHandler = new CrashHandler(this);

	/**
	 * Weak so the SDK does not keep a finished activity alive; set on resume and cleared on pause,
	 * and its null state tells handleActivityStopped that no new activity came to the foreground.
	 */
	WeakReference currentActivityRef = null;

	com.lanviza.sdk.util.FrameSource frameSource = null;

	// logcat reader
	LogReader logReader = null;

	/**
	 * App files directory, set in initialize(); stack-trace lookup and crash writing both use it,
	 * and the lookup is skipped while it stays null.
	 */
	private String storagePath = null;
	int testerId = 0;
	int projectId = 0;
	int buildId = 0;
	String appToken = null;
	String serverEndpoint = null;

	/**
	 * Set at the start of initialize() so its body runs only once per process, even if it throws
	 * part way.
	 */
	private boolean initialized = false;

	private LocationManager locationManager;
	private SensorManager sensorManager;
	private ActivityManager activityManager = null;
	AccountManager accountManager = null;
	private PackageManager packageManager = null;
	private TelephonyManager telephonyManager = null;
	/**
	 * Accelerometer listener; initialize() wires it to shakeListener and registers it only when
	 * the sensor option is on.
	 */
	private ShakeDetector sensorListener = new ShakeDetector();

    /**
     * Meta event type for signaling that the app is not responding.
     */
    public static final int META_TYPE_APP_NOT_RESPONDING = 7;
	/**
	 * Class name of the last resumed activity or fragment; reportCurrentActivity() compares it
	 * with lastReportedActivity.
	 */
	private String currentActivityName = "";

    /**
     * Last activity name reported to the collector.
     * @see #reportCurrentActivity()
     */
    private String lastReportedActivity = "";

	/**
	 * Sequence number sent with each front-camera upload; incremented before compression and
	 * upload, so a failed upload still consumes a number.
	 */
	int screenshotSeq = 0;
	/**
	 * Time of the last completed GL read; frames arriving sooner than the capture interval after
	 * it are skipped.
	 */
	long lastCaptureTime = 0;
	/**
	 * While true, all three GL read paths skip reading; startCapture() and stopCapture() both
	 * clear it.
	 */
	boolean captureSkipped = false;

	// in ms
	long captureTimestamp = 0;
	/**
	 * Re-entry guard for the GL read paths; each path sets it before reading and skips when it is
	 * already set.
	 */
	boolean capturing = false;
	/**
	 * Counts frames seen by captureEglFrame(), and by drawGlFrame() once the surface size is
	 * known.
	 */
	int frameCount = 0;
	long sessionStartTime;
	/**
	 * Size of the last read surface; pixels holds viewWidth * viewHeight ints when allocated, e.g.
	 * 720 by 1280 gives 921,600, and pixelBuffer wraps that same array so glReadPixels fills it.
	 */
	int viewWidth = 0;
	int viewHeight = 0;
	private IntBuffer pixelBuffer = null;
	int[] pixels = null;
	ExpiryChecker expiryChecker = null;
	/**
	 * Maps each context to the battery receiver registered on it, so a context gets at most one
	 * receiver; weak keys let a destroyed context drop out.
	 */
	private WeakHashMap batteryReceivers = new WeakHashMap();

	// maps surface holders to their mirrored wrappers
	private WeakHashMap mirrorHolders = new WeakHashMap();

	// list of dialogs currently appearing
	List dialogs = Collections.synchronizedList(new ArrayList());
	/**
	 * Only the most recently shown toast is kept, with toastExpiry as its end time from
	 * computeDeadline().
	 */
	WeakReference lastToast = null;
	long toastExpiry = 0;

	HookManager hookManager = new HookManager();
	private boolean started = false;
	private boolean dataNetworkAvailable = true;
	boolean captureActive = false;
	RequestPayload pendingScreenshot = null;
	private BatteryMonitor batteryMonitor = null;
    AlertDialog shakeDialog = null;
	// The shake prompt's state and listeners, read by FeedbackPrompt: "Yes" opens feedback, "No"
	// with the box checked turns the prompt off.
	DialogInterface.OnClickListener positiveClickListener = new DismissDialogListener(this);
	boolean feedbackPending = false;
	boolean dontShowAgainChecked;
	DialogInterface.OnClickListener negativeClickListener = new RestartDialogListener(this);
	DialogInterface.OnCancelListener cancelListener = new DialogCancelListener(this);
	CompoundButton.OnCheckedChangeListener checkChangeListener = new DontShowAgainListener(this);

    private ShakeListener shakeListener = new FeedbackPrompt(this);
    /**
     * Starts true so that the first resumed activity runs the body of pauseSession();
     * resumeSession() sets it back to true.
     */
    private boolean sessionPaused = true;

	com.lanviza.sdk.http.ResponseCallback responseCallback = new ServerResponseHandler(this);
	LifecycleHook lifecycleHook = null;
	private LocationHook locationHook = null;
	/**
	 * Scheduled once in installHooks() with the session timeout as its delay, and only when that
	 * timeout is not -1.
	 */
	private SessionLimitTask timeoutTask = new SessionLimitTask(this);

	// associates webview -> urls
	WeakHashMap webViewUrls = new WeakHashMap(2);
	long lastSnapshot = 0;
	WeakReference touchViewRef = null;
	StatsCounter statsCounter = new StatsCounter();

	// gl renderers
	private WeakHashMap glRenderers = new WeakHashMap();

	// capture timing statistics
	TimingStats captureTimings = new TimingStats();

	private Runnable screenshotTask = new ScreenCaptureTask(this);
	Bitmap lastBitmap = null;
	List capturedViews = null;

	Runnable flushTask = new ScreenshotUploader(this);
	CaptureListener sessionCallback = new FrameCaptureListener(this);
	private long lastMotionTime = 0;
	private ScreenCheckTask timerTask = new ScreenCheckTask(this);
	ViewCaptureTask idleTask = new ViewCaptureTask(this);
	Handler screenshotHandler;
	private ScreenshotScheduleTask pollTask = new ScreenshotScheduleTask(this);

	private PeriodicTask uploadTask = new PeriodicTask(this);
	Set secureViewIds = new HashSet(8);
	String correlationId = null;
	/**
	 * Ensures sendCorrelationId() sends at most once per instance.
	 */
	private boolean correlationSent = false;
	private LogListener logListener = new LogSink(this);
	private SharedPreferences preferences;
	private BatteryListener batteryListener = new EventSink(this);

	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	/**
	 * Picks a reader by whether /dev/log/main exists: LogFileReader when it does, LogReader2
	 * otherwise; both feed logListener. Does nothing unless the logcat option is on, and requires
	 * options to be set.
	 */
	private void startLogRecording() {
		if (options.isLogcatEnabled()) {
			logDebug("Session settings requested we'd record logcat");
			File logFile = new File("/dev/log/main");
			if (logFile.exists()) {
				logDebug("using LogFileReader");
				logReader = new LogFileReader(logListener);
			} else {
				logDebug("using LogcatReader");
				logReader = new LogReader2(logListener);
			}
			logReader.start();
		}
	}

	public JSONObject getDeviceData() {
		return deviceData;
	}

	/**
	 * Runs once, and only after options has been loaded; a call before initialize() succeeds is a
	 * no-op and is repeated later, as handleActivityResumed does. installHooks() needs the
	 * managers that initialize() fetched. Device info is sent from a new low-priority
	 * HandlerThread so that network work stays off the caller's thread.
	 */
	private void startSession() {
		if (!started && options != null) {
			started = true;
			sessionStartTime = System.currentTimeMillis();
			installHooks();
			startLogRecording();
			HandlerThread thread = new HandlerThread("lanviza-network-thread", Thread.MIN_PRIORITY);
			thread.start();
			Handler handler = new Handler(thread.getLooper());
			handler.post(new DeviceInfoSender(this));
		}
	}

	public SessionConfig getSessionAsset() {
		return sessionAsset;
	}

	public Session getSession() {
		return session;
	}

	public void initialize(Activity activity) {
		// The flag is set before any work, so a failure in the first try block is logged but never
		// retried; options may then stay null, which startSession() and the resume handler check.
		if (!initialized) {
			initialized = true;
			try {
				deviceData = buildDeviceData(activity);
				preferences = activity.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
				// Must run before the sensor check below, since it sets options.
				reloadSessionAsset(activity);
				packageManager = activity.getPackageManager();
				activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				accountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
				telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
				WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				com.lanviza.sdk.net.ConnectivityUtil.init((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE), wifiManager);

				locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
				sensorListener.setListener(shakeListener);
				if (options.isSensorEnabled()) {
					registerSensorListener(activity);
				}

				// storagePath must be set before sendPendingStackTraces(), which does nothing
				// while it is null.
				if (activity.getFilesDir() != null) {
					storagePath = activity.getFilesDir().getAbsolutePath();
					logDebug("Crashes and temporary data will be stored at " + storagePath);
				}
				if (storagePath != null) {
					eventQueue.setDirectory(new File(storagePath));
				}
				sendPendingStackTraces();
			} catch (Exception e) {
				logError("Failed to initialize", e);
			}

			// registerActivityLifecycleCallbacks exists only from API level 14, so older devices
			// skip it; a failure here does not undo the setup above.
			try {
				// Use Activity lifecycle callbacks on Android SDK 14+
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks());
				}
			} catch (Exception e) {
				logError("Exception caught and ignored", e);
			}
		}
	}

	/**
	 * Replaces the config and every value read from it.
	 */
	public void reloadSessionAsset(Context activity) throws IOException, JSONException {
		// If the SessionConfig constructor throws, nothing is replaced; a failure later, such as
		// in parseOptions, leaves the ids, secret and endpoint already updated while options keeps
		// its old value.
		sessionAsset = new SessionConfig(activity);
		projectId = sessionAsset.getProjectId();
		buildId = sessionAsset.getBuildId();
		testerId = sessionAsset.getTesterId();
		appToken = sessionAsset.getSecret();
		serverEndpoint = sessionAsset.getServerEndpoint();

		parseOptions(sessionAsset.getOptions());
		logDebug("Initializing LanviZa with testerId " + sessionAsset.getTesterId() + " and server endpoint "
				+ sessionAsset.getServerEndpoint());
		logDebug("Loaded with options: " + options.toString());

		if (!options.isVideoEnabled()) {
			logDebug("As requested by developer, not recording video at all");
		}
	}

	protected void parseOptions(String optionsString) {
		OptionsParser parser = new OptionsParser();
		// Splits on commas only, with no trimming here, so "a,b" yields the tokens "a" and "b"
		// while "a, b" passes " b" with its leading space; a null string throws
		// NullPointerException.
		options = parser.parse(optionsString.split(","));
	}

	public SdkOptions getOptions() {
		return options;
	}

	/**
	 * Reads the flag from the activity's own private preferences, not from preferences, so each
	 * activity class has its own setting; any error counts as not disabled.
	 */
	boolean isFeedbackPromptDisabled(Activity activity) {
		boolean disabled = false;
		try {
			disabled = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("com.lanviza.shakeDisabled", false);
		} catch (Throwable e) {
			// NOP
		}
		return disabled;
	}

	/**
	 * Writes the same key that isFeedbackPromptDisabled() reads, in the same per-activity file,
	 * with a synchronous commit; errors are ignored.
	 */
	void hideOverlay(Activity activity, boolean disabled) {
		try {
			SharedPreferences.Editor edit = activity.getPreferences(Context.MODE_PRIVATE).edit();
			edit.putBoolean("com.lanviza.shakeDisabled", disabled);
			edit.commit();
		} catch (Throwable e) {
			// NOP
		}
	}

	/**
	 * Null both when no activity is resumed and when the referenced activity has been garbage
	 * collected.
	 */
	final Activity getCurrentActivity() {
		return (this.currentActivityRef != null ? ((Activity) this.currentActivityRef.get()) : null);
	}

	/**
	 * Expects a JSON file with string fields sessionToken and data; a file without sessionToken is
	 * only logged, and unreadable or malformed files are logged and skipped. Each report goes
	 * through its own ApiClient for serverEndpoint, and LateCrashCallback is handed the file.
	 */
	private void sendStackTraceFile(String filename) {
		try {
			Log.v(LOGTAG, "Sending " + filename);

			File file = new File(filename);
			String data = com.lanviza.sdk.util.FileUtil2.readFile(file);
			logDebug("Read crash report from " + filename);
			JSONObject jsonObject = new JSONObject(data);
			if (!jsonObject.has("sessionToken")) {
				logDebug("NO SESSION TOKEN!");
            } else {
				logDebug("Sending crash report with sessionToken");
				com.lanviza.sdk.http.RequestParams params = new com.lanviza.sdk.http.RequestParams();
				params.put("sessionToken", jsonObject.getString("sessionToken"));
				params.put("data", jsonObject.getString("data"));

				LateCrashCallback callback = new LateCrashCallback(this, file);
				ApiClient restClient = new ApiClient(this.serverEndpoint);
				restClient.sendCrashReport(params, callback);
			}
		} catch (Exception e) {
			logError("Could not read stack trace data from " + filename, e);
		}
	}

	public ApiClient getRestClient() {
		return restClient;
	}

	/**
	 * Lists files in storagePath accepted by a FileNameFilter built from "lanviza-stacktrace" and
	 * sends each one in turn; a null or empty listing only logs.
	 */
	private void sendPendingStackTraces() {
		try {
			Log.v(LOGTAG, "Absolute path: " + storagePath);
			if (storagePath != null) {
				File stacktraceDirectory = new File(storagePath + "/");
				FileNameFilter filter = new FileNameFilter("lanviza-stacktrace");
				String[] directoryListing = stacktraceDirectory.list(filter);
				if (directoryListing != null && directoryListing.length > 0) {
					logDebug("Found " + directoryListing.length + " traces");
					for (String filename : directoryListing) {
						sendStackTraceFile(storagePath + "/" + filename);
					}
				} else {
					logDebug("No previous stack traces found");
				}
			}
		} catch (Exception e) {
			logError("Can't send old exceptions", e);
		}
	}

	/**
	 * Registers for battery-change broadcasts; the map check keeps a second resume of the same
	 * context from adding a duplicate receiver.
	 */
	private void registerBatteryReceiver(Context activity) {
		if (options.isBatteryReceiverEnabled()) {
            if (!batteryReceivers.containsKey(activity)) {
                IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                BatteryReceiver batteryReceiver = new BatteryReceiver();
                batteryReceiver.setListener(batteryListener);
                activity.registerReceiver(batteryReceiver, batteryFilter);
                batteryReceivers.put(activity, batteryReceiver);
                logDebug("Registered battery receiver " + batteryReceiver + " on " + activity);
            }
		}
	}

	/**
	 * Removes the context's entry before unregistering, so a second pause for the same context
	 * finds nothing and does not unregister twice.
	 */
	private void unregisterBatteryReceiver(Context activity) {
		if (options != null && options.isBatteryReceiverEnabled()) {
			BroadcastReceiver recv = (BroadcastReceiver) batteryReceivers.remove(activity);
			if (recv != null) {
				logDebug("Unregistering battery receiver " + recv + " from context " + activity);
				activity.unregisterReceiver(recv);
			}
		}
	}

	/**
	 * Uses the default accelerometer at normal delay; the context argument is not used.
	 */
	private void registerSensorListener(Context activity) {
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * SDK-owned activities are filtered out, so they never trigger initialization or the session
	 * start.
	 */
	private void handleActivityCreated(Activity activity) {
		activity = filterLanviZaActivity(activity);
		if (activity != null) {
			initialize(activity);
			startSession();
		}
	}

	private void handleActivityResumed(Activity activity) {
		activity = filterLanviZaActivity(activity);
		if (activity != null) {

			// Late initialization?
			initialize(activity);
			// initialize() can leave options null after a failure; nothing below runs then.
			if (options == null) {
				return;
			}

			// Late session start ?
			startSession();

			// Report current activity
			currentActivityName = activity.getClass().getName();
			// Reported before currentActivityRef changes, using the class name just stored.
			reportCurrentActivity();

			// Remember current activity
			currentActivityRef = new WeakReference(activity);

			// Queues meta event 5 and pauses hooks only on the first resume after resumeSession()
			// or startup, as sessionPaused decides. timerTask is also scheduled every 250 ms;
			// running it just after this gives the newly resumed activity one immediate check.
			pauseSession();

			// Manually run the ScreenCheckTask.
			timerTask.run();

			logDebug("onActivityResumed " + currentActivityName);

			registerBatteryReceiver(activity);

			startBatteryMonitor(activity);
		}
	}

	/**
	 * Releases the battery monitor reference.
	 */
	private void releaseBatteryMonitor(Context activity) {
		// Stops and drops the monitor so startBatteryMonitor() creates a fresh one on the next
		// resume.
		if (batteryMonitor != null) {
			batteryMonitor.stop(activity);
			batteryMonitor = null;
		}
	}

	private void startBatteryMonitor(Context activity) {
		if (options != null) {
			// The null check keeps one monitor for the whole app at a time, not one per activity.
			if (options.isBatteryMonitorEnabled() && batteryMonitor == null) {
				batteryMonitor = new BatteryMonitor(activity);
				batteryMonitor.start(activity);
			}
		}
	}

	/**
	 * Clears the current activity first; if another activity resumes before this one stops,
	 * currentActivityRef is set again and handleActivityStopped does nothing.
	 */
	private void handleActivityPaused(Activity activity) {
		currentActivityRef = null;

		unregisterBatteryReceiver(activity);

		releaseBatteryMonitor(activity);
	}

	private void handleActivityStopped(Activity activity) {
		// Android pauses the old activity, resumes the new one, then stops the old one, so a null
		// reference here means no accepted activity took over, for example when the app went to
		// the background or only an SDK activity resumed.
		if (currentActivityRef == null) {
			resumeSession();
		}
	}

	/**
	 * Acts only when sessionPaused is true and passive mode is off: queues meta event 5, then
	 * pauses the hooks and the log reader. sessionPaused is cleared in every case, so later
	 * resumes skip this body until resumeSession() runs.
	 */
	private void pauseSession() {
		if (sessionPaused && options != null && !options.isPassiveMode()) {
			if (eventQueue != null) {
				sendMetaEvent(5);
			}
			hookManager.pauseHooks();
			if (logReader != null) {
				logReader.pause();
			}
		}
		sessionPaused = false;
	}

	private void resumeSession() {
		// Set first so the next resume runs pauseSession()'s body. Outside passive mode the hook
		// manager runs once, meta event 4 is queued and then the queue is flushed, so the event
		// goes out with that flush, before hooks and the log reader resume.
		sessionPaused = true;
		if (eventQueue != null && options != null && !options.isPassiveMode()) {
			hookManager.run();
			sendMetaEvent(4);
			eventQueue.flush();
			hookManager.resumeHooks();
			if (logReader != null) {
				logReader.resume();
			}
		}
	}

	public static void onLocationChanged(Location location) {
		// Goes through the singleton; the location is dropped unless the location option is on and
		// a location hook was installed.
		getInstance().handleLocationChanged(location);
	}

	private void handleBackPressed(Activity activity) {
	}

	/**
	 * Builds the same touch record as recordTouch(): t is 0 for touches, act is the action code
	 * and x, y are the raw screen coordinates cast to int, so 123.7 becomes 123. Unlike
	 * recordTouch() it logs the event and does not catch exceptions.
	 */
	public void onViewTouch(View view, MotionEvent event) {
		logDebug("MotionEvent " + event);
		Map data = new HashMap(4);
		data.put("t", 0);
		data.put("act", event.getAction());
		data.put("x", (int) event.getRawX());
		data.put("y", (int) event.getRawY());
		TelemetryEvent touchEvent = new TelemetryEvent(3, data);
		eventQueue.addEvent(touchEvent);
	}

	/**
	 * Collects build, screen, CPU, memory, root and locale facts, storing numbers as strings; a
	 * JSON failure stops the filling and returns the partly filled object.
	 */
	private JSONObject buildDeviceData(Activity activity) {
		DeviceInfo deviceInfo = new DeviceInfo();
		JSONObject object = new JSONObject();

		int numCores = deviceInfo.getCpuCount();
		int screenWidth = deviceInfo.getWidthPixels(activity);
		int screenHeight = deviceInfo.getHeightPixels(activity);
		int screenDensity = deviceInfo.getDensityDpi(activity);

		try {
			object.put("product", android.os.Build.PRODUCT);
			object.put("deviceModel", android.os.Build.MODEL);
			object.put("brand", android.os.Build.BRAND);
			object.put("bootloader", android.os.Build.BOOTLOADER);
			object.put("board", android.os.Build.BOARD);
			object.put("deviceId", android.os.Build.ID);
			object.put("device", android.os.Build.DEVICE);
			object.put("display", android.os.Build.DISPLAY);
			object.put("manufacturer", android.os.Build.MANUFACTURER);
			object.put("osRelease", android.os.Build.VERSION.RELEASE);
            object.put("apiLevel", String.valueOf(android.os.Build.VERSION.SDK_INT));
			object.put("screenWidth", String.valueOf(screenWidth));
			object.put("screenHeight", String.valueOf(screenHeight));
            object.put("screenDensity", String.valueOf(screenDensity));
			object.put("cpuCores", String.valueOf(numCores));
			object.put("abi", android.os.Build.CPU_ABI);
			object.put("abi2", android.os.Build.CPU_ABI2);
			object.put("memorySize", String.valueOf(deviceInfo.getTotalMemoryKb()));
			object.put("osVersion", deviceInfo.getOsVersion());
			object.put("isRoot", String.valueOf(deviceInfo.isRooted()));

			object.put("localeCountry", Locale.getDefault().getCountry());
			object.put("localeLanguage", Locale.getDefault().getLanguage());
		} catch (Exception e) {
			// ignore.
		}

		return object;
	}

	/**
	 * Wraps featureCode as "type" in an event of type 16 and queues it; createMetaEvent() builds
	 * the same event without queueing it.
	 */
	private void sendMetaEvent(int featureCode) {
		Map args = new HashMap(1);
		args.put("type", featureCode);
		TelemetryEvent event = new TelemetryEvent(16, args);
		eventQueue.addEvent(event);
	}

	/**
	 * If check() returns normally the session is dropped and the checker released, so the check
	 * runs at most once; if it throws, both are kept and the next call checks again.
	 */
	final void closeExpiredSession(Activity activity) {
		if (expiryChecker != null) {
			try {
				expiryChecker.check(activity);
				session = null;
				expiryChecker = null;
			} catch (Throwable e) {
				Log.w(LOGTAG, "BuildExpired Throwable", e);
			}
		}
	}

	void logDebug(String message) {
		Log.v(LOGTAG, message);
	}

	private void logError(String message, Throwable t) {
		Log.e(LOGTAG, message, t);
	}

	/**
	 * Adds hooks to hookManager by option: input, lifecycle, sensor, telephony, location, network
	 * and system-event hooks are optional, while the activity, call-state and gesture hooks are
	 * always added. Needs activityManager, packageManager, telephonyManager and locationManager
	 * from initialize().
	 */
	private void installHooks() {
		logDebug("Installing hooks");

		if (options.isInputEnabled()) {
			InputHook inputHook = new InputHook(eventQueue);
			hookManager.addHook(inputHook);
		}

		if (options.isLifecycleEnabled()) {
			lifecycleHook = new LifecycleHook(eventQueue);
			hookManager.addHook(lifecycleHook);
		}
		if (options.isSensorHookEnabled()) {
			SensorHook sensorHook = new SensorHook(eventQueue);
			hookManager.addHook(sensorHook);
		}
		ActivityHook activityHook = new ActivityHook(eventQueue, activityManager, packageManager);
		hookManager.addHook(activityHook);
		if (options.isTelephonyEnabled()) {
			TelephonyHook telephonyHook = new TelephonyHook(eventQueue, telephonyManager);
			hookManager.addHook(telephonyHook);
		}

		CallStateHook callStateHook = new CallStateHook(eventQueue, telephonyManager);
		hookManager.addHook(callStateHook);

		if (options.isLocationEnabled()) {
			locationHook = new LocationHook(eventQueue, locationManager);
			hookManager.addHook(locationHook);
		}
		if (options.isNetworkEnabled()) {
			NetworkHook networkHook = new NetworkHook(eventQueue,
					com.lanviza.sdk.net.ConnectivityUtil.getConnectivity());
			hookManager.addHook(networkHook);
		}
		if (options.isSystemEventsEnabled()) {
			SystemEventHook systemEventHook = new SystemEventHook(eventQueue);
			hookManager.addHook(systemEventHook);
		}
		GestureHook gestureHook = new GestureHook(eventQueue);
		hookManager.addHook(gestureHook);

		if (options.isBatteryMonitorEnabled()) {
		}

		// Tasks
		Timer mainTimer = new Timer("lanviza-recorder");
		// All periodic tasks share one Timer thread, so a slow task delays the others; periods are
		// 2 s for toast expiry, 1 s for the fps report, hook manager and expiration check, 250 ms
		// for the screen check, 500 ms for polling and 60 s for the heartbeat.
		mainTimer.schedule(new ToastExpiryTask(this), 0, 2000);
		mainTimer.schedule(new FpsReportTask(this), 0, 1000);
		mainTimer.schedule(timerTask, 0, 250);
		mainTimer.schedule(hookManager, 0, 1000);
		mainTimer.schedule(new ExpirationCheckTask(this), 0, 1000);
		mainTimer.schedule(new HeartbeatTask(this), 0, 60 * 1000);
		mainTimer.schedule(pollTask, 0, 500);
		// A timeout of -1 means no limit, as isRecording() also treats it.
		if (options.getSessionTimeoutMs() != -1) {
			mainTimer.schedule(timeoutTask, options.getSessionTimeoutMs());
		}

		// screenshotHandler stays null until here, so a swap that reaches its post before the
		// session starts throws NullPointerException, which handleEglSwap() catches.
		HandlerThread thread = new HandlerThread("lanviza-screenshot-handler", Thread.MIN_PRIORITY);
		thread.start();
		screenshotHandler = new Handler(thread.getLooper());
	}

	private void installUncaughtHandler() {
		// Remembers the previous default handler before replacing it, so crash handling can
		// forward to it afterwards.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
	}

	private LanviZa() {
		logDebug("Constructing SDK instance, version=20150418-9d0141c6");
		// The handler is installed at construction, so crashes are caught from the first
		// getInstance() call, before any activity initializes the SDK.
		installUncaughtHandler();
	}

	/**
	 * Double-checked: the outer test skips the lock once an instance exists, and the inner test
	 * inside the lock stops two racing threads from both constructing one.
	 */
	public static LanviZa getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new LanviZa();
				}
			}
		}
		return instance;
	}

	final boolean isRecording() {
		// False whenever no session exists; options must be set once one does. Example: with a
		// 600,000 ms timeout and a start at time T, T + 600,000 still records and T + 600,001 does
		// not.
		if (session == null) {
			return false;
		}

		if (options.getSessionTimeoutMs() == -1) { // -1 means no limit
			return true;
		}

		long now = System.currentTimeMillis();
		return now <= sessionStartTime + options.getSessionTimeoutMs();
	}

	final void onDataNetworkAvailable() {
		// Edge-triggered together with onDataNetworkUnavailable(): only a change of state queues a
		// type-15 event, and only regaining the network flushes the queue.
		if (dataNetworkAvailable == false) {
			dataNetworkAvailable = true;
			Map args = new HashMap(2);
			args.put("data", "true");
			TelemetryEvent event = new TelemetryEvent(15, args);
			eventQueue.addEvent(event);
			Log.d(LOGTAG, "Data network is available again");
			eventQueue.flush();
		}
	}

	final void onDataNetworkUnavailable() {
		// Repeated calls while offline add nothing; handleEglSwap() and drawGlFrame() call it on
		// each frame while Wi-Fi is required but not connected.
		if (dataNetworkAvailable == true) {
			dataNetworkAvailable = false;
			Map args = new HashMap(2);
			args.put("data", "false");
			TelemetryEvent event = new TelemetryEvent(15, args);
			eventQueue.addEvent(event);
			Log.d(LOGTAG, "Data network is unavailable");
		}
	}

	final void resendScreenshot(RequestPayload payload) {
		// Any failure, including a null session, logs and calls stopCapture(), which also drops
		// pendingScreenshot and lastBitmap.
		try {
			logDebug("Resending previous screenshot");
			ApiClient client = new ApiClient(session.getEndpoint());
			client.upload(payload.headers, payload.body, payload.attachment);
		} catch (Throwable e) {
			Log.e(LOGTAG, Strings.resendFailedMessage);
			stopCapture();
		}
	}

	public void sendFrontCameraCapture(long timestamp, Bitmap bitmap) {
		// Compresses the bitmap at quality 60 and uploads it with the session token, timestamp,
		// type 1 and the next sequence number; does nothing unless isRecording(), and failures are
		// only logged.
		if (isRecording()) {
			try {
				Map valueMap = new HashMap(8);
				valueMap.put("sessionToken", session.getToken());
				valueMap.put("timestamp", String.valueOf(timestamp));
				valueMap.put("type", String.valueOf(1));

				valueMap.put("seq", String.valueOf(screenshotSeq++));

				ApiClient client = new ApiClient(session.getEndpoint());
				byte[] compressed = com.lanviza.sdk.util.BitmapUtil.compress(bitmap, 60);
				client.upload(valueMap, compressed, new com.lanviza.sdk.http.ResponseCallback());
			} catch (Throwable t) {
				Log.e(LOGTAG, "Exception", t);
			}
		}
	}

	final void startCapture() {
		// Both this and stopCapture() clear captureSkipped and stamp captureTimestamp; stopping
		// also drops the pending screenshot and the last bitmap.
		captureActive = true;
		captureSkipped = false;
		captureTimestamp = System.currentTimeMillis();
	}

	final void stopCapture() {
		captureActive = false;
		pendingScreenshot = null;
		lastBitmap = null;
		captureSkipped = false;
		captureTimestamp = System.currentTimeMillis();
	}

	final String getCurrentActivityName() {
		return currentActivityName;
	}

	private long computeDeadline(int duration) {
		// LENGTH_SHORT and LENGTH_LONG map to 2000 and 3500 ms; any other value is taken as
		// milliseconds, so 5000 gives now + 5000.
		long timestamp = System.currentTimeMillis();
		if (duration == Toast.LENGTH_SHORT) {
			return timestamp + 2000; // ms
		} else if (duration == Toast.LENGTH_LONG) {
			return timestamp + 3500; // ms
		} else {
			return timestamp + duration;
		}
	}

	private void trackWindow(Object window) {
		// Dialogs are kept weakly in a list, so any number can be tracked at once; a toast
		// replaces lastToast, so only the newest one counts. Other window types are ignored.
		if (window instanceof Dialog) {
			dialogs.add(new WeakReference((Dialog) window));
		} else if (window instanceof Toast) {
			Toast toast = (Toast) window;
			lastToast = new WeakReference(toast);
			toastExpiry = computeDeadline(toast.getDuration());
		}
	}

	private AlertDialog trackDialog(AlertDialog.Builder builder) {
		// Shows the dialog first and records it after, returning the shown dialog so the hooked
		// call site still receives it.
		AlertDialog dialog = builder.show();
		dialogs.add(new WeakReference(dialog));
		return dialog;
	}

	/**
	 * Tracks the shake prompt like any other shown dialog.
	 */
	final void allowResume(AlertDialog dialog) {
		trackWindow(dialog);
	}

	public static void oTFPC(String checkpoint) {
		// Logs the checkpoint under its own tag; a null string is dropped.
		getInstance().debugCheckpoint(checkpoint);
	}

	public static void oTFL(String eventName) {
		getInstance().debugTestFlight(eventName);
	}

	public static void oCIV(View view) {
		getInstance().setTouchView(view);
	}

	public static Activity filterLanviZaActivity(Activity activity) {
		// Returns null for null and for the SDK's own three activities, so callers skip them;
		// every other activity is returned unchanged.
		if (activity == null
				|| (activity instanceof AutoUpdateActivity || activity instanceof ProvideFeedbackActivity || activity instanceof WelcomeActivity)) {
			return null;
		}
		return activity;
	}

	public static void oUR() {
		getInstance().captureEglFrame();
	}

	private void captureEglFrame() {
		// Reads the current EGL surface into pixels at most once per capture interval, and only
		// when video is on, a display is current, captureSkipped is clear and no other read is
		// running. The buffer is reallocated when the surface size changes or none exists. A
		// failure is swallowed without moving lastCaptureTime, so the next frame tries again;
		// capturing is always reset in finally.
		frameCount++;

		if (options.isVideoEnabled()) {
			long now = System.currentTimeMillis();
			if (now - lastCaptureTime >= options.getCaptureIntervalMs()) {
				EGL10 egl = (EGL10) EGLContext.getEGL();
				EGLDisplay display = egl.eglGetCurrentDisplay();
				if (display != EGL10.EGL_NO_DISPLAY) {
					if (captureSkipped == false && capturing != true) {
						capturing = true;
						try {
							EGLSurface surface = egl.eglGetCurrentSurface(12378);
							int newWidth = queryEglWidth(egl, display, surface);
							int newHeight = queryEglHeight(egl, display, surface);

							EGLContext context = egl.eglGetCurrentContext();
							GL10 gl = (GL10) context.getGL();
							if (viewWidth != newWidth || viewHeight != newHeight || pixels == null || pixelBuffer == null) {
								viewWidth = newWidth;
								viewHeight = newHeight;
								pixels = new int[viewWidth * viewHeight];
								pixelBuffer = IntBuffer.wrap(pixels);
							}

							gl.glReadPixels(0, 0, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
							com.lanviza.sdk.util.BitmapUtil.encodePixels(pixels);

							lastCaptureTime = System.currentTimeMillis();
						} catch (Throwable t) {
							// ignore
						} finally {
							capturing = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Removes every entry equal to "lanviza_session.json" and keeps the rest in order.
	 */
	public static String[] aml(String[] assetList) {
		// Example: {"a", "lanviza_session.json", "b"} gives {"a", "b"}; matching is exact and
		// case-sensitive, and a null array or entry throws NullPointerException.
		List filtered = new LinkedList();
		for (String asset : assetList) {
			if (!asset.equals("lanviza_session.json")) {
				filtered.add(asset);
			} else {
				Log.v(LOGTAG, "Removing " + asset + " from assets list");
			}
		}
		return (String[]) filtered.toArray(new String[0]);
	}

	public static void LDWBU(WebView wv, String url, String arg0, String arg1, String arg2, String arg3) {
		// url is passed on as recordWebViewUrl()'s first string parameter, and the pattern there
		// is matched against this method's arg0.
		getInstance().recordWebViewUrl(wv, url, arg0, arg1, arg2, arg3);
	}

	public static void onPreviewFrame(byte[] data, Camera camera) {
		getInstance().handlePreviewFrame(data, camera);
	}

	public static void onShow(Object window) {
		getInstance().trackWindow(window);
	}

	public static AlertDialog onShow(AlertDialog.Builder builder) {
		return getInstance().trackDialog(builder);
	}

	public static void glSurfaceViewSetRenderer(GLSurfaceView surface, GLSurfaceView.Renderer renderer) {
		getInstance().registerGlRenderer(surface, renderer);
	}

    public static GL10 onGlSurfaceDraw(GLSurfaceView.Renderer renderer, GL10 gl) {
		return getInstance().drawGlFrame(renderer, gl);
	}

	public static void onGlSurfaceChanged(GL10 gl, int width, int height) {
		getInstance().onGlSurfaceSizeChanged(gl, width, height);
	}

	public static void onCoronaSurfaceChanged(GL10 gl, int width, int height) {
		getInstance().onGlSurfaceSizeChanged(gl, width, height);
	}

	public static SurfaceHolder onSurfaceViewCreated(SurfaceView view, SurfaceHolder holder) {
		return getInstance().wrapSurfaceViewCreated(view, holder);
	}

	public static SurfaceHolder onSurfaceViewChanged(SurfaceView view, SurfaceHolder holder, int format, int width,
			int height) {
		return getInstance().wrapSurfaceViewChanged(view, holder, format, width, height);
	}

	public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder, int format, int width,
			int height) {
		return getInstance().wrapSurfaceHolder(holder, format, width, height);
	}

	public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewCreated(SurfaceHolder holder) {
		return getInstance().wrapSurfaceHolderCreated(holder);
	}

	public static void onSurfaceViewOnDraw(SurfaceView view, Canvas canvas) {
		getInstance().drawSurfaceOverlay(view, canvas);
	}

	public static void onActivityCreated(Activity activity) {
		getInstance().handleActivityCreated(activity);
	}

	public static void onActivityResumed(Activity activity) {
		getInstance().handleActivityResumed(activity);
	}

	public static void onActivityPaused(Activity activity) {
		getInstance().handleActivityPaused(activity);
	}

	public static void onActivityStop(Activity activity) {
		getInstance().handleActivityStopped(activity);
	}

	public static void onBackPressed(Activity activity) {
		getInstance().handleBackPressed(activity);
	}

	public static void oTE(View view, MotionEvent event) {
		getInstance().handleViewTouch(view, event);
	}

	public static void onDispatchTouchEvent(MotionEvent event) {
		getInstance().recordTouch(event);
	}

	public static void onDispatchKeyEvent(KeyEvent event) {
		getInstance().recordKey(event);
	}

	public static void startActivity(Activity activity, Intent intent) {
		getInstance().handleStartActivity(activity, intent);
	}

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        getInstance().handleStartActivityForResult(activity, intent, requestCode);
    }

	public static void onFragmentResumed(Object fragment) {
		getInstance().handleFragmentResumed(fragment);
	}

	private void recordWebViewUrl(WebView wv, String arg0, String arg1, String arg2, String arg3, String arg4) {
		// The pattern needs at least one character before ";AFMA_OpenNativeApp('" and after "')";
		// for "x;AFMA_OpenNativeApp('abc').y" the quoted text abc is decoded by UrlUtil and stored
		// for the WebView, replacing any earlier entry. Non-matching text is ignored, and a null
		// arg1 throws NullPointerException.
		Pattern pattern = Pattern.compile("^.+;AFMA_OpenNativeApp\\('([^']+)'\\).+$");
		Matcher matcher = pattern.matcher(arg1);

		if (matcher.matches()) {
			String url = matcher.group(1);
			url = com.lanviza.sdk.util.UrlUtil.decode(url);
			webViewUrls.put(wv, url);
		}
	}

	/**
	 * Replacement for <code>isTaskRoot()</code>; checks whether the given
	 * activity is the app's main activity.
	 *
	 * @return <code>true</code> if the activity is the app's main activity
	 */
	public static boolean isTaskRoot(Activity thisActivity) {
		// Depends on setMainActivity() having been called; before that every activity gives false.
		return getInstance().isMainActivity(thisActivity);
	}

	/**
	 * whether an uncaught exception has already occurred
	 */
	static boolean appCrashed = false;

	/**
	 * Returns whether the app already crashed
	 */
	public static boolean isAppCrashed() {
		return LanviZa.appCrashed;
	}

	private String mainActivityName;


	/**
	 * Called by the SDK to determine whether the give <code>Activity</code> is
	 * the app's main <code>Activity</code>.
	 *
	 * @param activity <code>Activity</code> object to verify
	 * @return <code>true</code> if and only if the activity is the app's main
	 * activity, <code>false</code> otherwise.
	 */
	private boolean isMainActivity(Activity activity) {
		// Compares with getCanonicalName(), which is null for anonymous and local classes, so
		// those give false; a null mainActivityName throws inside the try and also gives false.
		boolean result = false;
		try {
			result = mainActivityName.equals(activity.getClass().getCanonicalName());
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Called when a new <code>Fragment</code> starts being shown.
	 *
	 * @param fragment is a <code>Fragment</code> object
	 */
	private void handleFragmentResumed(Object fragment) {
		// Fragments share currentActivityName with activities, so a resumed fragment becomes the
		// reported screen.
		currentActivityName = fragment.getClass().getName();
		reportCurrentActivity();
	}

    /**
     * Reports the current activity name to the collector.
     */
	private void reportCurrentActivity() {
		// Only a change is reported: resuming A then A queues one event of type 18, while A,
		// fragment F, A queues three.
		if (currentActivityName != null && !currentActivityName.equals(lastReportedActivity)) {
            lastReportedActivity = currentActivityName;
            Map activityName = new HashMap(2);
            activityName.put("name", currentActivityName);
            TelemetryEvent event = new TelemetryEvent(18, activityName);
            eventQueue.addEvent(event);
        }
	}

	private void debugCheckpoint(String string) {
		if (string != null) {
			Log.d("lanviza-checkpoint", string);
		}
	}

	private void debugTestFlight(String eventName) {
		if (eventName != null) {
			Log.d("testflight", eventName);
		}
	}

	private List queryActivityLabels(Context activity, Intent intent) {
		// Returns the application label of each activity that resolves the intent, so an app with
		// two matching activities appears twice; a null result gives an empty list.
		List labels = new ArrayList();
		PackageManager pm = activity.getPackageManager();
		List infos = pm.queryIntentActivities(intent, 0 /* flags */);

		if (infos != null) {
			for (Object o : infos) {
				ResolveInfo info = (ResolveInfo) o;
				labels.add(info.activityInfo.applicationInfo.loadLabel(pm).toString());
			}
		}

		return labels;
	}

	private void handleStartActivity(Activity activity, Intent intent) {
	}

    /**
     * Called by the SDK engine upon start activity for result.
     */
    private void handleStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        // Intents without an action are ignored. If JSON conversion fails, the event of type 9 is
        // still queued with the fields added before the failure.
        if (intent != null && intent.getAction() != null) {
            Map callData = new HashMap();
            callData.put(Strings.activityKey, activity.getClass().getName());
            callData.put(Strings.requestCodeKey, requestCode);
            callData.put(Strings.typeKey, intent.getType());
            callData.put(Strings.actionKey, intent.getAction());
            try {
                callData.put(Strings.categoriesKey, com.lanviza.sdk.util.JsonUtil.toJson(intent.getCategories()));
                callData.put(Strings.extrasKey, com.lanviza.sdk.util.JsonUtil.toJson(intent.getExtras()));
                callData.put(Strings.resolvedActivitiesKey, com.lanviza.sdk.util.JsonUtil.toJson(queryActivityLabels(activity, intent)));
            } catch (JSONException e) {
                Log.e(LOGTAG, "Could not serialize", e);
            }

            TelemetryEvent event = new TelemetryEvent(9, callData);
            eventQueue.addEvent(event);
        }
    }

	private void handlePreviewFrame(byte[] bits, Camera camera) {
	}

	private void setTouchView(View view) {
		// Weak so the SDK does not keep the view alive; handleViewTouch() compares touched views
		// against its root.
		touchViewRef = new WeakReference(view);
	}

	private void recordTouch(MotionEvent motion) {
		// Exceptions are swallowed so a bad event never breaks the app's touch dispatch.
		try {
			Map data = new HashMap(4);
			data.put("t", 0);
			data.put("act", motion.getAction());
			data.put("x", (int) motion.getRawX());
			data.put("y", (int) motion.getRawY());
			TelemetryEvent event = new TelemetryEvent(3, data);
			eventQueue.addEvent(event);
		} catch (Exception ex) {
		}
	}

	private void recordKey(KeyEvent key) {
		// Key records use t = 1 and carry the key code as kc in place of coordinates.
		try {
			Map data = new HashMap(4);
			data.put("t", 1);
			data.put("act", key.getAction());
			data.put("kc", key.getKeyCode());
			TelemetryEvent event = new TelemetryEvent(3, data);
			eventQueue.addEvent(event);
		} catch (Exception ex) {
		}
	}

	private void handleViewTouch(View view, MotionEvent motion) {
		// Records only when a view was registered, is still alive and the touched view lies under
		// its root; otherwise the touch is dropped.
		if (touchViewRef != null) {
			View registered = (View) touchViewRef.get();
			if (registered != null) {
				View rootView = com.lanviza.sdk.util.ViewUtil.rootOf(registered);
				if (com.lanviza.sdk.util.ViewUtil.contains(rootView, view)) {
					recordTouch(motion);
				}
			}
		}
	}

	private SurfaceHolder wrapSurfaceHolder(SurfaceHolder holder, int format, int width, int height) {
		// Returns null for null, the original holder when video is off or no session is recording,
		// and otherwise a MirroredSurfaceHolder cached per holder, so repeated changes reuse one
		// wrapper.
		SurfaceHolder local = null;
		if (holder == null) {
			local = null;
		} else if (options.isVideoEnabled() == false || !isRecording()) {
			return holder;
		} else {
			local = (MirroredSurfaceHolder) mirrorHolders.get(holder);
			if (local == null) {
				local = new MirroredSurfaceHolder(holder);
				mirrorHolders.put(holder, local);
			}
		}
		return local;
	}

	private SurfaceHolder wrapSurfaceHolderCreated(SurfaceHolder holder) {
		// Always builds a new wrapper and replaces any cached one for this holder.
		SurfaceHolder local = null;
		if (holder == null) {
			local = null;
		} else if (options.isVideoEnabled() == false || !isRecording()) {
			return holder;
		} else {
			local = new MirroredSurfaceHolder(holder);
			mirrorHolders.put(holder, local);
		}
		return local;
	}

	private SurfaceHolder wrapSurfaceViewCreated(SurfaceView view, SurfaceHolder holder) {
		// Caches the wrapper under view.getHolder(), the key drawSurfaceOverlay() looks up, rather
		// than under the holder argument.
		SurfaceHolder local = null;
		if (holder == null) {
			local = null;
		} else if (options.isVideoEnabled() == false || !isRecording()) {
			return holder;
		} else {
			local = new MirroredSurfaceHolder(holder);
			mirrorHolders.put(view.getHolder(), local);
		}
		return local;
	}

	private SurfaceHolder wrapSurfaceViewChanged(SurfaceView view, SurfaceHolder holder, int format, int width,
			int height) {
		// Looks up the cache by the holder argument but stores a new wrapper under
		// view.getHolder(); the two keys differ when the passed holder is not the view's own.
		SurfaceHolder local = null;
		if (holder == null) {
			return null;
		} else if (options.isVideoEnabled() == false || !isRecording()) {
			return holder;
		} else {
			local = (MirroredSurfaceHolder) mirrorHolders.get(holder);
			if (local == null) {
				local = new MirroredSurfaceHolder(holder);
				mirrorHolders.put(view.getHolder(), local);
			}
		}
		return local;
	}

	private void drawSurfaceOverlay(SurfaceView view, Canvas canvas) {
		// Draws only for views whose holder has a cached mirror; other views are left as they are.
		MirroredSurfaceHolder mirror = (MirroredSurfaceHolder) mirrorHolders.get(view.getHolder());
		if (mirror != null) {
			mirror.drawMirror(canvas);
		}
	}

	private void onGlSurfaceSizeChanged(GL10 gl, int width, int height) {
		// Reallocates only on a size change. If allocation fails, for example with
		// OutOfMemoryError, every size field is reset, which makes drawGlFrame() skip capture
		// until a later size change succeeds.
		try {
			if (viewWidth != width || viewHeight != height) {
				viewWidth = width;
				viewHeight = height;
				pixels = new int[viewWidth * viewHeight];
				pixelBuffer = IntBuffer.wrap(pixels);
			}
		} catch (Throwable t) {
			viewWidth = 0;
			viewHeight = 0;
			pixels = null;
			pixelBuffer = null;
		}
	}

	private int queryEglWidth(EGL10 api, EGLDisplay display, EGLSurface surface) {
		// params starts as 0, so a failed query gives a width of 0.
		int[] params = new int[1];
		api.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, params);
		return params[0];
	}

	private int queryEglHeight(EGL10 api, EGLDisplay display, EGLSurface surface) {
		int[] params = new int[1];
		api.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, params);
		return params[0];
	}

	private void handleEglSwap(EGL10 api, EGLDisplay display, EGLSurface surface) {
		// Gates in order: video on, Wi-Fi connected when Wi-Fi-only is set, recording, capture
		// interval elapsed, and no read in progress. It then reads the surface into pixels, adds
		// the read time to drawTime and posts screenshotTask to the screenshot thread; capturing
		// is left set here, unlike the other two read paths.
		try {
			if (!options.isVideoEnabled()) {
				return;
			}

			if (options.isWifiOnly()) {
				if (com.lanviza.sdk.net.ConnectivityUtil.isWifiConnected() == false) {
					onDataNetworkUnavailable();
					return;
				}
			}

			if (!isRecording()) {
				return;
			}

			long now = System.currentTimeMillis();
			if (now - lastCaptureTime < options.getCaptureIntervalMs()) {
				return;
			}

			if (captureSkipped == false && capturing != true) {
				capturing = true;
				EGLContext context = api.eglGetCurrentContext();
				GL10 gl = (GL10) context.getGL();

				int newWidth = queryEglWidth(api, display, surface);
				int newHeight = queryEglHeight(api, display, surface);
				if (viewWidth != newWidth || viewHeight != newHeight) {
					viewWidth = newWidth;
					viewHeight = newHeight;
					pixels = new int[viewWidth * viewHeight];
					pixelBuffer = IntBuffer.wrap(pixels);
				}

				long drawTimestamp = System.currentTimeMillis();
				gl.glReadPixels(0, 0, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
				captureTimings.drawTime += System.currentTimeMillis() - drawTimestamp;
				screenshotHandler.post(screenshotTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onEglSwapBuffers(EGL10 api, EGLDisplay display, EGLSurface surface) {
		getInstance().handleEglSwap(api, display, surface);
	}

	private void registerGlRenderer(GLSurfaceView surface, GLSurfaceView.Renderer renderer) {
		glRenderers.put(surface, renderer);
	}

	public static GL10 onCoronaSurfaceDraw(Object corona, GL10 gl) {
		return getInstance().drawCoronaSurface(corona, gl);
	}

    private GL10 drawCoronaSurface(Object corona, GL10 gl) {
        // corona is not used; the frame is handled as a GL frame with no renderer.
        drawGlFrame(null, gl);
        return gl;
    }

	private GL10 drawGlFrame(GLSurfaceView.Renderer renderer, GL10 gl) {
		// Unlike captureEglFrame(), this path relies on the size set by onGlSurfaceSizeChanged():
		// a width or height of 0 skips the frame before frameCount is incremented.
		if (viewWidth <= 0 || viewHeight <= 0) {
			return gl;
		}

		frameCount++;

		if (options == null) {
			return gl;
		}
		if (!options.isVideoEnabled()) {
			return gl;
		}
		if (options.isWifiOnly()) {
			if (com.lanviza.sdk.net.ConnectivityUtil.isWifiConnected() == false) {
				onDataNetworkUnavailable();
				return gl;
			}
		}

		if (!isRecording()) {
			return gl;
		}

		long now = System.currentTimeMillis();
		if (now - lastCaptureTime < options.getCaptureIntervalMs()) {
			return gl;
		}

		// returning here leaves the capturing flag as another path set it
		if (captureSkipped || capturing == true) {
			return gl;
		}

		try {
			capturing = true;

			// glFinish waits for queued GL commands so the read sees the finished frame.
			gl.glFinish();
			long readTimestamp = System.currentTimeMillis();
			gl.glReadPixels(0, 0, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
			// Read time goes to drawTime and pixel encoding time to screenshotTime; both
			// accumulate until resetTimings().
			captureTimings.drawTime += System.currentTimeMillis() - readTimestamp;

			long fixTimestamp = System.currentTimeMillis();
			com.lanviza.sdk.util.BitmapUtil.encodePixels(pixels);
			captureTimings.screenshotTime += System.currentTimeMillis() - fixTimestamp;
			// Only a successful read moves lastCaptureTime, so a failure lets the next frame retry
			// at once.
			lastCaptureTime = System.currentTimeMillis();
		} catch (Exception e) {
			logError("Exception", e);
		} finally {
			capturing = false;
		}

		return gl;
	}

	static TelemetryEvent createMetaEvent(int featureCode) {
		// Builds the same event that sendMetaEvent() queues, returning it to the caller instead.
		HashMap args = new HashMap(1);
		args.put("type", featureCode);
		return new TelemetryEvent(16, args);
	}

	final void openFeedback() {
		// Passes the session token and the seconds since session start, e.g. 90,500 ms gives 90.5;
		// a session must exist whenever an activity is current.
		Activity current = getCurrentActivity();
		if (current != null) {
			float timestamp = (System.currentTimeMillis() - sessionStartTime) / 1000f;
			Intent intent = new Intent(current, ProvideFeedbackActivity.class);
			intent.putExtra(Strings.sessionTokenKey, session.getToken());
			intent.putExtra(Strings.elapsedSecondsKey, timestamp);
			current.startActivity(intent);
		}
	}

	final void onFeedbackClosed() {
	}

	final void resetTimings() {
		// Zeroes all five timing counters that the capture paths add to.
		captureTimings.compressTime = 0;
		captureTimings.sendTime = 0;
		captureTimings.drawTime = 0;
		captureTimings.screenshotTime = 0;
		captureTimings.uiCaptureTime = 0;
	}

	private void reportCrashSync(Thread t, Throwable error) {
		// Joins the upload thread so the report is sent before control passes to the previous
		// handler; any failure still forwards the crash.
		try {
			CrashUploadThread thread = new CrashUploadThread(t, error, sessionAsset, deviceData);
			thread.start();
			thread.join();
			defaultExceptionHandler.uncaughtException(t, error);
		} catch (Throwable e) {
			Log.v(LOGTAG, "Exception within a crash, how unfortunate", e);
			defaultExceptionHandler.uncaughtException(t, error);
		}
	}

	final void handleUncaughtException(Thread t, Throwable error) {
		// Without a session the crash is uploaded directly with the config and device data; with
		// one, NativeCrashThread is joined and the event queue flushed first. Both paths end by
		// calling the previous handler.
		appCrashed = true;

        if (session == null) {
            Log.v(LOGTAG, "Uncaught exception before session started");
            reportCrashSync(t, error);
        } else {
            try {
                NativeCrashThread thread = new NativeCrashThread(t, error, storagePath);
                thread.start();
                thread.join();
                eventQueue.flush();
            } catch (InterruptedException e) {
                logError("InterruptException during a crash", e);
            }
            defaultExceptionHandler.uncaughtException(t, error);
        }
    }

	final void sendCorrelationId() {
		// Sends once: both correlationId and a session must exist, and correlationSent is set
		// before the request, so a failed send is not repeated.
		if (correlationId != null && !correlationSent) {
			if (session != null) {
				correlationSent = true;
				try {
					JSONObject blob = new JSONObject();
					blob.put("correlationId", correlationId);
					ApiClient restClient = new ApiClient(serverEndpoint);
					com.lanviza.sdk.http.RequestParams params = new com.lanviza.sdk.http.RequestParams();
					params.put("data", blob.toString());
					params.put("sessionToken", session.getToken());
					restClient.sendCorrelation(params, new com.lanviza.sdk.http.ResponseCallback());
				} catch (JSONException e) {
					// ignore
				}
			}
		}
	}

	private void handleLocationChanged(Location location) {
		if (options != null) {
			if (options.isLocationEnabled()) {
				if (locationHook != null) {
					locationHook.update(location);
				}
			}
		}
	}

	public static void nop() {
	}

	protected long getSessionStartTime() {
		return sessionStartTime;
	}

	public void setMainActivity(String aMainActivityName) {
		// Must be called before isTaskRoot() can return true for any activity.
		mainActivityName = aMainActivityName;
	}

}
