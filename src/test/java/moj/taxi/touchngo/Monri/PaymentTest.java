/*
 * Drives the card screens against the payment gateway's sample data: the saved-card list, adding
 * and deleting cards, and paying a fare with a new or saved card. Each test logs in first, so the
 * client has a default merchant built from the gateway settings, and payment tests then load the
 * fare's transaction through checkTransactionStatus. The card page's WebView loads nothing under
 * Robolectric, so Browser fetches the page, posts the form and reports the redirect back to the
 * WebView's client. Outcomes are read from the latest dialog, the next started activity, whether
 * the screen is finishing and the gateway's or backend's stored data.
 */
package moj.taxi.touchngo.Monri;

import static moj.taxi.touchngo.Browser.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import hr.alralor.pay2.data.Merchant;
import hr.alralor.pay2.data.PaymentMethod;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;
import moj.taxi.touchngo.API.Transaction;
import moj.taxi.touchngo.AppTest;
import moj.taxi.touchngo.Browser;
import moj.taxi.touchngo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppTest {

    private Merchant merchant;

    @Before
    public void logIn() {
        // Logs in directly through ApiCaller instead of through Home, then takes the merchant
        // every screen in this class is started with.
        ApiCaller.loginUser("amra@example.ba", "taxi123", "");
        merchant = Client.getInstance().defaultMerchant();
    }

    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(R.id.listview);
        // Waits for the background load of saved cards; the adapter fills only after it posts
        // back.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** A tap on a row: the add-card row's button, or a saved card's picture. */
    private static void tap(ListView list, int position) {
        // Builds a fresh row view from the adapter, so the click reaches the listeners the adapter
        // attaches for that position.
        android.view.View row = list.getAdapter().getView(position, null, list);
        android.view.View target = row.findViewById(R.id.addCardButton);
        (target != null ? target : row.findViewById(R.id.cardBackground)).performClick();
    }

    private static String nextStarted(Activity activity, String extra) {
        // Asserts the started screen is the card page and returns the extra as text;
        // String.valueOf gives "null" when the extra is absent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebtehWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return String.valueOf(intent.getExtras().get(extra));
    }

    private WebtehWebViewActivity cardPage(Intent intent) {
        // setup runs the activity through its start, which hands the WebView the page to load.
        return Robolectric.buildActivity(WebtehWebViewActivity.class, intent).setup().get();
    }

    private static WebtehWebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so the work the OK button starts can post its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedCardsOutsideAPaymentAddAndDelete() {
        PickPaymentMethodActivity pick = Robolectric.buildActivity(PickPaymentMethodActivity.class,
                PickPaymentMethodActivity.createIntent(RuntimeEnvironment.getApplication(), true, merchant)).setup().get();
        ListView list = list(pick);
        // Two saved cards followed by one extra row for adding a card.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("pm-visa-101", ((PaymentMethod) list.getAdapter().getItem(0)).getId());
        // The add row is itself a PaymentMethod whose card type is add_new_card.
        assertEquals("add_new_card", ((PaymentMethod) list.getAdapter().getItem(2)).getCardType());

        tap(list, 2);
        // Opening card entry from the list outside a payment sets the add-payment-method extra to
        // true.
        assertEquals("true", nextStarted(pick, WebtehWebViewActivity.BNLD_ADD_PAYMENT_METHOD));

        tap(list, 0);
        // Tapping a saved card, outside a payment, asks whether to delete it.
        assertEquals(pick.getString(R.string.delete_card), dialogMessage());
        pressOk();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("pm-master-101", ((PaymentMethod) list.getAdapter().getItem(0)).getId());
        // The delete reached the gateway, which now holds one card.
        assertEquals(1, gateway.paymentMethods().size());
    }

    @Test
    public void aDeleteTheGatewayRefusesLeavesTheList() throws Exception {
        PickPaymentMethodActivity pick = Robolectric.buildActivity(PickPaymentMethodActivity.class,
                PickPaymentMethodActivity.createIntent(RuntimeEnvironment.getApplication(), true, merchant)).setup().get();
        ListView list = list(pick);
        // The card is gone at the gateway before the tap, so the delete request for it is refused.
        gateway.paymentMethods().remove(0);
        tap(list, 0);
        pressOk();
        // Gives the background request time to return before the looper runs what it posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The list keeps all three rows when the gateway refuses the delete.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void savedCardsWithTheGatewayDownListNothing() throws Exception {
        // Stops the gateway first, so the list's load of saved cards fails.
        gateway.stop();
        // What the device does with an exception no one handles: it ends the app.
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            PickPaymentMethodActivity pick = Robolectric.buildActivity(PickPaymentMethodActivity.class,
                    PickPaymentMethodActivity.createIntent(RuntimeEnvironment.getApplication(), true, merchant)).setup().get();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), crashes);
            assertEquals(0, ((ListView) pick.findViewById(R.id.listview)).getAdapter().getCount());
        } finally {
            // Puts back the default handler so later tests in the same thread are not affected.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void savedCardsDuringAPaymentPayOrCancel() {
        // Loads fare F100's transaction, which makes the list act for a payment.
        ApiCaller.checkTransactionStatus("F100");
        PickPaymentMethodActivity pick = Robolectric.buildActivity(PickPaymentMethodActivity.class,
                PickPaymentMethodActivity.createIntent(RuntimeEnvironment.getApplication(), false, merchant)).setup().get();
        ListView list = list(pick);
        tap(list, 0);
        // During a payment, tapping a saved card opens the card page to pay with it.
        assertEquals("true", nextStarted(pick, WebtehWebViewActivity.BNLD_PAY));
        tap(list, 2);
        // During a payment, the add row opens card entry with the add-payment-method extra set to
        // false.
        assertEquals("false", nextStarted(pick, WebtehWebViewActivity.BNLD_ADD_PAYMENT_METHOD));

        pick.onBackPressed();
        assertEquals(pick.getString(R.string.cancel_transaction), dialogMessage());
        pressOk();
        assertTrue(pick.isFinishing());
        // Confirming the cancel closes the list and marks the fare CANCELED at the backend.
        assertEquals("CANCELED", backend.data().getAsJsonArray("fares").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void addingACardSavesItAtTheGateway() throws Exception {
        WebtehWebViewActivity page = cardPage(WebtehWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), false, true, merchant));
        // The gateway answers the form with a 302 redirect, which Browser reports to the WebView.
        assertEquals(302, Browser.submit(webView(page), card("4242 4242 4242 4242", "11/29", "123"), true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.new_card_added), dialogMessage());
        // The new card is third at the gateway, stored with its middle digits masked.
        assertEquals("424242******4242", gateway.paymentMethods().get(2).getAsJsonObject().get("masked_pan").getAsString());
        pressOk();
        assertTrue(page.isFinishing());
        // After OK, adding a card outside a payment closes the page without opening another
        // screen.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aCardWithAWrongCheckDigitIsNotAdded() throws Exception {
        WebtehWebViewActivity page = cardPage(WebtehWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), false, true, merchant));
        // The last digit breaks the card number's Luhn check digit, so the gateway rejects the
        // card.
        Browser.submit(webView(page), card("4242 4242 4242 4241", "11/29", "123"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.new_card_adding_failed), dialogMessage());
        // The gateway still holds only the two cards it started with.
        assertEquals(2, gateway.paymentMethods().size());
    }

    @Test
    public void payingWithANewCardEndsOnHome() throws Exception {
        ApiCaller.checkTransactionStatus("F100");
        WebtehWebViewActivity page = cardPage(WebtehWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), false, false, merchant));
        // The page was handed a URL at start, which submit then fetches to find the form.
        assertFalse(shadowOf(webView(page)).getLastLoadedUrl().isEmpty());
        Browser.submit(webView(page), card("5555555555554444", "01/30", "321"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.payment_success), dialogMessage());
        pressOk();
        // A successful payment returns to Home and clears the shared transaction.
        assertEquals("moj.taxi.touchngo.Home", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertNull(Transaction.getInstance().apiResponse());
    }

    @Test
    public void payingWithAnExpiredCardFails() throws Exception {
        ApiCaller.checkTransactionStatus("F100");
        WebtehWebViewActivity page = cardPage(WebtehWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), false, false, merchant));
        // The 01/20 expiry is in the past, so the gateway declines the payment.
        Browser.submit(webView(page), card("4242424242424242", "01/20", "123"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.payment_failed), dialogMessage());
        pressOk();
        // After a failed payment OK still leads on to another screen, unlike adding a card.
        assertNotNull(shadowOf(page).getNextStartedActivity());
    }

    /**
     * Opens the list during a payment, taps the saved card at the given position and starts the
     * card page that tap chose.
     */
    private WebtehWebViewActivity cvvPage(int card) {
        ApiCaller.checkTransactionStatus("F100");
        PickPaymentMethodActivity pick = Robolectric.buildActivity(PickPaymentMethodActivity.class,
                PickPaymentMethodActivity.createIntent(RuntimeEnvironment.getApplication(), false, merchant)).setup().get();
        ListView list = list(pick);
        tap(list, card);
        return cardPage(shadowOf(pick).getNextStartedActivity());
    }

    @Test
    public void payingWithASavedCardAndItsCvv() throws Exception {
        WebtehWebViewActivity page = cvvPage(0);
        // A saved card's page takes the CVV alone, which card builds when the number is null.
        Browser.submit(webView(page), card(null, null, "123"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.payment_success), dialogMessage());
    }

    @Test
    public void payingWithAnExpiredSavedCardFails() throws Exception {
        // The second saved card in the sample data is expired, so paying with it fails.
        WebtehWebViewActivity page = cvvPage(1);
        Browser.submit(webView(page), card(null, null, "123"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.payment_failed), dialogMessage());
    }

    @Test
    public void backIsRefusedDuringAPaymentAndTheTimeoutAsksTheGateway() throws Exception {
        ApiCaller.checkTransactionStatus("F100");
        WebtehWebViewActivity page = cardPage(WebtehWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), false, false, merchant));
        // answered is false, so the redirect never reaches the WebView and the page keeps waiting
        // for the gateway's result.
        Browser.submit(webView(page), card("4242424242424242", "11/29", "123"), false);
        page.onBackPressed();
        // While the payment is pending, back does not close the page.
        assertFalse(page.isFinishing());
        // After 60 s the page asks the gateway for the status, and the gateway reports the
        // submitted payment as successful.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil(() -> page.getString(R.string.payment_success).equals(dialogMessage()));
        page.onBackPressed();
        // Once the result is shown, back closes the page again.
        assertTrue(page.isFinishing());
    }
}
