/*
 * Shows a summary of the logged-in user's profile and counts of coupons, wishlist entries, reviews
 * and beepers, and sends taps to other sections of MainActivity. onCreateView binds the views and
 * calls updateUserData(true). That call fetches the profile, stores it in userData, saves the
 * display name, fills the labels, enables the edit item and then starts four count requests. The
 * edit item passes userData to UserDataEditActivity, and a RESULT_OK from it shows a toast and
 * calls refreshLoginFragment. Logout unregisters the user, and tapping the card row asks for
 * confirmation before removing the stored card.
 */
package com.galranor.galranor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.UserDataEditActivity;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.BeepersResponse;
import com.galranor.galranor.api.responses.CouponsResponse;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.ReviewsResponse;
import com.galranor.galranor.api.responses.UserDataResponse;
import com.galranor.galranor.api.responses.WishlistResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Show and Edit user data
 */
public class UserDataFragment extends AbstractMainFragment implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the edit screen's result.
     */
    public static final int REQUEST_EDIT = 1;

    // Labels
    private TextView txtFullname, txtAddress, txtCity, txtNumBeepers, txtNumcoupons, txtNumWhishlist, txtNumreviews, txtEmail, txtCreditCard;

    // Buttons and layouts

    private Button btLogout;
    /**
     * Most of these rows are tap targets; lyMain is also handed with progressView to the profile
     * request.
     */
    private View lyOrders, lyCoupons, lyWishlist, progressView, lyMain, lyCreditCard;
    /**
     * Hidden together with the card row whenever no card is shown.
     */
    private View vwCreditCardSeparator;

    // Menu options
    private MenuItem menuEdit;

    // Data
    private UserDataResponse.UserData userData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_data, container, false);
        btLogout = (Button) view.findViewById(R.id.btLogout);
        txtFullname = (TextView) view.findViewById(R.id.txtFullname);
        txtAddress = (TextView) view.findViewById(R.id.txtAddress);
        txtCity = (TextView) view.findViewById(R.id.txtCity);
        txtNumBeepers = (TextView) view.findViewById(R.id.txtNumBeepers);
        txtNumcoupons = (TextView) view.findViewById(R.id.txtNumcoupons);
        txtNumWhishlist = (TextView) view.findViewById(R.id.txtNumWhishlist);
        txtNumreviews = (TextView) view.findViewById(R.id.txtNumreviews);
        txtEmail = (TextView) view.findViewById(R.id.txtEmail);
        txtCreditCard = (TextView) view.findViewById(R.id.txtCreditCard);
        progressView = view.findViewById(R.id.progressView);
        lyMain = view.findViewById(R.id.lyMain);
        lyOrders = view.findViewById(R.id.lyOrders);
        lyCoupons = view.findViewById(R.id.lyCoupons);
        lyWishlist = view.findViewById(R.id.lyWishlist);
        lyCreditCard = view.findViewById(R.id.lyCreditCard);
        vwCreditCardSeparator = view.findViewById(R.id.vwCreditCardSeparator);
        btLogout.setOnClickListener(this);
        lyOrders.setOnClickListener(this);
        lyCoupons.setOnClickListener(this);
        lyWishlist.setOnClickListener(this);
        lyCreditCard.setOnClickListener(this);
        // The profile request starts before the options menu may exist, so menuEdit can still be
        // null when the response arrives.
        updateUserData(true);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_data, menu);
        menuEdit = menu.findItem(R.id.action_edit);
        // The edit item stays disabled until the profile has loaded, so the edit screen is only
        // opened with data.
        menuEdit.setEnabled(userData != null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Compared by reference with the item kept in onCreateOptionsMenu.
        if (item == menuEdit) {
            Intent intent = new Intent(getActivity(), UserDataEditActivity.class);
            intent.putExtra("extraUserData", userData);
            startActivityForResult(intent, REQUEST_EDIT);
            result = true;
        } else {
            // Items other than edit are left to the superclass.
            result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit reacts; cancelling the edit screen leaves this screen as it is.
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            Utils.showConfirmToast(R.string.info_correct_user_update, getActivity());
            ((MainActivity) getActivity()).refreshLoginFragment();
        }
    }


    /**
     * The email label is set from the stored username before the request, so it shows even if the
     * fetch fails. The flag decides whether the count requests follow a successful fetch.
     */
    private void updateUserData(final boolean updateOtherOnSuccess) {
        txtEmail.setText(User.getSingleton().getUsername());
        GalraNorAdapter.getSingleton().getUserData(progressView, lyMain, new Callback<UserDataResponse>() {
            @Override
            public void success(UserDataResponse userDataResponse, Response response) {
                userData = userDataResponse.getUser().get(0);
                // The display name is saved before the activity check, so it is stored even if the
                // fragment has been detached.
                User.getSingleton().setShowName(userData.getName(), userData.getSurname());
                User.getSingleton().saveToPrefs();
                // getActivity() is null once the fragment is detached; the labels, the edit item
                // and the counts are then skipped.
                if (getActivity() != null) {
                    txtFullname.setText(Utils.concat2Strings(userData.getName(), userData.getSurname(), " ", getActivity().getString(R.string.anonimus)));
                    txtAddress.setText(Utils.concat2Strings(userData.getAddress(), userData.getPostalCode(), ". ", getActivity().getString(R.string.no_direction)));
                    // The city comes from the stored user, not the profile, and its label is
                    // hidden when that value is null or empty.
                    if (TextUtils.isEmpty(User.getSingleton().getCityName())) {
                        txtCity.setVisibility(View.GONE);
                    } else {
                        txtCity.setVisibility(View.VISIBLE);
                        txtCity.setText(User.getSingleton().getCityName());
                    }
                    if (menuEdit != null) menuEdit.setEnabled(true);
                    // The count requests start only after the profile has arrived.
                    if (updateOtherOnSuccess) {
                        updateOtherData();
                    }
                    // The card row needs both the card subtype and its last four digits; if either
                    // is empty, the row and its separator are hidden.
                    if (TextUtils.isEmpty(userData.getSubtype()) || TextUtils.isEmpty(userData.getLastFourDigits())) {
                        lyCreditCard.setVisibility(View.GONE);
                        vwCreditCardSeparator.setVisibility(View.GONE);
                    } else {
                        txtCreditCard.setText(getActivity().getString(R.string.credit_card_resume, userData.getSubtype(), userData.getLastFourDigits()));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!Utils.checkError(error, getActivity())) {
                    Utils.showAlertToast(R.string.error_no_data, getActivity());
                }
            }
        });
    }

    /**
     * Starts four independent requests with no progress view; they may finish in any order.
     * Failures are ignored, so a count keeps its layout default. Only the reviews callback checks
     * getActivity(), because it formats a string resource.
     */
    private void updateOtherData() {
        // See number of coupons
        GalraNorAdapter.getSingleton().getCoupons(null, new Callback<CouponsResponse>() {
            @Override
            public void success(CouponsResponse couponsResponse, Response response) {
                if (couponsResponse.getCoupons() != null) {
                    // The count is turned into text, because TextView.setText with an int would
                    // treat the number as a string resource id; three coupons show as "3".
                    txtNumcoupons.setText("" + couponsResponse.getCoupons().size());
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        // See number of wishlist
        GalraNorAdapter.getSingleton().getWishlist(null, new Callback<WishlistResponse>() {
            @Override
            public void success(WishlistResponse wishlistResponse, Response response) {
                if (wishlistResponse.getWhishList() != null) {
                    txtNumWhishlist.setText("" + wishlistResponse.getWhishList().size());
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        // See number of reviews
        GalraNorAdapter.getSingleton().getReviews(null, new Callback<ReviewsResponse>() {
            @Override
            public void success(ReviewsResponse reviewsResponse, Response response) {
                if (reviewsResponse.getReviews() != null && getActivity() != null) {
                    // The count goes into the num_reviews format string instead of being shown
                    // bare.
                    txtNumreviews.setText(getActivity().getString(R.string.num_reviews, reviewsResponse.getReviews().size()));
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        // See number of beepers
        GalraNorAdapter.getSingleton().getBeepers(null, new Callback<BeepersResponse>() {
            @Override
            public void success(BeepersResponse beepersResponse, Response response) {
                if (beepersResponse.getBeepers() != null) {
                    txtNumBeepers.setText("" + beepersResponse.getBeepers().size());
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == btLogout) {
            // The user is unregistered before the activity is asked to refresh its login fragment.
            User.getSingleton().unregister(getActivity());
            ((MainActivity) getActivity()).refreshLoginFragment();
        } else if (v == lyOrders) {
            ((MainActivity) getActivity()).selectOrders();
        } else if (v == lyCoupons) {
            ((MainActivity) getActivity()).selectCoupons();
        } else if (v == lyWishlist) {
            ((MainActivity) getActivity()).selectWishlist();
        } else if (v == lyCreditCard) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.remove_card_confirm_title);
            builder.setMessage(R.string.remove_card_confirm_msg);
            // Only the positive button removes the card; the negative button has no listener and
            // just closes the dialog.
            builder.setPositiveButton(R.string.generic_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GalraNorAdapter.getSingleton().removeCreditCard(progressView, new Callback<EmptyResponse>() {
                        @Override
                        public void success(EmptyResponse resp, Response response) {
                            Utils.showConfirmToast(R.string.info_card_removed, getActivity());
                            // After a successful removal, the row and separator are hidden locally
                            // without fetching the profile again.
                            lyCreditCard.setVisibility(View.GONE);
                            vwCreditCardSeparator.setVisibility(View.GONE);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Utils.showConfirmToast(R.string.error_card_removed, getActivity());
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.generic_cancel, null);
            builder.show();
        }
    }
}
