package com.google.android.gms.maps;

/**
 * Stand-in for the Maps API's gesture settings (not served by any registry): the plain renderer
 * takes no gestures, so there is nothing to set.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
