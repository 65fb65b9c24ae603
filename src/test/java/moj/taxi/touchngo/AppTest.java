package moj.taxi.touchngo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import hr.alralor.pay2.api.PgwModule;

import moj.taxi.stubs.PaymentGateway;
import moj.taxi.stubs.TaxiBackend;
import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;
import moj.taxi.touchngo.API.Transaction;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the taxi backend and payment gateway stand-ins with their sample data for each test and
 * clears the app's process-wide session, as a fresh start of the app would.
 */
public abstract class AppTest {
    protected TaxiBackend backend;
    protected PaymentGateway gateway;

    @Before
    public void startBackend() throws IOException {
        // The device's notification sound, which Home plays when a push arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(200, 0));
        Client.getInstance().setApiResponse(null);
        Transaction.getInstance().setApiResponse(null);
        backend = new TaxiBackend(Paths.get("stubs/taxi-backend.json"));
        backend.start(ApiCaller.API_URL);
        gateway = new PaymentGateway(Paths.get("stubs/payment-gateway.json"));
        gateway.start(PgwModule.API_URL);
    }

    @After
    public void stopBackend() {
        backend.stop();
        gateway.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("moj.taxi.touchngo", Context.MODE_PRIVATE);
    }

    /** Credentials saved by an earlier login, which Home uses at start. */
    protected static void savedLogin(String email, String password) {
        prefs().edit().putString("email", email).putString("password", password).commit();
    }

    /** Runs the main looper until the condition holds, giving background work time to post back. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A push as the messaging service receives it. */
    protected static void push(String message) {
        Robolectric.setupService(PushService.class)
                .onMessageReceived(new RemoteMessage.Builder("touchngo@fcm").addData("message", message).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Home startHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(() -> home.mGoogleMap != null);
        return home;
    }
}
