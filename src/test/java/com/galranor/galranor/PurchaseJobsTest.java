/*
 * Walks the purchase flow from a gym's detail through the price list to the buy dialog, and checks
 * coupons, card checks, payment and the saved-card switch against the test server and the card
 * SDK. Results are passed back by hand: the select activity's result code goes to the detail, and
 * the detail's to the main activity, through shadowOf(...).receiveResult. openPricesFromApp or
 * openPrices must run before buy, and buy before field, click or assertShown, because those read
 * the select activity and dialog view they set. The @After method turns card acceptance off again
 * after the test that turns it on.
 */
package com.galranor.galranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.BeepersResponse;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.UserDataResponse;
import com.galranor.galranor.fragments.LoginFragment;
import com.galranor.galranor.fragments.OrdersFragment;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;
import com.zooz.api.external.requests.AddPaymentMethod;

import galranor.server.GalraNorServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit.Callback;

/** Select price, buy dialog, coupons, card checks, new card, pay and forget the saved card (issue 7). */
public class PurchaseJobsTest extends JobHarness {

    /**
     * Null unless openPricesFromApp ran in this test, since JUnit makes a new instance for each
     * test.
     */
    private MainActivity main;
    private Intent detailIntent;
    private GymDetailActivity detail;
    private Intent selectIntent;
    private SelectPriceActivity select;
    /**
     * Root view of the buy_dialog fragment, set by buy; field, click and assertShown all search
     * inside it.
     */
    private View dialog;

    /** The card SDK stand-in refuses cards again. */
    @After
    public void refuseCards() {
        // Runs after every test, so card acceptance turned on in one test cannot carry into the
        // next.
        AddPaymentMethod.setAcceptForTests(false);
    }

    /** The search list's first gym (1, Fit Gràcia), opened from the started app. */
    private ListView openPricesFromApp() {
        main = startApp();
        ListView gyms = (ListView) main.findViewById(R.id.lvGyms);
        // The first search page must arrive before row 0 can be clicked; the detail is started for
        // a result, so its intent is taken from the shadow and used to start a real
        // GymDetailActivity.
        waitFor(() -> gyms.getCount() > 0);
        gyms.performItemClick(null, 0, 0);
        detailIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return openPrices(detailIntent);
    }

    /** The detail's buy button opens the price list. */
    private ListView openPrices(Intent intent) {
        detail = startActivity(GymDetailActivity.class, intent);
        View buy = detail.findViewById(R.id.btBuy);
        // The buy button has no listener at first, and a click before it is set would open
        // nothing.
        waitFor(buy::hasOnClickListeners);
        buy.performClick();
        selectIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        select = startActivity(SelectPriceActivity.class, selectIntent);
        return (ListView) select.findViewById(R.id.lvPrices);
    }

    /** A registered user taps the first price (101, one day, 9.50 €): the buy dialog once it shows its total. */
    private TextView buy(ListView prices) {
        prices.performItemClick(null, 0, 0);
        // The dialog is a fragment found by tag and its total text starts empty, so both waits are
        // needed before the caller reads the total.
        waitFor(() -> select.getFragmentManager().findFragmentByTag("buy_dialog") != null);
        dialog = select.getFragmentManager().findFragmentByTag("buy_dialog").getView();
        TextView total = (TextView) dialog.findViewById(R.id.txtTotalAmount);
        waitFor(() -> total.length() > 0);
        return total;
    }

    private void buyFromDetail() {
        // Skips the search by building gym 1's detail intent by hand.
        buy(openPrices(new Intent().putExtra("extraIdGym", 1).putExtra("extraGymName", "Fit Gràcia")));
    }

    private <T extends View> T field(int id) {
        // Unchecked cast: the caller's declared type picks the view class, so a wrong id fails
        // with ClassCastException at the assignment.
        return (T) dialog.findViewById(id);
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
    }

    /** Waits for the alert (or confirmation) in a layout of the dialog, then clears it so that the next one shows at once. */
    private void assertShown(int message, int layout) {
        shows(dialog.findViewById(layout), select.getString(message));
    }

    private void assertTotal(String total) {
        // Both must hold: the total text and the card layout shown, which means the coupon panel
        // has closed.
        waitFor(() -> ((TextView) field(R.id.txtTotalAmount)).getText().toString().equals("Total to pay: " + total + " €")
                && field(R.id.lyCreditCard).isShown());
    }

    /** Types into a card field and taps pay: the alert that shows. */
    private void pay(EditText field, String text, int alert) {
        field.setText(text);
        click(R.id.btBuy);
        assertShown(alert, R.id.lyCreditCard);
    }

    private static void signUpNewUser() {
        // Creates the account on the test server through the app's adapter, then registers the
        // same credentials on the User singleton, giving a signed-in user with no card and no
        // coupons.
        answer((Callback<EmptyResponse> c) -> GalraNorAdapter.getSingleton().createUser("new@example.com", "secret2", null, c));
        User.getSingleton().register(null, "new@example.com", "secret2", null, null);
    }

    /** Job 1: prices in their columns; an unregistered tap goes back through the detail to the log-in screen. */
    @Test
    public void unregisteredTapOnAPriceLeadsToTheLogInScreen() {
        ListView prices = openPricesFromApp();
        assertEquals(Arrays.asList("Pass", "1 day", "9.50 €", "Pass", "1 month", "45.00 €", "Pass", "1 year", "399.00 €",
                "Sessions", "10 sessions", "70.00 €"), texts(prices));

        // Unregistered, a price tap finishes the select activity; each relayed result must finish
        // the next activity, ending on the log-in section with its prompt.
        prices.performItemClick(null, 0, 0);
        assertTrue(select.isFinishing());
        shadowOf(detail).receiveResult(selectIntent, shadowOf(select).getResultCode(), null);
        assertTrue(detail.isFinishing());
        shadowOf(main).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Log in or sign up to buy a pass"));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    /** Jobs 1, 2 and 6: buy with the saved card; unpaid, then paid: the orders show the new order's detail. */
    @Test
    public void buyWithTheSavedCardOpensTheNewOrder() {
        signIn();
        // Signed in with a saved card: the card fields show only the last four digits and are
        // disabled, and only the CVV is typed.
        TextView total = buy(openPricesFromApp());
        assertEquals("Total to pay: 9.50 €", total.getText().toString());
        EditText number = field(R.id.txtCreditNumber);
        assertEquals("**** **** ****4242", number.getText().toString());
        assertFalse(number.isEnabled() || field(R.id.txtCreditName).isEnabled() || field(R.id.txtCreditDate).isEnabled());
        assertEquals("7-29", ((EditText) field(R.id.txtCreditDate)).getText().toString());

        ((EditText) field(R.id.txtCreditCvv)).setText("123");
        click(R.id.btBuy);
        // The server still refuses payments, so the dialog stays with the finishing error; once
        // payments are accepted, a second tap finishes the select activity and removes the dialog.
        assertShown(R.string.error_finishing_payment, R.id.lyCreditCard);
        assertTrue(dialog.isShown());
        assertFalse(select.isFinishing());

        GalraNorServer.setPaymentsAccepted(true);
        click(R.id.btBuy);
        waitFor(select::isFinishing);
        assertNull(select.getFragmentManager().findFragmentByTag("buy_dialog"));
        shadowOf(detail).receiveResult(selectIntent, shadowOf(select).getResultCode(), null);
        assertTrue(detail.isFinishing());
        shadowOf(main).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        // The main activity then starts the order detail, taken with started(), and switches to
        // the orders section; the new order's code and price are checked.
        OrderDetailActivity order = startActivity(OrderDetailActivity.class, started(OrderDetailActivity.class));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof OrdersFragment);
        assertEquals("Code: BP-1003", ((TextView) order.findViewById(R.id.txtCode)).getText().toString());
        assertEquals("9.50 €", ((TextView) order.findViewById(R.id.txtPrice)).getText().toString());
        assertTrue(order.findViewById(R.id.txtBuyConfirm).isShown());
        // The security code travels in the request's body, never in a URL that logs keep.
        assertFalse(GalraNorServer.requestUrls().contains("cvv"));
    }

    /** Job 3: only usable coupons are listed; picked, none, typed (right and wrong) codes. */
    @Test
    public void couponsChangeTheTotal() {
        signIn();
        buyFromDetail();
        click(R.id.btGoToCoupons);
        ListView coupons = field(R.id.lvCoupons);
        waitFor(() -> coupons.getAdapter() != null);
        // Only usable coupons are listed, so codes the server rejects later do not appear. Picking
        // the 10% coupon gives 9.50 minus 0.95, so 8.55.
        assertEquals(Arrays.asList("WELCOME10", "Expires on 31/12/2035", "10%", "FIVEOFF", "Expires on 30/06/2035", "5€"),
                texts(coupons));
        coupons.performItemClick(null, 0, 0);
        assertTotal("8.55");

        click(R.id.btBack);
        // No coupon brings the total back to 9.50.
        click(R.id.btNoCoupon);
        assertTotal("9.50");

        // Each pass reopens the coupon panel. FIVEOFF takes 5 € off 9.50, giving 4.50; the other
        // codes show the coupon error inside the coupon panel.
        for (String code : new String[] {"FIVEOFF", "OLD15", "SUMMER20", "NOPE"}) {
            click(R.id.btGoToCoupons);
            click(R.id.btAddCoupon);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(code);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (code.equals("FIVEOFF")) {
                assertTotal("4.50");
            } else {
                assertShown(R.string.error_initiating_payment_possible_coupon_incorrect, R.id.lySelectCoupons);
            }
        }
    }

    /** Jobs 3, 4 and 5: a new user has no coupon and no card; each card check in order, then the card SDK. */
    @Test
    public void newCardIsCheckedTokenisedAndPaid() {
        signUpNewUser();
        buyFromDetail();
        click(R.id.btGoToCoupons);
        // A new user has no coupons, which shows the empty notice, and no saved card, so the
        // number field can be edited.
        waitFor(() -> field(R.id.txtNoCoupons).isShown());
        click(R.id.btNoCoupon);
        assertTotal("9.50");

        EditText number = field(R.id.txtCreditNumber);
        EditText name = field(R.id.txtCreditName);
        EditText date = field(R.id.txtCreditDate);
        EditText cvv = field(R.id.txtCreditCvv);
        assertTrue(number.isEnabled());
        // Each pay fills the field that last failed and shows the next check, in this order:
        // number empty, non-digits, short (12 digits), long (20), then name, date and CVV.
        pay(number, "", R.string.info_no_credit_card_informed);
        pay(number, "4242abcd42424242", R.string.info_credit_card_no_digits);
        pay(number, "424242424242", R.string.info_credit_card_short);
        pay(number, "42424242424242424242", R.string.info_credit_card_long);
        pay(number, "4242424242424242", R.string.info_no_name_informed);
        pay(name, "Nuria Vidal", R.string.info_no_caducity_informed);
        pay(date, "July", R.string.info_caducity_malformed);
        date.setText("");
        // After two digits the field adds the dash itself, so it reads "07-", and with the year it
        // becomes 07-29.
        date.append("0");
        date.append("7");
        assertEquals("07-", date.getText().toString());
        date.append("29");
        pay(cvv, "", R.string.info_no_cvv_informed);
        pay(cvv, "1a3", R.string.info_cvv_with_no_digits);
        pay(cvv, "12", R.string.info_cvv_short);
        pay(cvv, "12345", R.string.info_cvv_long);
        // A valid card still fails at the card SDK while it refuses cards. Once the SDK accepts,
        // the server's refusal gives the finishing error, and only when both accept does the
        // select activity finish, with result code 2.
        pay(cvv, "123", R.string.error_create_method_payment);

        AddPaymentMethod.setAcceptForTests(true);
        pay(cvv, "123", R.string.error_finishing_payment);
        GalraNorServer.setPaymentsAccepted(true);
        click(R.id.btBuy);
        waitFor(select::isFinishing);
        assertEquals(2, shadowOf(select).getResultCode());
        // Read back through the app's adapter, the server holds one order at 9.50.
        BeepersResponse orders = answer((Callback<BeepersResponse> c) -> GalraNorAdapter.getSingleton().getBeepers(null, c));
        assertEquals(1, orders.getBeepers().size());
        assertEquals(9.5, orders.getBeepers().get(0).getPrice(), 0.001);
    }

    /** Job 7: turning the remember switch off asks; no keeps the card, yes drops it on the server and opens the fields. */
    @Test
    public void forgetTheSavedCard() {
        signIn();
        buyFromDetail();
        Switch remember = field(R.id.swRemember);
        EditText number = field(R.id.txtCreditNumber);
        // Turning the switch off asks first. No puts the switch back on and keeps the card fields
        // disabled; idleFor(1) lets that restore run.
        remember.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to remove your saved card?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(1);
        assertTrue(remember.isChecked());
        assertFalse(number.isEnabled());

        remember.performClick();
        // Yes removes the card on the server (its last four digits become null), clears and
        // enables the number field and shows the removal notice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertShown(R.string.info_card_removed, R.id.lyCreditCard);
        assertTrue(number.isEnabled());
        assertEquals("", number.getText().toString());
        UserDataResponse user = answer((Callback<UserDataResponse> c) -> GalraNorAdapter.getSingleton().getUserData(null, null, c));
        assertNull(user.getUser().get(0).getLastFourDigits());
    }

    /** Job 2: a buy dialog started with no ticket price shows the alert and closes itself. */
    @Test
    public void buyDialogWithoutATicketPriceCloses() {
        signIn();
        openPrices(new Intent().putExtra("extraIdGym", 1).putExtra("extraGymName", "Fit Gràcia"));
        // Passing 0 as the price makes the dialog show its alert, and half a second later it is
        // gone from the fragment manager.
        Utils.showBuyDialog(select, 0);
        idleFor(1);
        assertTrue(texts(select.getWindow().getDecorView()).contains("This pass cannot be bought"));
        idleFor(500);
        assertNull(select.getFragmentManager().findFragmentByTag("buy_dialog"));
    }
}
