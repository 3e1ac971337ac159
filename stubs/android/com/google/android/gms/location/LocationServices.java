// Stand-in for com.google.android.gms.location (LocationServices), an outside library that no
// reachable registry serves. Only the members the app calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
