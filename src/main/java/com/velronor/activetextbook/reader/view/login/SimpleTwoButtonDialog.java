/*
 * Shows a title and message in an alert dialog with an optional icon and up to two buttons, each
 * forwarding its click to the held TwoButtonDialogListener. The factories pack every setting into
 * the fragment arguments. onCreateDialog builds the dialog from the inherited title, message, icon
 * type, button flags and button text ids.
 */
package com.velronor.activetextbook.reader.view.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.velronor.activetextbook.reader.view.dialog.TwoButtonBaseDialog;

public class SimpleTwoButtonDialog extends TwoButtonBaseDialog {
	
	/**
	 * Enums are stored by ordinal and left out of the bundle when null; the title and message are
	 * stored as given, null included.
	 */
	public static final SimpleTwoButtonDialog newInstance(BaseDialog.DialogType dialogType, int dialogId, boolean hasPositiveBtn, boolean hasNegativeBtn, String dialogTitle, String dialogMsg, BaseDialog.DialogIconType iconType) {
		SimpleTwoButtonDialog dialog = new SimpleTwoButtonDialog();
		
		Bundle bdl = new Bundle(8);
		if (dialogType != null) {
			bdl.putInt("dialog_type", dialogType.ordinal());
		}
		
		bdl.putInt("dialog_id", dialogId);
		bdl.putBoolean("dialog_has_positive", hasPositiveBtn);
		bdl.putBoolean("dialog_has_negative", hasNegativeBtn);
		bdl.putString("dialog_title_string", dialogTitle);
		bdl.putString("dialog_message_string", dialogMsg);
		
		if (iconType != null) {
			bdl.putInt("dialog_icon_type", iconType.ordinal());
		}
		
		dialog.setArguments(bdl);
		return dialog;
	}
	
	/**
	 * Resolves both string resource ids through ReaderManager.getResString and delegates to the
	 * string overload, so both paths store the same argument set.
	 */
	public static final SimpleTwoButtonDialog newInstance(BaseDialog.DialogType dialogType, int dialogId, boolean hasPositiveBtn, boolean hasNegativeBtn, int dialogTitleResId, int dialogMsgResId, BaseDialog.DialogIconType iconType) {
		SimpleTwoButtonDialog dialog = newInstance(dialogType, dialogId, hasPositiveBtn, hasNegativeBtn, ReaderManager.getResString(dialogTitleResId), ReaderManager.getResString(dialogMsgResId), iconType);
		return dialog;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
		builder.setMessage(mMessage);
		
		// Icon types other than the two handled cases leave the dialog without an icon.
		switch (getIconType()) {
		case WARNING:
			builder.setIcon(android.R.drawable.ic_dialog_info);
			break;
		case ERROR:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			break;
		case NONE:
		default:
			break;
		}
		
		if (mHasPositiveBtn) {
			builder.setPositiveButton(mPositiveTextResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The click is dropped when the reference no longer holds a listener.
					if (mListener.get() != null) {
						((TwoButtonDialogListener) mListener.get()).onPositiveBtnClick(SimpleTwoButtonDialog.this);
					}
				}
			});
		}
		
		// Without the flag no negative button is added, so the dialog can end up with zero, one or
		// two buttons.
		if (mHasNegativeBtn) {
			builder.setNegativeButton(mNegativeTextResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	if (mListener.get() != null) {
                		((TwoButtonDialogListener) mListener.get()).onNegativeBtnClick(SimpleTwoButtonDialog.this);
                	}
                }
            });
		}
        
        return builder.create();
    }
}
