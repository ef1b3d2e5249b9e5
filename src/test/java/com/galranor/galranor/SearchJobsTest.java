/*
 * Exercises the gym search section of the main activity: result paging, text search, the filter
 * and sort panels, the map, the wish-list toggles, location and the row buttons. The action bar
 * subtitle is the shared signal: it is empty while a search runs and holds the offer count once
 * the first page lands, and searched waits on it. row scrolls the list so that it asks for further
 * pages, while tap, touch and drag send raw MotionEvents where a finger's position matters.
 * Results are checked against the test server's data, some read back through the app's own
 * adapter.
 */
package com.galranor.galranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.api.responses.GymsSearchResponse;
import com.galranor.galranor.fragments.LoginFragment;
import com.galranor.galranor.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import retrofit.Callback;

/** The gym search jobs (issue 5), from the start section of MainActivity. */
public class SearchJobsTest extends JobHarness {

    @Test
    public void listShowsRowsAndAsksForPagesUntilTheTipRow() {
        MainActivity main = startApp();
        // There are 12 offers, but the first page holds 6 rows, so the count stays 6 until more
        // are asked for. Row 0 shows four prices and no email button; row 5 shows no prices and an
        // email button.
        assertEquals("12 offers", searched(main));
        View first = row(main, 0);
        assertEquals("[Fit Gràcia, Add to wish list, 9.50 €, 1 day, 45.00 €, 1 month, 399.00 €, 1 year, 70.00 €, 10 sessions]",
                texts(first).toString());
        assertTrue(((RatingBar) first.findViewById(R.id.rbGymRate)).getRating() > 0);
        assertFalse(first.findViewById(R.id.btEmail).isShown());
        ListView list = main.findViewById(R.id.lvGyms);
        assertEquals(6, list.getCount());
        View sarria = row(main, 5);
        assertEquals("[Sarrià Wellness, Add to wish list]", texts(sarria).toString());
        assertTrue(sarria.findViewById(R.id.btEmail).isShown());
        // The spinner row, as it is laid out (its page comes after)
        list.setSelection(10);
        // Running one main-looper task at a time stops as soon as row 10 is laid out, so the
        // spinner is caught before its page arrives.
        while (list.getLastVisiblePosition() < 10) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(list.getChildAt(10 - list.getFirstVisiblePosition()) instanceof ProgressBar);
        View tip = row(main, 12);
        // With all 12 gyms loaded, a 13th row holds the search tip: index 11 is the last gym and
        // 12 the tip.
        assertEquals(13, list.getCount());
        assertEquals(main.getString(R.string.search_hint), ((TextView) tip).getText().toString());
        assertEquals("Lavapiés Yoga Studio", ((TextView) row(main, 11).findViewById(R.id.txtGym)).getText().toString());
        // The tip is no gym: a tap on it opens nothing
        tap(list, row(main, 12));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void textSearchAfterAPauseOrEnterAndTheCloseButtonSearchesAll() {
        MainActivity main = startApp();
        searched(main);
        shadowOf(main).clickMenuItem(R.id.action_search);
        EditText text = main.findViewById(R.id.txtSearch);
        assertTrue(text.isShown());
        text.setText("box");
        // At 600 ms the old count still shows; by 700 ms the search for "box" has run, so the
        // pause ends between the two.
        idleFor(600);
        assertEquals("12 offers", subtitle(main));
        idleFor(100);
        assertEquals("2 offers", searched(main));
        assertEquals(List.of("Poblenou Box", "Raval Boxing Club"), shownGyms(main));
        // Two letters wait for Enter; Enter searches at once, and only once.
        text.setText("sa");
        idleFor(700);
        assertEquals("2 offers", subtitle(main));
        // Both key down and key up are sent, and the search must run only once. The subtitle is
        // empty at once, with no idling, so Enter starts the search straight away.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("", subtitle(main));
        assertEquals("6 offers", searched(main));
        main.findViewById(R.id.btSearchClose).performClick();
        // Close clears the text, and after the pause the empty query searches all 12 again.
        assertEquals("", text.getText().toString());
        idleFor(700);
        assertEquals("12 offers", searched(main));
        text.setText("zzz");
        idleFor(700);
        // A query with no match hides the list and shows the empty notice.
        assertEquals("0 offers", searched(main));
        assertTrue(main.findViewById(R.id.txtNoGymsFound).isShown());
        assertFalse(main.findViewById(R.id.lvGyms).isShown());
    }

    @Test
    public void filterPanelSearchesOnceWithItsFiltersWhenClosed() {
        signIn();
        MainActivity main = startApp();
        searched(main);
        View filter = main.findViewById(R.id.btFilter);
        filter.performClick();
        // Opening and closing the panel with no change does not search, so the subtitle keeps 12.
        idleFor(50);
        assertTrue(main.findViewById(R.id.rbPrices).isShown());
        filter.performClick();
        assertEquals("12 offers", subtitle(main));
        // Price up to 10 euros
        filter.performClick();
        idleFor(50);
        // Moving the right thumb from the end to a tenth of the line sets the top price to 10 €, a
        // tenth of the 100 € shown after reset.
        drag(main.findViewById(R.id.rbPrices), 1f, 0.1f);
        assertEquals("10 €", ((TextView) main.findViewById(R.id.txtMaxPrice)).getText().toString());
        assertEquals("12 offers", subtitle(main));
        // The search button applies the filter and closes the panel.
        main.findViewById(R.id.btSearch).performClick();
        assertEquals("5 offers", searched(main));
        assertFalse(main.findViewById(R.id.rbPrices).isShown());
        // and a week pass
        filter.performClick();
        idleFor(50);
        main.findViewById(R.id.ckType2).performClick();
        // Closing the panel after a change searches once: a 10 € top price plus pass type 2 leaves
        // 2 offers.
        filter.performClick();
        assertEquals("2 offers", searched(main));
        assertEquals(List.of("Eixample Sport Club", "Chamberí Gym"), shownGyms(main));
        // Reset, then only the wish list
        filter.performClick();
        idleFor(50);
        // Reset sets the top price back to 100 € and unchecks the type; with only the wish-list
        // switch on, closing by Back also searches.
        main.findViewById(R.id.btReset).performClick();
        assertEquals("100 €", ((TextView) main.findViewById(R.id.txtMaxPrice)).getText().toString());
        assertFalse(((CompoundButton) main.findViewById(R.id.ckType2)).isChecked());
        main.findViewById(R.id.swWishList).performClick();
        main.onBackPressed();
        assertEquals("2 offers", searched(main));
        assertEquals(List.of("Fit Gràcia", "Retiro Fit"), shownGyms(main));
    }

    @Test
    public void sortPanelSearchesInTheChosenOrderOnlyWhenTheSortChanges() {
        MainActivity main = startApp();
        searched(main);
        View sort = main.findViewById(R.id.btSort);
        sort.performClick();
        idleFor(50);
        // Choosing the price sort searches at once and closes the panel; the cheapest gyms come
        // first.
        main.findViewById(R.id.txtSortPrice).performClick();
        assertEquals("", subtitle(main));
        assertEquals("12 offers", searched(main));
        assertFalse(main.findViewById(R.id.txtSortPrice).isShown());
        assertEquals(List.of("Sants Fitness", "Chamberí Gym", "Eixample Sport Club"), shownGyms(main));
        sort.performClick();
        idleFor(50);
        // Tapping the sort already chosen closes the panel without a new search, so the subtitle
        // keeps its count.
        main.findViewById(R.id.txtSortPrice).performClick();
        idleFor(50);
        assertEquals("12 offers", subtitle(main));
        assertFalse(main.findViewById(R.id.txtSortPrice).isShown());
        sort.performClick();
        idleFor(50);
        ((View) main.findViewById(R.id.txtSortPrice).getParent().getParent()).performClick();
        idleFor(50);
        assertEquals("12 offers", subtitle(main));
        assertFalse(main.findViewById(R.id.txtSortPrice).isShown());
    }

    @Test
    public void mapShowsMarkersAndTheChosenGymAndBackClosesPanelsInTurn() {
        MainActivity main = startApp();
        // row(main, 5) waits for the first page before the map opens.
        row(main, 5);
        main.findViewById(R.id.btMap).performClick();
        idleFor(50);
        View panel = main.getFragmentManager().findFragmentById(R.id.lyMain).getView();
        TextView name = panel.findViewById(R.id.txtName);
        waitFor(() -> "Fit Gràcia".equals(name.getText().toString()));
        // The map holds 10 markers in list order and its panel starts on the first gym. Marker 5
        // switches it to the sixth gym, with no prices and an email button.
        assertEquals(10, markers(main).size());
        assertEquals("[Fit Gràcia, 9.50 €, 1 day, 45.00 €, 1 month, 399.00 €, 1 year, 70.00 €, 10 sessions]", texts(panel.findViewById(R.id.scGymDetail)).toString());
        assertFalse(panel.findViewById(R.id.btEmail).isShown());
        markers(main).get(5).performClick();
        assertEquals("[Sarrià Wellness]", texts(panel.findViewById(R.id.scGymDetail)).toString());
        assertTrue(panel.findViewById(R.id.btEmail).isShown());
        panel.findViewById(R.id.lyGymDetail).performClick();
        // Tapping the panel opens that gym's detail, id 6.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GymDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(6, detail.getIntExtra("extraIdGym", 0));
        // Back: the filter, then the map; the sort panel, then the activity.
        main.findViewById(R.id.btFilter).performClick();
        // Each Back closes only the topmost panel: the filter over the map, then the map. With the
        // map opened over the sort panel, Back closes the map, then the sort, and only the next
        // Back finishes the activity.
        idleFor(50);
        main.onBackPressed();
        idleFor(50);
        assertFalse(main.findViewById(R.id.rbPrices).isShown());
        assertTrue(panel.isShown());
        main.onBackPressed();
        idleFor(50);
        assertFalse(panel.isShown());
        main.findViewById(R.id.btSort).performClick();
        main.findViewById(R.id.btMap).performClick();
        idleFor(50);
        assertTrue(panel.isShown());
        main.onBackPressed();
        idleFor(50);
        assertFalse(panel.isShown());
        assertTrue(main.findViewById(R.id.txtSortPrice).isShown());
        main.onBackPressed();
        idleFor(50);
        assertFalse(main.findViewById(R.id.txtSortPrice).isShown());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void wishToggleAsksToLogInWhenUnregistered() {
        MainActivity main = startApp();
        row(main, 0).findViewById(R.id.btWish).performClick();
        // An unregistered wish toggle shows the prompt and opens the log-in section.
        shows(main, main.getString(R.string.info_need_register_to_wishlist));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void wishToggleChangesTheServersWishListOrGoesBackWhenRefused() {
        signIn();
        MainActivity main = startApp();
        CompoundButton fitGracia = row(main, 0).findViewById(R.id.btWish);
        CompoundButton eixample = row(main, 1).findViewById(R.id.btWish);
        // Row 0 starts checked because the user's wish list already holds it; after row 1 is added
        // and row 0 removed, the server's list holds two gyms.
        assertTrue(fitGracia.isChecked());
        eixample.performClick();
        shows(main, "Eixample Sport Club added to your wish list");
        fitGracia.performClick();
        shows(main, "Fit Gràcia removed from your wish list");
        assertEquals(List.of("Eixample Sport Club", "Retiro Fit"), wishList());
        // A gym the server no longer has
        ((GymSearchResponse) ((ListView) main.findViewById(R.id.lvGyms)).getItemAtPosition(2)).setId(99);
        CompoundButton gone = row(main, 2).findViewById(R.id.btWish);
        gone.performClick();
        shows(main, main.getString(R.string.error_add_wishlist));
        assertFalse(gone.isChecked());
    }

    @Test
    public void positionGivesDistancesAndTheLocationItemDropsTheCity() {
        // City 2801 limits the search to 5 offers, and it still does after a position is known and
        // the distance sort is chosen.
        User.getSingleton().setCity(2801, "Madrid");
        MainActivity main = startApp();
        assertEquals("5 offers", searched(main));
        locate(41.387, 2.17);
        // The city still limits the search
        main.findViewById(R.id.btSort).performClick();
        idleFor(50);
        main.findViewById(R.id.txtSortDistance).performClick();
        assertEquals("5 offers", searched(main));
        // The location item sets the city id to -1 and searches by position, giving 7 offers with
        // a distance in each row.
        shadowOf(main).clickMenuItem(R.id.action_location);
        idleFor(50);
        assertEquals(-1, User.getSingleton().getCityId());
        assertEquals("7 offers", searched(main));
        assertEquals("[Fit Gràcia, 2.1 km, Add to wish list]", texts(row(main, 0)).subList(0, 3).toString());
        main.findViewById(R.id.btFilter).performClick();
        idleFor(50);
        // Moving the distance thumb from the end to a quarter of its line shows 1.3 km, and
        // searching then finds 2 offers.
        drag(main.findViewById(R.id.sbDistance), 1f, 0.25f);
        View filter = main.getFragmentManager().findFragmentById(R.id.lyAuxHolder).getView();
        assertEquals("1.3 km", ((TextView) filter.findViewById(R.id.txtDistance)).getText().toString());
        main.findViewById(R.id.btSearch).performClick();
        assertEquals("2 offers", searched(main));
    }

    @Test
    public void rowButtonsBuyContactAndOpenTheGym() {
        MainActivity main = startApp();
        // Unregistered, a price button shows the register prompt and opens log-in; signed in, the
        // same button opens the buy dialog with that price in its total.
        price(row(main, 0), "45.00 €").performClick();
        shows(main, main.getString(R.string.info_need_register_buy));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        signIn();
        main = startApp();
        price(row(main, 0), "45.00 €").performClick();
        idleFor(50);
        View dialog = main.getFragmentManager().findFragmentByTag("buy_dialog").getView();
        TextView total = dialog.findViewById(R.id.txtTotalAmount);
        waitFor(() -> total.getText().toString().contains("45"));
        // Row 5's email button starts the contact activity for gym 6, and a tap on row 1, off its
        // buttons, opens gym 2's detail with its name.
        row(main, 5).findViewById(R.id.btEmail).performClick();
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(6, contact.getIntExtra("extraGymId", 0));
        ListView list = main.findViewById(R.id.lvGyms);
        tap(list, row(main, 1));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GymDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("extraIdGym", 0));
        assertEquals("Eixample Sport Club", detail.getStringExtra("extraGymName"));
    }

    private static String subtitle(MainActivity main) {
        // The subtitle lives in the action bar's custom view, under the title.
        return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.txtActionBarSubTitle)).getText().toString();
    }

    /** Waits for the running search's first page and gives the subtitle it leaves. */
    private static String searched(MainActivity main) {
        waitFor(() -> !subtitle(main).isEmpty());
        idleFor(50);
        return subtitle(main);
    }

    /** The names of the rows on screen, top to bottom. */
    private static List<String> shownGyms(MainActivity main) {
        ListView list = main.findViewById(R.id.lvGyms);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a txtGym, such as the spinner and the tip, are skipped.
            TextView name = list.getChildAt(i).findViewById(R.id.txtGym);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Scrolls the list to a row and gives its view, once loaded: the list asks for the next pages on its way. */
    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lvGyms);
        while (true) {
            int count = list.getCount();
            // Worked example: asking for row 11 with 6 loaded selects row 5, the clamp keeping the
            // selection in range. The child for row 11 is missing, so it waits for the count to
            // pass 6 and tries again.
            list.setSelection(Math.min(position, count - 1));
            idleFor(50);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            // A ProgressBar at the position means that row's page is still loading.
            if (row != null && !(row instanceof ProgressBar)) {
                return row;
            }
            waitFor(() -> list.getCount() > count);
        }
    }

    /** The price button of a row that shows this price. */
    private static View price(View row, String price) {
        ViewGroup prices = row.findViewById(R.id.lyPrices);
        for (int i = 0; i < prices.getChildCount(); i++) {
            if (texts(prices.getChildAt(i)).contains(price)) {
                return prices.getChildAt(i);
            }
        }
        // Fails the test when no child of the row shows that price, e.g. a row with no prices.
        throw new AssertionError("no price " + price);
    }

    /** The map's markers, in the order of the list. */
    private static List<View> markers(MainActivity main) {
        ViewGroup map = (ViewGroup) main.getFragmentManager().findFragmentById(R.id.fgMap).getView();
        List<View> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Only children with a content description count as markers; any other child of the
            // map is skipped.
            if (map.getChildAt(i).getContentDescription() != null) {
                markers.add(map.getChildAt(i));
            }
        }
        return markers;
    }

    /** Drags a thumb of a range bar from one place of its line to another (0 the left end, 1 the right end). */
    private static void drag(View bar, float from, float to) {
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        float line = bar.getWidth() - 2 * radius;
        touch(bar, MotionEvent.ACTION_DOWN, radius + from * line, 10);
        touch(bar, MotionEvent.ACTION_MOVE, radius + to * line, 10);
        touch(bar, MotionEvent.ACTION_UP, radius + to * line, 10);
    }

    /** A finger's tap on a row of the list, at its top left corner (off its buttons). */
    private static void tap(ListView list, View row) {
        // Touching 2 pixels inside the row's top left corner keeps off its buttons, and the 500 ms
        // idle lets the click run before the caller checks started activities.
        touch(list, MotionEvent.ACTION_DOWN, row.getLeft() + 2, row.getTop() + 2);
        touch(list, MotionEvent.ACTION_UP, row.getLeft() + 2, row.getTop() + 2);
        idleFor(500);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and both come from the uptime clock.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The server's wish list, through the app's search of it. */
    private static List<String> wishList() {
        List<String> names = new ArrayList<>();
        // Reads the wish list from the server through the adapter's search, not from the screen.
        Consumer<Callback<GymsSearchResponse>> search = c -> GalraNorAdapter.getSingleton().searchGymsOnWishList(null, c);
        for (GymSearchResponse gym : answer(search).getResults()) {
            names.add(gym.getName());
        }
        return names;
    }
}
