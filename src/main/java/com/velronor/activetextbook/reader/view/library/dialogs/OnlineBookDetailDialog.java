/*
 * Shows the details of one online book and lets the user download it, open it, or add it to their
 * shelf if it is free. The book's server URL, user id, book id and server type arrive in the
 * arguments, or in the saved state after recreation, and are used to load an OnlineBookDetailData
 * from the local database. That data drives the layout: store books get the full metadata view
 * with preview and full panels, club and school books a shorter view with only the full panel.
 * setButtonText decides which buttons are visible and what they say; setPreviewButton and
 * setFullButton then attach click handlers that pass the choice to the host activity. While the
 * dialog is resumed it listens for download and status changes and refreshes the buttons for its
 * own book.
 */
package com.velronor.activetextbook.reader.view.library.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.BookDownloadChangeListener;
import com.velronor.activetextbook.reader.interfaces.listeners.OnlineBookActionListener;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.OnlineBookData;
import com.velronor.activetextbook.reader.resource.util.DefaultDateFormatUtil;
import com.velronor.activetextbook.reader.resource.util.StringUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.ImageLoaderListener;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

public class OnlineBookDetailDialog extends BaseDialog implements BookDownloadChangeListener
{
	private static final String LOG_TAG = OnlineBookDetailDialog.class
			.getSimpleName();

	private static final String KEY_SERVER_URL = "server_url_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_BOOK_ID = "book_id";
	private static final String KEY_SERVER_TYPE = "server_type";
	
	/**
	 * Covers show the blank online cover while loading and are cached in memory and on disc;
	 * RGB_565 drops the alpha channel to halve the bitmap memory.
	 */
	private static final DisplayImageOptions IMAGE_OPTION_ONLINE = new DisplayImageOptions.Builder()
													.showStubImage(R.drawable.blank_cover_online)
													.cacheInMemory(true)
													.cacheOnDisc(true)
													.bitmapConfig(Bitmap.Config.RGB_565)
													.build();

	/**
	 * Starts as an empty reference, so get() returns null until onAttach stores the host activity.
	 */
	private WeakReference<OnlineBookActionListener> mListener = new WeakReference<OnlineBookActionListener>(
			null);
	
	private OnlineBookDetailData mData;
	/**
	 * True only for the STORE server type; chooses between the store and club/school branches in
	 * setViewItems and setButtonText.
	 */
	boolean mIsStore;
	
	private ImageLoader mImageLoader = null;
	private final int mBlankCoverResId = R.drawable.blank_cover_online;
	
	/**
	 * Found in setButtonText and set to null when the panel they belong to does not apply, so a
	 * null button means no click handler is attached.
	 */
	Button mPreviewOnlineBtn = null;
	Button mPreviewDownloadBtn = null;
	Button mFullOnlineBtn = null;
	Button mFullDownloadBtn = null;
	Button mAddFreeBtn = null;
	View mPreviewPanel = null;
	View mFullPanel = null;
	View mRootView = null;
	
	public OnlineBookDetailDialog()
	{

	}

	/*
	 * Creates the detail dialog for the given book on the given server.
	 */
	public static OnlineBookDetailDialog newInstance(String serverUrl,
			String userId, String bookId, AtbConfiguration.SERVER_TYPE type)
	{
		OnlineBookDetailDialog dialog = new OnlineBookDetailDialog();

		// Each value is stored as a string, with the server type stored by its enum name so
		// onCreate can rebuild it with valueOf.
		Bundle bundle = new Bundle(4);
		bundle.putString(KEY_SERVER_URL, serverUrl);
		bundle.putString(KEY_USER_ID, userId);
		bundle.putString(KEY_BOOK_ID, bookId);
		bundle.putString(KEY_SERVER_TYPE, type.name());
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = null;
		// Saved state takes priority because onSaveInstanceState writes the same four keys, so
		// either bundle can be read the same way.
		if (savedInstanceState != null)
		{
			bundle = savedInstanceState;
		} else
		{
			bundle = getArguments();
		}

		if (bundle == null)
		{
			dismiss();
		} else
		{
			AtbConfiguration.SERVER_TYPE serverType = AtbConfiguration.SERVER_TYPE
					.valueOf(bundle.getString(KEY_SERVER_TYPE));
			mIsStore = (serverType == AtbConfiguration.SERVER_TYPE.STORE);
			
			mImageLoader = ImageLoader.getInstance();
			
			// The book data has to be loaded here, before onCreateDialog, which reads mData to
			// pick the layout.
			retrieveData(bundle.getString(KEY_SERVER_URL),
					bundle.getString(KEY_USER_ID), bundle.getString(KEY_BOOK_ID), serverType);
		}
	}

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The weak reference lets the dialog hold the activity without keeping it alive; a
			// host that does not implement the listener fails here with a clearer message.
			mListener = new WeakReference<OnlineBookActionListener>(
					(OnlineBookActionListener) activity);
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnlineBookActionListener");
		}
	}

	private void retrieveData(String serverUrl, String userId, String bookId,
			AtbConfiguration.SERVER_TYPE type)
	{
		// Replaces mData outright; the other methods read this field directly, so a reload changes
		// what later button refreshes and clicks see.
		mData = AtbDBAdapter.getInstance().loadBookDetail(serverUrl, userId, bookId,
				type);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Club and school books share one layout and use the plain title with no metadata map;
		// store books take their title and details from the metadata map. Any other type is only
		// logged, and the builder then makes a dialog with no title or view.
		switch (mData.mServerType)
		{
		case CLUB:
		case SCHOOL:
		{
			mRootView = inflater.inflate(R.layout.book_detail_dialog_club, null);
			builder.setTitle(mData.mBookTitle);
			builder.setView(mRootView);
			setViewItems(mRootView, null);
			break;
		}
		case STORE:
		{
			mRootView = inflater.inflate(R.layout.book_detail_dialog_store, null);
			builder.setTitle(mData.mBookMetaData.get(OnlineBookData.metaTitle));
			
			builder.setView(mRootView);
			setViewItems(mRootView, mData.mBookMetaData);
			break;
		}
		default:
		{
			Log.w(LOG_TAG, "onCreateDialog() - unknown server type = " + mData.mServerType);
			break;
		}
		}

		return builder.create();
	}

	private void setViewItems(View rootView, Map<String, String> metaData)
	{
		String imageUrl = mData.mCoverUrl;
		ImageView coverView = (ImageView) rootView.findViewById(R.id.book_cover);
		// With no cover path the blank cover is set at once; otherwise the relative path is
		// appended to the server URL and loaded asynchronously.
		if ((imageUrl == null) || imageUrl.isEmpty())
		{
			coverView.setImageResource(mBlankCoverResId);
		} 
		else
		{
			mImageLoader.displayImage(
					mData.mServerUrl + imageUrl, coverView,
					IMAGE_OPTION_ONLINE, new ImageLoaderListener());
		}

		if (mIsStore && (metaData != null))
		{
			// page
			TextView textView = (TextView) rootView.findViewById(R.id.book_detail_pages);
			int numPages = mData.getPages();
			// A page count of zero or less hides the whole pages row instead of showing "0".
			if (numPages <= 0)
			{
				rootView.findViewById(R.id.book_detail_pages_panel).setVisibility(View.GONE);
			}
			else
			{
				textView.setText(String.valueOf(numPages));
			}

			// annotation
			textView = (TextView) rootView
					.findViewById(R.id.book_detail_annotation);
			textView.setText(metaData
					.get(OnlineBookData.metaAnnotation));

			// author
			textView = (TextView) rootView.findViewById(R.id.book_detail_author);
			textView.setText(metaData
					.get(OnlineBookData.metaAuthors));

			// grade
			textView = (TextView) rootView.findViewById(R.id.book_detail_grade);
			textView.setText(metaData.get(OnlineBookData.metaGrade));

			// isbn
			textView = (TextView) rootView.findViewById(R.id.book_detail_isbn);
			textView.setText(metaData.get(OnlineBookData.metaISBN));

			// price
			textView = (TextView) rootView.findViewById(R.id.book_detail_price);
			textView.setText(mData.getPrice());

			// publisher
			textView = (TextView) rootView.findViewById(R.id.book_detail_publisher);
			textView.setText(mData.getPublisher());

			// type
			textView = (TextView) rootView.findViewById(R.id.book_detail_type);
			textView.setText(metaData.get(OnlineBookData.metaType));

			// year
			textView = (TextView) rootView.findViewById(R.id.book_detail_year);
			textView.setText(metaData.get(OnlineBookData.metaYear));

			// size
			textView = (TextView) rootView.findViewById(R.id.book_detail_size);
			textView.setText(StringUtil.formatedSize(mData.mBookSize));
			
			textView = (TextView) rootView.findViewById(R.id.book_detail_preview_size);
			textView.setText(StringUtil.formatedSize(mData.mBookPreviewSize));

			Button cancelBtn = (Button) rootView.findViewById(R.id.book_detail_cancel_btn);

			mPreviewPanel = rootView.findViewById(R.id.preview_button_panel);
			mFullPanel = rootView.findViewById(R.id.full_button_panel);

			// The add-free button starts hidden; setButtonText shows it only for free books the
			// user cannot yet access.
			mAddFreeBtn = (Button) mRootView.findViewById(R.id.add_free_btn);
			mAddFreeBtn.setVisibility(View.GONE);
			final String bookId = mData.mBookId;
			mAddFreeBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dialog is dismissed first, then the add request is sent for the current
					// user.
					OnlineBookDetailDialog.this.dismiss();
					// The server puts the free book on the user's shelf, then the purchased list
					// is loaded again.
					AtbUserManager.getInstance().requestAddFreeBookAsync(
							AtbUserManager.getInstance().getCurrentUser(), bookId);
				}
			});

			BookStatus status = mData.mBookStatus;
			// Called from onCreateDialog on the main thread, so runOnUiThread inside runs the
			// update immediately and the button fields are set before setPreviewButton and
			// setFullButton read them below.
			setButtonText(status);
			
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					OnlineBookDetailDialog.this.dismiss();
				}
			});

			setPreviewButton(mData);
			setFullButton(mData);
		} else
		{
			// page
			TextView textView = (TextView) rootView.findViewById(R.id.book_detail_pages);
			int numPages = mData.getPages();
			if (numPages <= 0)
			{
				rootView.findViewById(R.id.book_detail_pages_panel).setVisibility(View.GONE);
			}
			else
			{
				textView.setText(String.valueOf(numPages));
			}
			
			
			// publisher
			textView = (TextView) rootView
					.findViewById(R.id.book_detail_publisher);
			textView.setText(mData.getPublisher());

			// creating date
			textView = (TextView) rootView.findViewById(R.id.book_detail_year);
			
			try
			{
				// If the creation date cannot be parsed the year view is left unchanged and only
				// the stack trace is printed.
				Date date = DefaultDateFormatUtil.parse(mData.mCreatDate);
		        textView.setText(DateFormat.getDateInstance().format(date));
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
			
			// size
			textView = (TextView) rootView.findViewById(R.id.book_detail_size);
			textView.setText(StringUtil.formatedSize(mData.mSize));

			Button cancelBtn = (Button) rootView
					.findViewById(R.id.book_detail_cancel_btn);
			mPreviewPanel = rootView.findViewById(R.id.preview_button_panel);
			mFullPanel = rootView.findViewById(R.id.full_button_panel);
			// Club and school books have no preview, so the preview panel is always hidden and
			// only the full button gets a handler.
			mPreviewPanel.setVisibility(View.GONE);

			setButtonText(mData.mBookStatus);
			
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					OnlineBookDetailDialog.this.dismiss();
				}
			});

			setFullButton(mData);
		}
	}

	private void setButtonText(final BookStatus status)
	{
		final Activity activity = getActivity();
		if (activity == null || mData == null)
		{
			return;
		}
		// A book counts as a preview only when its activity type is PREVIEW_DOWNLOAD; a null type
		// is treated as a full book.
		final boolean isPreview;
		if (mData.mType == null)
		{
			isPreview = false;
		}
		else if (mData.mType == ActivityType.PREVIEW_DOWNLOAD)
		{
			isPreview = true;
		}
		else
		{
			isPreview = false;
		}
		final BookStatus bookDataStatus = mData.mBookDataStatus;

		if (mIsStore && (activity != null) && (mData != null))
		{
			final boolean hasPre = mData.mCanAccessPreview;
			// The price string is parsed as a float; for example "0" gives 0.0 and makes the book
			// free, while "1.99" does not.
			final boolean isFreeBook = (Float.valueOf(mData.getPrice()) <= 0);
			// The full book is usable only when it can be accessed, has been purchased and has not
			// expired.
			final boolean notExpired = mData.mCanAccess && mData.mIsPurchased && !mData.mIsExpired;
			// View changes are posted to the UI thread so status callbacks can refresh the
			// buttons; the flags above are computed first and captured as finals.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mFullOnlineBtn = (Button) mRootView
							.findViewById(R.id.full_online_btn);
					mFullDownloadBtn = (Button) mRootView
							.findViewById(R.id.full_download_btn);
					mPreviewOnlineBtn = (Button) mRootView
							.findViewById(R.id.preview_online_btn);
					mPreviewDownloadBtn = (Button) mRootView
							.findViewById(R.id.preview_download_btn);
					
					// The online-reading buttons are always hidden; only the download buttons are
					// ever shown.
					mFullOnlineBtn.setVisibility(View.GONE);
					mPreviewOnlineBtn.setVisibility(View.GONE);
					if (notExpired)
					{
						mFullPanel.setVisibility(View.VISIBLE);
						mFullDownloadBtn.setVisibility(View.VISIBLE);
					}
					else
					{
						mFullPanel.setVisibility(View.GONE);
						mFullOnlineBtn = null;
						mFullDownloadBtn = null;
					}					

					// A free book the user does not yet own shows the full panel with only the
					// add-free button, the download button being hidden or already null.
					if (isFreeBook && !notExpired)
					{
						mFullPanel.setVisibility(View.VISIBLE);
						if (mFullDownloadBtn != null)
						{
							mFullDownloadBtn.setVisibility(View.GONE);
						}
						mAddFreeBtn.setText(R.string.detail_add_free);
						mAddFreeBtn.setEnabled(true);
						mAddFreeBtn.setVisibility(View.VISIBLE);
					} 
					else
					{
						mAddFreeBtn.setVisibility(View.GONE);
					}

					if (hasPre)
					{
						mPreviewPanel.setVisibility(View.VISIBLE);
					} 
					else
					{
						// Setting the preview buttons to null here makes setPreviewButton skip
						// them and the status switch below leave them alone.
						mPreviewOnlineBtn = null;
						mPreviewDownloadBtn = null;
						mPreviewPanel.setVisibility(View.GONE);
					}

					// NOT_START offers download on whichever panels are shown. DONE shows Open on
					// the preview button for a preview download, otherwise hides the preview panel
					// and shows Open on the full button. Any other status shows Downloading with
					// the button disabled, unless a preview's data status is already DONE, which
					// shows Open.
					switch (status)
					{
						case NOT_START:
						{
							if (hasPre)
							{
								mPreviewDownloadBtn
										.setText(R.string.detail_download);
								mPreviewDownloadBtn.setEnabled(true);
							}

							if (notExpired)
							{
								mFullDownloadBtn.setText(R.string.detail_download);
								mFullDownloadBtn.setEnabled(true);
							}
							break;
						}
						case DONE:
						{
							// For example, a finished full download (status DONE, type not
							// PREVIEW_DOWNLOAD) hides the preview panel and enables Open on the
							// full button.
							if (isPreview)
							{
								if (mPreviewDownloadBtn != null)
								{
									mPreviewDownloadBtn
											.setText(R.string.detail_open);
									mPreviewDownloadBtn.setEnabled(true);
								}
							} 
							else
							{
								if (mPreviewPanel != null)
								{
									mPreviewPanel.setVisibility(View.GONE);
								}
								if (mFullDownloadBtn != null)
								{
									mFullDownloadBtn.setText(R.string.detail_open);
									mFullDownloadBtn.setEnabled(true);
								}
							}

							break;
						}
						default:
						{
							if (isPreview)
							{
								if (mPreviewDownloadBtn != null && bookDataStatus == BookStatus.DONE)
								{
									mPreviewDownloadBtn
											.setText(R.string.detail_open);
									mPreviewDownloadBtn
											.setEnabled(true);
								}
								else if (mPreviewDownloadBtn != null)
								{
									mPreviewDownloadBtn
											.setText(R.string.detail_downloading);
									mPreviewDownloadBtn.setEnabled(false);
								}
							} 
							else
							{
								if (mPreviewPanel != null)
								{
									mPreviewPanel.setVisibility(View.GONE);
								}
								if (mFullDownloadBtn != null)
								{
									mFullDownloadBtn
											.setText(R.string.detail_downloading);
									mFullDownloadBtn.setEnabled(false);
								}
							}

							break;
						}
					}
				}
			});

		}
		else if (!mIsStore && (activity != null))
		{
			// Club and school books use a single access flag in place of the purchase, expiry and
			// price checks of the store branch.
			final boolean canAccess = mData.mCanAccess;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mFullOnlineBtn = (Button) mRootView.findViewById(R.id.full_online_btn);
					mFullDownloadBtn = (Button) mRootView
							.findViewById(R.id.full_download_btn);
					mFullOnlineBtn.setVisibility(View.GONE);
					// The online button is hidden and set to null right away, so the EGE check
					// below finds it null.
					mFullOnlineBtn = null;
					
					// Without access the full panel is hidden and its download button set to null,
					// so no handler is attached and the switch below skips it.
					if (canAccess)
					{
						mFullPanel.setVisibility(View.VISIBLE);
					}
					else
					{
						mFullPanel.setVisibility(View.GONE);
						mFullDownloadBtn = null;
					}
					
					switch (status)
					{
					case NOT_START:
					{
						if (canAccess)
						{
							mFullDownloadBtn.setText(R.string.detail_download);
							mFullDownloadBtn.setEnabled(true);
						}
						break;
					}
						case DONE:
						{
							if (mFullDownloadBtn != null)
							{
								mFullDownloadBtn.setText(R.string.detail_open);
								mFullDownloadBtn.setEnabled(true);
							}
							break;
						}
						default:
						{
							if (mFullDownloadBtn != null && bookDataStatus == BookStatus.DONE)
							{
								mFullDownloadBtn
										.setText(R.string.detail_open);
								mFullDownloadBtn
										.setEnabled(true);
							}
							else if (mFullDownloadBtn != null)
							{
								mFullDownloadBtn
										.setText(R.string.detail_downloading);
								mFullDownloadBtn.setEnabled(false);
							}
							break;
						}
					}
					
					// In the EGE special view the preview panel is hidden as well.
					if (AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE == AtbConfiguration.SPECIAL_VIEW_TYPE.EGE)
					{
						mPreviewPanel.setVisibility(View.GONE);
						if (mFullOnlineBtn != null)
						{
							mFullOnlineBtn.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	private void setPreviewButton(final OnlineBookDetailData data)
	{
		// Does nothing when the preview button is missing, which covers both the club/school
		// layout and a store book with no preview access.
		if (mPreviewDownloadBtn != null)
		{
			mPreviewDownloadBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					OnlineBookDetailDialog.this.dismiss();

					// The statuses are read from the data captured when the handler was attached,
					// not from a later reload of mData.
					final BookStatus bookStatus = data.mBookStatus;
					final BookStatus bookDataStatus = data.mBookDataStatus;

					OnlineBookActionListener listener = mListener.get();
					if (listener == null)
					{
						OnlineBookDetailDialog.this.dismiss();
					} 
					else if (bookStatus == BookStatus.NOT_START)
					{
						listener.downloadBook(data.mBookId, true);
					}
					else if (bookDataStatus == BookStatus.DONE)
					{
						listener.openLocalBook(data.mBookId);
					}
				}
			});
		}
	}

	private void setFullButton(final OnlineBookDetailData data)
	{
		if (mFullDownloadBtn != null)
		{
			mFullDownloadBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					OnlineBookDetailDialog.this.dismiss();

					final boolean isPreview;
					// A null type counts as a full book here too, matching setButtonText.
					if (data.mType == ActivityType.PREVIEW_DOWNLOAD)
					{
						isPreview = true;
					}
					else
					{
						isPreview = false;
					}
					final BookStatus bookDataStatus = data.mBookDataStatus;
					
					OnlineBookActionListener listener = mListener.get();
					if (listener == null)
					{
						OnlineBookDetailDialog.this.dismiss();
					}
					else if (!isPreview && (bookDataStatus == BookStatus.DONE))
					{
						listener.openLocalBook(data.mBookId);
					} 
					else
					{
						listener.downloadBook(data.mBookId, false);
					}
				}
			});
		}
	}


	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		// Clearing both fields makes later download callbacks find mData null and ignore the
		// event.
		mListener = null;
		mData = null;
	}

	@Override
	public void onBookProgress(String url, String bookId,
			int mediaId, long totalMediaSize, long totalBytesRead)
	{
	}

	@Override
	public void onAddOneBookToDownload(String bookId)
	{		
		if ((mData != null) && TextUtils.equals(bookId, mData.mBookId))
		{
			// Reloads the details when this book is queued for download, keeping the same server,
			// user and book keys.
			retrieveData(mData.mServerUrl, mData.mUserId, mData.mBookId, mData.mServerType);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
		if (library != null)
		{
			// The dialog listens for library changes only between onResume and onPause, and
			// refreshes the buttons each time it resumes so changes made while paused are shown.
			library.addDownloadListener(this);
		}
		
		BookStatus status = mData.mBookStatus;
		setButtonText(status);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
		if (library != null)
		{
			library.removeDownloadListener(this);
		}
	}

	@Override
	public void onRemoveBook(User owner, String bookId)
	{
		// Callbacks for other books are ignored; for this book the buttons are recomputed from the
		// status stored in mData.
		if ((mData != null) && TextUtils.equals(bookId, mData.mBookId))
		{
			BookStatus status = mData.mBookStatus;
			setButtonText(status);
		}
	}

	@Override
	public void onBookStatusChanged(String bookId, BookStatus status)
	{
		if ((mData != null) && TextUtils.equals(bookId, mData.mBookId))
		{
			// Here the status passed with the event is used instead of the one stored in mData.
			setButtonText(status);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The server type is first derived from mIsStore, which records any non-store type as
		// CLUB, then overwritten with the exact type from mData when the data is still loaded.
		outState.putString(KEY_SERVER_TYPE, mIsStore ? AtbConfiguration.SERVER_TYPE.STORE.name() : AtbConfiguration.SERVER_TYPE.CLUB.name());
		if (mData != null)
		{
			outState.putString(KEY_SERVER_TYPE, mData.mServerType.name());
			outState.putString(KEY_SERVER_URL, mData.mServerUrl);
			outState.putString(KEY_USER_ID, mData.mUserId);
			outState.putString(KEY_BOOK_ID, mData.mBookId);
		}
		super.onSaveInstanceState(outState);
	}
}
