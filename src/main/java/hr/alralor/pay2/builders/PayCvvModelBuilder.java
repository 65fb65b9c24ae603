/*
 * Fluent builder for a PayCvvModel that also carries a payment method alias. Each setter stores
 * one string and returns this for chaining, and createPayCvvModel passes the collected values to
 * the PayCvvModel constructor. Only client has a default; currency and every other field stay null
 * until set.
 */
package hr.alralor.pay2.builders;

import hr.alralor.pay2.data.PayCvvModel;

@Deprecated
public final class PayCvvModelBuilder {

    private String merchantId;
    private String orderInfo;
    private String orderNumber;
    private String sign;
    private String amount;
    private String currency;
    private String clientSecret;
    private String authToken;
    private String pmAlias;
    private String client;
    private String address;
    private String phoneNumber;
    private String city;

    /**
     * Constructs a new PayCvvModelBuilder.
     */
    public PayCvvModelBuilder() {
        // This is the only default: unlike AddCardModelBuilder, no currency is preset, so a model
        // built without setCurrency carries null.
        client = "android";
    }

    public PayCvvModelBuilder setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public PayCvvModelBuilder setOrderInfo(final String orderInfo) {
        this.orderInfo = orderInfo;
        return this;
    }

    public PayCvvModelBuilder setOrderNumber(final String orderNumber) {
        this.orderNumber = orderNumber;
        return this;
    }

    public PayCvvModelBuilder setSign(final String sign) {
        this.sign = sign;
        return this;
    }

    public PayCvvModelBuilder setAmount(final String amount) {
        this.amount = amount;
        return this;
    }

    public PayCvvModelBuilder setCurrency(final String currency) {
        this.currency = currency;
        return this;
    }

    public PayCvvModelBuilder setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public PayCvvModelBuilder setAuthToken(final String authToken) {
        this.authToken = authToken;
        return this;
    }

    public PayCvvModelBuilder setPmAlias(final String pmAlias) {
        this.pmAlias = pmAlias;
        return this;
    }

    public PayCvvModelBuilder setClient(final String client) {
        this.client = client;
        return this;
    }

    public PayCvvModelBuilder setCity(final String city) {
        this.city = city;
        return this;
    }

    public PayCvvModelBuilder setAddress(final String address) {
        this.address = address;
        return this;
    }

    public PayCvvModelBuilder setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    /**
     * Constructs a new PayCvvModel with the previously set attributes.
     *
     * @return the PayCvvModel.
     */
    public PayCvvModel createPayCvvModel() {
        // The thirteen values are passed positionally as Strings, in an order different from the
        // setters here, with client before pmAlias and the contact fields last, so swapping two
        // compiles yet silently puts values in the wrong slots.
        return new PayCvvModel(merchantId, orderInfo, orderNumber, sign, amount, currency,
                clientSecret, authToken, client, pmAlias, address, phoneNumber, city);
    }
}
