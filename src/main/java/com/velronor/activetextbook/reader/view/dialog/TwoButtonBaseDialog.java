/*
 * Abstract two-button dialog base that adds positive and negative button flags and their label
 * string resources to BaseDialog, and reports dismissal to a host listener held through a
 * WeakReference. Button settings come from the arguments Bundle in onCreate, defaulting to no
 * buttons with the platform OK and Cancel labels. The listener is either set explicitly or taken
 * from the attaching activity, which must then implement TwoButtonDialogListener.
 */
package com.velronor.activetextbook.reader.view.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;

import java.lang.ref.WeakReference;

public abstract class TwoButtonBaseDialog extends BaseDialog {

	protected static final String DIALOG_LISTENER_KEY = "dialog_listener";
	protected static final String DIALOG_HAS_POSITIVE_KEY = "dialog_has_positive";
	protected static final String DIALOG_POSITIVE_ID_KEY = "dialog_positive_id";
	protected static final String DIALOG_HAS_NEGATIVE_KEY = "dialog_has_negative";
	protected static final String DIALOG_NEGATIVE_ID_KEY = "dialog_negative_id";
	protected WeakReference<TwoButtonDialogListener> mListener = new WeakReference<TwoButtonDialogListener>(
			null);
	protected boolean mHasPositiveBtn = false;
	protected boolean mHasNegativeBtn = false;
	protected int mPositiveTextResId = android.R.string.ok;
	protected int mNegativeTextResId = android.R.string.cancel;
	
	public TwoButtonBaseDialog() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads only the arguments, not the saved state; fragment arguments are kept across
		// recreation, so values changed through the setters alone fall back to argument or default
		// values afterwards.
		Bundle tmp = getArguments();
		if (tmp != null) {
			mHasPositiveBtn = tmp.getBoolean(DIALOG_HAS_POSITIVE_KEY,
					mHasPositiveBtn);
			mHasNegativeBtn = tmp.getBoolean(DIALOG_HAS_NEGATIVE_KEY,
					mHasNegativeBtn);
			mPositiveTextResId = tmp
					.getInt(DIALOG_POSITIVE_ID_KEY, mPositiveTextResId);
			mNegativeTextResId = tmp
					.getInt(DIALOG_NEGATIVE_ID_KEY, mNegativeTextResId);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Instantiate the TwoButtonDialogListener so we can send events to the host
			if(mListener.get() == null) {
				mListener = new WeakReference<TwoButtonDialogListener>((TwoButtonDialogListener) activity);
			}
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement TwoButtonDialogListener");
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(mListener != null) {
			if(mListener.get() != null) {
				mListener.get().onDialogDismiss(this);
			}
			// Clearing after the callback means a later dismiss does not notify again unless
			// onAttach or the setter supplies a listener.
			mListener.clear(); 
		}
	}
	
	public void setPositiveBtnText(int resId) {
		this.mPositiveTextResId = resId;
	}
	
	public void setNegativeBtnText(int resId) {
		this.mNegativeTextResId = resId;
	}
	
	public void setTwoButtonDialogListener(TwoButtonDialogListener listener) {
		this.mListener = new WeakReference<TwoButtonDialogListener>(listener);
	}
}
