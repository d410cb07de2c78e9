/*
 * Collects string pairs in insertion order and renders them as a form body for ApiClient.post,
 * which sends the result of toString encoded as UTF-8.
 */
package com.lanviza.sdk.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form parameters of one call, kept in the order they were put.
 */
public class RequestParams {

    /**
     * Linked, so the body lists the parameters in put order; a repeated key keeps its first
     * position and takes the new value.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public RequestParams() {
    }

    /**
     * A second put with the same key replaces the first value.
     */
    public void put(String key, String value) {
        params.put(key, value);
    }

    /**
     * The parameters as an application/x-www-form-urlencoded body, e.g. "a=1&b=x+y". A null value
     * is sent as an empty one.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            // URLEncoder turns a space into + and reserved characters into %XX, so key "a b" with
            // value "c&d" gives "a+b=c%26d". The & is added only while another entry follows, so
            // there is no trailing separator and an empty set gives an empty string.
            for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
                if (it.hasNext()) {
                    sb.append('&');
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        return sb.toString();
    }
}
