/*
 * Gets one location fix from whichever source answers first: the platform GPS, network and passive
 * providers and the Play services fused client, all registered by start(). Each listener and the
 * fused callback follow the same path. The first non-null fix calls stop(), which unregisters
 * every source and cancels the timeout, and only then goes to the LocationFoundListener. start()
 * also posts message 1 to LastKnownHandler with a ten-second delay. If no fix has come by then,
 * the handler unregisters everything and reports the newest cached last-known location, or null.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class LocationTracker
{
    /**
     * Looked up by the first start() and reused afterwards; stop() and the handler check it for
     * null because either may run before start().
     */
    public LocationManager locationManager;
    /**
     * Set only when Play services reported success in start() and stays null otherwise, which is
     * why stop() and the handler guard it.
     */
    public FusedLocationProviderClient fusedClient;

    /**
     * True only when the provider is enabled, the fine-location permission is granted and
     * registration did not throw; the timeout handler reads it again to decide which cached
     * locations to query.
     */
    public boolean gpsEnabled = false;
    /**
     * Stored by start() and called from every delivery path, including the timeout, which may pass
     * null.
     */
    public LocationFoundListener callback;
    public boolean networkEnabled = false;
    public boolean passiveEnabled = false;
    /**
     * Kept from start() so the timeout handler can repeat the permission checks.
     */
    public Context context;

    /**
     * Ignores results without a location; otherwise it stops every source before notifying, so the
     * listener can call start() again without the new registrations being torn down afterwards.
     */
    public LocationCallback fusedCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult result)
        {
            super.onLocationResult(result);

            if (result.getLastLocation() != null)
            {
                stop();
                callback.onLocationFound(result.getLastLocation());
            }
        }
    };

    public interface LocationFoundListener
    {
        void onLocationFound(Location loc);
    }

    /**
     * Built when the tracker is built, so it binds to the Looper of the constructing thread; the
     * no-argument Handler constructor requires that thread to have one.
     */
    public LocationTracker.LastKnownHandler handler = new LocationTracker.LastKnownHandler(this);

    // Fires when no location update arrived in time and reports the newest last known location instead
    public static class LastKnownHandler extends Handler
    {
        /**
         * Weak so a pending delayed message does not keep the tracker alive; once the tracker is
         * collected the message does nothing.
         */
        public final WeakReference<LocationTracker> ownerRef;

        public LastKnownHandler(LocationTracker owner)
        {
            ownerRef = new WeakReference<LocationTracker>(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            LocationTracker owner = ownerRef.get();

            if (owner != null)
            {
                // Only code 1, the timeout posted by start(), is handled; other codes are ignored.
                switch (msg.what)
                {
                    case 1: {
                        Location gpsLocation = null;
                        Location networkLocation = null;
                        Location passiveLocation = null;
                        // All live sources are removed first so no fresh fix can reach the
                        // callback after the fallback has been reported.
                        if (owner.fusedClient != null)
                        {
                            owner.fusedClient.removeLocationUpdates(owner.fusedCallback);
                        }
                        if (owner.locationManager != null)
                        {
                            owner.locationManager.removeUpdates(owner.gpsListener);
                            owner.locationManager.removeUpdates(owner.passiveListener);
                            owner.locationManager.removeUpdates(owner.networkListener);
                        }
                        if (owner.gpsEnabled)
                        {
                            // Permission is checked again because it may have been revoked during
                            // the wait; a refusal clears the flag and skips the read.
                            if (ContextCompat.checkSelfPermission(owner.context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                owner.gpsEnabled = false;

                            if (owner.gpsEnabled && owner.locationManager != null)
                            {
                                try
                                {
                                    gpsLocation = owner.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                }
                                catch (SecurityException ex)
                                {
                                }
                            }
                        }

                        if (owner.networkEnabled)
                        {
                            if (ContextCompat.checkSelfPermission(owner.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                owner.networkEnabled = false;

                            if (owner.networkEnabled && owner.locationManager != null)
                            {
                                try
                                {
                                    networkLocation = owner.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                }
                                catch (SecurityException ex)
                                {
                                }
                            }
                        }

                        // The passive cache is read only when all three providers were enabled,
                        // the same condition under which start() registered the passive listener.
                        if (owner.passiveEnabled && owner.networkEnabled && owner.gpsEnabled && owner.locationManager != null)
                        {
                            passiveLocation = owner.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        }

                        // With all three present, the strictly newest time wins and ties fall to
                        // passive: gps 100, network 100, passive 50 reports passive, because
                        // neither of the first two is strictly newer. With fewer present, the
                        // first non-null in gps, network, passive order is reported without
                        // comparing times.
                        if (gpsLocation != null && networkLocation != null && passiveLocation != null)
                        {
                            if (gpsLocation.getTime() > networkLocation.getTime() &&
                                    gpsLocation.getTime() > passiveLocation.getTime())
                                owner.callback.onLocationFound(gpsLocation);
                            else if (networkLocation.getTime() > gpsLocation.getTime() &&
                                    networkLocation.getTime() > passiveLocation.getTime())
                                owner.callback.onLocationFound(networkLocation);
                            else
                                owner.callback.onLocationFound(passiveLocation);
                        }
                        else if (gpsLocation != null)
                            owner.callback.onLocationFound(gpsLocation);
                        else if (networkLocation != null)
                            owner.callback.onLocationFound(networkLocation);
                        else if (passiveLocation != null)
                            owner.callback.onLocationFound(passiveLocation);
                        else
                            owner.callback.onLocationFound(null);

                        break;
                    }
                }
            }
        }
    };

    /**
     * A null fix is ignored; a real one stops every source and the timeout before it is passed on,
     * which cuts off later updates from the other sources.
     */
    public LocationListener gpsListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            if (location == null)
                return;

            stop();
            callback.onLocationFound(location);
        }

        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        // Empty override kept because this method is abstract in LocationListener on older API
        // levels.
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {

        }
    };

    /**
     * Same handling as gpsListener; registered only when all three providers are enabled.
     */
    public LocationListener passiveListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            if (location == null)
                return;

            stop();
            callback.onLocationFound(location);
        }

        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {

        }
    };

    /**
     * Same handling as gpsListener, for the network provider.
     */
    public LocationListener networkListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            if (location == null)
                return;

            stop();
            callback.onLocationFound(location);
        }

        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {

        }
    };

    /**
     * Returns false, with no timeout scheduled, when neither GPS nor network can be used, because
     * passive alone is not enough. Otherwise it registers whatever is allowed, arms the ten-second
     * fallback and returns true.
     */
    public boolean start(Context c, LocationFoundListener l)
    {
        callback = l;
        context = c;

        if (locationManager == null)
            locationManager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);

        // Each provider query is wrapped on its own, so a failing query leaves that flag at its
        // previous value instead of aborting start().
        try
        {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {
        }

        try
        {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex)
        {
        }

        try
        {
            passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        }
        catch (Exception ex)
        {
        }

        if (gpsEnabled || networkEnabled || passiveEnabled)
        {
            if (gpsEnabled)
            {
                if (ContextCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    gpsEnabled = false;

                if (gpsEnabled)
                {
                    try
                    {
                        // Zero minimum time and distance ask for updates as fast as the provider
                        // can give them, since only the first fix is used.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                    }
                    catch (SecurityException ex)
                    {
                        gpsEnabled = false;
                    }
                }
            }

            if (networkEnabled)
            {
                if (ContextCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    networkEnabled = false;

                if (networkEnabled)
                {
                    try
                    {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
                    }
                    catch (SecurityException ex)
                    {
                        networkEnabled = false;
                    }
                }
            }

            // Passive and fused updates are added only when at least one active provider was
            // registered.
            if (gpsEnabled || networkEnabled)
            {
                if (passiveEnabled && gpsEnabled && networkEnabled)
                {
                    try
                    {
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, passiveListener);
                    }
                    catch (SecurityException ex)
                    {
                        passiveEnabled = false;
                    }
                }

                GoogleApiAvailability ga = GoogleApiAvailability.getInstance();

                if (ga != null)
                {
                    int status = ga.isGooglePlayServicesAvailable(c);

                    // Fused updates use high accuracy with a 5000 ms interval and minimum
                    // interval; they run alongside the platform listeners, and the first source to
                    // answer wins.
                    if (status == ConnectionResult.SUCCESS)
                    {
                        LocationRequest.Builder locationRequest = new LocationRequest.Builder(5000L);
                        locationRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
                        locationRequest.setMinUpdateIntervalMillis(5000L);
                        fusedClient = LocationServices.getFusedLocationProviderClient(c);
                        fusedClient.requestLocationUpdates(locationRequest.build(),
                                fusedCallback, null);
                    }
                }
            }
            else
                return false;
        }
        else
            return false;

        // Clears any timeout left from an earlier start() so only one fallback is pending; live
        // sources get 10000 ms before the last-known fallback runs.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 10000L);
        return true;
    }

    /**
     * Can be called before start() because each member it touches is null-checked and the handler
     * always exists; every delivery path calls it before notifying.
     */
    public void stop()
    {
        handler.removeMessages(1);

        if (fusedClient != null)
            fusedClient.removeLocationUpdates(fusedCallback);

        if (locationManager != null)
        {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(passiveListener);
            locationManager.removeUpdates(networkListener);
        }
    }
}
