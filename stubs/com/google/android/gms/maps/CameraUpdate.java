package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Maps API's camera move (not served by any registry); GoogleMap.moveCamera
 * applies it.
 */
public final class CameraUpdate {
    /** The new centre, or null to keep the current one. */
    final LatLng target;
    /** The new zoom, or NaN to keep the current one. */
    final float zoom;
    /** When set, the camera fits these bounds inside the map less the padding (pixels). */
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
