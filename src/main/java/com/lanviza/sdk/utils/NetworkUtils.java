/*
 * Looks up the ConnectivityManager from the given context and passes it to the net package's
 * ConnectivityUtil for the answer.
 */
package com.lanviza.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanviza.sdk.net.ConnectivityUtil;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        return ConnectivityUtil.isConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }
}
