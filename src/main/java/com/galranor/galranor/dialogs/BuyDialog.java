/*
 * Drives a two-screen purchase dialog for one ticket price: a credit card screen and a coupon
 * screen, stacked in one layout and switched by visibility. Opening it asks the backend to init a
 * payment with no coupon. Picking, typing or skipping a coupon repeats that call, and each valid
 * response replaces the stored payment data, shows the total and may restore a saved card. Buying
 * first validates the form, then gets a payment method token, either from the Zooz SDK for a typed
 * card or from the saved card, and sends it with the cart id and CVV to the backend pay call. The
 * ticket price id and buy callback must be set before the view is created; on success the dialog
 * dismisses itself, leaves the returned beeper in OrdersFragment and tells the callback.
 */
package com.galranor.galranor.dialogs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galranor.galranor.GalraNorApp;
import com.galranor.galranor.R;
import com.galranor.galranor.adapters.CouponsAdapter;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.CouponsResponse;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.InitPaymentResponse;
import com.galranor.galranor.api.responses.PaysResponse;
import com.galranor.galranor.api.zooz.ZoozPaymentMethodTask;
import com.galranor.galranor.fragments.OrdersFragment;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Consts;
import com.galranor.galranor.utils.Utils;
import com.galranor.galranor.views.ButtonPrice;
import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.external.requests.AddPaymentMethod;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.Address;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own listener for the buttons, the coupon list, the date field's text and the
 * remember switch, so each callback tells its sources apart by comparing against the stored
 * fields.
 */
public class BuyDialog extends DialogFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {

    public static final String MM = "MM";
    public static final String YY = "yyyy";
    /**
     * Built from the two patterns above: "MM" + "-" + "yy" (characters 2 to 4 of "yyyy") gives
     * "MM-yy", a two-digit month, a dash and a two-digit year, the form the date field is parsed
     * with.
     */
    public static final String MM_YY = MM + "-" + YY.substring(2, 4);

    /**
     * Zero means not set; onCreateView refuses to build the form in that case.
     */
    private int ticketPriceId;
    /**
     * Last response from initPayment that passed validate(); its payment token, cart id and price
     * feed the card and pay steps. Null until the first valid init.
     */
    private InitPaymentResponse initPaymentResponse;

    private ViewGroup lyCreditCard;
    private EditText txtCreditNumber;
    private EditText txtCreditName;
    private EditText txtCreditDate;
    private EditText txtCreditCvv;
    private ImageButton btBack;
    private Switch swRemember;
    private Button btBuy;
    private Button btNoCoupon;
    private Button btAddCoupon;
    private ViewGroup lySelectCoupons;
    private Button btGoToCoupons;
    private ListView lvCoupons;
    private TextView txtTotalAmount;
    /**
     * Set by validatePaymentDetails only when no saved card is used; requestPaymentToken reads its
     * month and year from it, so it must run after a successful validation.
     */
    private Date caducityDate;
    private ButtonPrice.BuyActivity buyActivity;
    /**
     * Saved card restored from the init response; while non-null, validation skips number, name
     * and date, and its own token is paid with directly.
     */
    private InitPaymentResponse.Card card;
    private View progressView;
    /**
     * Recreated on every visit to the coupon screen; onItemClick reads the tapped coupon from it.
     */
    private CouponsAdapter couponsAdapter;
    private View txtNoCoupons;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both setters must have been called before the dialog is shown; otherwise the else branch
        // logs which one is missing and closes the dialog.
        if (ticketPriceId != 0 && buyActivity != null) {

            View v = inflater.inflate(R.layout.dialog_buy, container);
            lvCoupons = (ListView) v.findViewById(R.id.lvCoupons);
            btNoCoupon = (Button) v.findViewById(R.id.btNoCoupon);
            btAddCoupon = (Button) v.findViewById(R.id.btAddCoupon);
            btGoToCoupons = (Button) v.findViewById(R.id.btGoToCoupons);
            lySelectCoupons = (ViewGroup) v.findViewById(R.id.lySelectCoupons);
            lyCreditCard = (ViewGroup) v.findViewById(R.id.lyCreditCard);
            txtNoCoupons = v.findViewById(R.id.txtNoCoupons);
            btBack = (ImageButton) v.findViewById(R.id.btBack);
            progressView = v.findViewById(R.id.progressView);
            txtTotalAmount = (TextView) v.findViewById(R.id.txtTotalAmount);
            btBuy = (Button) v.findViewById(R.id.btBuy);
            txtCreditNumber = (EditText) v.findViewById(R.id.txtCreditNumber);
            txtCreditName = (EditText) v.findViewById(R.id.txtCreditName);
            txtCreditDate = (EditText) v.findViewById(R.id.txtCreditDate);
            txtCreditCvv = (EditText) v.findViewById(R.id.txtCreditCvv);
            swRemember = (Switch) v.findViewById(R.id.swRemember);
            swRemember.setOnCheckedChangeListener(this);

            // set listeners
            btBuy.setOnClickListener(this);
            btNoCoupon.setOnClickListener(this);
            btAddCoupon.setOnClickListener(this);
            btGoToCoupons.setOnClickListener(this);
            btBack.setOnClickListener(this);
            lvCoupons.setOnItemClickListener(this);
            // Only the date field is watched, so onTextChanged only ever edits that field.
            txtCreditDate.addTextChangedListener(this);

            // go to credit card layout
            lySelectCoupons.setVisibility(View.INVISIBLE);
            lyCreditCard.setVisibility(View.VISIBLE);
            // The dialog starts on the card screen and at once inits the payment with no coupon,
            // which also fills the total and any saved card.
            initPaymentAndGoToCreditCardLayout(null);

            // configure detect back-button over dialog and prevent dismiss dialog
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key-up is acted on; consuming it keeps the back press from closing
                    // the dialog by default, so on the coupon screen back only switches screens.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (visibleLayout() == lySelectCoupons) {

                            // back to credit card layout
                            lyCreditCard.setVisibility(View.VISIBLE);
                            lySelectCoupons.setVisibility(View.INVISIBLE);

                        } else {

                            // close the dialog
                            getDialog().dismiss();

                        }
                        return true;
                    }
                    return false;
                }
            });

            GalraNorApp.getSingleton().sendGoogleAnalyticsView(getClass().getSimpleName());

            return v;

        } else {

            if (ticketPriceId == 0) {

                Crashlytics.logException(new RuntimeException("Error initiating BuyDialog: ticketPrice.getId == 0"));

            } else {

                Crashlytics.logException(new RuntimeException("Error initiating BuyDialog: buyActivity is null"));

            }
            Utils.showAlertToast(R.string.error_invalid_ticket_price, getActivity());

            // blank view (will not be showed cause dialog will be dismissed)
            final View blank = new TextView(getActivity());
            // The dismiss is posted with a 500 ms delay, so it runs after onCreateView has
            // returned this placeholder view.
            blank.postDelayed(new Runnable() {
                public void run() {
                    BuyDialog.this.dismiss();
                }
            }, 500);
            return blank;
        }

    }

    public void setTicketPriceId(int ticketPriceId) {
        this.ticketPriceId = ticketPriceId;
    }

    public void setBuyActivity(ButtonPrice.BuyActivity buyActivity) {
        this.buyActivity = buyActivity;
    }

    /**
     * Only shows the empty message; it neither clears nor detaches the list.
     */
    private void noCouponsFound() {
        // no coupons found
        txtNoCoupons.setVisibility(View.VISIBLE);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a toast over the card
     * screen, focuses the field and, for empty fields, turns the hint red. Returns true only when
     * the init response is valid, the card fields pass (when no saved card is used) and the CVV
     * passes.
     */
    private boolean validatePaymentDetails() {

        // init payment response is missing or not valid
        if (initPaymentResponse == null || !initPaymentResponse.validate()) {
            showErrorOnInitPayment(null);
            return false;
        }

        // no saved card
        if (card == null) {

            // the user must inform card number, name and caducity
            if (TextUtils.isEmpty(txtCreditNumber.getText())) {
                Utils.showAlertToast(R.string.info_no_credit_card_informed, getActivity(), lyCreditCard);
                txtCreditNumber.setHintTextColor(Color.RED);
                txtCreditNumber.requestFocus();
                return false;
            } else if (!TextUtils.isDigitsOnly(txtCreditNumber.getText())) {
                Utils.showAlertToast(R.string.info_credit_card_no_digits, getActivity(), lyCreditCard);
                txtCreditNumber.requestFocus();
                return false;
            } else if (txtCreditNumber.getText().length() < 13) {
                Utils.showAlertToast(R.string.info_credit_card_short, getActivity(), lyCreditCard);
                txtCreditNumber.requestFocus();
                return false;
            } else if (txtCreditNumber.getText().length() > 19) {
                Utils.showAlertToast(R.string.info_credit_card_long, getActivity(), lyCreditCard);
                txtCreditNumber.requestFocus();
                return false;

            } else if (TextUtils.isEmpty(txtCreditName.getText())) {
                Utils.showAlertToast(R.string.info_no_name_informed, getActivity(), lyCreditCard);
                txtCreditName.setHintTextColor(Color.RED);
                txtCreditName.requestFocus();
                return false;
            } else if (TextUtils.isEmpty(txtCreditDate.getText())) {
                Utils.showAlertToast(R.string.info_no_caducity_informed, getActivity(), lyCreditCard);
                txtCreditDate.setHintTextColor(Color.RED);
                txtCreditDate.requestFocus();
                return false;
            } else {

                // Reset first so a failed parse leaves null, which the check below reports as
                // malformed.
                caducityDate = null;
                try {
                    // Strict, so a month such as 13 or 00 is refused instead of rolling over.
                    SimpleDateFormat format = new SimpleDateFormat(MM_YY);
                    format.setLenient(false);
                    caducityDate = format.parse(txtCreditDate.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (caducityDate == null) {
                    Utils.showAlertToast(R.string.info_caducity_malformed, getActivity(), lyCreditCard);
                    txtCreditDate.requestFocus();
                    return false;
                }
            }

        }

        // cvv is always required
        if (TextUtils.isEmpty(txtCreditCvv.getText())) {
            Utils.showAlertToast(R.string.info_no_cvv_informed, getActivity(), lyCreditCard);
            txtCreditCvv.setHintTextColor(Color.RED);
            txtCreditCvv.requestFocus();
        } else if (!TextUtils.isDigitsOnly(txtCreditCvv.getText())) {
            Utils.showAlertToast(R.string.info_cvv_with_no_digits, getActivity(), lyCreditCard);
            txtCreditCvv.requestFocus();
        } else if (txtCreditCvv.getText().length() < 3) {
            Utils.showAlertToast(R.string.info_cvv_short, getActivity(), lyCreditCard);
            txtCreditCvv.requestFocus();
        } else if (txtCreditCvv.getText().length() > 4) {
            Utils.showAlertToast(R.string.info_cvv_long, getActivity(), lyCreditCard);
            txtCreditCvv.requestFocus();
        } else {
            return true;
        }

        // return false because all data is not valid
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped coupon's code re-inits the payment, which on a valid response switches back
        // to the card screen with the new total.
        initPaymentAndGoToCreditCardLayout(couponsAdapter.getItem(position).getCode());
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity against the fields set in onCreateView.
        if (v == btNoCoupon) {
            initPaymentAndGoToCreditCardLayout(null);
        } else if (v == btBack || v == btGoToCoupons) {
            goToSelectCoupon();
        } else if (v == btAddCoupon) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(getActivity().getString(R.string.inform_coupon_code_title));

            // Set an EditText view to get user input
            final EditText editText = new EditText(getActivity());
            editText.setHint(getActivity().getString(R.string.inform_coupon_code_hint));
            alert.setView(editText);

            alert.setPositiveButton(getActivity().getString(R.string.generic_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The typed text is sent as is; an empty entry counts as no coupon when the
                    // error message is chosen.
                    initPaymentAndGoToCreditCardLayout(editText.getText().toString());
                }
            });

            alert.setNegativeButton(getActivity().getString(R.string.generic_cancel), null);
            alert.show();
        } else if (v == btBuy) {

            // if all payment details are correct
            if (validatePaymentDetails()) {

                // without a saved card, request a new payment method token with the credit card details
                if (card == null) {
                    requestPaymentToken();
                } else {
                    // A saved card already carries a payment method token, so the SDK token step
                    // is skipped.
                    doPayment(card.getPaymentMethodToken());
                }

            }

        }
    }

    /**
     * Asks the backend for payment data for the ticket price, with couponCode or null for none,
     * showing progress through progressView. Only a response that passes validate() is stored; on
     * an invalid response, or an error Utils.checkError does not handle, an error toast appears
     * and the earlier response stays.
     */
    private void initPaymentAndGoToCreditCardLayout(final String couponCode) {
        GalraNorAdapter.getSingleton().initPayment(progressView, ticketPriceId, couponCode, new Callback<InitPaymentResponse>() {
            @Override
            public void success(InitPaymentResponse initPaymentResponse, Response response) {
                if (initPaymentResponse.validate()) {
                    BuyDialog.this.initPaymentResponse = initPaymentResponse;
                    BuyDialog.this.txtTotalAmount.setText(getActivity().getString(R.string.total_to_pay, initPaymentResponse.getPrice()));
                    BuyDialog.this.lySelectCoupons.setVisibility(View.INVISIBLE);
                    BuyDialog.this.lyCreditCard.setVisibility(View.VISIBLE);

                    // check if has credit card
                    if (initPaymentResponse.getCard() != null && !initPaymentResponse.getCard().isEmpty()) {
                        // Only the first card in the list is used, and only if it validates; card
                        // keeps any earlier value when none comes back.
                        if (initPaymentResponse.getCard().get(0).validate()) {
                            creditCardRestored(initPaymentResponse.getCard().get(0));
                        }
                    }

                } else {
                    showErrorOnInitPayment(couponCode);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!Utils.checkError(error, getActivity(), lySelectCoupons)) {
                    showErrorOnInitPayment(couponCode);
                }
            }
        });
    }

    /**
     * Fills and locks number, name and date with the saved values while CVV stays editable, since
     * validation always asks for it. The month is not zero-padded and the year loses 2000, so
     * month 7 shows as "7-" followed by the two-digit year.
     */
    private void creditCardRestored(InitPaymentResponse.Card card) {
        this.card = card;
        txtCreditDate.setEnabled(false);
        // A disabled number field is what onCheckedChanged takes as the sign that a saved card is
        // shown.
        txtCreditNumber.setEnabled(false);
        txtCreditName.setEnabled(false);
        txtCreditDate.setText(card.getExpirationMonth() + "-" + (card.getExpirationYear() - 2000));
        txtCreditName.setText(card.getCardHolderName());
        txtCreditNumber.setText("**** **** ****" + card.getLastFourDigits());
    }

    /**
     * Undoes creditCardRestored: with card null, the next buy validates typed details and goes
     * through the SDK token step. Only the number text is cleared; name and date keep the restored
     * values.
     */
    private void creditCardErased() {
        this.card = null;
        txtCreditDate.setEnabled(true);
        txtCreditNumber.setEnabled(true);
        txtCreditName.setEnabled(true);
        txtCreditNumber.setText("");
    }

    /**
     * Relies on caducityDate and initPaymentResponse, so it may only run after
     * validatePaymentDetails returned true with no saved card.
     */
    private void requestPaymentToken() {

        Context context = getActivity().getApplicationContext();
        ControllerConfiguration controllerConfiguration = new ControllerConfiguration(
                Consts.ZOOZ_SERVER,
                "YOUR_ZOOZ_APP_ID",
                initPaymentResponse.getPaymentToken(), // zoozToken
                context
        );

        // no billing address is sent
        Address billingAddress = null;

        // Month and year are formatted back out of caducityDate: "MM" gives two digits and "yyyy"
        // four, the typed two-digit year having been widened by SimpleDateFormat when it was
        // parsed.
        ClientPaymentMethodDetails paymentMethodDetails = new ClientPaymentMethodDetails(
                txtCreditName.getText().toString(), // full name
                new SimpleDateFormat(MM).format(caducityDate), // expire month
                new SimpleDateFormat(YY).format(caducityDate), // expire year
                txtCreditCvv.getText().toString(),
                txtCreditNumber.getText().toString()
        );

        // Combines the init payment token, the user name, no billing address, the card details and
        // the remember switch state.
        AddPaymentMethod addPaymentMethod = new AddPaymentMethod(
                initPaymentResponse.getPaymentToken(),
                User.getSingleton().getUsername(),
                billingAddress,
                paymentMethodDetails,
                swRemember.isChecked(),
                controllerConfiguration
        );

        // Progress is hidden on failure; on success it stays up while doPayment runs, which hands
        // progressView to the pay call.
        progressView.setVisibility(View.VISIBLE);
        new ZoozPaymentMethodTask(addPaymentMethod, new ZoozPaymentMethodTask.ZoozPaymentMethodTaskResponse() {
            @Override
            public void onSuccess(final String paymentMethodToken, AddPaymentMethodResponse response) {
                doPayment(paymentMethodToken);
            }

            @Override
            public void onFalilure(String errorDescription, ZoozException zoozException, ZoozServerResponse<? extends ZoozResponseObject> response) {
                // The SDK exception is logged before the generic toast is shown.
                Crashlytics.logException(zoozException);
                progressView.setVisibility(View.GONE);
                Utils.showAlertToast(R.string.error_create_method_payment, getActivity(), lyCreditCard);
            }
        }).execute();
    }

    /**
     * Pays the cart of the current init response with the given method token and the CVV read from
     * the field at call time.
     */
    private void doPayment(final String paymentMethodToken) {
        GalraNorAdapter.getSingleton().pays(progressView, initPaymentResponse.getCartId(), initPaymentResponse.getPaymentToken(), paymentMethodToken, txtCreditCvv.getText().toString(),
                new Callback<PaysResponse>() {

                    @Override
                    public void success(PaysResponse paysResponse, Response response) {
                        // On success the dialog closes, the returned beeper is left in
                        // OrdersFragment's static field, and the buy callback is told the purchase
                        // finished.
                        BuyDialog.this.dismiss();
                        OrdersFragment.openWhenLoadedBeeper = paysResponse.getBeeper();
                        buyActivity.buyFinished();

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The generic toast appears only when Utils.checkError did not handle the
                        // error.
                        if (!Utils.checkError(error, getActivity(), lyCreditCard)) {
                            Utils.showAlertToast(R.string.error_finishing_payment, getActivity(), lyCreditCard);
                        }
                    }
                }
        );
    }

    /**
     * Picks the message by whether a coupon code was given; null and empty both count as none, and
     * the toast is anchored to whichever screen is visible.
     */
    private void showErrorOnInitPayment(String couponCode) {
        ViewGroup ly = visibleLayout();
        if (TextUtils.isEmpty(couponCode)) {
            Utils.showAlertToast(R.string.error_initiating_payment, getActivity(), ly);
        } else {
            Utils.showAlertToast(R.string.error_initiating_payment_possible_coupon_incorrect, getActivity(), ly);
        }
    }

    /**
     * Coupon screen if it is VISIBLE, otherwise the card screen; the two are always switched
     * together so exactly one shows.
     */
    private ViewGroup visibleLayout() {
        return lySelectCoupons.getVisibility() == View.VISIBLE ? lySelectCoupons : lyCreditCard;
    }

    /**
     * Switches screens before the request returns and starts a fresh adapter for this visit, which
     * onItemClick then reads from.
     */
    private void goToSelectCoupon() {
        // show layout to select coupons
        lySelectCoupons.setVisibility(View.VISIBLE);
        lyCreditCard.setVisibility(View.INVISIBLE);
        couponsAdapter = new CouponsAdapter(getActivity(), true);

        // get coupons from server
        GalraNorAdapter.getSingleton().getCoupons(progressView, new Callback<CouponsResponse>() {
            @Override
            public void success(CouponsResponse couponsResponse, Response response) {
                if (couponsResponse.getCoupons() == null || couponsResponse.getCoupons().isEmpty()) {
                    noCouponsFound();
                } else {
                    couponsAdapter.setCoupons(couponsResponse.getCoupons());
                    // Only active coupons are shown; if the filter leaves none, the empty message
                    // is shown instead of attaching the list.
                    couponsAdapter.setCouponsTypeShowed(CouponsAdapter.CouponsTypeShowed.ACTIVE);
                    if (couponsAdapter.getShowedCoupons() == null || couponsAdapter.getShowedCoupons().isEmpty()) {
                        noCouponsFound();
                    } else {
                        txtNoCoupons.setVisibility(View.GONE);
                        lvCoupons.setAdapter(couponsAdapter);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!Utils.checkError(error, getActivity())) {
                    Utils.showAlertToast(R.string.error_reciving_coupons, getActivity(), lySelectCoupons);
                }
                // The empty message is shown on any failure, whether or not Utils.checkError
                // handled the error.
                noCouponsFound();
            }
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // append the separator once the month has been typed
        if (s != null) {
            // Matches typing one character that makes the text two long: "0" then "7" gives "07",
            // which becomes "07-" with the cursor moved to the end. Deleting (count 0) or pasting
            // several characters at once does not match.
            if (s.length() == 2 && start == 1 && before == 0 && count == 1) {
                // setText fires this watcher again, but the new text is three long, so the check
                // does not match a second time.
                txtCreditDate.setText(txtCreditDate.getText() + "-");
                txtCreditDate.setSelection(txtCreditDate.getText().length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reacts only when the remember switch is turned off while the number field is disabled,
        // the state creditCardRestored leaves.
        if (buttonView == swRemember && !isChecked && !txtCreditNumber.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.remove_card_confirm_title);
            builder.setMessage(R.string.remove_card_confirm_msg);
            builder.setPositiveButton(R.string.generic_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // erase card in server
                    GalraNorAdapter.getSingleton().removeCreditCard(progressView, new Callback<EmptyResponse>() {
                        @Override
                        public void success(EmptyResponse emptyResponse, Response response) {
                            Utils.showConfirmToast(R.string.info_card_removed, getActivity(), visibleLayout());
                            creditCardErased();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Utils.showConfirmToast(R.string.error_card_removed, getActivity(), visibleLayout());
                        }
                    });

                }
            });
            builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // keep the card remembered
                    swRemember.setChecked(true);
                }
            });
            builder.show();
        }
    }
}
