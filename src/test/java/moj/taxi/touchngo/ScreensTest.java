/*
 * Robolectric tests drive the app's screens (Home, Login, Settings, Profile, Rides and the
 * transaction screen) against the backend data and preferences that AppTest provides. Each test
 * builds an activity, fills in or clicks its views, and then checks three things: what the screen
 * shows, what landed in preferences or the Client singleton, and which activity or intent was
 * started next. Screens that show the client's data are built only after ApiCaller.loginUser has
 * run. The Rides test holds the backend object's monitor from a second thread, and while it is
 * held the list has no adapter yet.
 */
package moj.taxi.touchngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    /**
     * Gives the activity most recently started from this one. An explicit intent yields its short
     * class name, such as ".Login", while an implicit intent such as the support chooser has no
     * component and yields its action instead. Robolectric's getNextStartedActivity takes the
     * intent off its queue and returns null when nothing was started, and in that case this method
     * throws a NullPointerException.
     */
    private static String nextStarted(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    @Test
    public void homeOpensLoggedOutWithTheVehiclePins() {
        Home home = startHome();
        assertEquals(home.getString(R.string.btn_login2), text(home, R.id.btnlucky));
        assertEquals(View.GONE, home.findViewById(R.id.btnsettings).getVisibility());
        // The map's ready callback is posted to the main looper, so the markers do not exist at
        // once; the test polls until all six pins are on the map before clicking.
        waitUntil(() -> home.mGoogleMap.getMarkers().size() == 6);
        home.findViewById(R.id.btnlucky).performClick();
        assertEquals(".Login", nextStarted(home));
    }

    @Test
    public void loginSavesTheCredentialsAndCloses() {
        // The device token is saved before Login is built, and the last assertion checks that it
        // was stored as the device_id of the first client in the backend data.
        prefs().edit().putString("deviceID", "token-7").commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("amra@example.ba");
        ((EditText) login.findViewById(R.id.password)).setText("taxi123");
        login.findViewById(R.id.login).performClick();
        assertTrue(login.isFinishing());
        assertEquals("amra@example.ba", prefs().getString("email", null));
        assertEquals("taxi123", prefs().getString("password", null));
        assertEquals("101", Client.getInstance().clientID());
        assertEquals("token-7", backend.data().getAsJsonArray("clients").get(0).getAsJsonObject().get("device_id").getAsString());
    }

    @Test
    public void aRefusedLoginShowsTheBackendsMessage() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("amra@example.ba");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // A refused login leaves the screen open, shows the message in a dialog and stores no
        // email.
        assertFalse(login.isFinishing());
        assertEquals("Pogrešan email ili lozinka.", dialogMessage());
        assertNull(prefs().getString("email", null));
    }

    @Test
    public void settingsShowsTheClientAndOpensEachScreen() {
        // Logging in through the API fills the Client singleton that Settings reads for the name
        // and email shown; the device id is left empty here.
        ApiCaller.loginUser("amra@example.ba", "taxi123", "");
        // The buttons and screens arrays are parallel, so each button must start the screen at the
        // same index. Support opens a chooser, so its intent action is compared rather than a
        // class name.
        int[] buttons = {R.id.profile, R.id.cards, R.id.rides, R.id.support};
        String[] screens = {".Profile", ".Monri.PickPaymentMethodActivity", ".Rides", Intent.ACTION_CHOOSER};
        for (int i = 0; i < buttons.length; i++) {
            // A new Settings screen is built for each button, so every click starts from a screen
            // nobody has clicked before.
            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
            assertEquals("Amra Hodžić", text(settings, R.id.name));
            assertEquals("amra@example.ba", text(settings, R.id.email));
            assertEquals("Moj Taxi verzija: 1.0", text(settings, R.id.build));
            settings.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], nextStarted(settings));
        }
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.close).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndHomeTurnsBackToLogin() {
        savedLogin("amra@example.ba", "taxi123");
        // Home is started after the saved login, so it opens logged in, and it is kept alive so
        // the test can check that it switches back once Settings logs out.
        Home home = startHome();
        assertEquals(home.getString(R.string.btn_feel_lucky), text(home, R.id.btnlucky));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        // Running the tasks pending on the main looper lets anything the logout posted there
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertNull(Client.getInstance().clientID());
        assertNull(prefs().getString("email", null));
        assertEquals(home.getString(R.string.btn_login2), text(home, R.id.btnlucky));
        assertEquals(View.GONE, home.findViewById(R.id.btnsettings).getVisibility());
    }

    @Test
    public void profileShowsTheClientsData() {
        ApiCaller.loginUser("amra@example.ba", "taxi123", "");
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        assertEquals("Amra Hodžić", text(profile, R.id.name));
        assertEquals("amra@example.ba", text(profile, R.id.email));
        assertEquals("+38761111222", text(profile, R.id.phone));
        assertEquals("Sarajevo", text(profile, R.id.city));
        assertEquals("1990-05-12", text(profile, R.id.birth_date));
        assertEquals("F", text(profile, R.id.gender));
        profile.findViewById(R.id.close).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void ridesListsTenBookingsAndLoadsMoreAtTheEnd() throws InterruptedException {
        // Booking 11 is under way: accepted, not completed.
        backend.data().getAsJsonArray("bookings").get(10).getAsJsonObject().addProperty("completed", "0");
        ApiCaller.loginUser("amra@example.ba", "taxi123", "");
        // The screen opens while the backend is still busy: the page arrives later.
        CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
        // This thread takes the backend object's monitor and keeps it until release is counted
        // down or five seconds pass. Counting down busy tells the test that the monitor is taken.
        new Thread(() -> {
            synchronized (backend) {
                busy.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        // Waiting for busy makes sure the monitor is held before Rides is built, so the adapter is
        // still null at the next assertion.
        busy.await();
        Rides rides = Robolectric.buildActivity(Rides.class).setup().get();
        ListView list = rides.findViewById(R.id.list);
        assertNull(list.getAdapter());
        // Releasing the monitor lets the first page through, and the test then polls until the
        // adapter is set.
        release.countDown();
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(10, list.getAdapter().getCount());
        // Item 0 is the newest booking, the one set to not completed above. Its text must hold its
        // time, its address, the accepted-ride label and 104.
        String newest = list.getAdapter().getItem(0).toString();
        assertTrue(newest, newest.contains("2026-11-12 08:33:00"));
        assertTrue(newest, newest.contains("Zmaja od Bosne 12"));
        assertTrue(newest, newest.contains(rides.getString(R.string.acceptedRide)));
        assertTrue(newest, newest.contains("104"));
        assertTrue(list.getAdapter().getItem(1).toString().contains(rides.getString(R.string.activeRide)));
        assertTrue(list.getAdapter().getItem(2).toString().contains(rides.getString(R.string.notAcceptedRide)));

        // Selecting the last of the ten rows makes the screen load the next page. The count then
        // grows from 10 to 12 and ride becomes 20, while the list keeps its scroll position.
        list.setSelection(9);
        waitUntil(() -> list.getAdapter().getCount() == 12);
        // The list stays where it was scrolled.
        assertTrue(list.getFirstVisiblePosition() > 0);
        // The newline makes the match end after "1", so the address ending in 12 from item 0
        // cannot match here.
        assertTrue(list.getAdapter().getItem(11).toString().contains("Zmaja od Bosne 1\n"));
        assertEquals(20, rides.ride);

        // Paging stops after offset 190.
        rides.ride = 200;
        // Reaching the end again with ride at 200 must start no load, so after the looper is idled
        // ride is unchanged.
        list.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, rides.ride);
    }

    @Test
    public void transactionScreenOpens() {
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class).setup().get();
        // This only checks that setup completes and the content view exists.
        assertTrue(activity.findViewById(android.R.id.content) != null);
    }
}
