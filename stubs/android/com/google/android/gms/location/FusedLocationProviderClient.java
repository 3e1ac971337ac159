// Stand-in for com.google.android.gms.location (FusedLocationProviderClient), an outside library
// that no reachable registry serves. Only the members the app calls, backed by the framework
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class FusedLocationProviderClient {

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the enabled providers; null when none has one. */
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** Delivers updates of GPS (high accuracy) or network, when enabled, at most numUpdates of them. */
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        List<String> enabled = manager.getProviders(true);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && enabled.contains(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : enabled.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : enabled.isEmpty() ? null : enabled.get(0);
        if (provider == null) return Tasks.forException(new IllegalStateException("No location provider is enabled"));
        try {
            manager.requestLocationUpdates(provider, request.interval, 0f, new LocationListener() {
                private int delivered;
                private long deliveredAt;

                @Override
                public void onLocationChanged(Location location) {
                    long now = SystemClock.elapsedRealtime();
                    if (delivered > 0 && now - deliveredAt < request.fastestInterval) return;
                    delivered++;
                    deliveredAt = now;
                    if (delivered >= request.numUpdates) manager.removeUpdates(this);
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }, looper);
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
