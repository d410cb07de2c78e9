/*
 * Holds the network settings shared by the client code: retry and timeout limits, and the server
 * and store base addresses read from string resources. It also builds a few derived URLs and host
 * names. getEULAUrl picks its path suffix from the configured view type. getServerHost reduces a
 * full address to its host name.
 */
package com.velronor.activetextbook.reader.network;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class NetworkConstants {

    public enum RequestMethod {
        GET, PUT, POST, DELETE, HEAD;

        /**
         * Case-insensitive lookup, so "post" yields POST; an unknown or null name returns null.
         */
        public static RequestMethod parse(String method) {
            for (RequestMethod m : values()) {
                if (m.toString().equalsIgnoreCase(method)) {
                    return m;
                }
            }

            return null;
        }
    }

    /**
     * Retry and timeout values are in milliseconds: a one-second gap between retries, a 60 s
     * connect timeout and a 120 s read timeout.
     */
    public static final int MAX_RETRY = 5;
    public static final int DELAY_BETWEEN_RETRY = 1000; // mills
    public static final int CONNECTION_TIMEOUT = 1000 * 60;
    public static final int READ_TIMEOUT = 1000 * 120;

    /**
     * Resolved from resources when the class first loads. They are not final, so other code may
     * reassign them at run time.
     */
    public static String SERVER_ADDRESS = ReaderManager.getResString(R.string.const_server_url);
    public static String STORE_ADDRESS = ReaderManager.getResString(R.string.const_store_url);
    public static final String sSTORE_LOGIN = "/mobile_login";

    public static final String sEULA_SUFFIX = "/copyright";
    public static final String sEULA_SUFFIX_EGE = "/eula";

    public static String getEULAUrl(String host) {
        switch (AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE) {
            case EGE:
                return host + sEULA_SUFFIX_EGE;
            default:
                return host + sEULA_SUFFIX;
        }
    }

    public static String getCreateAccountUrl() {
        // String.valueOf turns a null SERVER_ADDRESS into the text "null" instead of throwing.
        return new StringBuilder(String.valueOf(SERVER_ADDRESS)).append(
                AtbConfiguration.CURRENT_SERVER_TYPE.getCreateAccountSuffix()).toString();
    }

    public static String getAtbServerHost() {
        return getServerHost(SERVER_ADDRESS);
    }


    public static String getStoreServerHost() {
        return getServerHost(STORE_ADDRESS);
    }

    /**
     * Returns only the host part of a full URL, with scheme, port and path dropped. A null or
     * malformed address yields null.
     */
    private static String getServerHost(String fullAddress) {
        String serverHost = null;
        if (fullAddress != null) {
            try {
                URL urlObject = new URL(fullAddress);
                if (urlObject != null) {
                    serverHost = urlObject.getHost();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return serverHost;
    }
}
