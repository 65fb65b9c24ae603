/*
 * Exercises the payment gateway API client against a local gateway server, started from its JSON
 * data before each test and stopped after it. Calls are made blocking through
 * toBlocking().value(), so each assertion sees the gateway's state after the previous request. The
 * tests cover listing, updating and deleting saved cards, and charging and looking up an order.
 * They also cover how the error-handling call adapter classifies failures and the format of expiry
 * dates.
 */
package hr.alralor.pay2.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import hr.alralor.pay2.data.AddCardModel;
import hr.alralor.pay2.data.Charge;
import hr.alralor.pay2.data.DeletePaymentResponse;
import hr.alralor.pay2.data.PaymentMethod;
import hr.alralor.pay2.data.TransactionSuccess;
import hr.alralor.pay2.data.UpdatePaymentResponse;
import hr.alralor.pay2.util.Utils;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import moj.taxi.stubs.PaymentGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Single;

@RunWith(RobolectricTestRunner.class)
public class PgwApiTest {
    private PaymentGateway gateway;
    /**
     * One API client shared by the tests, built with a token that the gateway's data accepts.
     */
    private final PgwApi api = new PgwModule("tok-1001", true).getApi();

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
     * Runs a call that is expected to fail; errors from the blocking Single surface here as a
     * RuntimeException. A call that succeeds fails the test instead.
     */
    private static Throwable failure(Single<?> call) {
        try {
            call.toBlocking().value();
        } catch (RuntimeException e) {
            return e;
        }
        throw new AssertionError("no failure");
    }

    @Test
    public void savedCardsAreListedUpdatedAndDeleted() {
        List<PaymentMethod> cards = api.paymentMethods("101").toBlocking().value().getPaymentMethods();
        // The gateway's data starts with two saved cards for user 101.
        assertEquals(2, cards.size());

        UpdatePaymentResponse updated = api.updatePaymentMethod("pm-master-101",
                new GregorianCalendar(2029, Calendar.MAY, 1).getTime()).toBlocking().value();
        assertTrue(updated.succeded());
        // Reads the gateway's stored state directly. The second stored method now has month 5 and
        // year 29, which is the May 2029 date split into a month and a two-digit year.
        assertEquals("5-29", gateway.paymentMethods().get(1).getAsJsonObject().get("month").getAsString() + "-"
                + gateway.paymentMethods().get(1).getAsJsonObject().get("year").getAsString());
        // An unknown alias is not an error at the Single level. The reply comes back as a failed
        // response that carries the gateway's message.
        UpdatePaymentResponse refused = api.updatePaymentMethod("pm-gone", new GregorianCalendar(2029, 0, 1).getTime())
                .toBlocking().value();
        assertTrue(refused.failed());
        assertTrue(refused.getErrorResponse().getMessage().contains("Payment method not found"));

        assertTrue(api.deletePaymentMethod("pm-visa-101", "User delete").toBlocking().value().succeded());
        // Deleting the same card a second time fails with "not found", and the list then holds one
        // card.
        DeletePaymentResponse again = api.deletePaymentMethod("pm-visa-101", "User delete").toBlocking().value();
        assertTrue(again.failed());
        assertTrue(again.getErrorResponse().getMessage().contains("Payment method not found"));
        assertEquals(1, api.paymentMethods("101").toBlocking().value().getPaymentMethods().size());
    }

    @Test
    public void aChargedOrderIsFoundByOrderAndTransaction() {
        PaymentMethod card = api.paymentMethods("101").toBlocking().value().getPaymentMethods().get(0);
        // Charges the first saved card 1250 in BAM. The reply's amount parses back as 1250, and
        // the card number comes back masked.
        TransactionSuccess charged = api.charge(Charge.create(card, "1250", AddCardModel.Currency.BAM, "O-77", "mojTaxi"))
                .toBlocking().value();
        assertEquals("approved", charged.getStatus());
        assertEquals(1250f, charged.getAmount(), 0f);
        assertEquals("411111******1111", charged.getMaskedPan());

        // Order lookups take a SHA-1 digest of the merchant key followed by the order number. The
        // same digest serves both checkOrder and checkOrderId.
        String digest = Utils.sha1Hash("key-1001" + "O-77");
        assertEquals(charged.getId(), api.checkOrder("O-77", digest).toBlocking().value().getId());
        assertEquals(charged.getApprovalCode(), api.checkOrderId("O-77", digest).toBlocking().value().getApprovalCode());
        assertEquals("approved", api.checkTransaction(charged.getId()).toBlocking().value().getStatus());

        // Gateway refusals reach the caller as errors whose message is the gateway's own text.
        // Three are checked: a wrong digest, an unknown order, and a charge on the second card,
        // which the gateway treats as expired.
        assertEquals("Invalid digest", failure(api.checkOrder("O-77", "bad")).getMessage());
        assertEquals("Order not found", failure(api.checkOrder("O-78", Utils.sha1Hash("key-1001O-78"))).getMessage());
        PaymentMethod expired = api.paymentMethods("101").toBlocking().value().getPaymentMethods().get(1);
        assertEquals("Card expired", failure(api.charge(Charge.create(expired, "100", AddCardModel.Currency.BAM, "O-79", "x"))).getMessage());
    }

    @Test
    public void failuresReachTheSubscriberAsRetrofitExceptions() throws Exception {
        // A client whose token the gateway rejects gets an ApiErrorException. This is the
        // adapter's case of an HTTP error whose body parses as the API's error.
        Throwable unauthorized = failure(new PgwModule("tok-stolen", false).getApi().paymentMethods("101"));
        assertTrue(unauthorized instanceof ApiErrorException);
        assertEquals("Not authorized", unauthorized.getMessage());
        assertTrue(failure(api.getError(404)) instanceof ApiErrorException);

        // With the gateway stopped, the request cannot connect, and the adapter maps that to the
        // NETWORK kind.
        gateway.stop();
        Throwable offline = failure(api.paymentMethods("101"));
        assertEquals(RetrofitException.Kind.NETWORK, ((RetrofitException) offline).getKind());

        // A proxy in front of the gateway that answers with a page, not the API's error body.
        URI uri = URI.create(PgwModule.API_URL);
        // Binds the same host and port as the gateway, so the client's requests now reach this
        // server. This works only because the gateway was stopped above.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "<html>Bad gateway</html>".getBytes();
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        try {
            // The HTML body does not convert to the API's error, so the adapter falls back to the
            // HTTP kind with the status in its message.
            RetrofitException http = (RetrofitException) failure(api.checkTransaction(1));
            assertEquals(RetrofitException.Kind.HTTP, http.getKind());
            assertTrue(http.getMessage().contains("502"));
        } finally {
            // Stops the proxy with no delay, freeing the port before the next test starts its
            // gateway.
            proxy.stop(0);
        }
    }

    @Test
    public void expiryDatesAreYearAndTwoDigitMonth() {
        // The expiry date is the year, a dash and a two-digit month. The day is dropped, so 31
        // March 2024 gives 2024-03.
        assertEquals("2024-03", PgwApiProxy.toExpiryDate(new GregorianCalendar(2024, Calendar.MARCH, 31).getTime()));
        assertEquals("2030-12", PgwApiProxy.toExpiryDate(new GregorianCalendar(2030, Calendar.DECEMBER, 1).getTime()));
    }
}
