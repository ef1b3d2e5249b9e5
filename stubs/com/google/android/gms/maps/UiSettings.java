package com.google.android.gms.maps;

/**
 * Stand-in for the Maps API's gesture settings (not served by any registry): the plain renderer
 * takes no gestures, so the setting is kept and has no effect.
 */
public final class UiSettings {
    boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
