package com.velronor.activetextbook.reader.network.client;

import com.velronor.activetextbook.reader.model.library.BookMediaItemData;
import com.velronor.activetextbook.reader.model.library.BookStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Thread safe blocking deque of book media items; remove() returns the first
 * queued item and keeps paused or failed items in the deque.
 */
public class LIFOLinkedBlockingBookItemDeque extends LinkedBlockingDeque<BookMediaItemData>
{
	private static final long serialVersionUID = -5982291684780235431L;

	@Override
	public boolean offer(BookMediaItemData e)
	{
		// Synchronized on the deque so an offer cannot interleave with the scan in remove.
		synchronized (this)
		{
			return super.offer(e);
		}
	}

	/**
	 * Moves PAUSED and FAILED items to the tail and drops items in any other non-INQUEUE state.
	 * Returns null instead of throwing when no item is INQUEUE. For example, with [PAUSED,
	 * INQUEUE] the PAUSED item moves to the tail and the INQUEUE one is returned.
	 */
	@Override
	public BookMediaItemData remove()
	{
		synchronized (this)
		{
			BookMediaItemData itemData = null;
			int count = size();
			if (count > 0)
			{
				do
				{
					itemData = pollFirst();
					if (itemData != null)
					{
						BookStatus status = itemData.getItemStatus();

						switch (status)
						{
							case INQUEUE:
								return itemData;// use the first one
							case PAUSED:
							case FAILED:
								offerLast(itemData);
								break;
							default:
								break;
						}
						count--;
						if (count < 0)
						{
							return null;// means all interrupted task
						}
					}
					else
					{
						return null;
					}
				} while (!this.isEmpty());
			}

			return null;
		}
	}

	public synchronized List<BookMediaItemData> getDownloadQueue()
	{
		// Returns a snapshot copy, so later changes to the deque do not show in it.
		return new ArrayList<BookMediaItemData>(this);
	}
}
