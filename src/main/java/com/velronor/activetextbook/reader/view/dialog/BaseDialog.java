/*
 * Abstract base for the app's dialog fragments that holds a dialog type, numeric id, icon type,
 * title, message and an optional Serializable payload, and carries them across fragment
 * recreation. Factories put these values in the arguments Bundle under the shared keys. onCreate
 * reads them from the saved state when there is one, otherwise from the arguments, and
 * onSaveInstanceState writes each of them back under the same keys.
 */
package com.velronor.activetextbook.reader.view.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public abstract class BaseDialog extends DialogFragment {
	protected static final String DIALOG_OBJECT = "dialog_object";
	protected static final String DIALOG_TYPE_KEY = "dialog_type";
	protected static final String DIALOG_id_KEY = "dialog_id";// get by
																// getDialogId()

	protected static final String DIALOG_ICON_TYPE_KEY = "dialog_icon_type";
	protected static final String DIALOG_title_string_KEY = "dialog_title_string";
	protected static final String DIALOG_message_string_KEY = "dialog_message_string";

	/**
	 * Stored in Bundles by ordinal, so reordering the constants changes what saved values mean;
	 * parseOrdinal returns null for any ordinal outside 0 to 2, e.g. 3.
	 */
	public enum DialogIconType {
		NONE, WARNING, ERROR;
		
		public static DialogIconType parseOrdinal(int ordinal) {
			for (DialogIconType type : values()) {
				if (type.ordinal() == ordinal) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * Same ordinal scheme: 0 gives POPUP, 1 gives FRAGMENT, and any other value yields null.
	 */
	public enum DialogType {
		POPUP, FRAGMENT; 
		
		public static DialogType parseOrdinal(int ordinal) {
			for (DialogType el : values()) {
				if (el.ordinal() == ordinal) {
					return el;
				}
			}
			return null;
		}
	}
	
	private DialogType mType = DialogType.POPUP;
	
	// identifies this dialog, read back through getDialogId()
	protected int mDialogId = -1;
	private DialogIconType mIconType = DialogIconType.NONE;
	protected String mTitle = "";
	protected String mMessage = "";
	protected Serializable mDialogObject = null;
	
	public BaseDialog(){
		
	}

	/**
	 * Values passed to constructors survive recreation only because onSaveInstanceState stores
	 * them and onCreate reads them back.
	 */
	public BaseDialog(int dialogId) {
		mDialogId = dialogId;
	}
	
	public BaseDialog(DialogType type, int dialogId) {
		this.setDialogType(type);
		mDialogId = dialogId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state replaces the arguments as a whole, so after recreation argument values are
		// not consulted; each read falls back to the current field value when its key is absent.
		Bundle tmp = (savedInstanceState != null ? savedInstanceState
				: getArguments());
		if (tmp != null) {
			mType = DialogType.parseOrdinal(tmp.getInt(DIALOG_TYPE_KEY,
					mType.ordinal()));
			
			mDialogId = tmp.getInt(DIALOG_id_KEY, mDialogId);

			mIconType = DialogIconType.parseOrdinal(tmp.getInt(
					DIALOG_ICON_TYPE_KEY, mIconType.ordinal()));
			mTitle = tmp.getString(DIALOG_title_string_KEY, mTitle);
			mMessage = tmp.getString(DIALOG_message_string_KEY, mMessage);
			// No default here: a missing key leaves the payload null.
			mDialogObject = tmp.getSerializable(DIALOG_OBJECT);
		}
	}
	
	public DialogType getDialogType() {
		return mType;
	}
	
	public void setDialogType(DialogType type) {
		this.mType = type;
	}


	public DialogIconType getIconType() {
		return mIconType;
	}
	
	public void setIconType(DialogIconType iconType) {
		this.mIconType = iconType;
	}

	public void setTitle(String newTitle) {
		this.mTitle = newTitle;
	}

	public void setMessage(String newMessage) {
		this.mMessage = newMessage;
	}

	
	/**
	 * Returns the id identifying this dialog.
	 */
	public int getDialogId() {
		return mDialogId;
	}

	@Override
	public void onSaveInstanceState(Bundle outBdl) {
		outBdl.putInt(DIALOG_TYPE_KEY, mType.ordinal());
		outBdl.putInt(DIALOG_id_KEY, mDialogId);
		outBdl.putInt(DIALOG_ICON_TYPE_KEY, mIconType.ordinal());
		outBdl.putString(DIALOG_title_string_KEY, mTitle);
		outBdl.putString(DIALOG_message_string_KEY, mMessage);
		outBdl.putSerializable(DIALOG_OBJECT, mDialogObject);
		super.onSaveInstanceState(outBdl);
	}
}
