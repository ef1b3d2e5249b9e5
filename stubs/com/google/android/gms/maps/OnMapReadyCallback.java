package com.google.android.gms.maps;

/**
 * Stand-in for the Maps API's ready callback (not served by any registry).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
