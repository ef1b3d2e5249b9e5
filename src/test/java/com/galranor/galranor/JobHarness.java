package com.galranor.galranor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.LocationHelper;
import com.galranor.galranor.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import galranor.server.GalraNorServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Runs the app's jobs in Robolectric against the server replacement (stubs/galranor/server).
 * The server starts before Consts is loaded, so URL_SERVICES points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobHarness {
    static {
        // The base class's static initializer runs before any test in a subclass runs, so the
        // server is up before the app's own classes load.
        GalraNorServer.ensureStarted();
    }

    public static final String USER = "ana@example.com";
    public static final String PASSWORD = "secret1";

    /**
     * The app's singletons (and Crouton's queue of alerts) outlive a test inside one sandbox: each
     * test starts from a new user, no alert and the server's data.
     */
    @Before
    public void resetApp() throws Exception {
        GalraNorServer.reset();
        Crouton.cancelAllCroutons();
        // Each class must declare a static field named exactly singleton; if it doesn't,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        for (Class<?> singleton : new Class<?>[] {User.class, LocationHelper.class}) {
            Field field = singleton.getDeclaredField("singleton");
            field.setAccessible(true);
            field.set(null, null);
        }
        Utils.totalGyms = 800;
    }

    /** Keeps the credentials as a signed-in user has them (the token is fetched on the first call). */
    protected static void signIn() {
        User.getSingleton().register(null, USER, PASSWORD, null, null);
    }

    /**
     * Runs the main looper, in real time (bounded), until the condition holds: Retrofit and the
     * app's background tasks post their results to it.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The bound is wall-clock time, 15 s, because answers come from other threads. idle() only
        // runs what is due now and never moves the looper's clock.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // This is checked after the condition, so a condition that already holds returns even
            // past the deadline.
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try {
                // The short sleep lets background threads finish and post before the next idle().
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the text (an alert, a confirmation) shows in the activity, then clears Crouton's
     * alerts, which show one at a time, so that the next one shows at once.
     */
    public static void shows(Activity activity, String text) {
        shows(activity.getWindow().getDecorView(), text);
    }

    public static void shows(View root, String text) {
        waitFor(() -> texts(root).contains(text));
        Crouton.cancelAllCroutons();
        // Lets the looper run what the cancel posted before the next alert is awaited.
        idleFor(1);
    }

    /** Lets the main looper's clock run on, for the app's delayed posts. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Gives the device a GPS fix, which the listener of the app's LocationHelper takes. */
    public static void locate(double latitude, double longitude) {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With no position known, this starts the helper's query window: its listeners take the fix.
        LocationHelper.getSingleton().getLastKnowLocation(app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // Once the listener has taken the fix, this second call returns it instead of null.
        waitFor(() -> LocationHelper.getSingleton().getLastKnowLocation(app) != null);
    }

    /** The server's answer to one of the app's calls through GalraNorAdapter. */
    public static <T> T answer(Consumer<Callback<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                result.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                // The callback runs on the main looper, so this error escapes from idle() inside
                // waitFor and fails the test there.
                throw new AssertionError(error);
            }
        });
        // A success carrying null can't be told from no answer yet; that case ends in the timeout.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Starts the app at its splash and returns the MainActivity it opens. */
    public static MainActivity startApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the splash's posts that are delayed by up to 500 ms, since idle() alone would not
        // reach them.
        idleFor(500);
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the Intent that was only peeked at above.
        return startActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity());
    }

    /** Waits until the app starts an activity of the given type, and returns its Intent; other starts are passed over. */
    public static Intent started(Class<? extends Activity> type) {
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            // Each poll pops one started Intent. Intents of other types are dropped for good, so a
            // later call can't find them.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(type.getName())) {
                intent[0] = next;
            }
            return intent[0] != null;
        });
        return intent[0];
    }

    /** Starts the activity that an Intent names, as the system would. */
    public static <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Every shown TextView's text in a view tree, in order. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> result = new ArrayList<>();
        // Hidden views are walked too, but isShown() is false below a hidden ancestor, so their
        // text is left out. The order is depth-first, parent before children.
        if (view instanceof TextView && view.isShown()) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
