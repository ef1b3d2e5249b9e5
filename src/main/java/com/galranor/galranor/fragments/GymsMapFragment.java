/*
 * Shows a list of gyms as markers on a Google map and reports the gym whose marker is tapped to a
 * listener. The gym list comes from the fragment arguments set in newInstance, or later from
 * setGyms, which also stores it back into the arguments. onCreate requests the map. onMapReady
 * configures it and draws the markers, onResume redraws them, and onPause clears the map.
 * showGymsMarkers rebuilds the marker-to-gym map, fits the camera around all markers and then caps
 * the zoom. selectGym highlights a gym's marker, or defers the choice in selectedGym until
 * moveCamera runs after the first draw.
 */
package com.galranor.galranor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galranor.galranor.R;
import com.galranor.galranor.model.ParcelableGym;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GymsMapFragment extends MapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public final static String EXTRA_PARCELABLE_GYMS = "extraParcelableGyms";

    private ArrayList<ParcelableGym> gyms;
    private GoogleMap map;
    private Marker selectedMarker;
    /**
     * Gym waiting to be selected because selectGym ran before any markers existed; moveCamera
     * consumes it and sets it back to null.
     */
    private ParcelableGym selectedGym;
    /**
     * Built lazily by showGymsMarkers and never reset to null afterwards. Once built, selectGym
     * searches it and no longer defers.
     */
    private HashMap<Marker,ParcelableGym> markers;
    private OnMapInteractionListener mListener;

    public static GymsMapFragment newInstance(ArrayList<ParcelableGym> gyms) {
        GymsMapFragment fragment = new GymsMapFragment();
        Bundle args = new Bundle();

        args.putParcelableArrayList(EXTRA_PARCELABLE_GYMS, gyms);
        fragment.setArguments(args);
        return fragment;
    }

    public void setGyms(ArrayList<ParcelableGym> gyms) {
        // Compares references, so passing the same list instance after changing its contents does
        // not redraw.
        if (gyms != this.gyms){
            this.gyms = gyms;
            if (getArguments() != null) {
                // Writing the list into the arguments lets onCreate read it back if the fragment
                // is recreated.
                getArguments().putParcelableArrayList(EXTRA_PARCELABLE_GYMS, gyms);
            }
            if (isAdded() && map != null) {
                showGymsMarkers();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gyms = getArguments().getParcelableArrayList(EXTRA_PARCELABLE_GYMS);
        }
        // The map is not usable until onMapReady runs, so map stays null until then and
        // showGymsMarkers does nothing.
        getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws after onPause cleared the map; on the first resume before onMapReady this is a
        // no-op.
        showGymsMarkers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // map is still null if the fragment pauses before onMapReady. The resulting exception is
        // caught and printed.
        try{
            map.clear();
        }catch (Exception ex){
            System.out.println(ex.getLocalizedMessage());
        }
    }

    public void setListener(OnMapInteractionListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Turning on the my-location layer needs the location permission granted at runtime.
        map.setMyLocationEnabled(true);
        map.setOnMarkerClickListener(this);
        map.setInfoWindowAdapter(new MapWindowAdapter(getActivity()));
        map.setOnInfoWindowClickListener(this);

        // The map may become ready after the fragment is removed; drawing then is skipped.
        if (isAdded()){
            showGymsMarkers();
        }
    }

    public void showGymsMarkers(){
        if (gyms != null && map != null){
            if (markers == null){
                markers = new HashMap<>(gyms.size());
            }else{
                // Both the lookup map and the map's own markers are cleared before redrawing, so
                // repeated calls from onResume and setGyms do not stack duplicate markers.
                markers.clear();
                // Borrado de todos los markers no limpiados adecuadamente.
                try{
                    map.clear();
                }catch (Exception ex){
                    System.out.println(ex.getLocalizedMessage());
                }
            }
            if (gyms != null && gyms.size() > 0){
                LatLng location;
                Marker marker;
                final CameraUpdate cu;
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                final BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icons_mapa_blau);
                MarkerOptions markerOptions;
                for (ParcelableGym gym: gyms){
                    location = new LatLng(gym.getLatitude(), gym.getLongitude());
                    builder.include(location);
                    // An anchor of (0.5, 1) places the bottom centre of the pin icon on the gym's
                    // position.
                    markerOptions = new MarkerOptions().icon(icon).anchor(0.5f,1f).title(gym.getName()).snippet(gym.getAddress())
                            .position(location);
                    marker = map.addMarker(markerOptions);
                    markers.put(marker, gym);
                }

                // The bounds include every gym's location, with 80 pixels of padding around the
                // edges.
                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 80);
                // Mover al centro del area donde estan los marcadores.
                try{
                    // newLatLngBounds throws IllegalStateException if the map has not been laid
                    // out yet. In that case the move is retried once, on the next camera change,
                    // and the listener then removes itself.
                    moveCamera(cu);
                }catch (IllegalStateException e) {
                    // Si falla, reintentar en el siguiente cambio de camara.
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition arg0) {
                            moveCamera(cu);
                            map.setOnCameraChangeListener(null);
                        }
                    });
                }
            }
        }
    }

    private void moveCamera(CameraUpdate cu){
        // Limitar el zoom maximo al mostrar.
        map.moveCamera(cu);
        // A single gym gives bounds with no area, which would zoom to the maximum; the zoom is
        // capped at 17 in that case and any other.
        if (map.getCameraPosition().zoom > 17){
            map.moveCamera(CameraUpdateFactory.zoomTo(17f));
        }
        // Comprobar si se ha pedido ir a un gimnasio concreto.
        if (selectedGym != null){
            selectGym(selectedGym);
            selectedGym = null;
        }
    }

    public void selectGym(ParcelableGym gym){
        if (markers != null){
            Marker selected = null;
            Marker marker;
            // The loop stops at the first match. Gyms are compared by reference, so the argument
            // must be the same instance held in gyms, not an equal copy.
            for (Iterator<Marker> it = markers.keySet().iterator(); it.hasNext() && selected == null;){
                marker = it.next();
                if (markers.get(marker) == gym){
                    selected = marker;
                }
            }
            if (selected != null){
                // Goes through onMarkerClick so a programmatic selection also recolours the icons
                // and notifies the listener.
                onMarkerClick(selected);
            }
        }else {
            selectedGym = gym;
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // gym can be null for a marker not in the lookup map; the listener is then skipped, but
        // the marker is still highlighted.
        ParcelableGym gym = markers.get(marker);
        try {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icons_mapa_vermell));
            marker.showInfoWindow();
            // Only a different, previously selected marker is reset to the normal icon, so
            // clicking the selected marker again keeps it highlighted.
            if (selectedMarker != null && !selectedMarker.equals(marker)){
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icons_mapa_blau));
            }
        }catch (Exception ex){
            // Icon and info window failures are logged to Crashlytics and do not stop the
            // selection or the listener call.
            Crashlytics.logException(ex);
        }

        selectedMarker = marker;
        if (mListener != null && gym != null){
            mListener.onGymClick(gym);

        }
        // Returning true consumes the click, so the map's default marker behaviour is suppressed
        // and only the handling above runs.
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping the info window only closes it.
        marker.hideInfoWindow();
    }

    public interface OnMapInteractionListener {
        void onGymClick(ParcelableGym parcelableGym);
    }

    /**
     * Supplies the info window shown by showInfoWindow in onMarkerClick.
     */
    public class MapWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private Context context = null;

        public MapWindowAdapter(Context context){
            this.context = context;
        }

        // Info window vacia y transparente.
        @Override
        public View getInfoWindow(Marker marker) {
            // A zero-size transparent layout holding a 1x1 text view, so nothing visible appears
            // above the selected marker.
            LinearLayout ll = new LinearLayout(context);
            ll.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            ll.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));

            TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(1, 1, 0));
            ll.addView(tv);

            return ll;
        }

        @Override
        public View getInfoContents(Marker arg0) {
            return null;
        }
    }

}
