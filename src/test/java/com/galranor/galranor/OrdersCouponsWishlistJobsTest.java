/*
 * Drives the orders, order detail, coupons and wish list screens through Robolectric, against the
 * harness's server and its seeded data. Each test signs in (or stays unregistered), starts the app
 * at its splash, reaches a section through the drawer or a profile line, waits for the server's
 * answers to fill the lists, and then checks the shown texts, colors and started activities. Every
 * private navigation helper follows one pattern: click, then waitFor until R.id.container holds a
 * fragment of the expected type. Static app state such as OrdersFragment.openWhenLoadedBeeper is
 * set before the call that reads it.
 */
package com.galranor.galranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.api.responses.WishlistResponse;
import com.galranor.galranor.fragments.CuponsFragment;
import com.galranor.galranor.fragments.GymsSearchFragment;
import com.galranor.galranor.fragments.LoginFragment;
import com.galranor.galranor.fragments.OrdersFragment;
import com.galranor.galranor.fragments.UserDataFragment;
import com.galranor.galranor.fragments.WhishlistFragment;
import com.galranor.galranor.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import retrofit.Callback;

/** Issue 8: orders, order detail, coupons and wish list. */
public class OrdersCouponsWishlistJobsTest extends JobHarness {

    /**
     * The section is whichever fragment sits in R.id.container, the one that drawer entries and
     * profile lines replace.
     */
    private static Fragment section(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens a drawer entry and waits for the section it leads to. */
    private static Fragment open(MainActivity main, int position, Class<?> type) {
        // The home item is clicked first, as a user opening the drawer would, and then the entry
        // at the given position in lvDrawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        ((ListView) main.findViewById(R.id.lvDrawer)).performItemClick(null, position, position);
        // The check goes through waitFor because the new section appears only after the main
        // looper has run.
        waitFor(() -> type.isInstance(section(main)));
        return section(main);
    }

    /** Clicks a line of the profile (first menu entry of a signed-in user) and waits for its section. */
    private static Fragment fromProfile(MainActivity main, int line, Class<?> type) {
        Fragment profile = open(main, 0, UserDataFragment.class);
        // Waiting for isShown, not just for the view to exist, keeps the click from landing on a
        // line that is still hidden.
        waitFor(() -> profile.getView().findViewById(line).isShown());
        profile.getView().findViewById(line).performClick();
        waitFor(() -> type.isInstance(section(main)));
        return section(main);
    }

    private static View find(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Reads the whole window, so alerts shown over the content come first in the list, which the
     * detail checks rely on.
     */
    private static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void ordersListThePassesAndTheDetailShowsOne() {
        signIn();
        MainActivity main = startApp();
        Fragment orders = open(main, 2, OrdersFragment.class);
        ListView list = (ListView) find(orders, R.id.lvOrders);
        // The server's data holds two orders for the signed-in user, so the check waits until both
        // rows are laid out.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Eixample Sport Club", "Expires on 15-01-2035", "35.10 €",
                "Fit Gràcia", "Expired", "9.50 €"), texts(list));
        // The caducity text is black for the pass that still runs and red for the expired one.
        assertEquals(Color.BLACK, text(list.getChildAt(0), R.id.txtCaducity).getCurrentTextColor());
        assertEquals(Color.RED, text(list.getChildAt(1), R.id.txtCaducity).getCurrentTextColor());

        // Robolectric records the start without running it, so the test reads the Intent and
        // starts the detail itself; extraBuyConfirm defaults to true here, so false proves the
        // list set it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertFalse(intent.getBooleanExtra("extraBuyConfirm", true));
        OrderDetailActivity detail = startActivity(OrderDetailActivity.class, intent);
        assertEquals(Arrays.asList("Eixample Sport Club", "35.10 €", "Expires on 15-01-2035", "Code: BP-1002",
                "Order"), screen(detail).subList(0, 5));
        // The home button finishes the detail instead of opening a section.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void afterAPurchaseTheOrdersOpenTheNewOrderWithTheConfirmation() {
        signIn();
        MainActivity main = startApp();
        // What BuyDialog does when the server accepts a payment: the new order's code, then buyFinished.
        OrdersFragment.openWhenLoadedBeeper = "BP-1001";
        main.buyFinished();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The beeper is cleared once used, so a later load of the orders does not open that order
        // again.
        assertNull(OrdersFragment.openWhenLoadedBeeper);
        OrderDetailActivity detail = startActivity(OrderDetailActivity.class, intent);
        // The confirmation text leads the window, ahead of the order's own fields.
        assertEquals(Arrays.asList("Purchase completed", "Fit Gràcia", "9.50 €", "Expired", "Code: BP-1001"),
                screen(detail).subList(0, 5));
        assertEquals(Color.RED, text(detail.getWindow().getDecorView(), R.id.txtCaducity).getCurrentTextColor());

        // An order the list does not hold: only the confirmation, and no detail.
        OrdersFragment.openWhenLoadedBeeper = "BP-9999";
        Fragment orders = open(main, 2, OrdersFragment.class);
        // A hidden progressView marks the end of the orders' load, the moment the beeper is read.
        waitFor(() -> !find(orders, R.id.progressView).isShown());
        shows(main, "Purchase completed");
        // An unknown code leaves the two loaded orders in place and starts nothing.
        assertEquals(2, ((ListView) find(orders, R.id.lvOrders)).getAdapter().getCount());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(OrdersFragment.openWhenLoadedBeeper);
    }

    @Test
    public void couponsShowTheActiveAndTheUsedOnes() {
        signIn();
        MainActivity main = startApp();
        Fragment coupons = fromProfile(main, R.id.lyCoupons, CuponsFragment.class);
        ListView list = (ListView) find(coupons, R.id.lvCoupons);
        // Three coupons come from the server for the active tab.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("WELCOME10", "Expires on 31/12/2035", "10%", "FIVEOFF",
                "Expires on 30/06/2035", "5€", "OLD15", "Expires on 31/01/2020", "15%"), texts(list));
        assertEquals(Color.RED, text(list.getChildAt(0), R.id.txtCaducity).getCurrentTextColor());
        // On the active tab, btNoCoupon stays visible even with coupons listed, while txtNoCoupon
        // is hidden.
        assertTrue(find(coupons, R.id.btNoCoupon).isShown());
        assertFalse(find(coupons, R.id.txtNoCoupon).isShown());

        find(coupons, R.id.rbUsed).performClick();
        // Lets the work the tab switch posts run before the rows are read.
        idleFor(100);
        // The used tab holds one coupon, showing "Used" where the active rows show a discount.
        assertEquals(Arrays.asList("SUMMER20", "Expires on 30/09/2035", "Used"), texts(list));
        assertFalse(find(coupons, R.id.btNoCoupon).isShown());
        assertFalse(find(coupons, R.id.txtNoCoupon).isShown());

        // Back on the active tab, its button is there again and opens the gym search.
        find(coupons, R.id.rbActive).performClick();
        idleFor(100);
        assertEquals(3, list.getChildCount());
        assertTrue(find(coupons, R.id.btNoCoupon).isShown());
        find(coupons, R.id.btNoCoupon).performClick();
        waitFor(() -> section(main) instanceof GymsSearchFragment);
    }

    @Test
    public void theWishListShowsTheWishedGymsAndUnwishingRemovesThem() {
        signIn();
        MainActivity main = startApp();
        Fragment wishes = fromProfile(main, R.id.lyWishlist, WhishlistFragment.class);
        ListView list = (ListView) find(wishes, R.id.lvGyms);
        // The seeded wish list holds two gyms.
        waitFor(() -> list.getChildCount() == 2);
        // The gym search rows, with no tip row after them.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Fit Gràcia", text(list.getChildAt(0), R.id.txtGym).getText().toString());
        assertEquals("Retiro Fit", text(list.getChildAt(1), R.id.txtGym).getText().toString());

        // Clicking a row starts the gym detail for a result; extraIdGym defaults to 0, so 8 proves
        // the second gym's id was sent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8, forResult.intent.getIntExtra("extraIdGym", 0));
        GymDetailActivity detail = startActivity(GymDetailActivity.class, forResult.intent);
        waitFor(() -> "Retiro Fit".equals(text(detail.getWindow().getDecorView(), R.id.txtGym).getText().toString()));

        // Unwishing goes to the server; wishList() then confirms the server's count, not just the
        // adapter's.
        list.getChildAt(0).findViewById(R.id.btWish).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        shows(main, "Fit Gràcia removed from your wish list");
        assertEquals("Retiro Fit", text(list.getChildAt(0), R.id.txtGym).getText().toString());
        assertEquals(1, wishList().size());
        list.getChildAt(0).findViewById(R.id.btWish).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, wishList().size());

        // A purchase made in the detail opened from the wish list leads to the orders.
        shadowOf(main).receiveResult(forResult.intent, GymDetailActivity.RESULT_BUY_FINISHED, null);
        // The buy-finished result moves the main activity to the orders section.
        waitFor(() -> section(main) instanceof OrdersFragment);
    }

    @Test
    public void unwishingARecycledRowRemovesItsOwnGym() {
        signIn();
        // Four more gyms are wished through the server before the app starts; with the two seeded
        // ones, the list holds 6. answer fails the test on any server error.
        for (int gymId : new int[]{2, 3, 4, 5}) {
            Consumer<Callback<EmptyResponse>> wish = c -> GalraNorAdapter.getSingleton().changeGymToWishlist(gymId, true, null, c);
            answer(wish);
        }
        MainActivity main = startApp();
        Fragment wishes = fromProfile(main, R.id.lyWishlist, WhishlistFragment.class);
        ListView list = (ListView) find(wishes, R.id.lvGyms);
        // The adapter count alone is not enough: rows must be laid out before scrolling.
        waitFor(() -> list.getAdapter().getCount() == 6 && list.getChildCount() > 0);
        // Scrolled to the end, the last gym's row takes a row view made for one of the first gyms.
        waitFor(() -> {
            // Each pass scrolls 100 pixels, and waitFor idles the looper between passes, until
            // position 5, the sixth and last gym, is visible.
            list.scrollListBy(100);
            return list.getLastVisiblePosition() == 5;
        });
        // The last child is the last visible row, the one holding a recycled view.
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Retiro Fit", text(last, R.id.txtGym).getText().toString());
        // The button must act on the row's current gym, Retiro Fit, not on the gym its view was
        // first made for.
        last.findViewById(R.id.btWish).performClick();
        waitFor(() -> list.getAdapter().getCount() == 5);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            names.add(((GymSearchResponse) list.getAdapter().getItem(i)).getName());
        }
        // Only Retiro Fit is gone; the other five keep their order.
        assertEquals(Arrays.asList("Fit Gràcia", "Eixample Sport Club", "Barceloneta Beach Gym", "Sants Fitness", "Poblenou Box"), names);
    }

    /** The user's wish list as the server keeps it. */
    private static List<?> wishList() {
        // The first argument is passed as null, as in the other direct adapter calls in these
        // tests.
        Consumer<Callback<WishlistResponse>> call = c -> GalraNorAdapter.getSingleton().getWishlist(null, c);
        return answer(call).getWhishList();
    }

    @Test
    public void theListsSendAnUnregisteredUserToLogIn() {
        // No signIn here: resetApp cleared the User singleton, so the app runs unregistered.
        MainActivity main = startApp();
        String[] toasts = {"Log in or sign up to see your passes", "Log in or sign up to see your coupons",
                "Log in or sign up to see your wish list"};
        // Positions 2 to 4 map onto toasts[position - 2]: 2 to passes, 3 to coupons, 4 to the wish
        // list, and each sends the user to LoginFragment.
        for (int position = 2; position <= 4; position++) {
            open(main, position, LoginFragment.class);
            shows(main, toasts[position - 2]);
        }
    }

    @Test
    public void aNewAccountSeesTheEmptyListsWhoseButtonsOpenTheGymSearch() {
        // The account is created on the server first, then stored locally, so the lists load empty
        // for a real user.
        Consumer<Callback<EmptyResponse>> signUp = c -> GalraNorAdapter.getSingleton().createUser("new@example.com", "secret2", null, c);
        answer(signUp);
        User.getSingleton().register(null, "new@example.com", "secret2", null, null);
        MainActivity main = startApp();

        Fragment orders = fromProfile(main, R.id.lyOrders, OrdersFragment.class);
        // lyNone shows only once the empty orders answer has arrived.
        waitFor(() -> find(orders, R.id.lyNone).isShown());
        assertEquals(Arrays.asList("You have no passes yet", "Find a gym"), texts(orders.getView()));
        find(orders, R.id.btSearch).performClick();
        waitFor(() -> section(main) instanceof GymsSearchFragment);

        Fragment coupons = open(main, 3, CuponsFragment.class);
        waitFor(() -> !find(coupons, R.id.progressView).isShown());
        // With no coupons, the active list stays empty once loading ends.
        assertEquals(0, ((ListView) find(coupons, R.id.lvCoupons)).getCount());
        find(coupons, R.id.rbUsed).performClick();
        // On the used tab, the text shown is txtNoCoupon's message, and the active tab's button is
        // not among the shown texts.
        assertEquals(Arrays.asList("Active", "Used", "You have no used coupons"), texts(coupons.getView()));

        Fragment wishes = open(main, 4, WhishlistFragment.class);
        // The empty wish list shows its own lyNone with a search button, like the orders.
        waitFor(() -> find(wishes, R.id.lyNone).isShown());
        assertEquals(Arrays.asList("Your wish list is empty", "Find a gym"), texts(wishes.getView()));
        find(wishes, R.id.btSearch).performClick();
        waitFor(() -> section(main) instanceof GymsSearchFragment);
    }
}
