/*
 * Collects a name, email and confirmed password, checks them locally, then submits a registration
 * through the AtbUserManager singleton. When the store server needs it, a web-auth dialog runs
 * first. The register button either calls startRegistration directly or shows a WebAuthDialog,
 * whose positive click (onPositiveBtnClick) calls startRegistration with the extra credentials.
 * The activity adds itself as the RegistrationListener, so the result arrives in
 * onRegistrationDone or onRegistrationFailed. Both dismiss the progress dialog; success returns
 * the email and password to the caller with RESULT_OK and finishes, while failure shows an error
 * dialog and keeps the form open.
 */
package com.velronor.activetextbook.reader.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.RegistrationListener;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.velronor.activetextbook.reader.view.library.dialogs.WebAuthDialog;

/**
 * A place of user register
 *
 */
public class RegistrationActivity extends BaseActivity implements RegistrationListener, TwoButtonDialogListener {

    private static final String LOG_TAG = LoginActivity.class.getSimpleName();
    private EditText mEmail;
    private EditText mName;
    private EditText mPassword;
    private EditText mPasswordConfirm;

    /**
     * Set by startRegistration and dismissed by either callback; it stays null until a
     * registration has been started.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Recomputed on every startRegistration call: the store server type uses the store address,
     * and any other type uses the default server address.
     */
    private String mServerUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_activity);

        mName = (EditText) findViewById(R.id.name_box);
        mEmail = (EditText) findViewById(R.id.email_box);
        mPassword = (EditText) findViewById(R.id.password_box);
        mPasswordConfirm = (EditText) findViewById(R.id.confirm_password_box);

        Button registerBtn = (Button) findViewById(R.id.create_account_btn);
        Button cancelBtn = (Button) findViewById(R.id.cancel_btn);

        // Checks and dispatch run on each click, and nothing is sent until every check passes.
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All four fields are trimmed, so surrounding spaces never count toward the length
                // or the match; for example "  abc123 " becomes "abc123", six characters, which
                // passes the length check.
                String email = mEmail.getText().toString().trim();
                String name = mName.getText().toString().trim();
                String password1 = mPassword.getText().toString().trim();
                String password2 = mPasswordConfirm.getText().toString().trim();

                // Rejects any empty field, a confirmation that differs, or a password shorter than
                // 6 characters; "abc12" has length 5 and fails even when both entries match. Every
                // such failure shows the same message.
                if (email.isEmpty() || name.isEmpty() || password1.isEmpty()
                        || password2.isEmpty() || !password1.equals(password2)
                        || password1.length() < 6) {
                    showErrorDialog(getResources().getString(R.string.registration_error));
                    return;
                }

                // the registration will be finished in the callback
                if (AtbConfiguration.CURRENT_SERVER_TYPE == AtbConfiguration.SERVER_TYPE.STORE &&
                        AtbConfiguration.IS_STORE_NEED_AUTH) {
                    // The id 601 given here is the one onPositiveBtnClick switches on to resume
                    // registration with the dialog's credentials.
                    WebAuthDialog dialog = WebAuthDialog.newInstance(601, getString(R.string.web_auth_title));
                    dialog.show(getSupportFragmentManager(), "web_auth");
                } else {
                    startRegistration(name, email, password1, null, null);
                }
                Log.d(LOG_TAG, "register btn clicked.");
            }
        });

        // Returns RESULT_CANCELED with no extras; the isFinishing check avoids a second finish
        // call if the activity is already closing.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setResult(RESULT_CANCELED);
                if (!isFinishing()) {
                    finish();
                }
                Log.d(LOG_TAG, "register cancel btn clicked.");
            }
        });
    }

    /**
     * Shared by the direct path, which passes null web-auth values, and by the web-auth dialog
     * path. The listener is added before the async request so an early result is not missed. The
     * progress dialog is shown after the request is queued, and whichever callback fires dismisses
     * it.
     */
    private void startRegistration(String name, String email, String password, String webAuthName, String webAuthPass) {
        mServerUrl =
                (AtbConfiguration.CURRENT_SERVER_TYPE == AtbConfiguration.SERVER_TYPE.STORE) ?
                        NetworkConstants.STORE_ADDRESS : NetworkConstants.SERVER_ADDRESS;

        //hide the keyboard
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), 0);

        AtbUserManager userManager = AtbUserManager.getInstance();
        userManager.addRegistrationListener(this);
        //register user.
        userManager.requestRegistrationAsync(name, password, email, mServerUrl,
                AtbConfiguration.CURRENT_SERVER_TYPE, webAuthName, webAuthPass);
        //show progress.
        mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.create_account_action),
                getResources().getString(R.string.registration_in_progress), false);
    }

    /**
     * Hands the registered email and password back to the calling activity in the result intent,
     * then closes this screen.
     */
    @Override
    public void onRegistrationDone(User user, String exmsg) {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        Intent intent = new Intent();
        intent.putExtra("email", user.getUserMetaData().email);
        intent.putExtra("password", user.getPassword());

        setResult(RESULT_OK, intent);
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Keeps the activity open so the user can correct the input and retry; exmsg is only logged,
     * and the user sees a fixed string.
     */
    @Override
    public void onRegistrationFailed(String exmsg) {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // show error in UI
        showErrorDialog(getResources().getString(R.string.registration_failed));

        Log.d(LOG_TAG, "registration failed: " + exmsg);
    }

    /**
     * Posts to the UI thread because the listener callbacks may arrive on another thread. The OK
     * button only cancels the dialog and leaves the form unchanged.
     */
    private void showErrorDialog(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder dialog = new AlertDialog.Builder(RegistrationActivity.this)
                        .setMessage(message)
                        .setTitle(getResources().getString(R.string.registration_error_title))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                dialog.show();
            }
        });
    }

    /**
     * Dismissing the dialog or clicking its negative button does nothing, so cancelling the
     * web-auth dialog leaves the form as it was and sends no registration.
     */
    @Override
    public void onDialogDismiss(BaseDialog dialog) {

    }

    @Override
    public void onNegativeBtnClick(BaseDialog dialog) {

    }

    /**
     * Handles only dialog id 601 when it is a WebAuthDialog. The form fields are read again here
     * rather than reused from the click, so edits made while the dialog was open are what gets
     * sent.
     */
    @Override
    public void onPositiveBtnClick(BaseDialog dialog) {
        int id = dialog.getDialogId();
        switch (id) {
            case 601:
                if (dialog instanceof WebAuthDialog) {
                    WebAuthDialog authDialog = (WebAuthDialog) dialog;
                    String email = mEmail.getText().toString().trim();
                    String name = mName.getText().toString().trim();
                    String password1 = mPassword.getText().toString().trim();
                    String webAuthName = authDialog.getUserString();
                    String webAuthPassword = authDialog.getPassString();
                    this.startRegistration(name, email, password1, webAuthName, webAuthPassword);
                }
                break;
            default:
                break;
        }
    }
}
