package com.velronor.activetextbook.reader.interfaces;

/**
 * Script bridge callback for the store page, used to report that a transaction has finished.
 */
public interface AtbJSBridgeStoreInterface{
	
	/**
	 * Event that will be called at done transactions
	 */
	public void notifyTransactionComplete();
	
}
