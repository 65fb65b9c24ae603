/*
 * Drives the gateway's web view under Robolectric against the local gateway server. Card data is
 * fed in through the app's Browser helper, and each lifecycle callback is recorded as a short
 * string. The event list is the main thing checked, since its order and length show which
 * callbacks fired. The tests cover adding a payment method, the pay-with-CVV path, back handling
 * with an order check after a timeout, and dropping that check on destroy. They also cover the
 * locale setter and how RedirectResolver maps gateway URLs to steps.
 */
package hr.alralor.pay2.view;

import static moj.taxi.touchngo.Browser.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import hr.alralor.pay2.api.PgwApi;
import hr.alralor.pay2.api.PgwModule;
import hr.alralor.pay2.data.AddCardModel;
import hr.alralor.pay2.data.AddPaymentMethodModel;
import hr.alralor.pay2.data.ApiError;
import hr.alralor.pay2.data.Customer;
import hr.alralor.pay2.data.Merchant;
import hr.alralor.pay2.data.OrderDetails;
import hr.alralor.pay2.data.PayCvvModel;
import hr.alralor.pay2.data.PayCvvOrderDetails;
import hr.alralor.pay2.data.PaymentMethod;
import hr.alralor.pay2.data.ShowOrderResponse;
import hr.alralor.pay2.data.TransactionSuccess;
import hr.alralor.pay2.util.Base64Resolver;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import moj.taxi.stubs.PaymentGateway;
import moj.taxi.touchngo.Browser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebtehWebViewTest {
    private final Merchant merchant = new Merchant("M-1001", "tok-1001", "authenticity-1001", "key-1001", "secret-1001");
    private final Customer customer = new Customer("Amra Hodzic", "amra@example.ba", "Titova 5", "+387", "Sarajevo", "101");
    /**
     * API client used both by the adapters and directly by the tests to look up errors.
     */
    private final PgwApi api = new PgwModule("tok-1001", false).getApi();
    /**
     * Shared by every Recorder. Each test gets a fresh list because JUnit creates a new instance
     * for each test.
     */
    private final List<String> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private PaymentGateway gateway;
    /**
     * The last error passed to handleTransactionError, kept so a test can look up its details
     * through the API.
     */
    private ApiError lastError;

    /** Records what the web view reports, as the app's activity would show it. */
    private class Recorder implements TransactionLifecycleDelegate, AddPaymentMethodLifecycleDelegate {
        public void showProgress() { events.add("progress"); }
        public void hideProgress() { events.add("hide"); }
        public void handleTransactionError(ApiError error) { lastError = error; events.add("error " + error.getError()); }
        public void threeDsSubmitted() { events.add("3ds submitted"); }
        public void threeDsLoaded() { events.add("3ds loaded"); }
        /**
         * Info log lines are not recorded, so they never appear in the event lists.
         */
        public void logTransactionInfo(String info) { }
        public void backPressedTransactionInProgress() { events.add("back refused"); }
        public void stopWebViewLoad() { events.add("stop"); }
        public void transactionSuccess(TransactionSuccess success) { events.add("success " + success.getStatus()); }
        public void checkOrderIdSuccess(ShowOrderResponse response) { events.add("order " + response.getStatus()); }
        public void addPaymentMethodSuccess(PaymentMethod method) { events.add("added " + method.getMaskedPan()); }
    }

    @Before
    public void startGateway() throws Exception {
        gateway = new PaymentGateway(Paths.get("stubs/payment-gateway.json"));
        gateway.start(PgwModule.API_URL);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /**
     * Builds a transaction adapter for one order that expects a TransactionSuccess reply. It
     * reports to a new Recorder, which writes into the shared events list.
     */
    private TransactionLifecycleAdapter adapter(String order) {
        return new TransactionLifecycleAdapter(order, api, "key-1001", TransactionLifecycleAdapter.ResponseType.TransactionSuccess, new Recorder());
    }

    @Test
    public void addPaymentMethodSavesTheCard() throws Exception {
        WebtehWebView view = new WebtehWebView(context);
        view.initialize(false, 5000).addPaymentMethod(
                new AddPaymentMethodLifecycleAdapter("O-1", api, "key-1001", new Recorder()),
                new AddPaymentMethodModel("O-1", "info", "009", null, merchant, customer));
        // The add-payment-method URL carries the model as Base64 where the template's %s stands.
        // Cutting the loaded URL at that index therefore gives the encoded model.
        String model = shadowOf(view).getLastLoadedUrl().substring(PgwModule.API_URL_ADD_PAYMENT_METHOD.indexOf("%s"));
        assertTrue(new Base64Resolver(new Gson()).decode(model).contains("\"order_number\":\"O-1\""));
        // After submitting, the events show progress being shown and then hidden, before the
        // masked card is reported.
        Browser.submit(view, card("5555555555554444", "10/31", "123"), true);
        assertEquals(List.of("progress", "hide", "added 555555******4444"), events);
    }

    @Test
    public void deprecatedPayCvvReportsTheGatewaysErrorWithItsDetails() throws Exception {
        WebtehWebView view = new WebtehWebView(context);
        view.initialize(adapter("O-2"), false, 5000);
        OrderDetails order = new OrderDetails("500", "O-2", "BAM", "mojTaxi", "009", "cvv_android");
        // Uses the saved card that the gateway's data treats as expired; only the CVV is filled
        // in.
        view.payCvv(new PayCvvModel(merchant, new PayCvvOrderDetails(order, "pm-master-101"), customer));
        Browser.submit(view, card(null, null, "123"), true);
        assertEquals("error Card expired", events.get(events.size() - 1));
        // The reported error's id fetches the detailed record from the gateway, and that record
        // has code 1001.
        assertEquals(1001, api.getError(lastError.getErrorId()).toBlocking().value().getCode());
    }

    @Test
    public void backIsRefusedWhileAPaymentRunsAndATimeoutAsksForTheOrder() throws Exception {
        WebtehWebView view = new WebtehWebView(context);
        view.initialize(adapter("O-3"), false, 5000);
        view.addCard(new AddCardModel(merchant, new OrderDetails("700", "O-3", "BAM", "mojTaxi", "009", "android"), customer));
        // Back is allowed before the form is submitted. After the submit it is not, and the
        // recorder has seen progress and one refused back press.
        assertTrue(view.isBackAllowed());
        Browser.submit(view, card("4242424242424242", "12/30", "123"), false);
        assertFalse(view.isBackAllowed());
        assertEquals(List.of("progress", "back refused"), events);
        // Moves the main looper's clock five seconds ahead, so that tasks the view posted with a
        // delay of up to five seconds run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The order lookup is a network call, so the loop sleeps and drains the main looper until
        // the success event arrives or five seconds pass.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains("success approved") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The view stopped loading, and the order check then reported the approved payment, after
        // which back is allowed again.
        assertEquals(List.of("progress", "back refused", "stop", "success approved"), events);
        assertTrue(view.isBackAllowed());
    }

    @Test
    public void destroyingTheViewDropsAPendingOrderCheck() throws Exception {
        WebtehWebView view = new WebtehWebView(context);
        view.initialize(false, 5000).addCard(adapter("O-4"),
                new AddCardModel(merchant, new OrderDetails("700", "O-4", "BAM", "mojTaxi", "009", "android"), customer));
        // Navigating to the add-card endpoint starts the transaction, which shows progress.
        Browser.go(view, PgwModule.API_URL + "/api/add-card");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Destroying the view must drop the pending order check. The sleep and the second idle
        // give a late reply time to arrive, and none is recorded.
        view.onDestroy();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("progress", "stop"), events);
    }

    @Test
    public void setLocaleChangesTheContextsLanguage() {
        // setLocale changes the configuration of the context the view was built with, here the
        // same application context that the assertion reads.
        new WebtehWebView(context).setLocale(new Locale("bs"));
        assertEquals("bs", context.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void redirectsResolveToTheirStepsAndOnlyCountDuringATransaction() {
        // The last argument has a lower bound: 5000 is accepted, while 999 is rejected with
        // IllegalArgumentException below.
        RedirectResolver resolver = new RedirectResolver(adapter("O-5"), new Base64Resolver(new Gson()), new Gson(), 5000);
        String base = PgwModule.API_URL;
        // Each gateway path maps to a step. A default add-card page with Base64 data is not a step
        // and resolves to UNKNOWN.
        assertEquals(WebtehWebView.ResolvedUrlResult.UNKNOWN, resolver.resolve(base + "/default/add-card/eyJ9"));
        assertEquals(WebtehWebView.ResolvedUrlResult.STARTED_TRANSACTION, resolver.resolve(base + "/api/pay-cvv"));
        assertEquals(WebtehWebView.ResolvedUrlResult.THREE_DS, resolver.resolve(base + "/default/3ds/e30="));
        assertEquals(WebtehWebView.ResolvedUrlResult.STARTED_TRANSACTION_3DS, resolver.resolve(base + "/api/pares/e30="));
        assertEquals(WebtehWebView.ResolvedUrlResult.TRANSACTION_FAILURE, resolver.resolve(base + "/api/error/e30="));
        assertEquals(WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_THREE_DS, resolver.resolve(base + "/default/add-payment-method-3ds/e30="));
        assertEquals(WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_STARTED_TRANSACTION_3DS, resolver.resolve(base + "/api/add-payment-method-pares"));
        assertEquals(WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_FAILURE, resolver.resolve(base + "/api/add-payment-method-error/e30="));

        // The success URL carries a Base64 object with status approved, which becomes the
        // TransactionSuccess passed to the delegate.
        String success = base + "/api/success/" + new Base64Resolver(new Gson()).encode(java.util.Collections.singletonMap("status", "approved"));
        // A success URL that arrives before any transaction has started notifies nothing.
        resolver.notifyDelegate(resolver.resolve(success), success);
        assertTrue(events.isEmpty());
        // A full 3-D Secure run. The add-card call starts it (progress), and the 3DS page loads
        // (hide, 3ds loaded). The PaRes post submits it (progress, 3ds submitted), and the success
        // URL ends it (hide, success approved).
        for (String url : new String[]{base + "/api/add-card", base + "/default/3ds/e30=", base + "/api/pares/e30=", success}) {
            resolver.notifyDelegate(resolver.resolve(url), url);
        }
        assertEquals(List.of("progress", "hide", "3ds loaded", "progress", "3ds submitted", "hide", "success approved"), events);
        assertThrows(IllegalArgumentException.class, () -> new RedirectResolver(adapter("O-6"), new Base64Resolver(new Gson()), new Gson(), 999));
    }
}
