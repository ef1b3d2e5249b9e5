package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps API's marker (not served by any registry): the map that adds it subclasses
 * it to be told of changes. Equality is identity.
 */
public abstract class Marker {
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    protected Marker(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Called after the marker changed, so that its map draws it again. */
    protected abstract void changed();

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    /** Stand-in addition (not in the real API): the icon set last, null for the default one. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        changed();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
