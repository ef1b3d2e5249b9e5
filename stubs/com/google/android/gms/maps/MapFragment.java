package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps API's map fragment (not served by any registry): its view is a plain
 * FrameLayout that the fragment's GoogleMap draws on. Callbacks given to getMapAsync are posted to
 * the main thread once the fragment has its view (at once if it has it already).
 */
public class MapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (map == null) {
            map = new GoogleMap();
        }
        map.attach(view);
        deliverMap();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (!waiting.isEmpty()) {
                    waiting.remove(0).onMapReady(map);
                }
            }
        });
    }
}
