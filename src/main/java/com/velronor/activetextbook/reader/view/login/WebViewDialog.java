/*
 * Shows a web page in a fragment dialog with its own layout and optional positive and negative
 * buttons. The factory stores the id, URL, button flags and button text ids in the arguments, and
 * onCreate copies them into fields. onAttach takes the host activity as the
 * TwoButtonDialogListener. onCreateView wires the buttons and a page client that hides the
 * progress view when a page finishes. onActivityCreated then loads the URL. The fragment lifecycle
 * runs these in that order, so the WebView found in onCreateView exists when loading starts.
 */
package com.velronor.activetextbook.reader.view.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;

public class WebViewDialog extends BaseDialog {
	private static final String LOG_TAG = WebViewDialog.class.getSimpleName();
	
	/**
	 * Argument keys shared by newInstance and onCreate; a key changed on only one side makes
	 * onCreate fall back to the field defaults.
	 */
	public static final String DIALOG_KEY = "dialog_key";
	public static final String URL_KEY = "url_key";
	public static final String HAS_POSITIVE_KEY = "has_positive_key";
	public static final String HAS_NEGATIVE_KEY = "has_negative_key";
	public static final String POSITIVE_RES_ID_KEY = "positive_res_key";
	public static final String NEGATIVE_RES_ID_KEY = "negative_res_key";
	
	WebView mWebView = null;
	String mUrl;
	boolean mHasPositiveBtn, mHasNegativeBtn;
	View mProgressSpinner = null;
	TwoButtonDialogListener mListener = null;
	/**
	 * Default button texts, kept when the arguments lack the text keys.
	 */
	int mPositiveTextResId = android.R.string.ok, mNegativeTextResId = android.R.string.cancel;
	
	/** Default constructor */
    public WebViewDialog(){ super(); }
    
	/**
	 * Explicit static factory method to create a new {@link WebViewDialog}.
	 * 
	 *   @param dialogId {@code int} unique ID within type
	 *   @param url {@link String}
	 *   @param hasPositiveBtn {@code boolean}
	 *   @param hasNegativeBtn {@code boolean}
	 */
	public static WebViewDialog newInstance (int dialogId, String url, boolean hasPositiveBtn, boolean hasNegativeBtn) {
		// Uses the platform OK and Cancel strings as the button texts.
		return newInstance (dialogId, url, hasPositiveBtn, android.R.string.ok, hasNegativeBtn, android.R.string.cancel);
	}
	
	/**
	 * Explicit static factory method to create a new {@link WebViewDialog}.
	 * 
	 *   @param dialogId {@code int} unique ID within type
	 *   @param url {@link String}
	 *   @param hasPositiveBtn {@code boolean}
	 *   @param positiveTextResId {@code int} The res id for text in positive button.
	 *   @param hasNegativeBtn {@code boolean}
	 */
	public static WebViewDialog newInstance (int dialogId, String url, boolean hasPositiveBtn, int positiveTextResId, boolean hasNegativeBtn, int negativeTextResId) {
		WebViewDialog instance = new WebViewDialog();
		
		Bundle args = new Bundle(7);
		args.putInt(DIALOG_KEY, dialogId);
		args.putString(URL_KEY, url);
		args.putBoolean(HAS_POSITIVE_KEY, hasPositiveBtn);
		args.putBoolean(HAS_NEGATIVE_KEY, hasNegativeBtn);
		args.putInt(POSITIVE_RES_ID_KEY, positiveTextResId);
		args.putInt(NEGATIVE_RES_ID_KEY, negativeTextResId);
		
		instance.setArguments(args);
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle args = getArguments();
		
		if (args != null) {
			// Each getter defaults to the field's current value, so missing keys keep false for
			// the flags and OK/Cancel for the texts; with no arguments at all, mUrl stays null.
			mDialogId = args.getInt(DIALOG_KEY);
			mUrl = args.getString(URL_KEY);
			mHasPositiveBtn = args.getBoolean(HAS_POSITIVE_KEY, mHasPositiveBtn);
			mHasNegativeBtn = args.getBoolean(HAS_NEGATIVE_KEY, mHasNegativeBtn);
			mPositiveTextResId = args.getInt(POSITIVE_RES_ID_KEY, mPositiveTextResId);
			mNegativeTextResId = args.getInt(NEGATIVE_RES_ID_KEY, mNegativeTextResId);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TwoButtonDialogListener; otherwise attaching fails with
		// a ClassCastException that names the activity.
		try {
            mListener = (TwoButtonDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TwoButtonDialogListener");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.webview_dialog, container, false);
		mWebView = (WebView) rootView.findViewById(R.id.webview);
		mProgressSpinner = rootView.findViewById(R.id.fragment_progress_frame);
		
		Button negative = (Button) rootView.findViewById(R.id.negative_btn);
		Button positive = (Button) rootView.findViewById(R.id.positive_btn);
		
		// A hidden button gets no click handler, so only shown buttons can reach the listener.
		if (!mHasPositiveBtn) {
			positive.setVisibility(View.GONE);
		} else {
			positive.setText(mPositiveTextResId);
			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onPositiveBtnClick(WebViewDialog.this);
				}
			});
		}
		
		if (!mHasNegativeBtn) {
			negative.setVisibility(View.GONE);
		} else {
			negative.setText(mNegativeTextResId);
			negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onNegativeBtnClick(WebViewDialog.this);
				}
			});
		}
		
		// The progress view stays visible until a page finishes loading and is then hidden.
		mWebView.setWebViewClient(new WebViewClient() {
		    @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mProgressSpinner != null) {
                	mProgressSpinner.setVisibility(View.GONE);
                }
            }
		});
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// Loading starts here, after onCreateView has assigned mWebView.
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy()");
		super.onDestroy();
		// Stops any page still loading when the fragment is destroyed.
		mWebView.stopLoading();
	}

	@Override
	public void onDetach() {
		Log.d(LOG_TAG, "onDetach()");
		super.onDetach();
		mWebView.destroyDrawingCache();
		// Release the activity listener once the dialog is no longer attached.
		mListener = null;
	}

}
