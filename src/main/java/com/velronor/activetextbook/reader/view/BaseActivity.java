/*
 * Shared base for the reader's activities. It keeps the login, connection and library-loading
 * state in atomic flags, drives one shared progress spinner, and keeps a stack of BaseDialog
 * instances shown either as dialogs or as fragments laid over the content. The lifecycle methods
 * pair up: onCreate and onResume register the login listener and the media receiver, and onPause
 * and onStop remove them. A library load goes through loadingData, which starts a background
 * thread, and the result comes back through mLibraryLoadingListener to onLoadingLibraryDone.
 * Dialogs are pushed and popped on the UI thread while holding the stack's monitor.
 */
package com.velronor.activetextbook.reader.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderApplication;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.interfaces.listeners.ConnectionChangedListener;
import com.velronor.activetextbook.reader.interfaces.listeners.DialogDismissListener;
import com.velronor.activetextbook.reader.interfaces.listeners.LibraryLoadingListener;
import com.velronor.activetextbook.reader.interfaces.listeners.LoginListener;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.resource.util.StorageUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.velronor.activetextbook.reader.view.library.dialogs.WarningDialog;
import com.lanviza.sdk.LanviZa;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseActivity extends FragmentActivity implements LoginListener, ConnectionChangedListener,
        DialogDismissListener {

    private final static String LOG_TAG = BaseActivity.class.getSimpleName();

    private static final String LOAD_LIBARY_DATA_THREAD = "LoadLibraryData";

    /**
     * Stays null until onResume looks it up, so show and hide do nothing before then or when a
     * layout lacks that view.
     */
    protected transient View mProgressSpinner = null;
    protected boolean mIsRecreated = false;

    /**
     * Records the spinner's state so that show and hide each post a visibility change only when
     * the state actually changes.
     */
    protected AtomicBoolean mIsProgressShown = new AtomicBoolean(false);

    /**
     * Set when a load thread starts and cleared in onLoadingLibraryDone or onPause, so repeated
     * loadingData calls start at most one thread while it is set.
     */
    protected AtomicBoolean mIsLoadingData = new AtomicBoolean(false);
    /**
     * Only a snapshot taken in onCreate of whether the user library was already loaded.
     */
    protected AtomicBoolean mHasLibrary = new AtomicBoolean(false);
    protected AtomicBoolean mHasConnection = new AtomicBoolean(false);

    protected transient ProgressDialog mProgressDialog = null;
    /**
     * The most recently shown dialog is on top. Every push and pop synchronizes on this stack.
     */
    protected Stack<BaseDialog> mDialogFragmentStack = new Stack<BaseDialog>();
    protected AtomicBoolean mIsDestroying = new AtomicBoolean(false);

    /**
     * The same instance is added and removed, so removal matches registration. It forwards to
     * onLoadingLibraryDone, which subclasses may override.
     */
    protected LibraryLoadingListener mLibraryLoadingListener = new LibraryLoadingListener(){
        @Override
        public void onLibraryLoaded(boolean isSuccess) {
            onLoadingLibraryDone(isSuccess);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the library screen checks for low storage and switches the storage path to the
        // user's chosen location, and only when that location is ready.
        if (this instanceof LibraryActivity) {
            checkIfLowStorage();

            String userStorageLocation = StorageUtil
                    .getUserStorageLocation(this);
            if (userStorageLocation != null && StorageUtil.isStorageLocationReady(userStorageLocation)) {
                StorageUtil.setStorageLocationPath(userStorageLocation);
            }
        }

        if (AtbUserManager.getInstance().getUserLibrary() == null) {
            mHasLibrary.set(false);
        } else {
            mHasLibrary.set(true);
        }

        mHasConnection.set(NetWorkMonitor.getInstance().hasConnetion());

        // A non-null bundle means Android is re-creating this activity from saved state.
        if (savedInstanceState != null){
            mIsRecreated = true;
        } else {
            mIsRecreated = false;
        }

        // Removed in onStop and added again in onResume, so login callbacks follow the visible
        // lifetime.
        AtbUserManager userManager = AtbUserManager.getInstance();
        userManager.addLoginListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connectivity is read again on each resume rather than relying only on onConnected and
        // onLostConnection.
        mHasConnection.set(NetWorkMonitor.getInstance().hasConnetion());

        // The spinner is looked up here, after the subclass has set its content view in onCreate.
        mProgressSpinner = findViewById(R.id.progress_spinner_frame);

        ReaderManager atbManager = ReaderManager.getInstance();
        atbManager.startServices();
        AtbUserManager.getInstance().addLoginListener(this);

        // Uses the same condition as onPause, so every registration has a matching unregistration.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        if (!(this instanceof SplashActivity) && !(this instanceof LoginActivity)) {
            registerReceiver(mActionMediaReceiver, getActionMediaFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        ReaderManager.getInstance().pauseServices();
        // Removing the listener and clearing the flag lets the next loadingData call after a
        // resume start a new load.
        AtbUserManager.getInstance().removeLibraryLoadingListener(mLibraryLoadingListener);
        mIsLoadingData.set(false);
        if (!(this instanceof SplashActivity) && !(this instanceof LoginActivity)) {
            unregisterReceiver(mActionMediaReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AtbUserManager.getInstance().removeLoginListener(this);
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the dialogs are closed and before the framework tears down the
        // activity.
        mIsDestroying.set(true);
        closeAllDialog();

        super.onDestroy();
    }

    /**
     * compareAndSet lets only the first caller post. runOnUiThread makes this callable from
     * background threads.
     */
    protected void showProgressSpinner() {
        if (null != mProgressSpinner) {
            if (mIsProgressShown.compareAndSet(false, true)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressSpinner.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Mirrors showProgressSpinner: only the true-to-false transition posts the hide.
     */
    protected void hideProgressSpinner() {
        if (null != mProgressSpinner) {
            if (mIsProgressShown.compareAndSet(true, false)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressSpinner.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // When press logout, stop and unset all download

            case R.id.action_log_out: {

                // All downloads are cancelled even when nobody is logged in. The spinner and the
                // async logout only happen for a logged-in user, whose result comes back through
                // onLoggedOut.
                ReaderApplication.getDownloadSevice().cancelDownloadAll();

                AtbUserManager userManager = AtbUserManager.getInstance();
                if (userManager.isLoggedIn()) {
                    showProgressSpinner();
                    userManager.requestLogoutAsync();
                }

                result = true;
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onLoginSuccess(User user, String loginMessage) {
    }

    @Override
    public void onLoggedOut(User user, ReaderManager.ServiceErrorCode errorCode, String errorMsg) {
        loggedOut();
    }

    @Override
    public void onConnected() {
        mHasConnection.set(true);
    }

    @Override
    public void onLostConnection() {
        mHasConnection.set(false);
    }

    /**
     * Shows the spinner, opens the login screen and finishes this activity, so the user cannot
     * navigate back to it.
     */
    public void loggedOut() {
        showProgressSpinner();

        Intent loginIntent = AtbIntents.createLoginIntent(this);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Runs on the calling thread and empties the stack. commitAllowingStateLoss is needed because
     * this runs from onDestroy, possibly after state was saved, where a plain commit throws
     * IllegalStateException.
     */
    public void closeAllDialog() {
        hideProgressSpinner();
        if (mDialogFragmentStack != null) {
            synchronized (mDialogFragmentStack) {
                while (null != mDialogFragmentStack && !mDialogFragmentStack.empty()) {
                    BaseDialog one = mDialogFragmentStack.pop();
                    if (one != null) {
                        getSupportFragmentManager().beginTransaction().remove(one).commitAllowingStateLoss();
                    }
                }
            }
        }
    }

    /**
     * Posted to the UI thread. It acts only when the given dialog is the same instance as the top
     * of the stack. For example, with stack [A, B], dismissing A does nothing because B is on top.
     * The outer lock only covers posting the runnable.
     */
    public void closeTopDialogFragment(final BaseDialog dialog) {
        Log.d(LOG_TAG, "closeTopDialogFragment() - tag = " + dialog.getTag());
        synchronized (mDialogFragmentStack) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "closeTopDialogFragment() - tag = " + dialog.getTag()
                            + ", run()");
                    synchronized (mDialogFragmentStack) {
                        if (mDialogFragmentStack.size() > 0) {
                            BaseDialog one = mDialogFragmentStack.peek();
                            if (one != null && one == dialog) {
                                one = mDialogFragmentStack.pop();

                                FragmentManager fm = BaseActivity.this.getSupportFragmentManager();
                                if (fm != null) {
                                    FragmentTransaction transaction = fm.beginTransaction();
                                    if (transaction != null) {
                                        transaction.setTransition(
                                                FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                                .remove(one).commit();
                                        // A FRAGMENT dialog was added with addToBackStack in
                                        // addToStackAndShowDialog, so its back-stack entry is
                                        // popped as well.
                                        if (one.getDialogType() == BaseDialog.DialogType.FRAGMENT) {
                                            fm.popBackStack();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted to the UI thread, so the stack order follows the order in which the runnables run.
     * Null dialogs and finishing activities are ignored.
     */
    public void addToStackAndShowDialog(final BaseDialog dialog, final String tag) {
        Log.d(LOG_TAG, "addToStackAndShowDialog() - tag = " + tag);
        if (!isFinishing()) {
            synchronized (mDialogFragmentStack) {
                if (dialog != null) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LOG_TAG, "addToStackAndShowDialog() - tag = " + tag
                                    + ", run()");
                            // Checked again inside the runnable because the activity may finish
                            // before it runs. isDestroyed exists only from API 17
                            // (JELLY_BEAN_MR1), so older versions check isFinishing alone.
                            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed())
                                    && !isFinishing()) {
                                synchronized (mDialogFragmentStack) {
                                    mDialogFragmentStack.push(dialog);

                                    FragmentManager fm = getSupportFragmentManager();
                                    // FRAGMENT dialogs cover the whole content view and get a
                                    // back-stack entry, so Back removes them, and Up is enabled in
                                    // the action bar. Other types are shown as regular dialog
                                    // fragments under the tag.
                                    if (dialog.getDialogType() == BaseDialog.DialogType.FRAGMENT) {
                                        FragmentTransaction transaction = fm.beginTransaction();
                                        transaction.setTransition(
                                                FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                        transaction.add(android.R.id.content, dialog)
                                                .addToBackStack(null).commit();
                                        getActionBar().setDisplayHomeAsUpEnabled(true);
                                    } else {
                                        dialog.show(fm, tag);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public void startSettingActivity() {
        Intent settingIntent = AtbIntents.createSettingIntent(this);
        startActivity(settingIntent);
    }

    /**
     * Asks NetWorkMonitor directly instead of using mHasConnection. When offline it pushes a
     * warning tagged "no-connection" and returns false.
     */
    public boolean hasConnectionOrWarning() {
        boolean isOnline = NetWorkMonitor.getInstance().hasConnetion();
        if (!isOnline) {
            WarningDialog warnDialog = WarningDialog.newInstance(
                    R.string.err_generic_no_connection_title,
                    R.string.err_generic_no_connection);
            addToStackAndShowDialog(warnDialog, "no-connection");
        }
        return isOnline;
    }

    /**
     * The listener is added on every call, so a caller that joins a load already in progress still
     * gets the callback. Only the false-to-true transition starts a thread.
     */
    protected void loadingData() {
        AtbUserManager.getInstance().addLibraryLoadingListener(mLibraryLoadingListener);
        if (mIsLoadingData.compareAndSet(false, true)) {
            loadData();
        }
    }

    /**
     * Leaves mIsLoadingData untouched, so calling this directly bypasses the one-load guard. The
     * started thread is returned to the caller.
     */
    protected Thread loadData() {
        Thread loadLibaryDataThread = new Thread(new Runnable() {

            @Override
            public void run() {
                AtbUserManager.getInstance().loadUserLibrary();
            }

        });
        loadLibaryDataThread.setName(LOAD_LIBARY_DATA_THREAD);
        loadLibaryDataThread.start();
        return loadLibaryDataThread;
    }

    /**
     * Subclasses that override this must call super. Otherwise the flag stays set and loadingData
     * starts no new load until onPause clears it.
     */
    protected void onLoadingLibraryDone(boolean isSuccess) {
        AtbUserManager.getInstance().removeLibraryLoadingListener(mLibraryLoadingListener);
        mIsLoadingData.set(false);
    }

    @Override
    public void onDialogDismiss(BaseDialog dialog) {
        closeTopDialogFragment(dialog);
    }

    /**
     * On MEDIA_MOUNTED it checks storage again and moves to the user's location if that is ready.
     * For any other filtered action it falls back to primary storage once the current location is
     * no longer ready.
     */
    private final BroadcastReceiver mActionMediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                checkIfLowStorage();

                String userStorageLocation = StorageUtil
                        .getUserStorageLocation(BaseActivity.this);
                if (StorageUtil.isStorageLocationReady(userStorageLocation)) {
                    StorageUtil.setStorageLocationPath(userStorageLocation);
                }
            } else if (!StorageUtil.isStorageLocationReady()) {
                StorageUtil.setStorageLocationPathToPrimary();
            }

        }
    };

    private static IntentFilter getActionMediaFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: URI. An IntentFilter without a matching data scheme does
        // not match intents that carry data.
        intentFilter.addDataScheme("file");
        return intentFilter;
    }

    /**
     * getPreferences is private to this activity's class, so the opt-out flag is stored separately
     * for each subclass. The warning appears only when primary storage is low and the SD card has
     * room.
     */
    private void checkIfLowStorage() {
        boolean dontShowLowStorageDialog = getPreferences(MODE_PRIVATE)
                .getBoolean("pref_dont_show_low_storage_warning", false);
        if (!dontShowLowStorageDialog
                && StorageUtil.lowPrimaryStorageAndSdCardHasEnough()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dontShowAgainLayout = inflater.inflate(
                    R.layout.alert_dialog_dont_show_again, null);
            final CheckBox dontShowAgain = (CheckBox) dontShowAgainLayout
                    .findViewById(R.id.skip);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setView(dontShowAgainLayout)
                    .setTitle(R.string.storage_low_memory_warning_title)
                    .setMessage(R.string.storage_low_memory_warning)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Pressing yes stores the opt-out whether or not the box is
                                    // ticked, then shows a follow-up notice and switches storage
                                    // to the SD card.
                                    dontShowLowStorageDialog();
                                    AlertDialog alertDialog = new AlertDialog.Builder(
                                            BaseActivity.this)
                                            .setTitle(
                                                    R.string.storage_low_memory_warning_title)
                                            .setMessage(
                                                    R.string.storage_sd_card_uninstall_warning)
                                            .setPositiveButton(
                                                    android.R.string.ok, null)
                                            .create();
                                    alertDialog.show();
                                    LanviZa.onShow(alertDialog);
                                    StorageUtil.setStorageLocationPathToSdCard();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Pressing no stores the opt-out only when the "don't show
                                    // again" box is ticked.
                                    if (dontShowAgain.isChecked()) {
                                        dontShowLowStorageDialog();
                                    }
                                }
                            }).create();
            alertDialog.show();
            LanviZa.onShow(alertDialog);
        }
    }

    /**
     * A plain alert with fixed English text; its button only dismisses it.
     */
    protected void showBookNotAvailableDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this)
                .setTitle("Book not available")
                .setMessage(
                        "Please insert the SD card that contains this book in order to read it.")
                .setPositiveButton(android.R.string.yes, null).create();
        alertDialog.show();
        LanviZa.onShow(alertDialog);
    }

    /**
     * apply writes the preference asynchronously.
     */
    private void dontShowLowStorageDialog() {
        getPreferences(MODE_PRIVATE).edit()
                .putBoolean("pref_dont_show_low_storage_warning", true).apply();
    }
}
