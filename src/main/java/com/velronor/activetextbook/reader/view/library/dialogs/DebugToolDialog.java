/*
 * Builds a developer dialog that shows the server address, build version, library book counts,
 * free space in the user folder and how many previewable books can be fetched. Two number pickers
 * select a 1-based inclusive range over the previewable books. Their listeners keep from no
 * greater than to and refresh the approximate download size. The download button, added only when
 * at least one previewable book exists, turns the range into book ids and queues them with the
 * library's batch download. The library reference is taken when the dialog is built and cleared on
 * dismiss.
 */
package com.velronor.activetextbook.reader.view.library.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velronor.activetextbook.reader.Installation;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderApplication;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;

/**
 * 
 * This class is used to do debug test by developers.
 * 
 *
 */
public class DebugToolDialog extends BaseDialog {
	/**
	 * Library of the current user, read in onCreateDialog and used again by the download click, so
	 * it must stay set while the dialog is shown; onDismiss clears it.
	 */
	private AtbLibrary mLibrary;
	/**
	 * Previewable books in a fixed index order: keys are the book ids passed to the batch
	 * download, and values are the sizes summed for the estimate. Picker value n maps to index n -
	 * 1.
	 */
	SparseArray<Long> mPreviewBookIds;
	NumberPicker mFromPicker = null, mToPicker = null;
	TextView mAproxText = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mLibrary = AtbUserManager.getInstance().getUserLibrary();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.debug_tool_dialog, null);
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(rootView);
		builder.setTitle(R.string.debug_tool_title);

		TextView server = (TextView) rootView.findViewById(R.id.server_url);
		server.setText(AtbUserManager.getInstance().getCurrentUser()
				.getServiceUrl());

		TextView version = (TextView) rootView
				.findViewById(R.id.debug_build_version);
		version.setText(String.format(
				getString(R.string.debug_tool_build_version_format),
				Installation.VERSION));

		int publicCount = mLibrary.getPublicBookCount();
		int privateCount = mLibrary.getOwnedBookCount();
		int localCount = mLibrary.getLocalBookCount();
		TextView bookCount = (TextView) rootView
				.findViewById(R.id.debug_book_count);
		// Each count's label is followed directly by its number, and the three label and number
		// pairs are joined by commas.
		String countTxt = getString(R.string.debug_tool_all_books)
				+ publicCount + ", " + getString(R.string.debug_tool_my_books)
				+ privateCount + ", "
				+ getString(R.string.debug_tool_offline_books) + localCount;
		bookCount.setText(countTxt);

		mPreviewBookIds = mLibrary.getAllPreviewableBooks(false);
		int previewCount = mPreviewBookIds.size();

		TextView preview = (TextView) rootView
				.findViewById(R.id.debug_preview_count);
		preview.setText(String
				.format(getString(R.string.debug_tool_available_preview_to_download_format),
						previewCount));

		TextView freeText = (TextView) rootView
				.findViewById(R.id.debug_free_space);
		String freeSpace = getString(R.string.debug_tool_free_space)
				+ FileUtil.getSizeInMb(FileUtil.getFreeSpace(AtbUserManager
						.getInstance().getCurrentUser().getUserFolder()));
		freeText.setText(freeSpace);

		mFromPicker = (NumberPicker) rootView
				.findViewById(R.id.debug_index_from);
		mToPicker = (NumberPicker) rootView.findViewById(R.id.debug_index_to);
		// Both pickers run from 1 to the preview count, so each value is one more than an index
		// into mPreviewBookIds.
		mFromPicker.setMinValue(1);
		mFromPicker.setMaxValue(previewCount);

		mToPicker.setMinValue(1);
		mToPicker.setMaxValue(previewCount);

		mAproxText = (TextView) rootView.findViewById(R.id.debug_aprox_size);
		mFromPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker,
							int oldVal, int newVal) {
						// Raising the lower bound past the upper one drags the upper bound along:
						// moving from to 5 while to is 3 sets to to 5, so the range cannot be
						// reversed from the UI.
						int toValue = mToPicker.getValue();
						if (newVal > toValue) {
							mToPicker.setValue(newVal);
						}
						updateApproxSize();
					}
				});
		mToPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker,
							int oldVal, int newVal) {
						// Mirror of the rule above: lowering to below from pulls from down to the
						// same value.
						int fromValue = mFromPicker.getValue();
						if (fromValue > newVal) {
							mFromPicker.setValue(newVal);
						}
						updateApproxSize();
					}
				});

		// Add action buttons
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		// With no previewable books there is nothing to download, so only Cancel is offered.
		if (previewCount > 0) {
			builder.setPositiveButton(R.string.debug_tool_download_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// User clicked download button
							int from = mFromPicker.getValue() - 1;
							// Convert the 1-based picker values to inclusive indices: pickers 2
							// and 4 give indices 1..3 and size 3, so ids receives keyAt(1),
							// keyAt(2) and keyAt(3).
							int to = mToPicker.getValue() - 1;
							int size = to - from + 1;

							// A size of 0 or less queues nothing and leaves the dialog open.
							if (size > 0) {
								int[] ids = new int[size];
								int count = 0;
								for (int i = from; i <= to; ++i, ++count) {
									ids[count] = mPreviewBookIds.keyAt(i);
								}
								mLibrary.batchDownloadBooksAsyn(ids,
										ReaderApplication.getDownloadSevice());
								dismiss();
							}
						}
					});
		}

		// Fill the size label once for the starting picker values, because the change listeners
		// only fire on later user changes.
		updateApproxSize();
		return builder.create();
	}

	/**
	 * Sums the sizes at the inclusive indices from..to. A reversed range, or no previewable book,
	 * sums to 0.
	 */
	private void updateApproxSize() {
		// Uses the same conversion from picker value to index as the download button, so the
		// estimate covers exactly the books that would be queued.
		int from = mFromPicker.getValue() - 1;
		int to = mToPicker.getValue() - 1;
		long approxSize = 0;
		if (mPreviewBookIds.size() > 0) {
			for (int i = from; i <= to; ++i) {
				approxSize += mPreviewBookIds.valueAt(i);
			}
		}

		String approxStr = getString(R.string.debug_tool_download_size)
				+ FileUtil.getSizeInMb(approxSize);
		mAproxText.setText(approxStr);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Drop the library reference once the dialog goes away, since the download handler is the
		// only later reader of it.
		mLibrary = null;
	}
}
