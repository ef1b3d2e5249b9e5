/*
 * Lists the user's coupons in an animated ListView, with a radio group that switches between
 * active and inactive coupons. An unregistered user is sent to the register screen, and none of
 * the views or adapters are set up. For a registered user, onCreateView wires the views and wraps
 * CouponsAdapter in a swing-in animation adapter. It then asks GalraNorAdapter for the coupons and
 * fills the adapter when they arrive. Each time the data loads or the filter changes,
 * updateAuxViews sets which of the empty-state text and the gym search button is visible.
 */
package com.galranor.galranor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.adapters.CouponsAdapter;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.CouponsResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CuponsFragment extends AbstractMainFragment implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener {

    private CouponsAdapter couponsAdapter;
    private SwingBottomInAnimationAdapter animationAdapter;
    private View progressView;
    private ListView lvCoupons;
    private RadioGroup rgActive;
    private Button btNoCoupon;
    private TextView txtNoCoupon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cupons, container, false);

        // The layout is still inflated and returned in this branch, but its list, radio group and
        // button stay unbound, and no request is made.
        if (!User.getSingleton().isRegistered()){
            // Redirigir a la pantalla de registro.
            MainActivity ma = (MainActivity) getActivity();
            ma.selectRegister();
            Utils.showConfirmToast(R.string.info_need_register_coupons, getActivity());
        }else {
            lvCoupons = (ListView) rootView.findViewById(R.id.lvCoupons);
            progressView = rootView.findViewById(R.id.progressView);
            rgActive = (RadioGroup) rootView.findViewById(R.id.rgActive);
            btNoCoupon = (Button) rootView.findViewById(R.id.btNoCoupon);
            txtNoCoupon = (TextView) rootView.findViewById(R.id.txtNoCoupon);
            // Listener al grupo de botones
            rgActive.setOnCheckedChangeListener(this);
            btNoCoupon.setOnClickListener(this);

            // Adaptador animado para los items del listado
            couponsAdapter = new CouponsAdapter(getActivity(), false);
            animationAdapter = new SwingBottomInAnimationAdapter(couponsAdapter);
            lvCoupons.setAdapter(animationAdapter);
            // The animation adapter needs the list view it animates, in addition to being set as
            // that list's adapter.
            animationAdapter.setAbsListView(lvCoupons);

            // Pedir al servidor los cupones del usuario.
            GalraNorAdapter.getSingleton().getCoupons(progressView, new Callback<CouponsResponse>() {
                @Override
                public void success(CouponsResponse couponsResponse, Response response) {
                    couponsAdapter.setCoupons(couponsResponse.getCoupons());
                    // Refreshes the list, then updates the auxiliary views, because an empty
                    // inactive list must show the empty-state text.
                    couponsAdapter.notifyDataSetChanged();
                    updateAuxViews();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Utils.checkError is given the error first, and the coupon error toast shows
                    // only when it returns false.
                    if (!Utils.checkError(error, getActivity())){
                        Utils.showAlertToast(R.string.error_get_coupons, getActivity());
                    }
                }
            });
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

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Resets the animation state before refiltering so the newly shown rows animate in, rather
        // than being treated as already seen.
        animationAdapter.reset();
        // Any checked id other than rbActive selects the inactive filter.
        if (checkedId == R.id.rbActive) {
            couponsAdapter.setCouponsTypeShowed(CouponsAdapter.CouponsTypeShowed.ACTIVE);
        }else{
            couponsAdapter.setCouponsTypeShowed(CouponsAdapter.CouponsTypeShowed.INACTIVE);
        }
        couponsAdapter.notifyDataSetChanged();
        updateAuxViews();
    }


    /**
     * On the active tab the empty-state text is hidden. On the inactive tab btNoCoupon is hidden
     * and the text shows only when the filtered list is empty.
     */
    private void updateAuxViews(){
        if (couponsAdapter.getCouponsTypeShowed() == CouponsAdapter.CouponsTypeShowed.ACTIVE){
            txtNoCoupon.setVisibility(View.GONE);
            btNoCoupon.setVisibility(View.VISIBLE);
        }else{
            btNoCoupon.setVisibility(View.GONE);
            // getCount is read after notifyDataSetChanged in both callers, so it reflects the
            // current filter.
            if (couponsAdapter.getCount() == 0){
                txtNoCoupon.setVisibility(View.VISIBLE);
            }else{
                txtNoCoupon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The only click source registered here is btNoCoupon, which takes the user to gym search.
        if (v == btNoCoupon){
            MainActivity ma = (MainActivity) getActivity();
            ma.selectSearchGyms();
        }
    }
}
