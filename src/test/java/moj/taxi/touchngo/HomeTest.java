/*
 * Drives the Home map screen against the backend's sample data: saved-credential login, vehicle
 * pins and their refresh, location and address lookup, booking a chosen or the nearest free
 * vehicle, cancelling, pushes and payment requests. Most tests start Home through loggedInHomeAt,
 * which fixes the address and coordinates that bookings send. The tests then change the backend's
 * JSON data to play the driver or server side, and advance the main looper's clock to reach
 * refreshes and timeouts. Results are read from the backend's stored bookings and fares, the
 * latest dialog or toast and saved preferences.
 */
package moj.taxi.touchngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    /**
     * Coordinates every booking test uses as the client's position;
     * feelLuckyWithNoFreeVehicleNearbySaysSo uses other ones to find nothing nearby.
     */
    private static final double LAT = 43.8563, LNG = 18.4131;

    /**
     * Returns the live JSON object from the backend data, so a property added to it changes what
     * the backend reports next.
     */
    private JsonObject vehicle(String id) {
        for (JsonElement v : backend.data().getAsJsonArray("vehicles")) {
            if (v.getAsJsonObject().get("vehicle_id").getAsString().equals(id)) return v.getAsJsonObject();
        }
        // An unknown id fails the test at once rather than letting a later call dereference null.
        throw new AssertionError(id);
    }

    private JsonObject lastBooking() {
        // Bookings are appended, so the last element is the one the most recent call made.
        int n = backend.data().getAsJsonArray("bookings").size();
        return backend.data().getAsJsonArray("bookings").get(n - 1).getAsJsonObject();
    }

    /** The backend starts a fare for Amra, as when a driver accepts her booking. */
    private void startAmrasRide() {
        // Adds an active fare for client 101, which the app discovers on its next refresh or
        // login.
        JsonObject fare = new JsonObject();
        fare.addProperty("fare_id", "F9");
        fare.addProperty("client_id", "101");
        fare.addProperty("status", "active");
        backend.data().getAsJsonArray("fares").add(fare);
    }

    private Map<String, Integer> pinIcons(Home home) {
        Map<String, Integer> icons = new HashMap<>();
        // Maps each marker's title, the vehicle id, to the drawable resource of its icon, so tests
        // compare pins by resource id.
        for (Marker m : home.mGoogleMap.getMarkers()) icons.put(m.getTitle(), m.getIcon().getResourceId());
        return icons;
    }

    private Home loggedInHomeAt(String email, String password, double lat, double lng) {
        // Credentials must be saved before the activity starts, since Home reads them at start to
        // log in.
        savedLogin(email, password);
        Home home = startHome();
        // Set after start so they replace whatever location lookup filled in; a booking then sends
        // these fixed values.
        home.address = "Titova 5";
        home.city = "Sarajevo";
        home.zip = "71000";
        home.latitude = lat;
        home.longitude = lng;
        return home;
    }

    @Test
    public void startLogsInWithSavedCredentialsAndDrawsAPinPerVehicleKind() {
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", LAT, LNG);
        assertEquals(home.getString(R.string.btn_feel_lucky), text(home, R.id.btnlucky));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnsettings).getVisibility());
        // Six vehicles give six markers; the loop waits because pins are drawn after background
        // work posts back.
        waitUntil(() -> home.mGoogleMap.getMarkers().size() == 6);
        Map<String, Integer> icons = pinIcons(home);
        // Each vehicle's attributes in the sample data choose one of five icons; V6 is drawn but
        // its icon is not checked.
        assertEquals(R.drawable.pin_card, (int) icons.get("V1"));
        assertEquals(R.drawable.pin_available_accessible, (int) icons.get("V2"));
        assertEquals(R.drawable.pin_available_accessible_with_card, (int) icons.get("V3"));
        assertEquals(R.drawable.pin_available, (int) icons.get("V4"));
        assertEquals(R.drawable.pin_busy, (int) icons.get("V5"));

        // Pins refresh every 3 s from the backend.
        vehicle("V4").addProperty("in_use", 1);
        // Moves the looper clock past one 3 s refresh period so the scheduled refresh runs and
        // redraws V4 from its changed in_use value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> pinIcons(home).get("V4") == R.drawable.pin_busy);
    }

    @Test
    public void aSecondLoadingDialogIsHiddenWithTheFirst() {
        Home home = startHome();
        // Home has already shown the loading dialog at start, so this is a second one on top of
        // it.
        home.mojTaxi.showProgressDialog(home, home.getString(R.string.loadingapp));
        home.mojTaxi.hideProgressDialog(home);
        // One hide must close every dialog shown so far, including the first one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void anExpiredSessionLogsInAgainWithTheSavedCredentials() {
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", LAT, LNG);
        // The backend drops the session, and a ride of Amra's starts meanwhile.
        ApiCaller.logout();
        // The fare is added while the session is gone, so only a new login on the next refresh can
        // bring it back.
        startAmrasRide();
        List<Boolean> onMainThread = new ArrayList<>();
        ((TextView) home.findViewById(R.id.btnlucky)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Records, for each change of the button text, whether it ran on the main looper.
            public void afterTextChanged(Editable s) { onMainThread.add(Looper.myLooper() == Looper.getMainLooper()); }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The button turns into cancel ride only after the refresh logs in again and finds the
        // fare.
        waitUntil(() -> home.getString(R.string.cancelRide).equals(text(home, R.id.btnlucky)));
        // Fails if any text change came from a background thread.
        assertFalse(onMainThread.contains(false));
    }

    @Test
    public void aClosedHomeStopsRefreshingThePins() {
        // Builds a throwaway Home and destroys it at once; the test needs no reference to it.
        Robolectric.buildActivity(Home.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s of idling, a zero next-task time means the 3 s pin refresh was not left
        // scheduled after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The device's geocoder, which knows one street. */
    @Implements(Geocoder.class)
    public static class ShadowStreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Gives the same single address for any coordinates, so the test can expect an exact
            // street and number.
            Address address = new Address(Locale.getDefault());
            address.setThoroughfare("Ferhadija");
            address.setSubThoroughfare("12");
            address.setLocality("Sarajevo");
            address.setPostalCode("71000");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShadowStreetGeocoder.class)
    public void locationCentresTheMapAndLoadsTheAddress() {
        // Location permissions are granted first, so Home can read the simulated fix at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);

        Home home = startHome();
        // Home joins thoroughfare and sub-thoroughfare with a space into its address field, which
        // the wait compares against.
        waitUntil(() -> "Ferhadija 12".equals(home.address));
        assertEquals(LAT, home.mGoogleMap.getCameraTarget().latitude, 1e-9);
        assertEquals(LNG, home.mGoogleMap.getCameraTarget().longitude, 1e-9);
        assertEquals("Sarajevo", home.city);
        assertEquals("71000", home.zip);
    }

    @Test
    public void whereTheGeocoderKnowsNoAddressABookingSendsTheDefaults() {
        // Runs AsyncTask work inline on the calling thread, so the booking has reached the backend
        // when performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        savedLogin("amra@example.ba", "taxi123");
        Home home = startHome();
        // Sets the position directly without the test geocoder, so Home has only its defaults for
        // city and zip.
        home.locationUpdatedWithCoordinates(LAT, LNG);
        waitUntil(() -> home.mGoogleMap.getMarkers().size() == 6);
        home.mGoogleMap.clickMarker(home.mGoogleMap.getMarkers().get(0));
        home.findViewById(R.id.btnCallPin).performClick();
        // The booking stores an empty city and a zip of "0" when no address was found.
        assertEquals("", lastBooking().get("city").getAsString());
        assertEquals("0", lastBooking().get("zip").getAsString());
    }

    @Test
    public void feelLuckyBooksTheNearestFreeVehicleAndShowsTheAcceptedRide() {
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", LAT, LNG);
        // Opens the feel-lucky panel, which fills its address field from Home's address set by
        // loggedInHomeAt.
        home.findViewById(R.id.btnlucky).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.luckyview).getVisibility());
        assertEquals("Titova 5", ((EditText) home.findViewById(R.id.address)).getText().toString());
        home.findViewById(R.id.btnCallLucky).performClick();
        JsonObject booking = lastBooking();
        // V1 is picked as the nearest free vehicle; source "button" marks a feel-lucky booking
        // against "pin" for a chosen one.
        assertEquals("V1", booking.get("vehicle_id").getAsString());
        assertEquals("button", booking.get("source").getAsString());
        // The space arrives as a plus, as in form-encoded request data.
        assertEquals("Titova+5", booking.get("address").getAsString());

        // The driver accepts: the backend starts the fare and the app gets a push.
        booking.addProperty("accepted", "1");
        startAmrasRide();
        push("{\"fare_id\":\"F9\",\"vehicle_id\":\"V1\",\"status\":\"accepted\",\"taxi_id\":\"101\",\"arrival_in\":\"4\",\"organisation_name\":\"Sarajevo Taxi\"}");
        // The accept dialog joins the organisation name and taxi number, and shows arrival_in
        // followed by the minutes string.
        assertTrue(dialogMessage(), dialogMessage().contains("Sarajevo Taxi 101"));
        assertTrue(dialogMessage().contains("4 " + home.getString(R.string.minutes)));
        // After acceptance the feel-lucky button becomes the cancel ride button.
        assertEquals(home.getString(R.string.cancelRide), text(home, R.id.btnlucky));
    }

    @Test
    public void aRefusalOfALaterFeelLuckyCallIsShown() {
        // Amra's timeout of 12 s without delay keeps V1 (10 s) and V2, which is called after 1 s.
        JsonObject amra = backend.data().getAsJsonArray("clients").get(0).getAsJsonObject();
        // With no delay the per-vehicle times are the bare response timeouts: 10 s for V1 and 1 s
        // for V2, 11 s in all.
        amra.addProperty("booking_timeout", 12);
        amra.addProperty("booking_delay", 0);
        vehicle("V2").addProperty("response_timeout", 1);
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", LAT, LNG);
        home.findViewById(R.id.btnlucky).performClick();
        home.findViewById(R.id.btnCallLucky).performClick();
        // V2 is set in use only after the booking has started, so its later call is turned down;
        // the test expects the unknown error dialog for that.
        vehicle("V2").addProperty("in_use", 1);
        waitUntil(() -> home.getString(R.string.unknownError).equals(dialogMessage()));
    }

    @Test
    public void feelLuckyWithNoFreeVehicleNearbySaysSo() {
        // No sample vehicle is near these coordinates, so the panel stays closed and a dialog says
        // so.
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", 45.0, 16.0);
        home.findViewById(R.id.btnlucky).performClick();
        assertEquals(home.getString(R.string.noVehiclesAround), dialogMessage());
        assertEquals(View.GONE, home.findViewById(R.id.luckyview).getVisibility());
    }

    @Test
    public void feelLuckyKeepsTheVehiclesThatFitTheClientTimeoutAndGivesUpAfterTheirSum() {
        // Amra's timeout of 30 s keeps V1 (10 + 2 s) and V2 (12 + 2 s), 26 s together.
        backend.data().getAsJsonArray("clients").get(0).getAsJsonObject().addProperty("booking_timeout", 30);
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", LAT, LNG);
        home.findViewById(R.id.btnlucky).performClick();
        home.findViewById(R.id.btnCallLucky).performClick();
        // Only V1 and V2 fit: adding the third vehicle's time would go past 30 s.
        assertEquals(2, home.vehicles.length());
        // At 25 s, inside the 26 s sum of the kept vehicles, the booking dialog is still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(home.getString(R.string.bookingRide), dialogMessage());
        // One more second reaches 26 s, and the search gives up with the no-vehicles dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(home.getString(R.string.noVehiclesAround), dialogMessage());
    }

    private Home bookByPin(String email, String password, String vehicleId) {
        Home home = loggedInHomeAt(email, password, LAT, LNG);
        waitUntil(() -> home.mGoogleMap.getMarkers().size() == 6);
        // Clicks only the marker whose title matches the id, which opens the pin panel for that
        // vehicle.
        for (Marker m : home.mGoogleMap.getMarkers()) {
            if (m.getTitle().equals(vehicleId)) home.mGoogleMap.clickMarker(m);
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.pinview).getVisibility());
        // The pin panel's address field is filled from the address set in loggedInHomeAt.
        assertEquals("Titova 5", ((EditText) home.findViewById(R.id.pinadresa)).getText().toString());
        home.findViewById(R.id.btnCallPin).performClick();
        return home;
    }

    @Test
    public void bookingAChosenVehicleThatDoesNotAnswerOffersFeelLucky() {
        Home home = bookByPin("amra@example.ba", "taxi123", "V2");
        assertEquals("V2", lastBooking().get("vehicle_id").getAsString());
        assertEquals("pin", lastBooking().get("source").getAsString());
        assertEquals(home.getString(R.string.bookingRide), dialogMessage());
        // V2 answers within 12 s plus Amra's booking delay of 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(home.getString(R.string.notResponding), dialogMessage());
        // The not-responding dialog's positive button offers feel lucky as the way on.
        assertEquals(home.getString(R.string.btn_feel_lucky),
                ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aRefusedBookingShowsWhy() {
        // Each account in the sample data is refused for one reason: not activated, an unfinished
        // ride, or a vehicle too far away.
        Home home = bookByPin("lejla@example.ba", "taxi789", "V1");
        assertEquals(home.getString(R.string.notActivated), dialogMessage());
        home = bookByPin("edin@example.ba", "taxi456", "V1");
        assertEquals(home.getString(R.string.notFinishedRide), dialogMessage());
        home = bookByPin("amra@example.ba", "taxi123", "V6");
        assertEquals(home.getString(R.string.vehicleTooFar), dialogMessage());
    }

    @Test
    public void cancelOnTheBookingDialogCancelsTheBooking() {
        bookByPin("amra@example.ba", "taxi123", "V1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Waits for the backend to mark the booking canceled, as the cancel request runs off the
        // main thread.
        waitUntil(() -> lastBooking().has("canceled"));
        // The default of true makes the check fail if the key was never written as false.
        assertFalse(prefs().getBoolean("active_booking", true));
    }

    @Test
    public void cancelRideButtonCancelsTheActiveFareAndTheScreenReturnsToNormal() {
        // A saved vehicle id of V5 makes Home treat that vehicle as the client's, so its pin is
        // drawn as reserved.
        prefs().edit().putString("vehicle", "V5").commit();
        Home home = loggedInHomeAt("edin@example.ba", "taxi456", LAT, LNG);
        // This account already has an active fare in the sample data, so the button reads cancel
        // ride at start.
        assertEquals(home.getString(R.string.cancelRide), text(home, R.id.btnlucky));
        waitUntil(() -> home.mGoogleMap.getMarkers().size() == 6);
        assertEquals(R.drawable.pin_reserved, (int) pinIcons(home).get("V5"));
        home.findViewById(R.id.btnlucky).performClick();
        assertEquals(home.getString(R.string.cancelRideText), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The account's fare is the second entry in the backend's fares array.
        waitUntil(() -> backend.data().getAsJsonArray("fares").get(1).getAsJsonObject().get("status").getAsString().equals("canceled"));
        waitUntil(() -> Client.getInstance().fare() == null);
        // The next 3 s refresh finds no fare and puts the feel-lucky text back on the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(home.getString(R.string.btn_feel_lucky), text(home, R.id.btnlucky));
        assertTrue(ApiCaller.cancelRide());
    }

    @Test
    public void pushesWhileNotBookingShowTheirText() {
        Home home = startHome();
        // A push with only a body, while nothing is being booked, shows that text as it is.
        push("{\"body\":\"Dobro došli!\"}");
        assertEquals("Dobro došli!", dialogMessage());
        push("{\"fare_id\":\"F9\",\"type\":\"vehicle_arrived\",\"taxi_id\":\"104\"}");
        // A vehicle_arrived push builds its text from the vehicle-number string, the taxi_id and
        // the has-arrived string.
        assertEquals(home.getString(R.string.vehicleNumber) + " 104 " + home.getString(R.string.hasArrived), dialogMessage());
    }

    @Test
    public void aRefusalPushWhileBookingSaysTheVehicleIsNotResponding() {
        Home home = bookByPin("amra@example.ba", "taxi123", "V1");
        // While a booking is pending, a rejected status for the booked vehicle shows the
        // not-responding dialog.
        push("{\"fare_id\":\"F9\",\"vehicle_id\":\"V1\",\"status\":\"rejected\"}");
        assertEquals(home.getString(R.string.notResponding), dialogMessage());
    }

    @Test
    public void aNewPushTokenIsSavedAsTheDeviceId() {
        Robolectric.setupService(PushService.class).onNewToken("token-42");
        // onNewToken stores the token under the deviceID key in the app's shared preferences.
        assertEquals("token-42", prefs().getString("deviceID", null));
    }

    @Test
    public void aPaymentRequestAsksToPayByCardAndNoCancelsTheFare() {
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", LAT, LNG);
        // The amount arrives in hundredths: 1250 is shown as 12.5 KM between the two parts of the
        // card-payment text.
        push("{\"fare_id\":\"F100\",\"type\":\"payment_request\",\"amount\":\"1250\"}");
        assertEquals(home.getString(R.string.payment_with_card_part_1) + " 12.5 KM " + home.getString(R.string.payment_with_card_part_2), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering no marks the first fare CANCELED in upper case.
        assertEquals("CANCELED", backend.data().getAsJsonArray("fares").get(0).getAsJsonObject().get("status").getAsString());
    }

    private String screenChosenForPayment() {
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", LAT, LNG);
        push("{\"fare_id\":\"F100\",\"type\":\"payment_request\",\"amount\":\"1250\"}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns only the short name of the screen the positive answer opened, so one helper
        // serves both expected screens.
        return shadowOf(home).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void aPaymentRequestOpensTheSavedCardsOrCardEntry() {
        // With saved cards at the gateway, a payment opens the saved-card list.
        assertEquals(".Monri.PickPaymentMethodActivity", screenChosenForPayment());
        gateway.paymentMethods().remove(1);
        // Index 1 is removed before index 0, so the first removal does not shift the second.
        gateway.paymentMethods().remove(0);
        // With no saved cards left, the payment goes straight to card entry.
        assertEquals(".Monri.WebtehWebViewActivity", screenChosenForPayment());
    }

    @Test
    public void aPaymentRequestForAnUnknownFareSaysPaymentIsUnavailable() {
        Home home = loggedInHomeAt("amra@example.ba", "taxi123", LAT, LNG);
        push("{\"fare_id\":\"F404\",\"type\":\"payment_request\",\"amount\":\"1250\"}");
        // A fare the backend does not know ends in a toast rather than a dialog.
        assertEquals(home.getString(R.string.payment_gateway_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
