package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps API's marker image factory (not served by any registry).
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
