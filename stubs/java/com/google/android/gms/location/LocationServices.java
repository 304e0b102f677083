/*
 * Stand-in for Play services' com.google.android.gms.location.LocationServices (the served AAR's client needs
 * Google Play services, which this host lacks): hands out the fused location client below. Called members only.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
