/*
 * Builds a gym search filter panel from six type check boxes, a wishlist switch, a price range bar
 * and a distance bar, and exposes their current values through getters that a listener reads when
 * notified. Check box, switch and range changes all go through onSomethingChanged, which calls
 * onSearchFilterChanged. The search button calls searchClicked instead. The getters read the views
 * directly, so they only work after onCreateView has run.
 */
package com.galranor.galranor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galranor.galranor.R;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.views.RangeSeekBar;

public class GymsSearchFilterFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        RangeSeekBar.OnRangeSeekBarChangeListener<Number> {

    public interface OnSearchFilterChangedListener{
        void searchClicked();
        void onSearchFilterChanged();
    }

    private CheckBox [] ckType;
    private Switch ckWishlist;
    private RangeSeekBar<Number> rbPrices;
    private TextView txtDistance, txtMinPrice, txtMaxPrice;
    private RangeSeekBar<Number> sbDistance;
    private Button btReset, btSearch;

    private OnSearchFilterChangedListener listener;

    /**
     * Cleared at the start of onCreateView and set only after reset(), so the value changes made
     * while the view is being built do not notify the listener.
     */
    private boolean onCreateViewFinished = false;

    public GymsSearchFilterFragment() {
        // Required empty public constructor
    }

    public OnSearchFilterChangedListener getListener() {
        return listener;
    }

    public void setListener(OnSearchFilterChangedListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        onCreateViewFinished = false;
        View view = inflater.inflate(R.layout.fragment_gyms_search_filter, container, false);
        // Returning true consumes every touch on the panel, so taps on its empty areas do not fall
        // through to views behind it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Index i maps to type code i + 1 in getTicketPrices, so the order ckType1..ckType6
        // defines the codes.
        ckType = new CheckBox[6];
        ckType[0] = (CheckBox) view.findViewById(R.id.ckType1);
        ckType[1] = (CheckBox) view.findViewById(R.id.ckType2);
        ckType[2] = (CheckBox) view.findViewById(R.id.ckType3);
        ckType[3] = (CheckBox) view.findViewById(R.id.ckType4);
        ckType[4] = (CheckBox) view.findViewById(R.id.ckType5);
        ckType[5] = (CheckBox) view.findViewById(R.id.ckType6);
        ckWishlist = (Switch) view.findViewById(R.id.swWishList);
        rbPrices = (RangeSeekBar<Number>) view.findViewById(R.id.rbPrices);
        rbPrices.setRangeValues(0, GalraNorAdapter.SEARCH_PRICE_RANGE_MAX);
        txtDistance = (TextView) view.findViewById(R.id.txtDistance);
        txtMinPrice = (TextView) view.findViewById(R.id.txtMinPrice);
        txtMaxPrice = (TextView) view.findViewById(R.id.txtMaxPrice);
        sbDistance = (RangeSeekBar<Number>) view.findViewById(R.id.sbDistance);
        // Only the selected max of this bar is read, by getDistance and by the distance label.
        sbDistance.setRangeValues(100, GalraNorAdapter.SEARCH_DIST_MAX);
        btReset = (Button) view.findViewById(R.id.btReset);
        btSearch = (Button) view.findViewById(R.id.btSearch);

        ckWishlist.setOnCheckedChangeListener(this);
        for (CheckBox ck: ckType){
            ck.setOnCheckedChangeListener(this);
        }
        rbPrices.setNotifyWhileDragging(true);
        rbPrices.setOnRangeSeekBarChangeListener(this);
        sbDistance.setNotifyWhileDragging(true);
        sbDistance.setOnRangeSeekBarChangeListener(this);

        btReset.setOnClickListener(this);
        btSearch.setOnClickListener(this);


        reset();
        onCreateViewFinished = true;
        return view;
    }

    /**
     * The change handler is called directly at the end so the labels always show the restored
     * values. After the view is built, pressing Reset can notify the listener several times: once
     * per check box or switch whose state changes, plus once for each of these two calls.
     */
    private void reset(){
        ckWishlist.setChecked(false);
        rbPrices.setSelectedMaxValue(GalraNorAdapter.SEARCH_PRICE_RANGE_MAX);
        rbPrices.setSelectedMinValue(0);
        for (CheckBox ck: ckType){
            ck.setChecked(false);
        }
        sbDistance.setSelectedMaxValue(GalraNorAdapter.SEARCH_DIST_MAX);
        onRangeSeekBarValuesChanged(rbPrices, rbPrices.getSelectedMinValue(), rbPrices.getSelectedMaxValue());
        onRangeSeekBarValuesChanged(sbDistance, sbDistance.getSelectedMinValue(), sbDistance.getSelectedMaxValue());
    }

    public boolean getWishlistChecked(){
        return ckWishlist.isChecked();
    }


    /**
     * Single point of notification for value changes. It is skipped when no listener is set or
     * while onCreateView is still running.
     */
    private void onSomethingChanged(){
        if (listener != null && onCreateViewFinished){
            listener.onSearchFilterChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onSomethingChanged();
    }

    public int getPriceLte(){
        return rbPrices.getSelectedMaxValue().intValue();
    }

    public int getPriceGte(){
        return rbPrices.getSelectedMinValue().intValue();
    }

    /**
     * Returns one slot per box, holding the box's type code or 0. For example, boxes 2 and 5
     * checked gives [0,2,0,0,5,0].
     */
    public int [] getTicketPrices(){
        int [] ret = new int[ckType.length];
        boolean someOneSelected = false, someOneNotSelected = false;
        CheckBox ck;
        for (int i = 0; i < ckType.length; i++){
            ck = ckType[i];
            if (ck.isChecked()) {
                ret[i] = i + 1;
                someOneSelected = true;
            }else{
                ret[i] = 0;
                someOneNotSelected = true;
            }
        }
        // If no box or every box is checked, the result is null, so callers must handle null.
        if (!someOneSelected || !someOneNotSelected){
            ret = null;
        }
        return ret;
    }

    /**
     * Returns the value the label divides by 1000 to show kilometres. The lower end of the bar is
     * not used.
     */
    public int getDistance(){
        return sbDistance.getSelectedMaxValue().intValue();
    }

    @Override
    public void onClick(View v) {
        if (v == btReset){
            reset();
        }else if (v == btSearch){
            if (listener != null){
                listener.searchClicked();
            }
        }
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
        if (bar == rbPrices){
            txtMinPrice.setText(minValue  + " €");
            txtMaxPrice.setText(maxValue + " €");
            onSomethingChanged();
        }else if (bar == sbDistance){
            // For example, a max of 2500 gives "2.5 km". The format uses the default locale, so
            // the decimal separator may be a comma.
            String text = String.format("%.1f", maxValue.floatValue()/1000) + " km";
            txtDistance.setText(text);
            onSomethingChanged();
        }
    }
}
