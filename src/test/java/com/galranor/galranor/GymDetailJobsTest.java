/*
 * Robolectric tests of a gym's detail screen and of the screens it opens: reviews, picture pager,
 * map, contact form, price selection and outside navigation. detail() builds the screen from the
 * two extras the search row sends and waits until the gym name shows. The helpers read texts,
 * visibility, private fields by reflection and rating-bar weights, and they return the next Intent
 * an activity starts. The expected names, prices, scores and counts are tied to the data served
 * for each gym id, so changing that data changes these tests.
 */
package com.galranor.galranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galranor.galranor.api.responses.GymDetailResponse;
import com.galranor.galranor.api.responses.GymSearchResponse;

import galranor.server.GalraNorServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class GymDetailJobsTest extends JobHarness {

    /** Opens a gym's detail with the Intent its search row sends and waits for its data. */
    private static GymDetailActivity detail(int gymId, String name) {
        // These keys are the ones the detail screen reads. With no id it finishes, and with an id
        // that has no data it shows the no-data error, as the second test checks.
        Intent intent = new Intent().putExtra("extraIdGym", gymId).putExtra("extraGymName", name);
        return loaded(startActivity(GymDetailActivity.class, intent));
    }

    private static GymDetailActivity loaded(GymDetailActivity detail) {
        // A non-empty gym name is the sign that the detail has arrived; tests read the other
        // fields only after it.
        waitFor(() -> text(detail, R.id.txtGym).length() > 0);
        return detail;
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones. A
     * wrong name fails the test with an AssertionError instead of a checked exception.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int barPercent(Activity activity, int id) {
        // Each rating row holds a bar whose LinearLayout weight is read as its percentage, so a
        // weight of 25 reads as 25. The int cast drops any fraction.
        View bar = activity.findViewById(id).findViewById(R.id.vwRate);
        return (int) ((LinearLayout.LayoutParams) bar.getLayoutParams()).weight;
    }

    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Robolectric records the started Intent instead of launching it; null means nothing was
        // started, which the guide-me test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ListView reviews(Intent intent) {
        GymReviewsActivity activity = startActivity(GymReviewsActivity.class, intent);
        ListView list = (ListView) activity.findViewById(R.id.lvReviews);
        // Rows are read only once the adapter has items and the list has laid out children, since
        // row() indexes those children.
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /** The row at a position, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the position into view and idleFor lets the list lay out. The child
        // index is then the position minus the first visible one: position 3 with first visible 1
        // is child 2.
        list.setSelection(position);
        idleFor(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** What the next frame does after a scroll: Robolectric draws none, so its dispatch is called here. */
    private static void frame(View view) throws Exception {
        // dispatchOnScrollChanged is not public, so it is reached by reflection. It runs the
        // scroll listeners, and those move the buy button.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(view.getViewTreeObserver());
    }

    @Test
    public void searchRowOpensTheGymsDetail() {
        MainActivity main = startApp();
        ListView lvGyms = (ListView) main.findViewById(R.id.lvGyms);
        waitFor(() -> lvGyms.getAdapter() != null && lvGyms.getAdapter().getCount() > 0);
        lvGyms.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        GymDetailActivity detail = loaded(startActivity(GymDetailActivity.class, intent));

        assertEquals("Fit Gràcia", text(detail.getActionBar().getCustomView(), R.id.txtActionBarTitle));
        assertEquals("Fit Gràcia", text(detail, R.id.txtGym));
        assertEquals("Carrer Gran de Gràcia, 120. 08012 Barcelona", text(detail, R.id.txtAddress));
        assertEquals("Monday to friday: from 07:00 to 22:00\nSaturday: from 09:00 to 14:00\nSunday: from 10:00 to 14:00",
                text(detail, R.id.txtTimetable));
        assertEquals(4.0f, ((RatingBar) detail.findViewById(R.id.rbGymRate)).getRating(), 0.01f);
        assertFalse(shown(detail, R.id.txtDistance));
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.vpGym)).getAdapter().getCount());
        ViewGroup prices = (ViewGroup) detail.findViewById(R.id.lyPrices);
        assertEquals(4, prices.getChildCount());
        assertEquals(Arrays.asList("9.50 €", "1 day"), texts(prices.getChildAt(0)));
        // Reviews of gym 1 rated 5, 4, 3 and 5 (rounded averages); item 0 scores 5, 4, 2 and 4.
        int[] percents = {0, 0, 25, 25, 50};
        int[] bars = {R.id.rcReview1, R.id.rcReview2, R.id.rcReview3, R.id.rcReview4, R.id.rcReview5};
        // With four reviews, score 5 has two of them (2/4 = 50%), scores 4 and 3 have one each
        // (25%), and scores 1 and 2 have none.
        for (int score = 1; score <= 5; score++) {
            assertEquals(percents[score - 1], barPercent(detail, bars[score - 1]));
        }
        // Item 0 averages (5+4+2+4)/4 = 3.75, which is 75 on a bar of 100 and rounds to 4 in its
        // total.
        assertEquals(75, barPercent(detail, R.id.rcItem0));
        assertEquals("4", text(detail.findViewById(R.id.rcItem0), R.id.txtTotal));
        // Each item bar is captioned with the name the reviews give that item.
        int[] items = {R.id.rcItem0, R.id.rcItem1, R.id.rcItem2, R.id.rcItem3, R.id.rcItem4};
        int[] names = {R.id.txt0, R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4};
        for (int i = 0; i < 5; i++) {
            assertEquals(text(detail.findViewById(R.id.goOpinion1), names[i]), text(detail.findViewById(items[i]), R.id.txtCaption));
        }
        assertEquals(Arrays.asList("\"Yoga is the best\"", "\"Good value\"", "\"Great pool\""), Arrays.asList(
                text(detail.findViewById(R.id.goOpinion1), R.id.txtTitle), text(detail.findViewById(R.id.goOpinion2), R.id.txtTitle),
                text(detail.findViewById(R.id.goOpinion3), R.id.txtTitle)));
        // The summary shows three opinions, but the button counts all four reviews.
        assertEquals("Opinions: 4", text(detail, R.id.btOpinions));
    }

    @Test
    public void detailHidesWhatTheGymLacksAndShowsTheDistanceWhenKnown() throws Exception {
        GymDetailActivity boxing = detail(7, "Raval Boxing Club");
        // Gym 7 has none of these, so each section and the buy button must be hidden, not just
        // left empty.
        for (int id : new int[]{R.id.txtPricesTitle, R.id.svPrices, R.id.btBuy, R.id.lyConditions, R.id.lyPunctuations,
                R.id.lyOpinions, R.id.lyTimetable}) {
            assertFalse(shown(boxing, id));
        }
        GymDetailActivity studio = detail(12, "Lavapiés Yoga Studio");
        assertEquals("Monday to friday: from 08:00 to 12:00 and from 18:00 to 21:00", text(studio, R.id.txtTimetable));
        // Gym 12 has no pictures, so the pager's adapter has no pages.
        assertEquals(0, ((ViewPager) studio.findViewById(R.id.vpGym)).getAdapter().getCount());

        // Once the location is known, the distance is shown, in km with one decimal.
        locate(41.4006, 2.1534);
        GymDetailActivity club = detail(2, "Eixample Sport Club");
        assertEquals("1.3 km", text(club, R.id.txtDistance));
        assertTrue(text(club, R.id.txtTimetable).endsWith("\nSaturday and sunday: from 08:00 to 20:00"));

        // With no gym id, the screen finishes at once; an id with no data keeps it open and shows
        // the no-data error.
        assertTrue(startActivity(GymDetailActivity.class, new Intent()).isFinishing());
        GymDetailActivity unknown = startActivity(GymDetailActivity.class, new Intent().putExtra("extraIdGym", 99));
        shows(unknown, unknown.getString(R.string.error_no_data));
    }

    @Test
    public void featureButtonsShowOneGroupInTwoColumns() {
        GymDetailActivity detail = detail(2, "Eixample Sport Club");
        ViewGroup column1 = (ViewGroup) detail.findViewById(R.id.lyFeatures1);
        ViewGroup column2 = (ViewGroup) detail.findViewById(R.id.lyFeatures2);
        detail.findViewById(R.id.btFacilities).performClick();
        // Five facilities split 3 and 2, and three activities split 2 and 1, so the first column
        // takes the odd one.
        assertEquals(Arrays.asList("Sauna", "Lockers", "Steam room"), texts(column1));
        assertEquals(Arrays.asList("Changing rooms", "Showers"), texts(column2));

        detail.findViewById(R.id.btActivities).performClick();
        // idleFor lets the switch to the other group settle before the facilities toggle is
        // checked as unchecked.
        idleFor(100);
        assertFalse(((ToggleButton) detail.findViewById(R.id.btFacilities)).isChecked());
        assertEquals(Arrays.asList("Indoor cycling", "Barbell class"), texts(column1));
        assertEquals(Arrays.asList("Dance fitness"), texts(column2));

        // Pressing the checked button again unchecks it and empties both columns.
        detail.findViewById(R.id.btActivities).performClick();
        assertEquals(0, column1.getChildCount() + column2.getChildCount());
    }

    @Test
    public void wishToggleChangesTheServersWishList() {
        signIn();
        GymDetailActivity detail = detail(1, "Fit Gràcia");
        ToggleButton wish = (ToggleButton) detail.findViewById(R.id.btWish);
        // For the signed-in user, gym 1 starts out on the wish list.
        assertTrue(wish.isChecked());
        wish.performClick();
        shows(detail, "Fit Gràcia removed from your wish list");
        // A freshly opened detail must show the new state, so the change has to reach the server
        // and not only the toggle.
        assertFalse(((ToggleButton) detail(1, "Fit Gràcia").findViewById(R.id.btWish)).isChecked());

        wish.performClick();
        shows(detail, "Fit Gràcia added to your wish list");
        assertTrue(((ToggleButton) detail(1, "Fit Gràcia").findViewById(R.id.btWish)).isChecked());
    }

    @Test
    public void anonymousWishAndVoteAreRefusedWithTheAlert() {
        // Without a log-in, the wish toggle springs back and the vote leaves the review's count at
        // 5.
        GymDetailActivity detail = detail(3, "Barceloneta Beach Gym");
        ToggleButton wish = (ToggleButton) detail.findViewById(R.id.btWish);
        wish.performClick();
        shows(detail, "The gym could not be added to your wish list");
        assertFalse(wish.isChecked());

        View review = detail.findViewById(R.id.goOpinion1);
        review.findViewById(R.id.imgVoteUp).performClick();
        shows(detail, detail.getString(R.string.error_no_data));
        assertEquals("5", text(review, R.id.txtTotalGood));
    }

    @Test
    public void conditionsComeFromTheEndpointOrTheBasicData() {
        GymDetailActivity detail = detail(1, "Fit Gràcia");
        // The conditions arrive apart from the detail, so the test waits on the private field
        // before clicking.
        waitFor(() -> field(detail, "conditions") != null);
        detail.findViewById(R.id.lyConditions).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase conditions", shadowOf(dialog).getTitle().toString());
        assertEquals("Trae toalla. Los pases son personales; muestra tu DNI en recepción.", shadowOf(dialog).getMessage().toString());

        // Gym 10's rules have no Spanish text: the endpoint answers none.
        GymDetailActivity other = detail(10, "Malasaña CrossTraining");
        // No endpoint answer is awaited here; a short idle lets any request finish before the
        // fallback text is read.
        idleFor(100);
        other.findViewById(R.id.lyConditions).performClick();
        assertEquals("Book every class in advance.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aGymWithoutAnAddressOpens() {
        // Gym 4 has no street, so its detail has no address.
        GymDetailActivity detail = detail(4, "Sants Fitness");
        assertEquals("", text(detail, R.id.txtAddress));
    }

    @Test
    public void guideMeOpensNavigationOrTheWebMap() {
        GymDetailActivity detail = detail(1, "Fit Gràcia");
        Intent web = clickAndGetStarted(detail, R.id.lyGuideMe);
        // When no navigation app resolves, the web map opens with the coordinates as its
        // destination.
        assertEquals("http://maps.google.com/maps?daddr=41.4006,2.1534", web.getDataString());

        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=41.4006,2.1534"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "Navigation";
        // Registering a resolver for the navigation Intent makes it resolvable, so the screen now
        // starts that Intent, aimed at the maps package.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(navigation, info);
        Intent started = clickAndGetStarted(detail, R.id.lyGuideMe);
        assertEquals("com.google.android.apps.maps", started.getPackage());
        assertEquals("google.navigation:q=41.4006,2.1534", started.getDataString());

        GymDetailResponse.GymAddress address = ((GymDetailResponse.GymDetail) field(detail, "gym")).getAddress();
        // Zero coordinates count as no position, so the URL-encoded address becomes the
        // destination: ", " turns into "%2C+" and "à" into "%C3%A0".
        address.setLatitude(0);
        address.setLongitude(0);
        assertEquals("http://maps.google.com/maps?daddr=Carrer+Gran+de+Gr%C3%A0cia%2C+120.+08012+Barcelona",
                clickAndGetStarted(detail, R.id.lyGuideMe).getDataString());
        address.setStreet(null);
        // With neither coordinates nor a street, nothing is started and an alert says the gym has
        // no location.
        assertEquals(null, clickAndGetStarted(detail, R.id.lyGuideMe));
        shows(detail, "This gym has no location");
    }

    @Test
    public void emailTheGymSendsAContactAndShowsTheConfirmation() {
        GymDetailActivity detail = detail(2, "Eixample Sport Club");
        detail.findViewById(R.id.btEmail).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        // The contact form gets the gym from the Intent that the detail started for a result.
        ContactActivity contact = startActivity(ContactActivity.class, request.intent);
        assertEquals("Eixample Sport Club", text(contact, R.id.txtGymName));
        ((TextView) contact.findViewById(R.id.txtName)).setText("Pere");
        ((TextView) contact.findViewById(R.id.txtEmail)).setText("pere@example.com");
        ((TextView) contact.findViewById(R.id.txtPhone)).setText("600000000");
        ((TextView) contact.findViewById(R.id.txtMessage)).setText("Do you have a pool?");
        contact.findViewById(R.id.txtMessageType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(contact).clickMenuItem(R.id.action_send);
        waitFor(contact::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
        // The recorded body is matched as an exact JSON string, so field order, names and the
        // message type index all matter.
        assertTrue(GalraNorServer.contacts().contains("{\"gymId\":2,\"email\":\"pere@example.com\",\"name\":\"Pere\",\"telephone\":\"600000000\",\"messageType\":0,\"message\":\"Do you have a pool?\"}"));

        // Delivering RESULT_OK back to the detail is what makes it show the sent message.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, null);
        shows(detail, "Message sent. Thank you!");
    }

    @Test
    public void showOnMapOpensTheMapWithTheGymsMarker() {
        GymDetailActivity detail = detail(8, "Retiro Fit");
        MapActivity map = startActivity(MapActivity.class, clickAndGetStarted(detail, R.id.btShowOnMap));
        ArrayList<View> markers = new ArrayList<>();
        waitFor(() -> {
            // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches views whose content description holds
            // the text, so the gym's marker is found by its name.
            map.getWindow().getDecorView().findViewsWithText(markers, "Retiro Fit", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return markers.size() == 1;
        });
    }

    @Test
    public void tappedPictureOpensThePagerAtIt() {
        GymDetailActivity detail = detail(1, "Fit Gràcia");
        ViewPager pager = (ViewPager) detail.findViewById(R.id.vpGym);
        pager.setCurrentItem(1);
        idleFor(100);
        // The pictures screen must open on the tapped picture, index 1, with all three pages and
        // the page indicator shown.
        pager.getChildAt(1).performClick();
        PicturePagerActivity pictures = startActivity(PicturePagerActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("Fit Gràcia", text(pictures.getActionBar().getCustomView(), R.id.txtActionBarTitle));
        ViewPager big = (ViewPager) pictures.findViewById(R.id.vpGym);
        assertEquals(3, big.getAdapter().getCount());
        assertEquals(1, big.getCurrentItem());
        assertTrue(shown(pictures, R.id.pageIndicator));
    }

    @Test
    public void reviewsOpenAllOrOneAndVotesAreCounted() {
        signIn();
        GymDetailActivity detail = detail(1, "Fit Gràcia");
        Intent all = clickAndGetStarted(detail, R.id.btOpinions);
        // The button and the read-all link must send identical extras, compared here through their
        // string form.
        assertEquals(all.getExtras().toString(), clickAndGetStarted(detail, R.id.txtReadAllOpinions).getExtras().toString());
        ListView list = reviews(all);
        assertEquals(4, list.getCount());
        View pool = row(list, 2);
        assertEquals("\"Great pool\"", text(pool, R.id.txtTitle));
        // The extra part stays collapsed until Read more is pressed; the press also relabels the
        // button Show less.
        assertFalse(pool.findViewById(R.id.lyMore).isShown());
        pool.findViewById(R.id.btReadmore).performClick();
        assertTrue(pool.findViewById(R.id.lyResponse).isShown());
        assertEquals("Thanks Marta, we are adding a second class.", text(pool, R.id.txtResponse));
        assertEquals("Show less", text(pool, R.id.btReadmore));
        pool.findViewById(R.id.btReadmore).performClick();
        assertFalse(pool.findViewById(R.id.lyMore).isShown());

        // Votes go to the server; a freshly built list must show the new counts, so they were
        // stored and not just drawn.
        pool.findViewById(R.id.imgVoteUp).performClick();
        waitFor(() -> "5".equals(text(pool, R.id.txtTotalGood)));
        View jordi = row(list, 3);
        jordi.findViewById(R.id.imgVoteDown).performClick();
        waitFor(() -> "3".equals(text(jordi, R.id.txtTotalBad)));
        ListView again = reviews(all);
        assertEquals("5", text(row(again, 2), R.id.txtTotalGood));
        assertEquals("3", text(row(again, 3), R.id.txtTotalBad));

        // A single summary opinion opens the list with only that review, already expanded and
        // without a Read more button.
        detail.findViewById(R.id.goOpinion3).performClick();
        ListView one = reviews(shadowOf(detail).getNextStartedActivity());
        assertEquals(1, one.getCount());
        assertTrue(one.getChildAt(0).findViewById(R.id.lyResponse).isShown());
        assertFalse(one.getChildAt(0).findViewById(R.id.btReadmore).isShown());
    }

    @Test
    public void buyButtonFloatsWithThePricesAndOpensTheirSelection() throws Exception {
        GymDetailActivity detail = detail(1, "Fit Gràcia");
        View buy = detail.findViewById(R.id.btBuy);
        View prices = detail.findViewById(R.id.svPrices);
        ScrollView scroll = (ScrollView) detail.findViewById(R.id.scMain);
        scroll.scrollTo(0, 100);
        frame(scroll);
        // While the prices are partly on screen, the button sits at their vertical middle less the
        // scroll: translation = prices.y + height / 2 − 100.
        assertEquals(prices.getY() + prices.getHeight() / 2 - 100, buy.getTranslationY(), 0.5f);
        // Once the list is scrolled past the prices' bottom edge, the button goes back to its
        // resting place, translation 0.
        scroll.scrollTo(0, (int) prices.getY() + prices.getHeight());
        frame(scroll);
        assertEquals(0, buy.getTranslationY(), 0.5f);

        Intent select = clickAndGetStarted(detail, R.id.btBuy);
        assertEquals(SelectPriceActivity.class.getName(), select.getComponent().getClassName());
        // The prices travel as a parcelable list under extraPrices; all four must arrive, with
        // their ids intact.
        ArrayList<GymSearchResponse.GymTicketPrice> sent = select.getParcelableArrayListExtra("extraPrices");
        assertEquals(4, sent.size());
        assertEquals(109, sent.get(3).getId());
    }
}
