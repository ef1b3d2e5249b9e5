/*
 * Shows a map of gyms. onCreate sets the action bar title and, on a first start only, adds a
 * GymsMapFragment built from the extras' gym list; the home button closes the screen.
 */
package com.galranor.galranor;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.galranor.galranor.fragments.GymsMapFragment;
import com.galranor.galranor.model.ParcelableGym;

import java.util.ArrayList;

/**
 * Map with the gyms given in the extras (a list of ParcelableGym under extraParcelableGyms).
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_layout);
        TextView txt = (TextView) getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);
        txt.setText(R.string.title_map);
        // A recreated activity gets its map back from the fragment manager.
        if (savedInstanceState == null) {
            // Null when the extra is absent; it is passed on to the fragment as it is.
            ArrayList<ParcelableGym> gyms = getIntent().getParcelableArrayListExtra(GymsMapFragment.EXTRA_PARCELABLE_GYMS);
            // No layout is set, so the fragment goes into the window's content view and fills it.
            getFragmentManager().beginTransaction().add(android.R.id.content, GymsMapFragment.newInstance(gyms)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
