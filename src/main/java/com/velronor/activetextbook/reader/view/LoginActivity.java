/*
 * Runs the sign-in screen as a small state machine whose current step is held in mCurrentStage.
 * The login button validates input and sends an async login request. The manager's callbacks then
 * chain login, status check, an optional EULA web dialog, EULA acceptance and finally the library
 * screen. showLoginProgress reads the stage to decide what the shared progress dialog shows, or
 * whether it is hidden. A separate path unzips the intro book on a worker thread, opens it in the
 * reader and then requests a logout. Dialog buttons route back here through LogingDialogId, using
 * the ordinal passed when each dialog was created.
 */
package com.velronor.activetextbook.reader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;

import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.ReaderManager.ServiceErrorCode;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.LoginProgressListener;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.resource.util.IntrobookUnzipper;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog.DialogIconType;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog.DialogType;
import com.velronor.activetextbook.reader.view.library.dialogs.WarningDialog;
import com.velronor.activetextbook.reader.view.login.SimpleTwoButtonDialog;
import com.velronor.activetextbook.reader.view.login.WebViewDialog;
import com.lanviza.sdk.LanviZa;

import java.io.IOException;

public class LoginActivity extends BaseActivity implements TwoButtonDialogListener, LoginProgressListener {
	
	/**
	 * Name given to the worker thread that unzips the intro book, so it can be picked out in
	 * thread dumps and logs.
	 */
	private static final String UNZIPPING_THREAD = "UnzipIntroBook";

	/**
	 * Steps of the login flow. showLoginProgress, onKeyDown and onNavigateUp switch on the current
	 * value to decide what to show or close.
	 */
	enum LoginStage {
		NO_ACTION, 
		CREATE_ACCOUNT, 
		LOGIN_WITH_FACEBOOK,
		SEND_LOGIN,
		CHECK_STATUS,
		SHOW_EULA,
		ACCEPT_EULA,
		LOGIN_DONE,
		OPEN_INTRO_BOOK,
		UNZIP_INTRO_BOOK
	};
	/**
	 * Volatile because it is written on the UI thread and also by the unzip worker thread, which
	 * resets it to NO_ACTION when unzipping fails.
	 */
	private volatile LoginStage mCurrentStage = LoginStage.NO_ACTION;

	/**
	 * Request code matched in onActivityResult to recognise the result coming back from
	 * RegistrationActivity.
	 */
	private static int REGISTRATION_REQUEST_CODE = 41501;
	private static final String LOG_TAG = LoginActivity.class.getSimpleName();

	private EditText mEmail;
	private EditText mPassword;
	/**
	 * Set to NetworkConstants.SERVER_ADDRESS before a login or account-creation request. It is
	 * reused for the status check and shown in the SEND_LOGIN progress text.
	 */
	private String mServerUrl;
	/**
	 * The user from the latest onSendLoginDone. onStatusChecked compares against it by reference,
	 * and startLibrary and EULA acceptance act on it.
	 */
	private User mUser = null;
	
	private WebViewDialog mEulaDialog = null;
	private WebViewDialog mCreateAccountDialog = null;
	/**
	 * Set by the intro-book click handlers from whether the cached "intro" folder exists.
	 * startOpenIntroBook uses it to skip unzipping.
	 */
	private boolean mIntroBookUnzipped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // The layout depends on the configured view type. The EGE layout gets no create-account
		 // wiring further down.
		 switch(AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE) {
	        case EGE:
	        	setContentView(R.layout.login_activity_ege);
	        	break;
	        	
	        case NORMAL:
	        	setContentView(R.layout.login_activity);
	        	break;

	        default:
	        	break;
	        }

		// A single non-cancelable, indeterminate progress dialog is reused for every stage.
		// showLoginProgress only changes its title and message.
		mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.login_dialog_title);
        mProgressDialog.setMessage(getString(R.string.login_progress));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
		
		AtbUserManager.getInstance().addLoginProgressListener(LoginActivity.this);

		mEmail = (EditText) this.findViewById(R.id.email_box);
		mPassword = (EditText) this.findViewById(R.id.password_box);

		Button loginBtn = (Button) this.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed before use, so input made only of spaces counts as empty
				// and triggers the missing-email or missing-password warning.
				startLogin(mEmail.getText().toString().trim(), mPassword.getText()
						.toString().trim());
				Log.d(LOG_TAG, "log in btn clicked.");

			}
		});

		switch(AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE) {
        case EGE:
        	break;
        	
        case NORMAL:
        	Button createAccountBtn = (Button) this.findViewById(R.id.create_account_btn);
        	createAccountBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses in-app registration when the server supports it, which returns its
					// result through onActivityResult. Otherwise the server's sign-up page opens
					// in a web dialog.
					if (AtbConfiguration.IS_SERVER_SUPPORT_API_REGISTRATION) {
						
						startCreateAccount();
					} 
					else {
						startCreateAccountWeb();
					}
					Log.d(LOG_TAG, "create account btn clicked.");

				}
			});
        	break;

        default:
        	break;
        }
		
		View introView = findViewById(R.id.intro_book);
		// The view may be missing from the chosen layout, hence the null check. If present, it is
		// shown only when the intro book is enabled.
		if (introView != null) {
			if (AtbConfiguration.IS_SHOW_INTRO_BOOK) {
				introView.setVisibility(View.VISIBLE);
				introView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// An existing cache/intro folder means the book was unzipped earlier, so
						// the confirm dialog uses the "processed" message and the unzip step is
						// skipped later.
						String introFolder = FileUtil.constructPath(FileUtil.getCacheFolder(), "intro");
						int msgResId;
						if (FileUtil.fileExists(introFolder)) {
							mIntroBookUnzipped = true;
							msgResId = R.string.login_open_introduction_book_dialog_processed;
						} 
						else {
							mIntroBookUnzipped = false;
							msgResId = R.string.login_open_introduction_book_dialog_process;
						}
						
						mCurrentStage = LoginStage.OPEN_INTRO_BOOK;
						// The dialog id is the INTRO_BOOK ordinal, so its positive button reaches
						// the INTRO_BOOK case in onPositiveBtnClick.
						SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(
								DialogType.POPUP, 
								LogingDialogId.INTRO_BOOK.ordinal(), 
								true, 
								true, 
								ReaderManager
									.getResString(R.string.login_open_introduction_book_dialog_title), 
								ReaderManager
									.getResString(msgResId), 
								DialogIconType.NONE);
			            addToStackAndShowDialog(dialog, "open_intro_book");
					}
				});				
			}
			else {
				introView.setVisibility(View.GONE);
			}
		}
		
		// Same behaviour as the intro-book view above, attached to the alternative try-out link.
		View checkOutView = findViewById(R.id.try_out_text);
		if (checkOutView != null) {
			if (AtbConfiguration.IS_SHOW_INTRO_BOOK) {
				checkOutView.setVisibility(View.VISIBLE);
				checkOutView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String introFolder = FileUtil.constructPath(FileUtil.getCacheFolder(), "intro");
						int msgResId;
						if (FileUtil.fileExists(introFolder)) {
							mIntroBookUnzipped = true;
							msgResId = R.string.login_open_introduction_book_dialog_processed;
						} 
						else {
							mIntroBookUnzipped = false;
							msgResId = R.string.login_open_introduction_book_dialog_process;
						}
						
						mCurrentStage = LoginStage.OPEN_INTRO_BOOK;
						SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(
								DialogType.POPUP, 
								LogingDialogId.INTRO_BOOK.ordinal(), 
								true, 
								true, 
								ReaderManager
									.getResString(R.string.login_open_introduction_book_dialog_title), 
								ReaderManager
									.getResString(msgResId), 
								DialogIconType.NONE);
			            addToStackAndShowDialog(dialog, "open_intro_book");
					}
				});				
			}
			else {
				checkOutView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The progress listener is registered again on every resume, as well as in onCreate.
		AtbUserManager.getInstance().addLoginProgressListener(LoginActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AtbUserManager.getInstance().removeLoginProgressListener(LoginActivity.this);
		// The progress dialog is dismissed here so it does not outlive the destroyed activity
		// window.
		mProgressDialog.dismiss();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On a successful registration, shows a confirmation. It then fills the login fields from
		// the "email" and "password" extras so the user only has to press login.
		if ((requestCode == REGISTRATION_REQUEST_CODE)
				&& (resultCode == Activity.RESULT_OK)) {
			//create an AlertDialog to show the message of registration is done.			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)							
				   .setMessage(getResources().getString(R.string.registration_done))
				   .setTitle(getResources().getString(R.string.create_account_action))				   
				   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   //finish the warning dialog.
						   dialog.cancel();
					   }
				   });
			dialog.show();
			mEmail.setText(data.getStringExtra("email"));
			mPassword.setText(data.getStringExtra("password"));
		}
	}

	@Override
	public void onSendLoginDone(User user, ServiceErrorCode code, String msg) {
		// On OK, moves on to the status check. Otherwise the message is picked by error code:
		// FILE_NOT_FOUND gets a generic text, and any other code includes the login name and the
		// server message.
		super.onLoginSuccess(user, msg);
		mUser = user;
		
		Log.d(LOG_TAG, "onSendLoginDone(" + user.getUserLoginName() + ", " + code + ", " + msg + ")");
		if (code == ServiceErrorCode.OK) {
			
			startCheckLoginStatus(mUser);
		} 
		else {
			String message;
			if (code == ServiceErrorCode.FILE_NOT_FOUND) {
				message = getString(R.string.login_failed_msg);
			}
			else {
				message = String.format(getString(R.string.login_failed_msg_format), user.getUserLoginName(), msg);
			}
			// Clears existing dialogs and resets the stage before showing the failure warning.
			// Dismissing that warning later goes through onDialogDismiss, which requests a logout.
			closeAllDialog();
			backToBegin();
			 WarningDialog warnDialog = WarningDialog.newInstance(
		    			getString(R.string.login_failed_title), 
		    			message);
			 addToStackAndShowDialog(warnDialog, "login-failed");
		}
	}

	@Override
	public void onLoggedOut(User user, ServiceErrorCode code, String msg) {
		hideProgressSpinner();
		backToBegin();
	}
	
	/**
	 * Entry point of the login button. It checks the email first, then the password, then
	 * connectivity, and only then sends the request.
	 */
	public void startLogin(String name, String password) {
		// The stage stays NO_ACTION on every failure path, so the showLoginProgress call at the
		// end dismisses the progress dialog instead of showing it.
		mCurrentStage = LoginStage.NO_ACTION;
		
		closeAllDialog();
		
		if (name == null || name.isEmpty()) {
			WarningDialog warnDialog = WarningDialog.newInstance(
	    			R.string.login_failed_title, 
	    			R.string.login_no_email);
			addToStackAndShowDialog(warnDialog, "login-failed");
			findViewById(R.id.email_box).requestFocus();
		}
		else {
			if (password == null || password.isEmpty()) {
		    	WarningDialog warnDialog = WarningDialog.newInstance(
		    			R.string.login_failed_title, 
		                R.string.login_no_password);
		              addToStackAndShowDialog(warnDialog, "login-failed");
		              findViewById(R.id.password_box).requestFocus();
			}
			else {
	            if (checkConnectionAndShowDialog(false)) {
	            	mServerUrl = NetworkConstants.SERVER_ADDRESS;
	            	mCurrentStage = LoginStage.SEND_LOGIN;
	        		
	                //To avoid interfere the input of user, the logging dialog will be shown after call the login api.
	       	        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	       	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	
	       	        AtbUserManager userManager = AtbUserManager.getInstance();
	        		// The activity registers as login listener before the request so that
	        		// onSendLoginDone, onStatusChecked and onAcceptEula reach it. startLibrary
	        		// unregisters it.
	        		userManager.addLoginListener(LoginActivity.this);
	        		userManager.requestLoginAsync(name, password, 
	        				mServerUrl, AtbConfiguration.CURRENT_SERVER_TYPE);
	            }
			}
		}
		showLoginProgress();
	}

	private void showLoginProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isShowing is read before the text changes, so an already visible dialog is only
				// updated and never shown twice.
				boolean isShowing = mProgressDialog.isShowing();
				mProgressDialog.setTitle(R.string.login_dialog_title);
				switch (mCurrentStage) {
				// These stages fall through to the CREATE_ACCOUNT return. NO_ACTION, SHOW_EULA and
				// ACCEPT_EULA dismiss the dialog, while CREATE_ACCOUNT leaves it as it is; none of
				// them shows it.
				case NO_ACTION:
				case SHOW_EULA:
				case ACCEPT_EULA:
					mProgressDialog.dismiss();
				case CREATE_ACCOUNT:
					//Users should interact with the WebViewDialog, not the progress dialog. 
					return;
				case LOGIN_WITH_FACEBOOK:
					mProgressDialog.setMessage(getString(R.string.login_with_facebook_progress));
					break;
				case SEND_LOGIN:
					// For example, while logging in, the login_progress format is filled with the
					// server URL set in startLogin.
					mProgressDialog.setMessage(String.format(getString(R.string.login_progress), mServerUrl));
					break;
				case CHECK_STATUS:
					mProgressDialog.setMessage(String.format(getString(R.string.login_check_progress_format),
							getString(R.string.login_dialog_title_done)));
					break;
				case LOGIN_DONE:
					mProgressDialog.setMessage(getString(R.string.login_success_progress));
					break;
				case OPEN_INTRO_BOOK:
				case UNZIP_INTRO_BOOK:
					mProgressDialog.setTitle("");
					mProgressDialog.setMessage(getString(R.string.login_open_introduction_book_dialog_title));
					break;
				default:
					break;
				}
				if (!isShowing) {
					mProgressDialog.show();
					LanviZa.onShow(mProgressDialog);
				}
			}
		});
	}
	
	private void dismissLoginProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
			}
		});
	}

	/**
	 * Called from onSendLoginDone after a successful login. Without a connection the stage is
	 * reset and the warning from checkConnectionAndShowDialog is left on screen.
	 */
	public void startCheckLoginStatus(User user) { 
		if(checkConnectionAndShowDialog(true)) {
			mCurrentStage = LoginStage.CHECK_STATUS;
			showLoginProgress();
			
			AtbUserManager userManager = AtbUserManager.getInstance();
			userManager.requestCheckLoginStatusAsync(mServerUrl, user);
		}
		else {
			backToBegin();
		}
	}

	@Override
	public void onStatusChecked(User user, int status, ServiceErrorCode code,
			String msg) {
		//To handle the case that the user login and login again immediately. 
		if (user == mUser) {
			if (code == ServiceErrorCode.OK) {
				Log.d(LOG_TAG, "onStatusChecked(" + status + ", " + code + ", " + msg + ")");
	
				// Users who already accepted the EULA go straight to the library. Everyone else
				// must first pass the EULA dialog.
				if (mUser.getUserMetaData().accepted_eula) {
					startLibrary();
	
				} else
					startEulaDialog(mUser);
			} 
			else {
				closeAllDialog();
				
				 WarningDialog warnDialog = WarningDialog.newInstance(
			    			getString(R.string.login_check_status_failed_title), 
			    			String.format(getString(R.string.login_check_status_failed_msg_format), user.getUserLoginName(), msg));
				 // The failure dialog is non-cancelable and shown directly through the fragment
				 // manager, not added to the dialog stack.
				 warnDialog.setCancelable(false);
				 warnDialog.show(getSupportFragmentManager(), "status-failed");
			}
		}
	}

	protected void startCreateAccount() {
		Intent createAccountIntent = new Intent(LoginActivity.this, 
				RegistrationActivity.class);
		startActivityForResult(createAccountIntent, REGISTRATION_REQUEST_CODE);
	}
	
	/**
	 * check whether the application can connect to server or internet, pop an warning dialog if can not.
	 * @param isLost  true to show the connection-lost message, false to show the no-connection message. 
	 * @return  true if  it can connect to server.
	 */
	private boolean checkConnectionAndShowDialog(boolean isLost) {
		boolean result;
		if (NetWorkMonitor.getInstance().hasConnetion()) 
			result = true;	
		 else {
			// All dialogs are closed first so the connection warning is the only one on screen.
			closeAllDialog();
			WarningDialog warnDialog = WarningDialog.newInstance(
	    			R.string.login_failed_title, 
	                isLost ? R.string.connection_lost_all : R.string.connection_no_all);
		    addToStackAndShowDialog(warnDialog, "login-failed");
		    result = false;
		 }
		return result;
	}

	protected void startCreateAccountWeb() {
		// Cookies are enabled and cleared before the sign-up page loads, so the web session starts
		// without old cookies. Syncing runs until the CREATE_ACCOUNT positive button stops it.
		if (checkConnectionAndShowDialog(true)) {
			mServerUrl = NetworkConstants.SERVER_ADDRESS;
			mCurrentStage = LoginStage.CREATE_ACCOUNT;
			showLoginProgress();
			//First, forbid the additional cookies from the file system.
			CookieManager.setAcceptFileSchemeCookies(false);
			//Besides, allow the webview to access cookies and cookies are persistent.
			CookieManager manager=CookieManager.getInstance();
	        boolean isaccept=manager.acceptCookie();
	        if(!isaccept)
	        	manager.setAcceptCookie(true);
	        manager.removeAllCookie();
	        CookieSyncManager.getInstance().startSync();
			
			// The dialog id is the CREATE_ACCOUNT ordinal. Its single close button reaches
			// onPositiveBtnClick, which ends the stage.
			mCreateAccountDialog = WebViewDialog.newInstance( 
					LogingDialogId.CREATE_ACCOUNT.ordinal(),
					NetworkConstants.getCreateAccountUrl(),
					true, 
					R.string.close, 
					false,
					-1);
			addToStackAndShowDialog(mCreateAccountDialog, "create_account");
		}
	}
	
	/**
	 * Shows the server's EULA page for the user's service URL, with accept and cancel buttons.
	 * Accept and cancel are handled in onPositiveBtnClick and onNegativeBtnClick under the EULA
	 * id.
	 */
	private void startEulaDialog(User user) {
		if (checkConnectionAndShowDialog(true)) {
			mCurrentStage = LoginStage.SHOW_EULA;
			showLoginProgress();
			mEulaDialog = WebViewDialog.newInstance(
					LogingDialogId.EULA.ordinal(),
					NetworkConstants.getEULAUrl(user
							.getServiceUrl()), true, R.string.accept, true, android.R.string.cancel);
			
			addToStackAndShowDialog(mEulaDialog, "eula");
		}
		else {
			backToBegin();
		}
	}
	
	private void backToBegin() {
		mCurrentStage = LoginStage.NO_ACTION;
	}

	/**
	 * Posted to the UI thread because action-bar changes must run there, and callers may run on
	 * other threads.
	 */
	private void setHomeUp (final boolean showUp) {		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				getActionBar().setDisplayHomeAsUpEnabled(showUp);
			}
		});
	}

	@Override
	public boolean onNavigateUp() {
		Log.d(LOG_TAG, "onNavigateUp()");
		boolean result; 
		// Up navigation closes whichever web dialog the current stage belongs to and reports the
		// event as handled. In any other stage it returns false.
		if (mCurrentStage == LoginStage.SHOW_EULA 
				|| mCurrentStage == LoginStage.CREATE_ACCOUNT) {
			if (mCurrentStage == LoginStage.SHOW_EULA) {
				closeTopDialogFragment(mEulaDialog);	
				mEulaDialog = null;
			}
			else if (mCurrentStage == LoginStage.CREATE_ACCOUNT) {
				closeTopDialogFragment(mCreateAccountDialog);
				mCreateAccountDialog = null;
			}
			result = true;
		}
		else 
			result = false;
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Log.i(LOG_TAG, "onOptionsItemSelected()");
		boolean result;
		switch (item.getItemId()) {
		case R.id.action_setttings:
			startSettingActivity();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onDialogDismiss(BaseDialog dialog) {
		closeTopDialogFragment(dialog);
		// Dismissing any warning dialog is treated as the end of a failed attempt, so the progress
		// dialog closes and a logout is requested.
		if (dialog != null && dialog instanceof WarningDialog) {
			setFailedLogin();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(LOG_TAG, "onKeyDown() - back key");
			// Back during the EULA counts as refusing it: the dialog closes, the stage resets and
			// the user is logged out. Back during account creation only closes the web dialog. In
			// every other stage the key gets the default behaviour.
			switch (mCurrentStage) {
			case SHOW_EULA:
				closeTopDialogFragment(mEulaDialog);
				backToBegin();
				setFailedLogin();
				mEulaDialog = null;
				return true;
			case CREATE_ACCOUNT:
				closeTopDialogFragment(mCreateAccountDialog);
				backToBegin();
				return true;
				//treat the back key on other dialog as the same as on login screen.
			default:break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onNegativeBtnClick(BaseDialog dialog) {
		// parse returns null for an id matching no constant, and such dialogs are ignored.
		LogingDialogId dialogId = LogingDialogId.parse(dialog.getDialogId());
		if (dialogId != null) {
			switch (dialogId) {
			// Declining the EULA logs the user out and explains why with a warning dialog.
			case EULA:
				closeTopDialogFragment(dialog);
				backToBegin();
				setFailedLogin();
				WarningDialog warnDialog = WarningDialog.newInstance(
		    			R.string.login_eula_warn_title, 
		                R.string.login_eula_warn_msg);
			    addToStackAndShowDialog(warnDialog, "eula-warning");
				mEulaDialog = null;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPositiveBtnClick(BaseDialog dialog) {
		LogingDialogId dialogId = LogingDialogId.parse(dialog.getDialogId());
		if (dialogId != null) {
			switch (dialogId) {
			case EULA:
				closeTopDialogFragment(dialog);
				// Acceptance is only sent while connected. ACCEPT_EULA makes showLoginProgress
				// dismiss the progress dialog, and the result arrives in onAcceptEula.
				if (checkConnectionAndShowDialog(true)) {
					setHomeUp(false);
					mCurrentStage = LoginStage.ACCEPT_EULA;
					
					showLoginProgress();
					
					AtbUserManager.getInstance().requestAcceptEulaAsync(mUser);
				}
				else {
					backToBegin();
				}
				mEulaDialog = null;
				break;
			case CREATE_ACCOUNT:
				closeTopDialogFragment(dialog);
				backToBegin();
				// Stops the cookie syncing that startCreateAccountWeb started.
				CookieSyncManager.getInstance().stopSync();
				mCreateAccountDialog = null;
				break;		
			case INTRO_BOOK:
				startOpenIntroBook();
				break;
			default: 
				break;
			}
		}
	}

	@Override
	public void onAcceptEula(User user, ServiceErrorCode code, String message) {
		Log.d(LOG_TAG, "onLoginSuccess()");
		// On OK the library opens. On failure the stage is reset and a non-cancelable warning
		// shows the login name and server message.
		if (code == ServiceErrorCode.OK) {
			startLibrary();
		} else {
			backToBegin();
			closeAllDialog();
			WarningDialog warnDialog = WarningDialog.newInstance(
	    			getString(R.string.login_eula_failed_title), 
	                String.format(getString(R.string.login_eula_failed_msg_format), user.getUserLoginName(), message));
			warnDialog.setCancelable(false);
			warnDialog.show(getSupportFragmentManager(), "eula-failed");
		}
	}

	@Override
	public void onLoginSuccess(User user, String message) {
		Log.d(LOG_TAG, "onLoginSuccess()");
		startLibrary();
	}

	@Override
	public void onFaceBookLoginDone(User user, ServiceErrorCode code,
			String message) {
	}
	
	/**
	 * Closes the progress dialog and asks the manager to log out. The spinner is shown only when
	 * the manager returns a non-null request; onLoggedOut later hides it.
	 */
	private void setFailedLogin() {
		dismissLoginProgress();
		if (AtbUserManager.getInstance().requestLogoutAsync() != null) {
			showProgressSpinner();
		}
	}
	
	/**
	 * The login listener is removed before the activity finishes, so later manager callbacks no
	 * longer reach this screen. finish() takes the login screen off the back stack.
	 */
	protected void startLibrary() {
		mCurrentStage = LoginStage.LOGIN_DONE;
		
		showLoginProgress();
		AtbUserManager.getInstance().removeLoginListener(LoginActivity.this);
		AtbUserManager.getInstance().initLibrary(mUser);
		startActivity(AtbIntents.createLibraryIntent(LoginActivity.this));
		finish();
	}
	///
	/// Intro book methods
	///
	
	private void startOpenIntroBook() {
		
		// Depends on the flag set when the intro dialog was shown. Without the cached folder, the
		// book is unzipped on a worker thread first.
		if (mIntroBookUnzipped) {
			openIntroBook();
		}
		else {
			mCurrentStage = LoginStage.UNZIP_INTRO_BOOK;
			showLoginProgress();
			
			unzipIntroBookAsync();
		}
	}
	
	private Thread unzipIntroBookAsync() {
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                unzipIntroBookSync();
            }
        });
        thread.setName(UNZIPPING_THREAD);
        thread.start();
        
        return thread;
	}
	
	protected void unzipIntroBookSync() {
		// success stays false both when unzipFile returns false and when it throws. Either way the
		// stage resets and the failure warning is shown; the IOException path also requests a
		// logout.
		boolean success = false;
		try {
			IntrobookUnzipper unzipper = new IntrobookUnzipper();
            Log.d(LOG_TAG, "unzipATBBookSycn() - start init unzipper.");
            success = unzipper.unzipFile();
               
            if(success) {
            	Log.d(LOG_TAG, "unzipATBBookSycn() - finish unzip intro book");
            	openIntroBook();
			}
		}
		catch (IOException e) {
             e.printStackTrace();
             setFailedLogin();
        }
        
        if (success == false) {
        	mCurrentStage = LoginStage.NO_ACTION;
        	WarningDialog dialog = WarningDialog.newInstance(R.string.login_open_introduction_book_dialog_title,
               		R.string.login_open_introduction_book_dialog_failed);
        	addToStackAndShowDialog(dialog, "fail-open-intro");
        }
	}
	
	private void openIntroBook(){
		Log.d(LOG_TAG, "openIntroBook()");
		// Opens the unzipped cache/intro folder in the local reader. The cipher type depends on
		// whether intro-book encryption is configured.
		mCurrentStage = LoginStage.OPEN_INTRO_BOOK;
		showLoginProgress();
		
        String introFolder = FileUtil.constructPath(FileUtil.getCacheFolder(), "intro");
        Intent intent = AtbIntents.createLocalReadingIntent(LoginActivity.this, 
        		introFolder, 
        		AtbConfiguration.IS_ENCRYPT_INTRO_BOOK? CipherType.Intro : CipherType.NoEncryption);

        startActivity(intent);        
        // After the reader is launched, the progress dialog is dismissed and a logout is
        // requested.
        setFailedLogin();
	}

    /**
     * Dialog ids are these ordinals: they are passed as ordinal() when dialogs are created and
     * turned back into constants by parse.
     */
    static enum LogingDialogId {
    	WARNING,
    	EULA,
		CREATE_ACCOUNT,
		INTRO_BOOK;
    	
    	/**
    	 * Linear search by ordinal, for example parse(1) gives EULA and parse(7) gives null.
    	 */
    	public static LogingDialogId parse(int id) {
        	LogingDialogId type = null; // Default
        	for (LogingDialogId item : LogingDialogId.values()) {
        		if (item.ordinal() == id) {
        			type = item;
        			break;
        		}
        	}
            return type;
        }
    };
}
