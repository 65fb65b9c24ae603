/*
 * Runs the whole app under Robolectric. It starts the taxi backend and payment gateway servers
 * from their JSON data, at the URLs the app's API clients use. It then stores a login in the app's
 * preferences and builds Home. The main looper is polled until the map has markers, and the
 * screen's state is printed. The servers are stopped in the finally block, so a failed run does
 * not leave them running.
 */
package moj.taxi.touchngo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.Marker;

import java.nio.file.Paths;

import hr.alralor.pay2.api.PgwModule;

import moj.taxi.stubs.PaymentGateway;
import moj.taxi.stubs.TaxiBackend;
import moj.taxi.touchngo.API.ApiCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its host does: the stand-in servers with their sample data, a sample
 * client's saved login, then Home under Robolectric, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() throws Exception {
        TaxiBackend backend = new TaxiBackend(Paths.get("stubs/taxi-backend.json"));
        backend.start(ApiCaller.API_URL);
        PaymentGateway gateway = new PaymentGateway(Paths.get("stubs/payment-gateway.json"));
        gateway.start(PgwModule.API_URL);
        try {
            // The login is written with commit, which is synchronous, before Home is built. Home
            // then finds it in the same preferences file that Login writes to.
            RuntimeEnvironment.getApplication().getSharedPreferences("moj.taxi.touchngo", Context.MODE_PRIVATE).edit()
                    .putString("email", "amra@example.ba").putString("password", "taxi123").commit();
            Home home = Robolectric.buildActivity(Home.class).setup().get();
            // Home's map and markers arrive asynchronously, so this polls for up to five seconds.
            // Each pass runs the pending main-looper tasks and then sleeps 20 ms so background
            // work can finish. If the deadline passes first, the loop ends and the printing below
            // shows whatever has loaded.
            long end = System.currentTimeMillis() + 5000;
            while ((home.mGoogleMap == null || home.mGoogleMap.getMarkers().isEmpty()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("Home");
            System.out.println("  big button: " + ((Button) home.findViewById(R.id.btnlucky)).getText());
            System.out.println("  settings button: " + (home.findViewById(R.id.btnsettings).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            for (Marker marker : home.mGoogleMap.getMarkers()) {
                // Each pin is printed with the resource entry name of its icon, which shows which
                // drawable the app chose for that pin.
                System.out.println("  pin " + marker.getTitle() + ": " + home.getResources().getResourceEntryName(marker.getIcon().getResourceId()));
            }
            // The number of saved cards that Home loaded from the gateway reply.
            System.out.println("  saved cards: " + home.paymentMethods.getJSONArray("payment_methods").length());
        } finally {
            backend.stop();
            gateway.stop();
        }
    }
}
