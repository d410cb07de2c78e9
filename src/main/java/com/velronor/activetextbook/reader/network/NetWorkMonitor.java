/*
 * Tracks whether the device is online from connectivity broadcasts, and tells registered listeners
 * only when that state flips. onReceive compares the live network state with the last state it saw
 * in mHasConnetion, then fans the change out through a snapshot of weakly held listeners.
 * hasConnetion and hasLocalNetworkConnetion query the system directly and do not touch the tracked
 * flag. The single instance must be registered as a receiver with getIntentFilter for any
 * callbacks to fire.
 */
package com.velronor.activetextbook.reader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.interfaces.listeners.ConnectionChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetWorkMonitor extends BroadcastReceiver {

    /**
     * Created once during class initialization; any constructor failure surfaces as
     * ExceptionInInitializerError.
     */
    private static final NetWorkMonitor INSTANCE;
    static {
        try {
            INSTANCE = new NetWorkMonitor();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }
    public static NetWorkMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Matches only connectivity-change broadcasts; callers pass it when registering this receiver.
     */
    private final IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); //$NON-NLS-1$

    /**
     * Last state seen by onReceive. It starts false, so the first broadcast with an active
     * connection fires onConneted, while a first broadcast with no connection fires nothing.
     */
    private boolean mHasConnetion = false;

    /**
     * Weak references let listeners be garbage collected without calling removeListener; cleared
     * references stay in the list but are skipped.
     */
    private final transient List<WeakReference<ConnectionChangedListener>> mConnectionChangedListeners = new ArrayList<WeakReference<ConnectionChangedListener>>();

    private NetWorkMonitor() {
    }

    /**
     * Only transitions notify listeners. Two "connected" broadcasts in a row produce a single
     * onConneted call.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        boolean isLostConnetion = activeInfo == null || !activeInfo.isConnected();
        if (isLostConnetion) {
            if (mHasConnetion) {
                mHasConnetion = false;
                onLostConnetion();
            }
        } else {
            if (!mHasConnetion) {
                mHasConnetion = true;
                onConneted();
            }
        }
    }

    public IntentFilter getIntentFilter() {
        return mFilter;
    }

    /**
     * Callbacks iterate over a copy taken under the lock, so a listener may add or remove
     * listeners during its callback without breaking the iteration.
     */
    private synchronized List<WeakReference<ConnectionChangedListener>> snapshotListeners() {
        return new ArrayList<WeakReference<ConnectionChangedListener>>(mConnectionChangedListeners);
    }

    protected void onLostConnetion() {
        Iterator<WeakReference<ConnectionChangedListener>> iter = snapshotListeners()
                .iterator();
        while (iter.hasNext()) {
            WeakReference<ConnectionChangedListener> one = iter.next();
            ConnectionChangedListener l = one.get();

            if (l != null) {
                l.onLostConnection();
            }
        }

    }

    protected void onConneted() {
        Iterator<WeakReference<ConnectionChangedListener>> iter = snapshotListeners()
                .iterator();
        while (iter.hasNext()) {
            WeakReference<ConnectionChangedListener> one = iter.next();
            ConnectionChangedListener l = one.get();
            if (l != null) {
                l.onConnected();
            }
        }
    }

    /**
     * Reads the current system state on every call through ReaderManager's context, independent of
     * mHasConnetion.
     */
    public boolean hasConnetion() {
        ConnectivityManager connMgr = (ConnectivityManager) ReaderManager
                .getInstance().getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }

    /**
     * Check to see if network connection is wifi or Ethernet
     *
     * @return boolean
     */
    public boolean hasLocalNetworkConnetion() {
        // Wi-Fi or Ethernet count only if the active network is also connected; a mobile data
        // connection returns false.
        ConnectivityManager connMgr = (ConnectivityManager) ReaderManager
                .getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected()
                && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI
                || activeInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Skips a listener that is already registered, so it is never called twice for one change.
     */
    public synchronized void addListener(ConnectionChangedListener listener) {
        if (findListenerExist(listener) == null) {
            mConnectionChangedListeners.add(new WeakReference<ConnectionChangedListener>(
                    listener));
        }
    }

    public synchronized void removeListener(ConnectionChangedListener listener) {
        WeakReference<ConnectionChangedListener> one = findListenerExist(listener);
        if (one != null) {
            mConnectionChangedListeners.remove(one);
        }
    }

    public synchronized void removeAllListeners() {
        mConnectionChangedListeners.clear();
    }

    /**
     * Matches by identity (==), not equals; entries whose referent has been collected never match.
     */
    protected synchronized WeakReference<ConnectionChangedListener> findListenerExist(
            ConnectionChangedListener listener) {
        Iterator<WeakReference<ConnectionChangedListener>> iter = mConnectionChangedListeners.iterator();
        WeakReference<ConnectionChangedListener> one = null;

        while (iter.hasNext()) {
            one = iter.next();
            ConnectionChangedListener l = one.get();
            if (l != null && l == listener) {
                return one;
            }
        }

        return null;
    }

}
