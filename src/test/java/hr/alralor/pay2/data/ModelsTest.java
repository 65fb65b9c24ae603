/*
 * Checks the gateway request models without a network. It covers how each model's digest is built
 * from merchant and order fields, what the builders fill in by default, and how a charge takes the
 * card's id and currency code. It also checks that parcelable models survive being written to and
 * read from an Android Parcel, whose implementation Robolectric supplies.
 */
package hr.alralor.pay2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import hr.alralor.pay2.builders.AddCardModelBuilder;
import hr.alralor.pay2.builders.PayCvvModelBuilder;
import hr.alralor.pay2.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private final Merchant merchant = new Merchant("M1", "T", "A", "K", "X");
    private final Customer customer = new Customer("Amra Hodzic", "amra@example.ba", "Titova 5", "+387", "Sarajevo", "101");

    /**
     * Writes the value into a fresh Parcel, rewinds to the start and reads it back with the
     * creator. Resetting the position is what lets the read see the written data.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void digestsHashTheirFieldsInOrder() {
        OrderDetails order = new OrderDetails("10.00", "42", "EUR", "info", "S", "android");
        AddCardModel addCard = new AddCardModel(merchant, order, customer);
        // The add-card digest concatenates, with no separators: merchant id, auth token, order
        // number, sign, amount, currency and client secret. The merchant's third and fourth values
        // are not part of it.
        assertEquals(Utils.sha1Hash("M1T42S10.00EURX"), addCard.digest);
        assertEquals("Titova 5", addCard.address);
        assertEquals("Amra Hodzic", addCard.cardHolder);

        // The pay-with-CVV digest inserts the card alias after the merchant id. With a null
        // customer, customer fields such as city stay null.
        PayCvvModel payCvv = new PayCvvModel(merchant, new PayCvvOrderDetails(order, "pm-1"), null);
        assertEquals(Utils.sha1Hash("M1pm-1T42S10.00EURX"), payCvv.digest);
        assertNull(payCvv.city);

        // Adding a payment method hashes only the merchant id, order number, auth token and client
        // secret. A null order number makes the constructor throw NullPointerException.
        AddPaymentMethodModel addMethod = new AddPaymentMethodModel("42", "info", "S", null, merchant, customer);
        assertEquals(Utils.sha1Hash("M142TX"), addMethod.digest);
        assertEquals("add_payment_method", addMethod.client);
        assertThrows(NullPointerException.class, () -> new AddPaymentMethodModel(null, "info", "S", null, merchant, customer));
    }

    @Test
    public void buildersFillTheirDefaultsAndTakeTheCustomersContact() {
        // The builder defaults the currency to EUR and the client to android. The city comes from
        // the customer, overriding the city given to the builder, while the user id keeps the
        // builder's value. The digest matches the one the constructor builds.
        AddCardModel built = new AddCardModelBuilder().setMerchantId("M1").setAuthToken("T").setOrderNumber("42").setSign("S")
                .setAmount("10.00").setClientSecret("X").setCity("Mostar").setUserId("7").setCustomer(customer).createAddCardModel();
        assertEquals("EUR", built.currency);
        assertEquals("android", built.client);
        assertEquals("Sarajevo", built.city);
        assertEquals("7", built.userId);
        assertEquals(Utils.sha1Hash("M1T42S10.00EURX"), built.digest);

        // No currency is set here, and the digest string then holds the text null where the
        // currency goes.
        PayCvvModel payCvv = new PayCvvModelBuilder().setMerchantId("M1").setPmAlias("pm-1").setAuthToken("T")
                .setOrderNumber("42").setSign("S").setAmount("10.00").setClientSecret("X").createPayCvvModel();
        assertEquals("android", payCvv.client);
        assertEquals(Utils.sha1Hash("M1pm-1T42S10.00nullX"), payCvv.digest);
    }

    @Test
    public void chargeKeepsTheCardsIdAndTheCurrencyCode() {
        // Only the id is given, so Gson leaves the card's other fields unset.
        PaymentMethod card = new Gson().fromJson("{\"id\":\"pm-1\"}", PaymentMethod.class);
        Charge charge = Charge.create(card, "1250", AddCardModel.Currency.BAM, "O-1", "info");
        assertEquals("pm-1", charge.getSource());
        assertEquals("BAM", charge.getCurrency());
        // A null amount is rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> Charge.create(card, null, AddCardModel.Currency.BAM, "O-1", "info"));
    }

    @Test
    public void parcelsGiveBackWhatWasWritten() {
        Merchant merchantCopy = roundTrip(merchant, Merchant.CREATOR);
        assertEquals("K", merchantCopy.getMerchantKey());
        assertEquals("X", merchantCopy.getClientSecret());

        PaymentMethod card = new Gson().fromJson("{\"id\":\"pm-1\",\"card_type\":\"visa\",\"masked_pan\":\"4111\",\"year\":\"28\","
                + "\"month\":\"7\",\"merchant_id\":\"M1\",\"expires_soon\":true}", PaymentMethod.class);
        // PaymentMethod is compared with equals. The models below are compared by their Gson JSON,
        // which covers every serialized field.
        assertEquals(card, roundTrip(card, PaymentMethod.CREATOR));

        AddCardModel addCard = new AddCardModel(merchant, new OrderDetails("10.00", "42", "EUR", "info", "S", "android"), customer);
        AddCardModel addCardCopy = roundTrip(addCard, AddCardModel.CREATOR);
        assertEquals(new Gson().toJson(addCard), new Gson().toJson(addCardCopy));

        PayCvvModel payCvv = new PayCvvModel("M1", "info", "42", "S", "10.00", "EUR", "X", "T", "android", "pm-1", "Titova 5", "+387", "Sarajevo");
        Parcel parcel = Parcel.obtain();
        // PayCvvModel goes through writeParcelable and the typed readParcelable, which reads back
        // the class written along with it.
        parcel.writeParcelable(payCvv, 0);
        parcel.setDataPosition(0);
        PayCvvModel payCvvCopy = parcel.readParcelable(PayCvvModel.class.getClassLoader(), PayCvvModel.class);
        assertEquals(new Gson().toJson(payCvv), new Gson().toJson(payCvvCopy));

        // The detailed transaction error keeps its numeric code, message and error list through
        // the parcel.
        TransactionErrorDetailed detailed = new Gson().fromJson("{\"code\":1001,\"error\":\"Card expired\",\"errors\":[\"expired\"]}",
                TransactionErrorDetailed.class);
        assertEquals(new Gson().toJson(detailed), new Gson().toJson(roundTrip(detailed, TransactionErrorDetailed.CREATOR)));
    }
}
