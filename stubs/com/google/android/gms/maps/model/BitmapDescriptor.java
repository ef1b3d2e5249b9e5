package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps API's marker image (not served by any registry): a drawable resource.
 */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in addition (not in the real API): the drawable the map draws, also for tests. */
    public int getResourceId() {
        return resourceId;
    }
}
