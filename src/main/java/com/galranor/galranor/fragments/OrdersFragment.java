/*
 * Shows the registered user's orders (beepers) fetched from the backend, and sends unregistered
 * users to the register screen instead. onCreateView builds the view only for registered users and
 * starts getBeepers, whose reply shows either the empty layout or the list. The list is wrapped in
 * an animation adapter. The static openWhenLoadedBeeper lets other code ask for one order to be
 * opened once the list arrives, and it is used once only. Tapping an order opens
 * OrderDetailActivity for a result, and result code 1 reloads the list.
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

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.OrderDetailActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.adapters.OrdersAdapter;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.BeepersResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrdersFragment extends AbstractMainFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so it is shared by all instances and outlives this fragment. getBeepers clears it on
     * first read and compares it with each entry's getUserBeeper.
     */
    public static String openWhenLoadedBeeper = null;

    /**
     * Request code that ties onActivityResult replies to openDetail.
     */
    private static final int REQUEST_ORDER = 1;

    private Button btSearch;
    private View lyNone, lyMain;
    private ListView lvOrders;
    private OrdersAdapter ordersAdapter;

    private View progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stays null for unregistered users, so the fragment shows no view while the activity
        // switches to the register screen and shows a toast.
        View rootView = null;

        if (!User.getSingleton().isRegistered()) {
            MainActivity ma = (MainActivity) getActivity();
            ma.selectRegister();
            Utils.showConfirmToast(R.string.info_need_register_orders, getActivity());
        } else {
            rootView = inflater.inflate(R.layout.fragment_orders, container, false);
            btSearch = (Button) rootView.findViewById(R.id.btSearch);
            lyNone = rootView.findViewById(R.id.lyNone);
            lyMain = rootView.findViewById(R.id.lyMain);
            lvOrders = (ListView) rootView.findViewById(R.id.lvOrders);
            progressView = rootView.findViewById(R.id.progressView);

            btSearch.setOnClickListener(this);
            lvOrders.setOnItemClickListener(this);

            getBeepers();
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

    private void getBeepers() {
        GalraNorAdapter.getSingleton().getBeepers(progressView, new Callback<BeepersResponse>() {
            @Override
            public void success(BeepersResponse beepersResponse, Response response) {
                if (getActivity() != null) {
                    // A null or empty list reveals lyNone, and any entries reveal lyMain; the
                    // other layout is left as the layout file set it.
                    if (beepersResponse.getBeepers() == null || beepersResponse.getBeepers().size() == 0) {
                        lyNone.setVisibility(View.VISIBLE);
                    } else {
                        lyMain.setVisibility(View.VISIBLE);
                        ordersAdapter = new OrdersAdapter(beepersResponse.getBeepers(), ((MainActivity) getActivity()));
                        // The animation adapter wraps OrdersAdapter and is given the ListView it
                        // animates; openDetail reads items from ordersAdapter by the same
                        // positions.
                        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(ordersAdapter);
                        animationAdapter.setAbsListView(lvOrders);
                        lvOrders.setAdapter(animationAdapter);
                        if (openWhenLoadedBeeper != null) {
                            String beeperToSearch = openWhenLoadedBeeper;
                            // Cleared before the search so the request is used once even when no
                            // entry matches.
                            openWhenLoadedBeeper = null;
                            for (int i = 0; i < beepersResponse.getBeepers().size(); i++) {
                                // Example: with three orders and a match at the second,
                                // openDetail(1, true) runs and the return skips the confirm toast
                                // below.
                                if (beeperToSearch.equals(beepersResponse.getBeepers().get(i).getUserBeeper())) {
                                    openDetail(i, true);
                                    return;
                                }
                            }
                            // The new order was not found in the list, just confirm the purchase.
                            Utils.showConfirmToast(R.string.info_confirm_buy, getActivity());
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!Utils.checkError(error, getActivity())) {
                    Utils.showAlertToast(R.string.error_get_orders, getActivity());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == btSearch) {
            MainActivity m = (MainActivity) getActivity();
            m.selectSearchGyms();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap opens the detail without the purchase confirmation.
        openDetail(position, false);
    }

    private void openDetail(int position, boolean showBuyConfirm) {
        // Open order detail
        Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
        intent.putExtra("extraOrder", ordersAdapter.getItem(position));
        intent.putExtra("extraBuyConfirm", showBuyConfirm);
        // The reply comes back to onActivityResult with REQUEST_ORDER.
        startActivityForResult(intent, REQUEST_ORDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload the orders when the detail screen returns result code 1
        if (requestCode == REQUEST_ORDER && resultCode == 1) {
            // Refetching rebuilds the adapter from the new reply.
            getBeepers();
        }
    }
}
