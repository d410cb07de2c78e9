/*
 * Shows the splash layout, then sends the user on to the library or login screen after a
 * one-second pause. Before that, it may check the client version with the server, which can offer
 * or require an app update. onResume starts the check through requestValidateVersion, and the
 * answer comes back in onValidateDone. That method either calls startOther or shows a two-button
 * dialog; button clicks are recorded in mNegativeClicked and acted on in onPositiveBtnClick and
 * onDialogDismiss. Choosing update checks the unknown-sources setting, enqueues the APK with
 * DownloadManager and registers DownloadBroadcastReceiver, which opens the file for install and
 * finishes the activity.
 */
package com.velronor.activetextbook.reader.view;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.interfaces.listeners.ValidateClientVersionListener;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.network.client.response.ValidateVersionResponse;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.velronor.activetextbook.reader.view.login.SimpleTwoButtonDialog;
import com.lanviza.sdk.LanviZa;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The first page show to the user.
 */
public class SplashActivity extends BaseActivity
        implements ValidateClientVersionListener, TwoButtonDialogListener {

    /**
     * Name given to the worker thread that startOther creates.
     */
    private static final String START_OTHER_ACTIVITY_THREAD = "SplashStartOther";

    private static final String LOG_TAG = SplashActivity.class.getSimpleName();

    long mClickReference;
    /**
     * DownloadManager id of the enqueued APK; the receiver compares each broadcast id against it,
     * so completions of other downloads are ignored.
     */
    long mDownloadReference;

    /**
     * Written and then read on the startOther worker thread.
     */
    boolean isLoggedBefore = false;

    /**
     * Static, so every instance shares it. requestValidateVersion sets it true when a check is
     * sent, onValidateDone sets it back to false when it takes the response, and update sets it
     * true again when a download starts. While it is true, requestValidateVersion goes straight to
     * startOther and any further response is ignored.
     */
    protected static AtomicBoolean mIsValidateVersion = new AtomicBoolean(false);
    /**
     * Kept from onValidateDone so that update can read latest_version_url later.
     */
    private ValidateVersionResponse mValidateResp = null;
    /**
     * Starts true, so a dialog closed without any button click is treated as a negative choice in
     * onDialogDismiss.
     */
    private boolean mNegativeClicked = true;

    transient DownloadBroadcastReceiver mDownloadReceiver = new DownloadBroadcastReceiver();

    /**
     * True from registering the download receiver until unregistering it. It stops onDestroy from
     * unregistering a receiver that is not registered, and makes requestValidateVersion return
     * early while a download runs.
     */
    private AtomicBoolean mRegistered = new AtomicBoolean(false);

    /**
     * Registered only for ACTION_DOWNLOAD_COMPLETE, and only while an update download is running.
     */
    class DownloadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onReceive");

            // The value -1 is returned when the broadcast carries no id, and it never matches a
            // real download id.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (referenceId == mDownloadReference) {

                // hide progress bar
                mProgressDialog.dismiss();

                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                myDownloadQuery.setFilterById(mDownloadReference);

                // Reads the finished download's row. The install intent is sent only when the
                // status is successful and a local file path exists; otherwise the activity
                // finishes without installing.
                Cursor cursor = manager.query(myDownloadQuery);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        String filePath = cursor.getString(columnIndex);
                        Log.d(LOG_TAG, "getFilePath() filePath = " + filePath);
                        if (filePath != null) {
                            String fileName = getFileName(filePath);
                            // Records the file as a completed download, using getTotalSize for its
                            // length in bytes.
                            mClickReference = manager.addCompletedDownload(fileName, "some", false, "app/apk", filePath,
                                    getTotalSize(referenceId), true);
                            Intent openIntent = new Intent(Intent.ACTION_VIEW);
                            openIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                            // NEW_TASK is set because the intent is started through ReaderManager
                            // rather than from this activity, which finishes right after.
                            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ReaderManager.startActivityFromIntent(openIntent);
                        }
                    }
                }

                // Unregistering before finish leaves mRegistered false, so onDestroy does not
                // unregister a second time.
                unregisterReceiver(mDownloadReceiver);
                mRegistered.set(false);

                finish();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate()");

        // Chooses between the normal and EGE splash layouts according to configuration.
        switch (AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE) {
            case NORMAL:
                setContentView(R.layout.splash_activity);
                break;
            case EGE:
                setContentView(R.layout.splash_activity_ege);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "onResume()");

        // Runs on every resume, so coming back to this screen repeats the check unless a download
        // is in progress.
        if (AtbConfiguration.IS_SERVER_SUPPORT_UPDATE) {

            Log.d(LOG_TAG, "onResume() - support update");

            // request validate
            requestValidateVersion();

        } else {

            Log.d(LOG_TAG, "onResume() - not support update");

            startOther();
        }
    }

    /**
     * Does the login check and navigation on a background thread, so the blocking isLogInBefore
     * call and the pause stay off the UI thread. An exception from isLogInBefore leaves
     * isLoggedBefore unchanged, which is false on a first run and so leads to the login screen.
     * The activity finishes after starting the next screen.
     */
    private Thread startOther() {

        Log.d(LOG_TAG, "startOther()");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // check if user is logged-in with this device
                try {
                    isLoggedBefore = AtbUserManager.getInstance().isLogInBefore();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Keeps the splash visible for at least one second even when the login check
                // returns at once.
                try {
                    // pause so splash screen will show for 1 second
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isLoggedBefore) {
                    // response is true
                    // go directly to the library activity
                    startActivity(AtbIntents.createLibraryIntent(SplashActivity.this));
                } else {
                    // response is false
                    // redirect user to login activity
                    startActivity(AtbIntents.createLoginIntent(SplashActivity.this));
                }

                finish();
            }
        });

        thread.setName(START_OTHER_ACTIVITY_THREAD);
        thread.start();

        return thread;
    }

    /**
     * Outcome of the latest validation. update reads it, and onDialogDismiss reads it for dialog
     * 323, to decide whether to continue or close.
     */
    private ValidateVersionResponse.ValidateResult mValResult;

    @Override
    public void onValidateDone(ValidateVersionResponse response) {

        Log.d(LOG_TAG, "onValidateDone()");

        // Only the response to a pending request is handled: compareAndSet resets the flag and
        // lets exactly one response through, so a repeated or late callback is ignored.
        if(mIsValidateVersion.compareAndSet(true, false)) {

            Log.d(LOG_TAG, "onValidateDone() - run");

            mValidateResp = response;

            // Zero means the dialog's default button label is kept; only non-zero resource ids are
            // applied below.
            int updateBtnId = 0;
            int closeBtnId = 0;
            boolean hasCloseBtn = true;
            boolean hasUpdateBtn = true;
            String title = ReaderManager.getResString(R.string.validate_title);
            String message;
            int dialogId = 0;
            BaseDialog.DialogIconType dialType = BaseDialog.DialogIconType.WARNING;

            String TAG = "SplashActivity";
            Log.d(TAG, "onValidateDone() - response = " + response.message);

            // On a server error, an error code that ValidateResult.parse cannot map (null) lets
            // the user continue. INVALID_VERSION shows an update-or-close dialog with id 321, and
            // any other known result shows a close-only dialog with id 322.
            if (!response.mIsSuccess) {
                // server returned an error
                mValResult = ValidateVersionResponse.ValidateResult.parse(response.error_code);

                if (mValResult == null) {
                    // start other activity
                    startOther();
                    return;
                }

                switch (mValResult) {
                    // Validate version is too low
                    case INVALID_VERSION: {
                        message = String.format(
                                ReaderManager.getResString(R.string.validate_msg_version_too_low),
                                ReaderManager.getAppVersionName(), response.latest_version);
                        dialogId = 321;
                        updateBtnId = R.string.validate_update_btn_lbl;
                        break;
                    }
                    // Unrecognized client.
                    default: {
                        message = ReaderManager.getResString(R.string.validate_msg_client_wrong);
                        hasUpdateBtn = false;
                        dialogId = 322;
                        closeBtnId = R.string.close;
                        break;
                    }
                }
            } else {
                // server response ok
                if (response.update_available) {
                    mValResult = ValidateVersionResponse.ValidateResult.VALIDATED_NEW_AVAILABLE;
                    // client can update to the latest version
                    message = String.format(
                            ReaderManager.getResString(R.string.validate_msg_new_version_available),
                            response.latest_version);
                    dialogId = 320;
                    updateBtnId = R.string.validate_update_btn_lbl;
                    dialType = BaseDialog.DialogIconType.NONE;
                } else {
                    mValResult = ValidateVersionResponse.ValidateResult.OK;
                    startOther();
                    return;
                }
            }

            // create alert dialog, and display
            SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(null, dialogId, hasUpdateBtn, hasCloseBtn,
                    title, message, dialType);

            if (updateBtnId != 0) {
                dialog.setPositiveBtnText(updateBtnId);
            }
            if (closeBtnId != 0) {
                dialog.setNegativeBtnText(closeBtnId);
            }
            // The tag follows the dialog id: 320 is the optional update, 321 the required update,
            // and anything else the close-only dialog.
            String dialogTag = null;
            if (dialogId == 320) {
                dialogTag = "new version available";
            } else if (dialogId == 321) {
                dialogTag = "not met the version.";
            } else {
                dialogTag = "app wrong close";
            }
            addToStackAndShowDialog(dialog, dialogTag);
        }
    }

    /**
     * Called from onResume. It falls back to startOther when offline, or when a check or download
     * already holds mIsValidateVersion, so the splash always moves on.
     */
    public void requestValidateVersion() {

        boolean hasConnection = mHasConnection.get();

        Log.d("test", "requestValidateVersion() - hasConnection = " + hasConnection);

        if (mRegistered.get()) {
            // an update download is in progress; its receiver will finish this activity
            return;
        }

        if (!hasConnection || !mIsValidateVersion.compareAndSet(false, true)) {
            startOther();
        } else {
            // do validate, will output to onValidateDone()
            AtbUserManager.getInstance().requestValidteClientVersionAsync(
                    NetworkConstants.SERVER_ADDRESS, this);
        }
    }

    /**
     * Only records the choice; the action happens in onDialogDismiss when the dialog closes.
     */
    @Override
    public void onNegativeBtnClick(BaseDialog dialog) {
        mNegativeClicked = true;
    }

    /**
     * Clears the negative flag so that onDialogDismiss skips its negative handling for this
     * dismissal. Ids 320 and 321 start the update, while 323 opens security settings, and
     * onActivityResult retries the update on return.
     */
    @Override
    public void onPositiveBtnClick(BaseDialog dialog) {

        mNegativeClicked = false;

        switch (dialog.getDialogId()) {
            case 320:
            case 321: {
                update();
                break;
            }
            case 323: {
                // Uses request code 0, which onActivityResult checks for.
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivityForResult(intent, 0);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Runs after every dialog closes. On the negative path, the optional update dialog continues
     * to the next screen, and the required-update and close-only dialogs finish. The settings
     * prompt (323) continues or finishes depending on mValResult. After a positive click, the flag
     * is only reset to true for the next dialog.
     */
    @Override
    public void onDialogDismiss(BaseDialog dialog) {
        super.onDialogDismiss(dialog);

        if (mNegativeClicked) {

            switch (dialog.getDialogId()) {
                case 320: {
                    startOther();
                    break;
                }
                case 322:
                case 321: {
                    finish();
                    break;
                }
                case 323: {
                    switch (mValResult) {
                        case VALIDATED_NEW_AVAILABLE: {
                            startOther();
                        }
                        break;
                        case UNRECOGNIZED_CLIENT:
                        case INVALID_VERSION:
                            finish();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            mNegativeClicked = true;
        }
    }

    /**
     * Reached from the update button or on return from settings. If unknown sources are not
     * allowed, it shows dialog 323 asking the user to enable them and stops. Otherwise it
     * downloads only when online and when it can claim mIsValidateVersion. If it cannot, an
     * optional update moves on to the next screen, and a required update does nothing further
     * here.
     */
    private void update() {

        // check not_allow_install_non_market_app
        if (!isAllowInstallNonMarketApp()) {
            SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(BaseDialog.DialogType.POPUP,
                    323, true, true,
                    R.string.not_allow_install_non_market_app_title,
                    R.string.not_allow_install_non_market_app_message,
                    BaseDialog.DialogIconType.WARNING);
            addToStackAndShowDialog(dialog, "open allow non market");
            return;
        }

        boolean canToDownload = mHasConnection.get()
                && mIsValidateVersion.compareAndSet(false, true);

        if (canToDownload) {

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            Uri DownloadUri = Uri.parse(mValidateResp.latest_version_url);
            // The file name is the URL text after its last '/'; for example ".../files/reader.apk"
            // gives "reader.apk". It serves as the download title and as the file name in the
            // public Downloads directory.
            String downloadFileName =
                    mValidateResp.latest_version_url
                            .substring(mValidateResp.latest_version_url.lastIndexOf('/') + 1);
            DownloadManager.Request request = new DownloadManager.Request(DownloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            // Roaming is excluded, so the download waits rather than running over a roaming
            // connection.
            request.setAllowedOverRoaming(false);
            request.setTitle(downloadFileName);
            request.setDescription(DownloadUri.getHost());
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    downloadFileName);

            mDownloadReference = downloadManager.enqueue(request);
            // listen for the download to complete
            registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            mRegistered.set(true);

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(R.string.update_app_title);
            mProgressDialog.setMessage(getString(R.string.update_app_download_message));
            mProgressDialog.setIndeterminate(true);
            // Cannot be cancelled, so the user stays on this screen until the receiver finishes
            // it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            LanviZa.onShow(mProgressDialog);

        } else if (ValidateVersionResponse.ValidateResult.VALIDATED_NEW_AVAILABLE == mValResult) {

            startOther();
        }
    }

    /**
     * Reads the secure setting INSTALL_NON_MARKET_APPS. If the setting is missing, the value stays
     * 0 and installation counts as not allowed; only the exact value 1 counts as allowed.
     */
    private boolean isAllowInstallNonMarketApp() {

        int allow = 0;

        try {
            allow = Settings.Secure.getInt(getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return (allow == 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes only from the security-settings launch, so returning from there
        // retries update, which checks the setting again.
        if (requestCode == 0) {
            update();
        }
    }

    /**
     * Looks up the row for mDownloadReference and returns its total size in bytes, read as an int,
     * or 0 when the query finds no row.
     */
    protected int getTotalSize(long reference) {

        int result = 0;

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        myDownloadQuery.setFilterById(mDownloadReference);

        Cursor cursor = manager.query(myDownloadQuery);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int filesize = cursor.getInt(columnIndex);
            result = filesize;
            Log.d(LOG_TAG, "getTotalSize() size = " + result);
        }
        return result;
    }

    // Returns the part of the path after the last '/', or null for a null path
    protected String getFileName(String str) {
        String result = null;
        if (str != null) {
            final int s = str.lastIndexOf('/');
            result = str.substring(s + 1);
        }
        return result;
    }

    /**
     * Unregisters the receiver only while a download is still pending, since unregistering a
     * receiver that is not registered throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mRegistered.get()) {
            unregisterReceiver(mDownloadReceiver);
        }
    }
}
