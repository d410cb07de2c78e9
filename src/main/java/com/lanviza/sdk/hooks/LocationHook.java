/*
 * Two paths lead into the same event type. update records a fix at once through record, skipping
 * Hook's comparison, while readState gives poll the on/off state of the GPS and network providers.
 * The t key tells the two kinds apart, and since update never touches the kept state, provider
 * reads are compared only with earlier provider reads.
 */
package com.lanviza.sdk.hooks;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Location: each update the app receives (LanviZa.onLocationChanged) is queued with t=0; which
 * providers are enabled is read every second and queued with t=1 when it changes.
 */
public class LocationHook extends Hook {

    static final int EVENT_TYPE = 26;

    private final LocationManager locationManager;

    public LocationHook(EventQueue eventQueue, LocationManager locationManager) {
        super(eventQueue, EVENT_TYPE);
        this.locationManager = locationManager;
    }

    public void update(Location location) {
        if (location != null) {
            Map data = new HashMap(8);
            data.put("t", 0);
            data.put("lat", location.getLatitude());
            data.put("lon", location.getLongitude());
            data.put("acc", location.getAccuracy());
            // String.valueOf turns a null provider into the text null, so the map holds no null
            // value.
            data.put("provider", String.valueOf(location.getProvider()));
            record(data);
        }
    }

    @Override
    Map readState() {
        if (locationManager == null) {
            return null;
        }
        Map state = new HashMap(4);
        state.put("t", 1);
        state.put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        state.put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        return state;
    }
}
