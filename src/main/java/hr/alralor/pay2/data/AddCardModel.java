/*
 * Request model for adding a card, serialized by Gson through its exposed fields and passed
 * between Android components as a Parcelable. All three constructors end by computing digest, a
 * hash from Utils.sha1Hash over the merchant, order and amount fields, so a freshly built or
 * unparcelled instance always carries a digest matching those fields. The digest itself is never
 * written to a Parcel; reading one back recomputes it from the restored values. The Merchant and
 * OrderDetails constructor is the non-deprecated path, while the positional one serves the
 * deprecated builder.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import hr.alralor.pay2.util.Objects;
import hr.alralor.pay2.util.Utils;

public final class AddCardModel implements Parcelable {

    /**
     * Android rebuilds instances through this, delegating to the private Parcel constructor.
     */
    public static final Creator<AddCardModel> CREATOR = new Creator<AddCardModel>() {
        @Override
        public AddCardModel createFromParcel(Parcel source) {
            return new AddCardModel(source);
        }

        @Override
        public AddCardModel[] newArray(int size) {
            return new AddCardModel[size];
        }
    };

    /**
     * Each JSON key comes from SerializedName; Expose only matters when the Gson instance is built
     * to exclude fields without it.
     */
    @Expose
    @SerializedName("amount")
    String amount;

    @Expose
    @SerializedName("auth_token")
    String authToken;

    @Expose
    @SerializedName("client_secret")
    String clientSecret;

    @Expose
    @SerializedName("merchant_id")
    String merchantId;

    @Expose
    @SerializedName("order_number")
    String orderNumber;

    @Expose
    @SerializedName("sign")
    String sign;

    @Expose
    @SerializedName("currency")
    String currency;

    @Expose
    @SerializedName("order_info")
    String orderInfo;

    @Expose
    @SerializedName("client")
    String client;

    @Expose
    @SerializedName("address")
    String address;

    @Expose
    @SerializedName("phone_number")
    String phoneNumber;

    @Expose
    @SerializedName("city")
    String city;

    @Expose
    @SerializedName("email")
    String email;

    @Expose
    @SerializedName("card_holder")
    String cardHolder;

    @Expose
    @SerializedName("user_id")
    String userId;

    /**
     * Derived and never set directly; it is left out of writeToParcel and recomputed after
     * unparcelling.
     */
    @Expose
    @SerializedName("digest")
    String digest;

    /**
     * All parameters are Strings, so callers must follow this exact order; the digest is computed
     * from them before the constructor returns.
     */
    @Deprecated
    public AddCardModel(final String amount, final String authToken, final String clientSecret,
                        final String merchantId, final String orderNumber, final String sign,
                        final String currency, final String orderInfo, final String client,
                        final String address, final String phoneNumber, final String city,
                        final String email, final String cardHolder, final String userId) {
        this.amount = amount;
        this.authToken = authToken;
        this.clientSecret = clientSecret;
        this.merchantId = merchantId;
        this.orderNumber = orderNumber;
        this.sign = sign;
        this.currency = currency;
        this.orderInfo = orderInfo;
        this.client = client;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.city = city;
        this.email = email;
        this.cardHolder = cardHolder;
        this.userId = userId;
        this.generateDigest();
    }

    /**
     * Reads must follow the exact sequence writeToParcel uses, because a Parcel has no field
     * names; one swapped line shifts every later value.
     */
    private AddCardModel(final Parcel in) {
        merchantId = in.readString();
        orderInfo = in.readString();
        orderNumber = in.readString();
        sign = in.readString();
        amount = in.readString();
        currency = in.readString();
        clientSecret = in.readString();
        authToken = in.readString();
        client = in.readString();
        address = in.readString();
        phoneNumber = in.readString();
        city = in.readString();
        email = in.readString();
        cardHolder = in.readString();
        userId = in.readString();
        generateDigest();
    }

    /**
     * Constructs a new AddCardModel with the given Merchant and OrderDetails and optional
     * customer details.
     *
     * @param merchant     the Merchant.
     * @param orderDetails the OrderDetails.
     * @param customer     the Customer or {@code null}.
     */
    public AddCardModel(final Merchant merchant, final OrderDetails orderDetails,
                        final Customer customer) {
        Objects.requireNonNull(merchant);
        Objects.requireNonNull(orderDetails);
        this.amount = orderDetails.getAmount();
        this.authToken = merchant.getAuthenticationToken();
        this.clientSecret = merchant.getClientSecret();
        this.merchantId = merchant.getMerchantId();
        this.orderNumber = orderDetails.getOrderNumber();
        this.sign = orderDetails.getSignature();
        this.currency = orderDetails.getCurrency();
        this.orderInfo = orderDetails.getOrderInfo();
        this.client = orderDetails.getClient();
        // Without a customer every contact field, userId included, is null; Gson omits null fields
        // unless serializeNulls is enabled.
        if (customer == null) {
            this.address = null;
            this.phoneNumber = null;
            this.city = null;
            this.email = null;
            this.cardHolder = null;
            this.userId = null;
        } else {
            this.address = customer.getAddress();
            this.phoneNumber = customer.getPhoneNumber();
            this.city = customer.getCity();
            this.email = customer.getEmail();
            this.cardHolder = customer.getCardHolder();
            this.userId = customer.getUserId();
        }
        generateDigest();
    }

    /**
     * Concatenates merchantId, authToken, orderNumber, sign, amount, currency and clientSecret in
     * that order and hashes the result; for example "m1", "tok", "42", "s", "100", "EUR", "sec"
     * give the input "m1tok42s100EURsec". A null field is appended as the text "null". Contact
     * fields, orderInfo and client do not affect the digest.
     */
    private void generateDigest() {
        final StringBuilder sb = new StringBuilder();

        sb.append(merchantId);
        sb.append(authToken);
        sb.append(orderNumber);
        sb.append(sign);
        sb.append(amount);
        sb.append(currency);
        sb.append(clientSecret);

        digest = Utils.sha1Hash(sb.toString());
    }

    /**
     * Write order defines the read order in the Parcel constructor; digest is skipped because it
     * is derived.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantId);
        dest.writeString(orderInfo);
        dest.writeString(orderNumber);
        dest.writeString(sign);
        dest.writeString(amount);
        dest.writeString(currency);
        dest.writeString(clientSecret);
        dest.writeString(authToken);
        dest.writeString(client);
        dest.writeString(address);
        dest.writeString(phoneNumber);
        dest.writeString(city);
        dest.writeString(email);
        dest.writeString(cardHolder);
        dest.writeString(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Gson writes each constant as its code via SerializedName, and toString returns the same code
     * so callers can pass it where a currency String is expected.
     */
    public enum Currency {
        @SerializedName("USD")
        USD("USD"),
        @SerializedName("EUR")
        EUR("EUR"),
        @SerializedName("BAM")
        BAM("BAM"),
        @SerializedName("HRK")
        HRK("HRK");

        public final String value;

        Currency(final String currency) {
            this.value = currency;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
