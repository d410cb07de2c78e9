/*
 * Relays the store page's transaction-complete notice under the org.xwalk.core runtime to the
 * AtbJSBridgeStoreInterface given at construction.
 */
package com.velronor.activetextbook.reader.model;

import android.util.Log;

import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeStoreInterface;

import org.xwalk.core.JavascriptInterface;

public class AtbStoreXWalkJSBridge {

    private static String LOG_TAG = AtbStoreXWalkJSBridge.class.getSimpleName();
    /**
     * The field is package-private, unlike the book bridges' private delegate, so classes in this
     * package can replace it after construction.
     */
    AtbJSBridgeStoreInterface mFunctions = null;

    public AtbStoreXWalkJSBridge(AtbJSBridgeStoreInterface implementation) {
        mFunctions = implementation;
    }

    @JavascriptInterface
    public void notifyTransactionComplete() {
        Log.d(LOG_TAG, "notifyTransactionComplete()");
        mFunctions.notifyTransactionComplete();
    }
}
