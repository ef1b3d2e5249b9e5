/*
 * Drives the main screen's places section, the tutorial pager and both contact forms through
 * Robolectric, and checks what the lists, action bar and test server hold after each tap. Small
 * helpers open a drawer section by position, read the places list once it holds an expected row
 * count, wait for the gym search's first page, and send a right-to-left finger drag. The places
 * tests depend on the row order of an expanded province: its own row, then its cities, then the
 * provinces below it. Where a test restarts the app it calls resetApp and locate again first, and
 * the second start must still see what was chosen before.
 */
package com.galranor.galranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galranor.galranor.api.responses.ICityProvinceCountry;
import com.galranor.galranor.fragments.GymsSearchFragment;
import com.galranor.galranor.fragments.LoginFragment;
import com.galranor.galranor.fragments.TutorialFragment;
import com.galranor.galranor.model.User;

import galranor.server.GalraNorServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 9: change city or country, city search, tutorial and contact us. */
public class PlacesTutorialContactJobsTest extends JobHarness {

    /** Opens a drawer entry of the main screen and returns the section it shows. */
    private static Fragment section(MainActivity main, int position) {
        // The home item opens the drawer before the row click, and idleFor(0) lets queued work run
        // so the container shows the new section when it is read.
        shadowOf(main).clickMenuItem(android.R.id.home);
        ((ListView) main.findViewById(R.id.lvDrawer)).performItemClick(null, position, position);
        idleFor(0);
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The names of the rows the places list shows, once it shows the given count. */
    private static List<String> rows(MainActivity main, int count) {
        ListView list = (ListView) main.findViewById(R.id.lvCities);
        // Waiting on the row count rather than on time lets callers use this both to read the list
        // and to wait for a reload. getView(i, null, list) builds each row from the adapter, so
        // rows off screen are read too.
        waitFor(() -> list.getAdapter().getCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    private static void tapRow(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.lvCities)).performItemClick(null, position, position);
    }

    /** The gym search shown once its first page has come. */
    private static List<String> search(MainActivity main) {
        // Both conditions are needed: the fragment must be in the container and its static
        // subtitle must be filled, which happens once a page has come. The result is every text in
        // the custom action bar view, here the title and the offer count.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof GymsSearchFragment
                && !GymsSearchFragment.subtitle.isEmpty());
        return texts(main.getActionBar().getCustomView());
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A finger drag, sent to the window, from right to left across half the view. */
    private static void swipe(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Worked numbers: for a view 400 wide, the drag starts 360 from its left edge and each of
        // the 10 moves steps 20 to the left, ending at 160, half the width away, always at
        // mid-height.
        float y = at[1] + view.getHeight() / 2f, from = at[0] + view.getWidth() * 0.9f;
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Math.min caps the step at 10, so the ACTION_UP sent at i = 11 lands where the last
            // move ended rather than further left.
            float x = from - view.getWidth() * 0.05f * Math.min(i, 10);
            // Event times advance 20 ms per step, matched by idleFor(20), so the drag has a steady
            // speed; sending to the root view lets the pager intercept the touch as it would a
            // real finger.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, action, x, y, 0));
            idleFor(20);
        }
        // The last second leaves the pager time to settle on its new page before the caller reads
        // getCurrentItem.
        idleFor(1000);
    }

    @Test
    public void chosenCityLimitsTheSearchAfterARestartAndMyLocationSearchesByPosition() throws Exception {
        locate(41.39, 2.16);
        MainActivity main = startApp();
        // With a position and no chosen city, the search finds 7 offers.
        assertEquals(Arrays.asList("Gyms", "7 offers"), search(main));
        // Drawer position 5 is the places section, which starts with three province rows.
        section(main, 5);
        assertEquals(Arrays.asList("Barcelona", "Madrid", "Valencia"), rows(main, 3));
        tapRow(main, 0);
        // Tapping province row 0 expands it: its own row is followed by its three cities, so 3
        // rows become 6.
        assertEquals(Arrays.asList("Barcelona", "Barcelona", "Badalona", "Sabadell", "Madrid", "Valencia"), rows(main, 6));
        // Row 4 is now the Madrid province, after Barcelona's row and its three cities; opening it
        // collapses Barcelona, leaving 5 rows.
        tapRow(main, 4);
        assertEquals(Arrays.asList("Barcelona", "Madrid", "Madrid", "Alcalá de Henares", "Valencia"), rows(main, 5));
        // Tapping the expanded province again collapses it back to the three provinces.
        tapRow(main, 1);
        assertEquals(Arrays.asList("Barcelona", "Madrid", "Valencia"), rows(main, 3));
        // Madrid is reopened (5 rows) and row 2 is its first city; choosing it returns to the
        // search, now limited to 5 offers.
        tapRow(main, 1);
        rows(main, 5);
        tapRow(main, 2);
        assertEquals(Arrays.asList("Gyms", "5 offers"), search(main));

        // After a reset and a fresh start, the chosen city must still limit the search, to the
        // same 5 offers.
        resetApp();
        locate(41.39, 2.16);
        main = startApp();
        assertEquals(Arrays.asList("Gyms", "5 offers"), search(main));
        assertTrue(texts(main.findViewById(R.id.lvGyms)).contains("Retiro Fit"));

        // The My location row drops the city, so the search goes back to 7 offers by position, and
        // that choice also survives a restart.
        section(main, 5).getView().findViewById(R.id.txtMyLocation).performClick();
        assertEquals(Arrays.asList("Gyms", "7 offers"), search(main));
        resetApp();
        locate(41.39, 2.16);
        assertEquals(Arrays.asList("Gyms", "7 offers"), search(startApp()));
    }

    @Test
    public void aProvinceShowsOnlyItsOwnCitiesWhateverTheOrderOfTapsAndAnswers() {
        MainActivity main = startApp();
        section(main, 5);
        rows(main, 3);
        tapRow(main, 0);
        rows(main, 6);
        ListView list = (ListView) main.findViewById(R.id.lvCities);
        // Madrid, below Barcelona's cities: those go at once, before Madrid's arrive.
        tapRow(main, 4);
        // The adapter is read at once, not through rows(), so this checks the list before any
        // answer: 3 rows with the Madrid province at index 1.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Madrid", ((ICityProvinceCountry) list.getAdapter().getItem(1)).getName());
        assertEquals(Arrays.asList("Barcelona", "Madrid", "Madrid", "Alcalá de Henares", "Valencia"), rows(main, 5));
        // Valencia tapped twice in a row: its late answer does not expand a collapsed province.
        tapRow(main, 4);
        // Row 4 of the 5-row list is Valencia; once it has collapsed Madrid, Valencia is row 2 of
        // the 3 provinces, so the second tap hits it again.
        tapRow(main, 2);
        View progress = main.findViewById(R.id.progressView);
        // Waiting for the progress view to hide lets Valencia's answer come back; the list must
        // still hold only the three provinces.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(Arrays.asList("Barcelona", "Madrid", "Valencia"), rows(main, 3));
    }

    @Test
    public void citySearchListsMatchesAfterThePauseOrEnterAndProvincesWhenEmpty() {
        MainActivity main = startApp();
        section(main, 5);
        rows(main, 3);
        EditText search = (EditText) main.findViewById(R.id.txtSearch);
        // Two letters do not search after the pause, so the provinces stay; three letters do, and
        // "bad" matches two cities.
        search.setText("ba");
        idleFor(700);
        assertEquals(Arrays.asList("Barcelona", "Madrid", "Valencia"), rows(main, 3));
        search.setText("bad");
        idleFor(700);
        assertEquals(Arrays.asList("Badalona", "Sabadell"), rows(main, 2));
        tapRow(main, 0);
        assertEquals(Arrays.asList("Gyms", "0 offers"), search(main));
        // Tapping a result chooses that city: its id is stored on the User singleton and the
        // search it opens finds no offers.
        assertEquals(802, User.getSingleton().getCityId());

        section(main, 5);
        search = (EditText) main.findViewById(R.id.txtSearch);
        search.setText("ga");
        // With two letters, Enter searches without any pause.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("Gandia"), rows(main, 1));
        // The close button clears the text, and after the pause the empty query brings back the
        // provinces.
        main.findViewById(R.id.btSearchClose).performClick();
        idleFor(700);
        assertEquals(Arrays.asList("Barcelona", "Madrid", "Valencia"), rows(main, 3));
    }

    @Test
    public void countriesTabListsFlagsAndAChosenCountrysProvinces() {
        MainActivity main = startApp();
        section(main, 5);
        rows(main, 3);
        // The countries tab hides the My location row and shows a flag image in each row, its
        // address taken from the list item.
        main.findViewById(R.id.rbCountries).performClick();
        assertEquals(Arrays.asList("España", "Portugal"), rows(main, 2));
        assertFalse(main.findViewById(R.id.txtMyLocation).isShown());
        ListView list = (ListView) main.findViewById(R.id.lvCities);
        assertTrue(list.getChildAt(0).findViewById(R.id.imgFlag).isShown());
        assertEquals("https://static.media.example/flags/es.png", ((ICityProvinceCountry) list.getAdapter().getItem(0)).getUrlImage());
        // Choosing a country switches back to the cities tab and lists that country's provinces,
        // which expand like the others.
        tapRow(main, 1);
        assertEquals(Arrays.asList("Lisboa", "Porto"), rows(main, 2));
        assertTrue(((RadioButton) main.findViewById(R.id.rbCities)).isChecked());
        tapRow(main, 0);
        assertEquals(Arrays.asList("Lisboa", "Lisboa", "Sintra", "Porto"), rows(main, 4));
    }

    @Test
    public void tutorialSlidesEveryNineSecondsUntilASwipeAndLeavesPastItsLastText() {
        MainActivity main = startApp();
        section(main, 6);
        ViewPager pager = (ViewPager) main.findViewById(R.id.imageViewPager);
        // Drawer position 6 is the tutorial.
        assertTrue(texts(pager).contains("Find your gym among 800 gyms"));
        // Each 9000 ms of idling advances the pager by one page.
        idleFor(9000);
        assertEquals(1, pager.getCurrentItem());
        idleFor(9000);
        assertEquals(2, pager.getCurrentItem());
        // A swipe moves on to page 3 and stops the automatic advance, so nine more seconds leave
        // it there.
        swipe(pager);
        assertEquals(3, pager.getCurrentItem());
        idleFor(9000);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof TutorialFragment);
        // A swipe past the last page leaves the tutorial for the gym search.
        swipe(pager);
        search(main);
    }

    @Test
    public void tutorialButtonOpensLogInOrSearchAndBackOpensSearch() {
        MainActivity main = startApp();
        section(main, 6);
        Button button = (Button) main.findViewById(R.id.btSignin);
        // Unregistered, the button offers log-in and opens the log-in section; once signed in it
        // reads Find a gym and opens the search.
        assertEquals("Log in or sign up", button.getText().toString());
        button.performClick();
        idleFor(0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        signIn();
        section(main, 6);
        button = (Button) main.findViewById(R.id.btSignin);
        assertEquals("Find a gym", button.getText().toString());
        button.performClick();
        search(main);
        section(main, 6);
        // Back from the tutorial opens the search instead of closing the activity.
        main.onBackPressed();
        search(main);
    }

    @Test
    public void contactUsChecksTheFieldsAndSendsTheMessage() {
        signIn();
        MainActivity main = startApp();
        section(main, 7);
        // Signed in, name and email are filled from the user. The message-type picker offers two
        // choices, and the shadow's dialog record is then reset so getLatestAlertDialog later
        // returns only a dialog opened by send.
        assertEquals("Ana García", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        assertEquals(USER, ((TextView) main.findViewById(R.id.txtEmail)).getText().toString());
        main.findViewById(R.id.txtMessageType).performClick();
        assertEquals(Arrays.asList("Passes", "Other"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        ShadowAlertDialog.reset();

        shadowOf(main).clickMenuItem(R.id.action_send);
        // Sending with empty fields shows the alert, focuses the first empty one (phone) and turns
        // the hint red only on empty fields, so the filled name keeps its hint color.
        shows(main, "Please fill in every field");
        EditText phone = (EditText) main.findViewById(R.id.txtPhone);
        assertTrue(phone.isFocused());
        assertEquals(Color.RED, phone.getCurrentHintTextColor());
        assertEquals(Color.RED, ((EditText) main.findViewById(R.id.txtMessage)).getCurrentHintTextColor());
        assertEquals(Color.RED, ((EditText) main.findViewById(R.id.txtMessageType)).getCurrentHintTextColor());
        assertFalse(Color.RED == ((EditText) main.findViewById(R.id.txtName)).getCurrentHintTextColor());

        setText(main, R.id.txtPhone, "600111222");
        setText(main, R.id.txtMessage, "Do you sell day passes?");
        shadowOf(main).clickMenuItem(R.id.action_send);
        // With only the type left empty, send focuses that field and opens the picker itself;
        // nothing reaches the server.
        shows(main, "Please fill in every field");
        assertTrue(main.findViewById(R.id.txtMessageType).isFocused());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertEquals("[]", GalraNorServer.contacts());

        // The item at index 1 is stored on the server as messageType 2.
        shadowOf(picker).clickOnItem(1);
        shadowOf(main).clickMenuItem(R.id.action_send);
        // A successful send returns to the gym search, shows the thanks, and leaves exactly one
        // contact on the server holding the typed fields.
        search(main);
        shows(main, "Message sent. Thank you!");
        assertEquals("[{\"email\":\"ana@example.com\",\"name\":\"Ana García\",\"telephone\":\"600111222\","
                + "\"messageType\":2,\"message\":\"Do you sell day passes?\"}]", GalraNorServer.contacts());
    }

    @Test
    public void refusedContactShowsTheAlertAndKeepsTheForm() {
        // Opened directly for gym 99, which the server refuses, the contact screen shows the
        // failure and does not finish, so the typed form stays and the server's contact list stays
        // empty.
        Intent intent = new Intent().putExtra(ContactActivity.EXTRA_GYM_ID, 99).putExtra(ContactActivity.EXTRA_GYM_NAME, "Closed Gym");
        ContactActivity contact = startActivity(ContactActivity.class, intent);
        setText(contact, R.id.txtName, "Pere");
        setText(contact, R.id.txtEmail, "pere@example.com");
        setText(contact, R.id.txtPhone, "600000000");
        setText(contact, R.id.txtMessage, "Open on Sundays?");
        contact.findViewById(R.id.txtMessageType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(contact).clickMenuItem(R.id.action_send);
        shows(contact, "Your message could not be sent");
        assertFalse(contact.isFinishing());
        assertEquals("[]", GalraNorServer.contacts());
    }
}
