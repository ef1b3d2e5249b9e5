package com.galranor.galranor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.model.ParcelableGym;
import com.galranor.galranor.utils.Utils;
import com.galranor.galranor.views.ButtonPrice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Fragment that has map and a view to show information of the selected gym
 * Use the {@link GymsMapHolderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GymsMapHolderFragment extends Fragment implements GymsMapFragment.OnMapInteractionListener, View.OnClickListener {

    private ArrayList<ParcelableGym> gyms;

    private GymsMapFragment mapFragment; // Map showing gyms
    private TextView txtName; // Gym name
    private RatingBar rbGymRate; // Gym rate rating bar (this is only a view, not clickable)
    private ViewGroup lyPrices; // Buttons holder of prices
    private ImageView imgGym; // Gym image
    private HorizontalScrollView scGymDetail; // whole gym detail scroll view
    private View lyGymDetailHolder; // whole gym detail excepts holder
    private View lyPricesParent; // Prices parent view that has centered gravity
    private ImageButton btEmail; // Email button to contact to gym manager

    private GymsMapFragment.OnMapInteractionListener mListener;
    private ParcelableGym selectedGym;

    /**
     * Use this factory method to create a new
     * instance of this fragment with the parameters.
     *
     * @param gymsList Gyms to display in the map
     * @return A new instance of fragment GymsMapHolderFragment.
     */
    public static GymsMapHolderFragment newInstance(ArrayList<ParcelableGym> gymsList) {
        GymsMapHolderFragment fragment = new GymsMapHolderFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(GymsMapFragment.EXTRA_PARCELABLE_GYMS, gymsList);
        fragment.setArguments(args);
        return fragment;
    }

    public GymsMapHolderFragment() {
        // Required empty public constructor
    }

    public void setGyms(ArrayList<ParcelableGym> gyms){
        // Reference comparison only: passing the same list instance again, even after mutating it,
        // does not refresh the map or reselect.
        if (gyms != this.gyms){
            this.gyms = gyms;
            // Keeps the arguments bundle in step so a recreated fragment reads the latest list in
            // onCreate. getArguments() is non-null only when created through newInstance.
            getArguments().putParcelableArrayList(GymsMapFragment.EXTRA_PARCELABLE_GYMS, gyms);
            // Before onCreateView the map is not looked up yet; the list is stored and pushed to
            // the map later in onCreateView.
            if (mapFragment != null){
                mapFragment.setGyms(gyms);
                selectFirstGym();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gyms = getArguments().getParcelableArrayList(GymsMapFragment.EXTRA_PARCELABLE_GYMS);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gyms_map_holder, container, false);

        // The map is looked up in the fragment manager, not in the inflated view, so it must
        // already be registered under fgMap when this runs; a missing one throws here.
        mapFragment = (GymsMapFragment) getFragmentManager().findFragmentById(R.id.fgMap);
        txtName = (TextView) view.findViewById(R.id.txtName);
        scGymDetail = (HorizontalScrollView) view.findViewById(R.id.scGymDetail);
        lyGymDetailHolder = view.findViewById(R.id.lyGymDetail);
        lyPricesParent = view.findViewById(R.id.lyPricesParent);
        rbGymRate = (RatingBar) view.findViewById(R.id.rbGymRate);
        lyPrices = (ViewGroup) view.findViewById(R.id.lyPrices);
        imgGym = (ImageView) view.findViewById(R.id.imgGym);
        btEmail = (ImageButton) view.findViewById(R.id.btEmail);

        mapFragment.setGyms(gyms);
        mapFragment.setListener(this);

        btEmail.setOnClickListener(this);
        lyGymDetailHolder.setOnClickListener(this);

        // Sets the prices parent to at least the screen width so its centered gravity centres the
        // price buttons on screen inside the horizontal scroll view.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        lyPricesParent.setMinimumWidth(displaymetrics.widthPixels);

        // Runs last because selectFirstGym touches scGymDetail and mapFragment, which are only
        // assigned above.
        selectFirstGym();
        return view;
    }

    /**
     * When destroying the view we will remove the map fragment because
     * once we re-create this fragment, it would try to inflate a map fragment with a map id that
     * is still attached to an open fragment. So we remove it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapFragment oldMapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.fgMap);
        // Skipped while the activity is finishing, when the whole fragment manager is being torn
        // down anyway.
        if (oldMapFragment != null && !getActivity().isFinishing()) {
            getFragmentManager().beginTransaction().remove(oldMapFragment).commit();
        }
    }

    private void selectFirstGym(){
        // A null or empty list hides the detail panel; otherwise the first gym is selected on the
        // map, which is expected to call back onGymClick to fill the panel.
        if (gyms == null || gyms.isEmpty()){
            scGymDetail.setVisibility(View.GONE);
        }else{
            scGymDetail.setVisibility(View.VISIBLE);
            mapFragment.selectGym(gyms.get(0));
        }
    }

    public void setListener(GymsMapFragment.OnMapInteractionListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onGymClick(ParcelableGym gym) {
        // Resets the horizontal scroll so each newly selected gym shows its detail from the start.
        scGymDetail.scrollTo(0,0);
        selectedGym = gym;
        txtName.setText(gym.getName());
        rbGymRate.setRating(gym.getAverage());

        // Clears the previous gym's price buttons before adding the new ones.
        lyPrices.removeAllViews();
        Picasso.with(getActivity()).load(gym.getUrlImage()).into(imgGym);
        // With no prices the email button is hidden too; it shows only when a price array exists
        // but every entry is null.
        if (gym.getPrices() == null || gym.getPrices().length == 0){
            btEmail.setVisibility(View.GONE);
        }else{
            boolean addPrice = false;
            for (GymSearchResponse.GymTicketPrice price : gym.getPrices()){
                if (price != null) {
                    // Assumes the host activity is a MainActivity; any other host throws
                    // ClassCastException.
                    ButtonPrice bp = new ButtonPrice((MainActivity) getActivity());
                    bp.setTicketPrice(price);
                    lyPrices.addView(bp);
                    addPrice = true;
                }
            }
            if (addPrice){
                btEmail.setVisibility(View.GONE);
            }else{
                btEmail.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Forwards a tap on the detail panel with the gym last passed to onGymClick, which can be
        // null if nothing was selected yet.
        if (v == lyGymDetailHolder){
            if (mListener != null){
                mListener.onGymClick(selectedGym);
            }
        }else if (v == btEmail){
            // Assumes a gym was selected; the button is reachable only after onGymClick has set
            // selectedGym.
            Utils.openContactActivity(getActivity(), selectedGym.getId(), selectedGym.getName());
        }
    }
}
