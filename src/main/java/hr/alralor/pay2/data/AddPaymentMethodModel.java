/*
 * Request model for adding a payment method, sent through Gson's exposed fields. The single
 * constructor checks the order fields and merchant, copies the merchant's credentials and
 * optionally copies a customer's contact details. It finishes by hashing a digest from the
 * merchant id, order number, token and client secret. Unlike AddCardModel it holds no amount or
 * currency and is not Parcelable.
 */
package hr.alralor.pay2.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import hr.alralor.pay2.util.Objects;
import hr.alralor.pay2.util.Utils;

public final class AddPaymentMethodModel {

    @Expose
    @SerializedName("auth_token")
    String authToken;

    @Expose
    @SerializedName("client")
    String client;

    @Expose
    @SerializedName("digest")
    String digest;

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

    @Expose
    @SerializedName("merchant_id")
    String merchantId;

    @Expose
    @SerializedName("order_number")
    String orderNumber;

    @Expose
    @SerializedName("order_info")
    String orderInfo;

    @Expose
    @SerializedName("sign")
    String sign;

    @Expose
    @SerializedName("client_secret")
    String clientSecret;


    /**
     * Constructs a new AddPaymentMethodModel with the given order data, Merchant and Customer.
     *
     * @param orderNumber The order number as {@code String}.
     * @param orderInfo   The order info as {@code String}.
     * @param sign        The signature value as {@code String}.
     * @param client      The client-value as {@code String}.
     * @param merchant    The {@link Merchant}.
     * @param customer    The {@link Customer} or {@code null}.
     */
    public AddPaymentMethodModel(final String orderNumber,
                                 final String orderInfo,
                                 final String sign,
                                 final String client,
                                 final Merchant merchant,
                                 final Customer customer) {
        // Merchant is checked first because its getters are called below; orderNumber, orderInfo
        // and sign are checked and assigned in one step through the value requireNonNull returns.
        Objects.requireNonNull(merchant);
        this.orderNumber = Objects.requireNonNull(orderNumber);
        this.orderInfo = Objects.requireNonNull(orderInfo);
        this.sign = Objects.requireNonNull(sign);
        // A null client becomes "add_payment_method"; any other value, empty string included, is
        // kept as given.
        this.client = client == null ? "add_payment_method" : client;
        this.authToken = merchant.getAuthenticationToken();
        this.merchantId = merchant.getMerchantId();
        this.clientSecret = merchant.getClientSecret();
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
        // Must stay after the orderNumber assignment: generateDigest reads the field, and an
        // earlier call would hash the text "null" in its place.
        this.digest = generateDigest(merchant);
    }

    /**
     * Input is merchantId, orderNumber, authentication token and client secret in that order, so
     * "m1", "42", "tok", "sec" hash "m142toksec"; sign, orderInfo and contact data are not
     * covered. The merchant values are read from the Merchant again rather than from the copied
     * fields.
     */
    private String generateDigest(final Merchant merchant) {
        final StringBuilder sb = new StringBuilder();

        sb.append(merchant.getMerchantId());
        sb.append(orderNumber);
        sb.append(merchant.getAuthenticationToken());
        sb.append(merchant.getClientSecret());

        return Utils.sha1Hash(sb.toString());
    }

    public String getOrderNumber() {
        return orderNumber;
    }
}
