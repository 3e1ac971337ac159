// Stand-in for com.google.android.gms.location (LocationCallback), an outside library that no
// reachable registry serves.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult locationResult);
}
