/*
 * Lists the gyms on the user's wish list, or sends an unregistered user to registration and
 * returns no view. For a registered user, onCreateView wraps a GymsSearchAdapter in a swing-in
 * animation adapter and calls getWishlist. getWishlist either fills the adapter or shows an
 * empty-state layout. Tapping a gym opens GymDetailActivity for a result, and its buy outcomes are
 * passed on to MainActivity. Un-wishlisting a gym in a row removes that row from the adapter.
 */
package com.galranor.galranor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galranor.galranor.GymDetailActivity;
import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.adapters.GymsSearchAdapter;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.api.responses.GymsSearchResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Show the user's wish list
 */
public class WhishlistFragment extends AbstractMainFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        GymsSearchAdapter.OnEndOfListReachedListener, GymsSearchAdapter.OnWishListChangedListener {

    /**
     * Request code that onActivityResult matches to recognise results from the gym detail screen.
     */
    private static final int REQUEST_GYM_DETAIL = 1;

    // Views
    private ListView lvGyms;
    private View lyNone;
    private Button btSearch;
    private View progressView;
    private GymsSearchAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // For an unregistered user the view fields stay null and no request is made, because the
        // returned view is null.
        if (!User.getSingleton().isRegistered()) {
            // Go to register
            MainActivity ma = (MainActivity) getActivity();
            ma.selectRegister();
            Utils.showConfirmToast(R.string.info_need_register_wishlist, getActivity());
            rootView = null;
        } else {
            // Create the list
            rootView = inflater.inflate(R.layout.fragment_wishlist, container, false);
            progressView = rootView.findViewById(R.id.progressView);
            lyNone = rootView.findViewById(R.id.lyNone);
            btSearch = (Button) rootView.findViewById(R.id.btSearch);
            lvGyms = (ListView) rootView.findViewById(R.id.lvGyms);
            btSearch.setOnClickListener(this);
            lvGyms.setOnItemClickListener(this);
            // The fragment is the adapter's end-of-list listener, but onEndOfListReached does
            // nothing, so the list is never extended.
            adapter = new GymsSearchAdapter(((MainActivity) getActivity()), this);
            adapter.setShowTipAtEnd(false);
            adapter.setOnWishListChangedListener(this);
            SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
            lvGyms.setAdapter(animationAdapter);
            // The animation adapter is given the list view whose rows it animates.
            animationAdapter.setAbsListView(lvGyms);
            getWishlist();
        }
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void getWishlist() {
        GalraNorAdapter.getSingleton().searchGymsOnWishList(progressView, new Callback<GymsSearchResponse>() {
            @Override
            public void success(GymsSearchResponse gymsSearchResponse, Response response) {
                // A null or empty result shows the empty-state layout and leaves the adapter
                // unchanged.
                if (gymsSearchResponse.getResults() == null || gymsSearchResponse.getResults().size() == 0) {
                    // Nothing to show
                    lyNone.setVisibility(View.VISIBLE);
                } else {
                    adapter.setGyms(gymsSearchResponse.getResults(), false);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!Utils.checkError(error, getActivity())) {
                    Utils.showAlertToast(R.string.error_get_wishlist, getActivity());
                }
            }
        });
    }

    // Click in the search button
    @Override
    public void onClick(View v) {
        if (v == btSearch) {
            // Select search activity
            MainActivity m = (MainActivity) getActivity();
            m.selectSearchGyms();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), GymDetailActivity.class);
        // The tapped gym's id and name go to the detail screen as extras.
        intent.putExtra("extraIdGym", adapter.getItem(position).getId());
        intent.putExtra("extraGymName", adapter.getItem(position).getName());
        startActivityForResult(intent, REQUEST_GYM_DETAIL);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than the two buy outcomes are ignored.
        if (requestCode == REQUEST_GYM_DETAIL) {
            if (resultCode == GymDetailActivity.RESULT_BUY_NOT_REGISTERED) {
                // Tried to buy without being registered
                ((MainActivity) getActivity()).tryToBuyWhileNotRegistered();
            } else if (resultCode == GymDetailActivity.RESULT_BUY_FINISHED) {
                ((MainActivity) getActivity()).buyFinished();
            }
        }
    }

    @Override
    public void onEndOfListReached() {

    }

    @Override
    public void onWishListChanged(GymSearchResponse gym, boolean newValue, int position) {
        // Only a removal changes the list; a gym marked as wished again keeps its row as it is.
        if (!newValue) {
            adapter.removeGym(position);
        }
    }
}
