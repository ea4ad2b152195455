/*
 * Receives location updates for Home2Fragment: a reported position cancels the pending timeout
 * task on the fragment's handler, then hands the position to onLocationResult; status and provider
 * changes are ignored.
 */
package com.zendatec.sweetalk.fragment;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/** The position Home2Fragment asked for: the first fix ends the wait (and its timeout). */
public class LocationCallback implements LocationListener {
    private final Home2Fragment fragment;

    public LocationCallback(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removed before the result is delivered, so the timeout task does not also run for this
        // wait.
        fragment.handler.removeCallbacks(fragment.locationTimeoutTask);
        fragment.onLocationResult(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
