/*
 * Drives the app from SplashActivity to MainActivity under Robolectric and checks the result
 * through two helpers: which fragment sits in the container and what the custom action bar's title
 * reads. The gym count, the signed-in user's name and the drawer rows are checked against server
 * answers. Tests that change GalraNorAdapter's private service field restore it in a finally
 * block, so later tests in the same run see the original. The menu test checks each drawer entry
 * in turn.
 */
package com.galranor.galranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.GalraNorService;
import com.galranor.galranor.fragments.ChangeCitycountryFragment;
import com.galranor.galranor.fragments.ContactFragment;
import com.galranor.galranor.fragments.CuponsFragment;
import com.galranor.galranor.fragments.GymsSearchFragment;
import com.galranor.galranor.fragments.LoginFragment;
import com.galranor.galranor.fragments.OrdersFragment;
import com.galranor.galranor.fragments.TutorialFragment;
import com.galranor.galranor.fragments.UserDataFragment;
import com.galranor.galranor.fragments.WhishlistFragment;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import retrofit.RestAdapter;

/** Issues 2 and 3: the start (splash to main screen) and the main menu. */
public class StartTest extends JobHarness {

    /**
     * Null when no fragment has been placed in the container yet.
     */
    private static Fragment section(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Reads the title view inside the action bar's custom view, not the standard action bar title.
     */
    private static String title(MainActivity main) {
        return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle)).getText().toString();
    }

    @Test
    public void splashOpensTheGymSearchWithTheServersCount() {
        MainActivity main = startApp();
        // 12 is the count the server answers with.
        assertEquals(12, Utils.totalGyms);
        assertTrue(section(main) instanceof GymsSearchFragment);
        assertEquals("Gyms", title(main));
    }

    @Test
    public void splashShowsTheServersNameOfARegisteredUser() {
        signIn();
        MainActivity main = startApp();
        // The show name comes from the server for a user set up by signIn, and the drawer's first
        // row shows that same name.
        assertEquals("Ana García", User.getSingleton().getShowName());
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        TextView first = (TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.txtName);
        assertEquals("Ana García", first.getText().toString());
    }

    @Test
    public void splashGoesOnWhenNoServerAnswers() throws Exception {
        // The instance field is read through reflection and kept in served so it can be put back
        // afterwards.
        Field service = GalraNorAdapter.class.getDeclaredField("service");
        service.setAccessible(true);
        Object served = service.get(GalraNorAdapter.getSingleton());
        // Nothing listens on port 1 of this machine.
        service.set(GalraNorAdapter.getSingleton(), new RestAdapter.Builder().setEndpoint("http://127.0.0.1:1")
                .build().create(GalraNorService.class));
        try {
            MainActivity main = startApp();
            // With no answer, the test expects the fallback count of 800, and the gym search still
            // opens.
            assertEquals(800, Utils.totalGyms);
            assertTrue(section(main) instanceof GymsSearchFragment);
        } finally {
            // Restoring here keeps later tests from pointing at the dead port even when an
            // assertion above fails.
            service.set(GalraNorAdapter.getSingleton(), served);
        }
    }

    @Test
    public void backOnTheSplashOpensTheMainScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back does not finish the splash at once; only after 800 ms of idle time has MainActivity
        // been started and the splash begun finishing.
        splash.get().onBackPressed();
        assertFalse(splash.get().isFinishing());
        idleFor(800);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void eachMenuEntryOpensItsSection() {
        MainActivity main = startApp();
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        // The home button opens the drawer before an entry is tapped.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Signed out, entry 0 opens the login section.
        drawer.performItemClick(null, 0, 0);
        waitFor(() -> section(main) instanceof LoginFragment);
        assertEquals("Log in", title(main));

        signIn();
        MainActivity signedIn = startApp();
        ListView entries = (ListView) signedIn.findViewById(R.id.lvDrawer);
        Class<?>[] sections = {UserDataFragment.class, GymsSearchFragment.class, OrdersFragment.class,
                CuponsFragment.class, WhishlistFragment.class, ChangeCitycountryFragment.class,
                TutorialFragment.class, ContactFragment.class};
        String[] titles = {"Ana García", "Gyms", "My passes", "Coupons", "Wish list", "Change city",
                "How it works", "Contact us"};
        // For each entry, counting down from i = 7 (ContactFragment, "Contact us"), this opens the
        // drawer, taps the entry, waits for its fragment, checks the title and checks that the
        // drawer closed again.
        for (int i = sections.length - 1; i >= 0; i--) {
            shadowOf(signedIn).clickMenuItem(android.R.id.home);
            assertTrue(entries.isShown());
            entries.performItemClick(null, i, i);
            // A copy is needed because the lambda below can capture only effectively final locals,
            // and i changes on each pass.
            Class<?> expected = sections[i];
            waitFor(() -> expected.isInstance(section(signedIn)));
            assertEquals(titles[i], title(signedIn));
            assertFalse(entries.isShown());
        }
    }
}
