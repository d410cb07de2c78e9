/*
 * Acts as the entry screen that sits in front of the host app's main activity: it starts the SDK,
 * asks for terms acceptance once, works out who the tester is, and then hands over to the real
 * main activity. onCreate initializes the SDK singleton and either exits early or hands off to an
 * expiry handler; onResume then runs either the welcome dialog or checkAccountsAndStart. Tester
 * identity is settled by sending hashed device emails, by using a configured tester id, by sending
 * one chosen account with a token, or by staying anonymous. Every route that does not wait on a
 * network callback or dialog ends in uploadPendingEvents, which always calls launchMainActivity;
 * that method finishes this screen and starts the class named in the manifest meta-data.
 */
package com.lanviza.sdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.sdk.SessionConfig;
import com.lanviza.sdk.Strings;
import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.expiry.ExpiryChecker;
import com.lanviza.sdk.http.RequestParams;
import com.lanviza.sdk.http.ResponseCallback;
import com.lanviza.sdk.network.RestClient;
import com.lanviza.sdk.upload.BackgroundUploader;
import com.lanviza.sdk.utils.AccountUtils;
import com.lanviza.sdk.utils.Closer;
import com.lanviza.sdk.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.List;

public class WelcomeActivity extends Activity {
    /**
     * Response handlers for the verify and create requests; each receives this activity, so
     * replies can drive the package-private methods below, several of which are not called from
     * within this class.
     */
    private ResponseCallback emailCallback = new VerifyTesterCallback(this);
    private ResponseCallback tokenCallback = new CreateTesterCallback(this);
    /**
     * Non-null only while the spinner from showProgressAndSend is up; dismissProgress closes it
     * and resets the field to null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Listeners for the welcome dialog are built once and reused each time onResume shows that
     * dialog again.
     */
    private DialogInterface.OnClickListener yesListener = new SaveAndContinueListener(this);
    private DialogInterface.OnClickListener noListener = new ExitButtonListener(this);
    private DialogInterface.OnCancelListener cancelListener = new ExitOnCancelListener(this);

    /**
     * Always ends in launchMainActivity, whether or not anything was uploaded; upload work is only
     * scheduled, so the handoff does not wait for it.
     */
    final void uploadPendingEvents() {
        // With no network the pending files stay queued and nothing is scheduled.
        if (!NetworkUtils.isConnected(WelcomeActivity.this)) {
            Log.v("TESTFAIRYSDK", "Not connected to network, skipping event upload");
            launchMainActivity();
        } else {
            BackgroundUploader bg = new BackgroundUploader(WelcomeActivity.this);
            Log.v("TESTFAIRYSDK", "There are " + bg.pendingCount() + " files waiting to be uploaded");

            if (bg.pendingCount() == 0) {
                Log.v("TESTFAIRYSDK", "No anonymous events waiting");
                launchMainActivity();
            } else {
                // Only a non-zero pending count leads to scheduling; in both branches the main
                // activity is launched right afterwards.
                bg.scheduleUpload();
                launchMainActivity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);

        // The SDK must be initialized before onResume reads its session asset and options.
        LanviZa.getInstance().initialize(WelcomeActivity.this);

        // When the launcher intent arrives while this task already has other activities on top,
        // the existing task is simply brought forward and this extra instance closes, so the
        // welcome flow does not run again over a running app.
        if (!WelcomeActivity.this.isTaskRoot()) {
            Intent intent = WelcomeActivity.this.getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                Log.w("TESTFAIRYSDK", "isTaskRoot returned false, finishing early");
                finish();
                return;
            }
        }

        // An "expire" extra routes control to the serialized ExpiryChecker; onResume checks for
        // the same extra and skips the whole welcome flow in that case.
        if (WelcomeActivity.this.getIntent().hasExtra("expire")) {
            ExpiryChecker expiryChecker = (ExpiryChecker) WelcomeActivity.this.getIntent().getSerializableExtra("expire");
            expiryChecker.handle(WelcomeActivity.this);
        }
    }

    /**
     * The session option "no-tos" lets a build skip the terms dialog altogether.
     */
    private boolean isNoTosAsset() {
        return LanviZa.getInstance().getSessionAsset().containsOption("no-tos");
    }

    private boolean isHashedEmailMode() {
        return LanviZa.getInstance().getOptions().isHashedEmailsEnabled();
    }

    @Override
    protected void onResume() {
        // check whether we are coming from an expire activity
        super.onResume();
        // The terms question is asked until the accepted flag is stored; a "no-tos" session skips
        // it even when the flag is unset.
        if (!this.getIntent().hasExtra("expire")) {
            // getPreferences is private to this activity, so the accepted flag lives in this
            // activity's own preferences file.
            if (isNoTosAsset() || getPreferences(MODE_PRIVATE).getBoolean(Strings.PREF_TOS_ACCEPTED, false))
                checkAccountsAndStart();
            else
                showWelcomeDialog();
        }
    }

    /**
     * Not called within this class; the builder runs on the caller's thread, while showing is
     * posted to the UI thread so the method can be called from a network callback.
     */
    final void showValidationDialog(String p_message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(p_message);
        builder.setCancelable(false);
        builder.setPositiveButton("Continue", new ConfirmClickListener(this));
        AlertDialog alert = builder.create();
        // Showing goes through a different runnable than the one showErrorDialog uses.
        this.runOnUiThread(new ShowDialogIfActiveRunnable(this, alert));
    }

    /**
     * Non-cancelable, so the only way out is the Exit button and its FinishClickListener.
     */
    final void showErrorDialog(String p_message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(p_message);
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", new FinishClickListener(this));
        AlertDialog alert = builder.create();
        this.runOnUiThread(new ShowDialogRunnable(this, alert));
    }

    /**
     * Closer.close is given the field even when it is null, for example if no progress dialog was
     * ever shown.
     */
    final void dismissProgress() {
        Closer.close(progressDialog);
        progressDialog = null;
    }

    /**
     * Sends every device account, hashed, in one request with the build and project ids as
     * strings; the reply goes to emailCallback, and this method does not itself launch anything.
     */
    private void sendHashedEmails(List<String> p_accounts) {
        SessionConfig session = LanviZa.getInstance().getSessionAsset();
        RestClient client = new RestClient(session.getServerEndpoint());
        // With no accounts the hashedEmails parameter is the empty string, not omitted.
        String hashedEmails = hashEmails(p_accounts);
        String buildId = String.valueOf(session.getBuildId());
        String projectId = String.valueOf(session.getProjectId());

        RequestParams params = new RequestParams();
        params.put("hashedEmails", hashedEmails);
        params.put("projectId", projectId);
        params.put("buildId", buildId);
        client.verifyTester(params, emailCallback);
    }

    /**
     * The token joins four session values with dashes; for tester id 0, project 12 and build 34 it
     * reads "0-12-34-" followed by the secret.
     */
    private void sendEmailToken(String p_email) {
        SessionConfig session = LanviZa.getInstance().getSessionAsset();
        RestClient client = new RestClient(session.getServerEndpoint());
        String token = session.getTesterId() + "-"
                + session.getProjectId() + "-"
                + session.getBuildId() + "-"
                + session.getSecret();

        RequestParams params = new RequestParams();
        params.put("email", p_email);
        params.put("token", token);
        client.createTester(params, tokenCallback);
    }

    /**
     * The spinner is non-cancelable and indeterminate, so it stays up until someone calls
     * dismissProgress; the request starts only after the dialog is shown.
     */
    final void showProgressAndSend(String p_email) {
        progressDialog = new ProgressDialog(WelcomeActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setIcon(getWelcomeIcon());
        progressDialog.setMessage("Please Wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        sendEmailToken(p_email);
    }

    /**
     * Each address is lowercased before hashing, so case variants give the same hash; ["A@x",
     * "b@y"] yields md5("a@x") + "," + md5("b@y"), and an empty list yields "".
     */
    private String hashEmails(List<String> p_accounts) {
        if (p_accounts.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(md5Hex(p_accounts.get(0).toLowerCase()));
            // Starts at 1 because the first hash is appended before the loop, which keeps commas
            // only between entries.
            for (int i = 1; i < p_accounts.size(); i++) {
                sb.append(",");
                sb.append(md5Hex(p_accounts.get(i).toLowerCase()));
            }
            return sb.toString();
        }

        return "";
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, or "" if hashing throws;
     * getBytes uses the platform default charset.
     */
    private String md5Hex(String p_input) {
        String encoded;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(p_input.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // OR-ing with 0x100 forces three hex digits so the leading zero survives: byte
                // 0x0A becomes 0x10A, "10a", then "0a"; byte -1 becomes 0x1FF, "1ff", then "ff".
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            }

            encoded = sb.toString();
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "md5 Exception " + e.getMessage());
            encoded = "";
        }

        return encoded;
    }

    /**
     * The order of the tests sets priority: hashed-email mode wins even when a tester id is set, a
     * positive tester id comes next, and only then are the "anonymous" option and the account
     * count looked at.
     */
    final void checkAccountsAndStart() {
        SessionConfig session = LanviZa.getInstance().getSessionAsset();
        // Accounts are read even in the tester-id branch, where they are not used.
        final List<String> accounts = AccountUtils.getAccountEmails(this);

        if (isHashedEmailMode()) {
            // This branch neither launches the main activity nor uploads here; what happens next
            // is left to emailCallback.
            sendHashedEmails(accounts);
        } else if (session.getTesterId() > 0) {
            uploadPendingEvents();
        } else {

            Log.v("TESTFAIRYSDK", "This is an anonymous build, checking accounts");
            if (session.containsOption("anonymous")) {
                uploadPendingEvents();
            } else if (accounts.size() == 1) {
                Log.d("TESTFAIRYSDK", Strings.SINGLE_ACCOUNT_FOUND);
                // A single account is sent at once without asking; continuing is then up to
                // tokenCallback.
                showProgressAndSend(accounts.get(0));
            } else if (accounts.size() == 0) {
                Log.d("TESTFAIRYSDK", "No accounts available on the device, continuing as an anonymous session");
                uploadPendingEvents();
            } else {

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
                builderSingle.setTitle(Strings.SELECT_ACCOUNT_TITLE);
                builderSingle.setCancelable(false);

                // With two or more accounts the tester picks one; the extra item appended after
                // the emails sits at position accounts.size(), which EmailSelectListener can tell
                // apart because it gets both the list and the adapter.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

                for (String email : accounts)
                    arrayAdapter.add(email);

                arrayAdapter.add(Strings.OTHER_ACCOUNT_ITEM);

                builderSingle.setAdapter(arrayAdapter, new EmailSelectListener(this, accounts, arrayAdapter));
                builderSingle.show();
            }
        }
    }

    /**
     * Not called within this class; commit writes synchronously, so the flag is on disk before
     * onResume next reads it.
     */
    final void markTosAccepted() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Strings.PREF_TOS_ACCEPTED, true);
        editor.commit();
    }

    /**
     * Not called within this class; opens the system add-account screen without finishing this
     * activity, so onResume runs again on return and the accounts are read afresh.
     */
    final void openAddAccountSettings() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        startActivity(intent);
    }

    /**
     * A new drawable is decoded from the embedded Base64 PNG text on every call.
     */
    private Drawable getWelcomeIcon() {
        String encodedIcon = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAAAAlwSFlzAAALEwAACxMBAJqcGAAABE9JREFUWAntVltPG1cQ/tZe24CNbxDAmNCWIqS2b7kQlMpNUBVUtW+t+kJ+WYrkRBX/AEGaVFWhlRABpRIPqdJUoSSWguy1wV4uwtft+Y45VqKsd5eql5eOBGt75/KdmTnfjLa5uWnBo1iWBU3T4Pf74fP5pBW/t1otNBp18YT4XfPora2me9FmYAYMhUKo1WowTROVSkWCyefzGBkZwdjYmNSp1arCpXcQrgAYnCemrK+vY2trC7u7uzg4OJAAqtUq4vE4MplPcHV6Gu++My4zQjsvojmVgE4CgQBOTk6wuLiIlZX76OkJIRKJdEAxM41GQwLS9RDmb9/GF59/BssS9fAg7ULaKDK4rus4Pj7GwsIClpeXRZrTGBgYkL+z9qr+zBDLEI9H8M2dO3j27HcEg0G0PGShKwA65cmz2SzW1lYxPj6Oer0uT0tw6o/Y+Znv/H5dgvjuwQOcnlbhP2tUm/N1frIFQIcEkMvlRPCfMDqals3XseryodlsIhyO4NcnT2AYRZkp+nISWwA0YHqPjo5kLd2cqAAK+P5+CYVCXt4KN1tHACrlKoCXJ4E3mw0cHppe1NEVAK3Z4SQZOj2vsIRe7LoCYOB0Oo3h4WHZYF6cKZAEXi5XPIF3BBAOh5FMJmXnK+duT9a8r68XT5/+BpIUwThJ17c0JOUahiHJyK2ZXg/SbLbEdUzIm+Rm1xUAS9Df3y9pls7dTqIAUK9QKGJycrJNRpxQDmILgPUmvZL1MpkMBF1LsnHrAzZeuXyAL7/6GleuXBLc4V4Cx2HELMzOzsrgHELFojO5cBSXyyY++vADJBJxySNumbPNADOmshCNRjE/P4/r1z8W/VDoDCG7rJL0fL725CQrepGuAGhMEHTEHWBqakpMwai8WnaO27oNxGIJXLw45qlk9OMIgAp0zNGaSqUwODiEugCjaXZm7b5JJhOyd1g+L2Ln6Q07XiMGfPEiJ7cgPcC2sRsw7fHNTenly9wZcDu9N9x3zwAD8xS9vb2CDw5x9963wmlTgrG72woodahrmkfSlj7s9BWMtzKglIPBgNwB83kDS0v3UTReCYd9XXuADhVg6i4trYC23CPpi6J8yy9n/zormXrJTaYuOGDv1R4eP/4FDx/+IK7f3vnqKsioVCqJnklhbu5TXL58CanRFAJiw2JDU9hb8rmxsWH5/T5Bt0GJ8PnzHRH0e4jfxZ5XwtDQBXGC0LnmAR1znSMRFQqG4IQBzMzM4NbcLUy+PyGD1+s1ccPEpN3e3ra4Pu3s/CEYbwurqz+KZtsX6C9IJ2RElR0J+Rz/eEoCoY9i0RBXNImbN2cxPX0VExPvyQVXy2bvWmtrP+PRow2B+FQEHpRkQ6O/UwiEnEI2DQZ7cO3aDG7cyEATQ8MKiKsVjcbkwKHSXz2xG2BmhPOCzWqaFbFnNKDzxBQG5ot/UngwldlYLC5D6Qz8X4iK+xYP/Ntg/gfwJ/muJoaHg9WOAAAAAElFTkSuQmCC";

        // HDPI devices get a larger icon
        if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            encodedIcon = "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAIAAAC2BqGFAAAACXBIWXMAAAAAAAAAAAHqZRakAAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAACoNJREFUeAHtnctPG1cXwDF+gDF2MNgQXgbj8MZGBPiiiLaQZhEpVRefEinLrLLI7ltU6qJ/SXbdVkJJF22iJEDCG/IBERgwLwMxYGMGg/EbbEMPscTHB6nt8fieO6GDomjsOfeec373+M6d+xR9+PAhQ/gjTyCTvApBwykBATRSHAigBdCJCITD0f39/URSfLkv4YshbOw4OjpaXl622Ww7OzuPHz+OJQXuUqmYTTaosnwHvbe3Nzc3t7u7q1QqdTpdSUmJ3+/v6+uDL71e76NHj4CWz+ebnp4uLCysrq5GhcdGGe9ALy4ujoyMgAvAMRwOHx4eut3uQCAgk2UrlYqcnJxIJGK3b2dkHItEoqGhoY2NDYZh4P+nT5+ycRxbVkS9HR0KhdY+/12/fr2/v39lZSU1BlKp/Kef/iMSZeblqRUKeWqZkEtFGbTD4ZicnHzz5k00evLZyWNurmZKJFkdHd9UVVXp9eXwC5DJZNwyTFtqaqDh2WU2T8Nvf2VlNRoNp82hjAyxWCqRyOvqqnUVhrZWo0aTn8bMU86KDmh4oL148QIeaB6PD2rblK2Pk1AkkiiUBdWG+pq6yvbWJrmccmWCDRoQ9/b2vn8/cHgYjIMpvbdMpm/v3ftWpyvOzKT2goaqGBoMw8PDPT09mJShzCyWif7+EbudOTmJPQnSW45J5YYK2mKxjI19iEajSZmWPqFwOGg2TwyNjPv9eD+jC+bjgR4bG+vu7nY6HRcswPkYDPoWFha2HHS0g48YLywQRy9f/gENDKg6cLB+UQvj/DQ2NmXQV0gkGF5fsIF4REO/xOBg/+joKF3KMbfXrFbrmu0CApyPxEFDvQyxDG/SOP7E1wLv6lMTMz5fIL4YibtkQX/6ZHv+/DmvOjOXl+fnFxa9Xj8JmnHyJFJbRSLR9fU16EWZmJhCbsnFcTV2y+nc6n3bV6gphBf0hMJpFCAS0YGAf3BwcHh4lG+UY+DcHjf0viK3qYmAVqlUzc3NcnlOGiMijVn5vR77tgM6W9KYZ8KsiIAGrcenf+nsKkroSfICJydRxulCfj4TAe10Og8ODvDfAJNnvWm3u1x7yctzlyTyMHz27NnREXBG/W2yYrFtX11aslZWlrNKxUWYSERnZ2fv7+8iP23YUnA6d9km4SJPBHRTUxMXm3DSIjeliYA2mUw4sLhocTI7Ho+XSw6s0hIBDePWrIygIry7s475ykoENAz+U2HHVmkggNc9TQQ0zHdh6zMVeWjqo+klAhpmaqE5wE3RVw6am/NXMzWRiL6aqLh5RQQ0zEbkZtUVTE0E9O3bt4W1BBeChQhosVjMw2mGFzxH/kgENEwt1Gg0yJ6koA5ad2gtPCKgoVOprKwsBc+Rk4yOjn/doBUKhcFggAoEGRxbddvbdoeDYZsqNXkiEQ2m5ObmwoBWajahpdrb88xZUpz3ztZIUqBhRUlxcTFba5Dlj49DoYAbp9+cFGiwHscBLmUDY0B+fyASwXgRJwIaEMOaH4tlkQsFnLSBgA9WIiHoIgIaTLfb7YSm8qcRCjyu5XKlSJTGLP82KyKgIaJhbuPf6uTNDZlMUVJSnpuLMWWJCGjekExgiFKZXaEvw1lvQQS0SCTOyspK4CUPbpdXNJaXFuEYQgQ0dHR87sAjknkauahUSrSFiKRYgAO8nXt3VlQF6ryza9IXpEDD6nidrpS09RzzLy0t5JhD8slJgYaF3bBOGBaxJm8KmiSs9YSF4zfbuvR6vAEKUqCBmtFo4sny4PNFeLqiVqG92dbR9d2/MPf3IAi6okLX1tZ23kk+XAPl2vq6+/fvGAwVmPYQBA1udHbeobLWLA7BsrLyB/++p8nHewzGjCELGtp5nZ2dvBo/lMmyrl1TxikJQrfIggaju7q6Ghrq+BPXYjGd5eBEJqKfDwq1Wv3w4UPYV2ZzcxM6QILB4Orqutd7cF7mn3BNHDTsfFRUVKTVagExdDZBF/Dr169hiSet9QAnJyiddZdihzjomEbouIGBxNg1DL7AayOsgr9kDMYXaKOxF5whXkdf0Acfy8tht6Pcy99f7W8ogIYBcrVaSwWrXE5tfyUKoAFxS4uRCmipVPHgwX0qqumALihQU/EWlGo02K8qMU/pgNbr9fj9TbBHG4xI0CpgOqBhc7QffvgRutAw3YYRwrt3OzA1ntdFBzRYYDI1QY153hSE64YGarvEUgPNqw4QhDKmCBrBOx6pEEAjFYYA+qqD3tmhsOiTitJYSdKJaIvF+ttvf0SjqNPGQB0oBdVIMfz/apB6784rnZ62vHw5EAgw4TDqnmiHh57j4+jvv/dAt3hzc/15kxCusUHPL6z8+erdLrOBTDmGEpQyzPqfr6LSLGlD3Q0EvmcqUKsO2DXTsWVnGBsE15kFyBegGgwAM5C38EQFzTD7PT0jx1S3goVyBQPADDAGs4xRQYNjkUgQ/mF6eFkXFRtQQXd3v7rsNq1vkI0RP3nyhLSrsH+0y+X+9dfuzc0Nv58XW3mEw4FQ6HhhYQ1mYsJ4pkxGfI4g8cMUJidnbTb7+PhkNBoKBCi8pMQJo5wcjVicfetWK5wN1draFEeS+y1SzTuYXDAzY4EHzsjIVDC4H40G0nvYCnfPIQcoeBh/GBh4L5erHQ6nVqs2meoJHSRCBDRsO26xrI6Pj3k8+7ARKA8Rn5UT2BaNwu6egbdvnSqVGiKjvr7KYNCfCaTrIm1VB+wZHQoFp82Wyf+atxx2n4fasQUc0eSqikuLS1rbjc3G+uxsuUSSntEvrhENk49gVSEcEDRnWfK4XbOzs7TOpeDI9yw5hMiix+F2252OLVVeQWN9jUqVC6fOwZSrM5kULjhFtMu1v7hshRMKGMa5vr5J5a06BZ+TTwKDbZWVZVptkd5gqK02cBm8TxE0BLJ5bml89KPVCmcT+KEiTt76r04SFgnAok+DwXTrdouxsSa10GYN+uDAazbPz81ZFxd5t38/6SLMypLX1t5sbDQYjQ1sJ1mzqKNheqDH4+nrGx4bG/X7UTsKSBNMMn84smBmZthqnYcBhO+/74ANSZJfdZsU6NNeN8fu2trGyoplft4SDFLre0uSCFExCLKRkSG323XjRj0cT1lcrElmmn2CqgM2/t3ZYQaGpvZ2d5zMRtAfuNrVcfIlBBW3XJFTpC3P1xR+983NwkItrMONk/zLoOFU3b09t3Xt08dJ88KS+TjCi3OB4rhB91amJKuuxtjSaoSDuPLz86TSL/ScXATt84Wc0DG+vjEx8ZFhHP/Muji1YlMo1FptcVtbi66yHJY45OZmn8/nf3U09LGtrtpmZy2r64veA7/X6zovJ1wnJABBCf9cLqfymqKqsrapqb6qSne20eJpRENzwmZzwMFo7971Hni9QkWRkGlCAahMrimVd+7chVn3sSNYRT///AskW1hasG/aEqYXBNgSKCnT1dXUQSpRe3s728SCfAoEUIeyUrDvyiQRQCMVpQBaAI1EAEmNENECaCQCSGqEiBZAIxFAUiNEtAAaiQCSGiGiBdBIBJDUCBEtgEYigKRGiGgBNBIBJDVCRAugkQggqREiWgCNRABJjRDRAmgkAkhq/gLgXxpiZcAabQAAAABJRU5ErkJggg==";
        }

        // Base64.DEFAULT accepts the unwrapped string as it is; a malformed string would throw
        // here instead of falling back to no icon.
        byte[] welcomeIconDecoded = Base64.decode(encodedIcon, Base64.DEFAULT);
        ByteArrayInputStream icon = new ByteArrayInputStream(welcomeIconDecoded);
        return new BitmapDrawable(getResources(), icon);
    }

    private void showWelcomeDialog() {
        Log.v("TESTFAIRYSDK", "Showing welcome dialog");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(WelcomeActivity.this);
        alertDialog.setIcon(getWelcomeIcon());
        alertDialog.setMessage("This application is used for testing purposes only and its use is monitored. Please read LanviZa's full privacy policy at http://lanviza.com/tester-tos-privacy.\n\nDid you read the privacy policy and would like to participate in the testing?");
        alertDialog.setTitle("NOTICE");
        alertDialog.setPositiveButton("Yes", yesListener);
        alertDialog.setNegativeButton("No", noListener);
        // Back or a tap outside the dialog cancels it and goes to cancelListener, separate from
        // the No button.
        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(cancelListener);
        alertDialog.create().show();
    }

    /**
     * Resolves the meta-data class name: a leading "." is expanded with the package, so ".ui.Main"
     * under package "com.example" becomes "com.example.ui.Main"; a plain "Main" that fails to load
     * is retried as "com.example.Main".
     */
    private Class loadMainActivityClass(String p_activityName) throws ClassNotFoundException {
        if (p_activityName.startsWith(".")) {
            Log.v("TESTFAIRYSDK", "Prefixing activity name with " + getPackageName());
            p_activityName = getPackageName() + p_activityName;
        }

        // The name is recorded before loading and overwritten on the retry, so the SDK keeps the
        // last name tried even if loading fails.
        LanviZa.getInstance().setMainActivity(p_activityName);

        Class cls = null;
        try {
            cls = Class.forName(p_activityName);
        } catch (ClassNotFoundException primaryException) {
            // Backup attempt: prefix the class name with the package name.
            Log.v("TESTFAIRYSDK", "Can't load " + p_activityName + ", trying to prefix with " + getPackageName());
            LanviZa.getInstance().setMainActivity(getPackageName() + "." + p_activityName);
            // A second ClassNotFoundException is not caught here; it reaches launchMainActivity,
            // which ends the process.
            cls = Class.forName(getPackageName() + "." + p_activityName);
        }

        return cls;
    }

    /**
     * Finishes this screen first and then starts the configured class with no transition; any
     * failure, including missing meta-data or a missing key (a null name fails on startsWith), is
     * logged and ends the process with status 1.
     */
    private void launchMainActivity() {
        try {
            this.finish();
            // The main activity name comes from this activity's own manifest meta-data, so
            // GET_META_DATA is needed or metaData would be null.
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            String activityName = info.metaData.getString("com.lanviza.sdk.mainActivity");

            Log.v("TESTFAIRYSDK", "Switching to " + activityName);

            Class mainActivity = loadMainActivityClass(activityName);
            startActivity(new Intent(this, mainActivity));

            // Setting both animations to zero makes the handoff look like a direct launch of the
            // main activity.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", Strings.LAUNCH_MAIN_ACTIVITY_FAILED, e);
            System.exit(1);
        }
    }
}
