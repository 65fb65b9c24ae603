/*
 * Gathers merchant credentials, order data, a payment method alias and optional customer contact
 * fields into one object that Gson serializes and that can travel as a Parcelable. Every
 * constructor ends by calling generateDigest, which hashes eight of the fields into digest. The
 * digest is not written to the Parcel; the Parcel constructor computes it again. Changing a hashed
 * field after construction leaves digest out of date, because nothing here recomputes it.
 */
package hr.alralor.pay2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import hr.alralor.pay2.util.Objects;
import hr.alralor.pay2.util.Utils;

/**
 * Parameter object that will be used for sending all the details needed to start the pay process.
 * Address, phone number and city are optional and may be null.
 */
public final class PayCvvModel implements Parcelable {
    @Expose
    @SerializedName("digest")
    String digest;
    @Expose
    @SerializedName("merchant_id")
    String merchantId;
    @Expose
    @SerializedName("order_info")
    String orderInfo;
    @Expose
    @SerializedName("order_number")
    String orderNumber;
    @Expose
    @SerializedName("sign")
    String sign;
    @Expose
    @SerializedName("amount")
    String amount;
    @Expose
    @SerializedName("currency")
    String currency;
    @Expose
    @SerializedName("client_secret")
    String clientSecret;
    @Expose
    @SerializedName("auth_token")
    String authToken;
    @Expose
    @SerializedName("pm_alias")
    String pmAlias;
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

    /**
     * The read order must mirror writeToParcel exactly: nine readValue calls, then four readString
     * calls for client, address, phoneNumber and city.
     */
    private PayCvvModel(Parcel input) {
        // The first nine fields are written with writeValue, so they are read back with readValue
        merchantId = (String) input.readValue(String.class.getClassLoader());
        orderInfo = (String) input.readValue(String.class.getClassLoader());
        orderNumber = (String) input.readValue(String.class.getClassLoader());
        sign = (String) input.readValue(String.class.getClassLoader());
        amount = (String) input.readValue(String.class.getClassLoader());
        currency = (String) input.readValue(String.class.getClassLoader());
        clientSecret = (String) input.readValue(String.class.getClassLoader());
        authToken = (String) input.readValue(String.class.getClassLoader());
        pmAlias = (String) input.readValue(String.class.getClassLoader());
        client = input.readString();
        address = input.readString();
        phoneNumber = input.readString();
        city = input.readString();
        generateDigest();
    }

    public PayCvvModel(String merchantId, String orderInfo, String order_number, String sign, String amount, String currency, String clientSecret, String authToken, String client, String pmAlias, String address, String phoneNumber, String city) {
        this.merchantId = merchantId;
        this.orderInfo = orderInfo;
        this.orderNumber = order_number;
        this.sign = sign;
        this.amount = amount;
        this.currency = currency;
        this.clientSecret = clientSecret;
        this.authToken = authToken;
        this.client = client;
        this.pmAlias = pmAlias;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.city = city;
        generateDigest();
    }

    /**
     * merchant and payCvvOrderDetails are checked with requireNonNull. customer may be null, in
     * which case address, phoneNumber and city stay null. The orderDetails taken from
     * payCvvOrderDetails was already checked by the PayCvvOrderDetails constructor.
     */
    public PayCvvModel(Merchant merchant, PayCvvOrderDetails payCvvOrderDetails, Customer customer) {
        Objects.requireNonNull(merchant);
        Objects.requireNonNull(payCvvOrderDetails);
        OrderDetails orderDetails = payCvvOrderDetails.getOrderDetails();
        this.merchantId = merchant.getMerchantId();
        this.orderInfo = orderDetails.getOrderInfo();
        this.orderNumber = orderDetails.getOrderNumber();
        this.sign = orderDetails.getSignature();
        this.amount = orderDetails.getAmount();
        this.currency = orderDetails.getCurrency();
        this.clientSecret = merchant.getClientSecret();
        this.authToken = merchant.getAuthenticationToken();
        this.client = orderDetails.getClient();
        this.pmAlias = payCvvOrderDetails.getPmAlias();
        if (customer == null) {
            this.address = null;
            this.phoneNumber = null;
            this.city = null;
        } else {
            this.address = customer.getAddress();
            this.phoneNumber = customer.getPhoneNumber();
            this.city = customer.getCity();
        }
        generateDigest();
    }

    /**
     * Joins merchantId, pmAlias, authToken, orderNumber, sign, amount, currency and clientSecret
     * in that fixed order with no separator, then hashes the result with Utils.sha1Hash. For
     * example, M, P, T, O, S, 10, C and K give "MPTOS10CK". orderInfo, client and the customer
     * fields do not affect the hash. Java concatenation turns a null field into the text "null",
     * so a null value still produces a hash.
     */
    private void generateDigest() {
        this.digest = Utils.sha1Hash(merchantId + pmAlias + authToken + orderNumber + this.sign + amount + currency + clientSecret);
    }

    /**
     * Shorter form that leaves address, phoneNumber and city null, the optional fields of the
     * 13-argument constructor.
     */
    public PayCvvModel(String merchantId, String orderInfo, String order_number, String sign, String amount, String currency, String clientSecret, String authToken, String client, String pmAlias) {
        this(merchantId, orderInfo, order_number, sign, amount, currency, clientSecret, authToken, client, pmAlias, null, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The first nine fields use writeValue, which also writes a type tag, and the last four use
     * writeString. The Parcel constructor depends on this exact order and split.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(merchantId);
        dest.writeValue(orderInfo);
        dest.writeValue(orderNumber);
        dest.writeValue(sign);
        dest.writeValue(amount);
        dest.writeValue(currency);
        dest.writeValue(clientSecret);
        dest.writeValue(authToken);
        dest.writeValue(pmAlias);
        dest.writeString(client);
        dest.writeString(address);
        dest.writeString(phoneNumber);
        dest.writeString(city);
    }

    public static final Parcelable.Creator<PayCvvModel> CREATOR = new Parcelable.Creator<PayCvvModel>() {

        @Override
        public PayCvvModel createFromParcel(Parcel parcel) {
            return new PayCvvModel(parcel);
        }

        @Override
        public PayCvvModel[] newArray(int amount) {
            return new PayCvvModel[amount];
        }

    };

    public String getOrderNumber() {
        return orderNumber;
    }
}
