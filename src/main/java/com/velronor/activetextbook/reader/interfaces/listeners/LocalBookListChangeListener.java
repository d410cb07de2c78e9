package com.velronor.activetextbook.reader.interfaces.listeners;

/**
 * Interface use to catch event when local book list has changed.
 * 
 */
public interface LocalBookListChangeListener{
	
	/**
	 * On add local book.
	 * 
	 * @param index
	 *            index in the list
	 */
	public void onAddLocalBook(int index);
	
	/**
	 * On remove local book.
	 * 
	 * @param index
	 *            index in the list
	 */
	public void onRemoveLocalBook(int index);
	
}
