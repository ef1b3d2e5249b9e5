package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Maps API's map (not served by any registry): a plain renderer without tiles. It
 * keeps the markers, listeners and camera (Web Mercator projection) and draws each marker as a
 * clickable icon on the MapFragment's view; a tap on the icon goes to the OnMarkerClickListener,
 * as on the real map, and camera changes reach the OnCameraChangeListener after each move.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int TILE_DP = 256;
    private static final int MARKER_DP = 32;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private FrameLayout view;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;

    private final Runnable cameraChange = new Runnable() {
        @Override
        public void run() {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(camera);
            }
        }
    };

    GoogleMap() {
    }

    /** Draws the map on the given view of its MapFragment from now on. */
    void attach(FrameLayout mapView) {
        view = mapView;
        view.setBackgroundColor(Color.rgb(229, 227, 223));
        // The visible region changes with the view's size: draw again and tell the listener.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            render();
                            cameraChange.run();
                        }
                    });
                }
            }
        });
        render();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getIcon()) {
            @Override
            protected void changed() {
                markerChanged(this);
            }
        };
        markers.put(marker, options);
        render();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        render();
    }

    /**
     * Moves the camera at once. A bounds update needs the map's size, so it throws
     * IllegalStateException before the view is laid out.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has no layout yet");
            }
            double west = x(update.bounds.southwest.longitude);
            double east = x(update.bounds.northeast.longitude);
            double north = y(update.bounds.northeast.latitude);
            double south = y(update.bounds.southwest.latitude);
            target = toLatLng((west + east) / 2, (north + south) / 2);
            // The world size (pixels) at which the bounds just fill the map less the padding.
            double world = Math.min(Math.max(1, view.getWidth() - 2 * update.padding) / (east - west),
                    Math.max(1, view.getHeight() - 2 * update.padding) / (south - north));
            zoom = (float) (Math.log(world / worldSize(0)) / Math.log(2));
        }
        setCamera(target, zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The plain renderer draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    private void setCamera(LatLng target, float zoom) {
        camera = CameraPosition.fromLatLngZoom(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        render();
        handler.post(cameraChange);
    }

    /** A tap on a marker: the listener handles it, or (when it returns false) the map centres on the marker and opens its info window. */
    private void tap(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            setCamera(markers.get(marker).getPosition(), camera.zoom);
        }
    }

    /** Only one info window is open at a time. */
    private void markerChanged(Marker marker) {
        if (marker.isInfoWindowShown()) {
            for (Marker other : markers.keySet()) {
                if (other != marker && other.isInfoWindowShown()) {
                    other.hideInfoWindow();
                }
            }
        }
        render();
    }

    /** Draws the markers and their open info windows at their projected places. */
    private void render() {
        if (view == null) {
            return;
        }
        view.removeAllViews();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            // Drawn once the view is laid out.
            return;
        }
        Context context = view.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(MARKER_DP * density);
        for (Map.Entry<Marker, MarkerOptions> entry : markers.entrySet()) {
            final Marker marker = entry.getKey();
            MarkerOptions options = entry.getValue();
            int left = screenX(options.getPosition()) - Math.round(options.getAnchorU() * size);
            int top = screenY(options.getPosition()) - Math.round(options.getAnchorV() * size);
            ImageView icon = new ImageView(context);
            icon.setImageResource(marker.getIcon() != null ? marker.getIcon().getResourceId() : android.R.drawable.ic_dialog_map);
            icon.setContentDescription(options.getTitle());
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tap(marker);
                }
            });
            add(icon, left, top, size, size);
            if (marker.isInfoWindowShown()) {
                View window = infoWindow(marker, options);
                window.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infoWindowClickListener != null) {
                            infoWindowClickListener.onInfoWindowClick(marker);
                        }
                    }
                });
                window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                add(window, left + size / 2 - window.getMeasuredWidth() / 2, top - window.getMeasuredHeight(),
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /** The adapter's window, else the title in a white frame. */
    private View infoWindow(Marker marker, MarkerOptions options) {
        // When getInfoWindow returns null, the Maps API uses getInfoContents in its default frame;
        // this stub passes the adapter's result on as is and never calls getInfoContents.
        if (infoWindowAdapter != null) {
            return infoWindowAdapter.getInfoWindow(marker);
        }
        TextView text = new TextView(view.getContext());
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.WHITE);
        text.setText(options.getTitle());
        return text;
    }

    private void add(View child, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        view.addView(child, params);
    }

    private int screenX(LatLng point) {
        return (int) Math.round((x(point.longitude) - x(camera.target.longitude)) * worldSize(camera.zoom) + view.getWidth() / 2.0);
    }

    private int screenY(LatLng point) {
        return (int) Math.round((y(point.latitude) - y(camera.target.latitude)) * worldSize(camera.zoom) + view.getHeight() / 2.0);
    }

    /** The width in pixels of the whole world at the given zoom. */
    private double worldSize(float zoom) {
        return TILE_DP * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Web Mercator: longitude to 0..1 from west to east. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator: latitude to 0..1 from north to south. */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng toLatLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI))), x * 360 - 180);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the tap, false to let the map centre on the marker and open its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
