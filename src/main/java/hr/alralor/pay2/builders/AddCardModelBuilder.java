/*
 * Fluent builder that gathers the string fields of an AddCardModel one setter at a time and then
 * hands them to its deprecated positional constructor. Every setter stores its value and returns
 * this, so calls chain in any order and a later call overwrites an earlier one. Unset fields stay
 * null except currency and client, which the constructor fills in. When a Customer is set, its
 * contact details replace the address, phone, city, email and card holder given through the
 * individual setters.
 */
package hr.alralor.pay2.builders;

import hr.alralor.pay2.data.AddCardModel;
import hr.alralor.pay2.data.Customer;

@Deprecated
public final class AddCardModelBuilder {

    private String amount;
    private String authToken;
    private String clientSecret;
    private String merchantId;
    private String orderNumber;
    private String sign;
    private String currency;
    private String orderInfo;
    private String client;
    private String address;
    private String phoneNumber;
    private String city;
    private String email;
    private String cardHolder;
    private String userId;
    private Customer customer;

    /**
     * Constructs a new AddCardModelBuilder and sets default values.
     */
    public AddCardModelBuilder() {
        // Currency.toString returns the code, so the default currency string is "EUR".
        currency = AddCardModel.Currency.EUR.toString();
        client = "android";
    }

    public AddCardModelBuilder setAmount(final String amount) {
        this.amount = amount;
        return this;
    }

    public AddCardModelBuilder setAuthToken(final String authToken) {
        this.authToken = authToken;
        return this;
    }

    public AddCardModelBuilder setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public AddCardModelBuilder setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public AddCardModelBuilder setOrderNumber(final String orderNumber) {
        this.orderNumber = orderNumber;
        return this;
    }

    public AddCardModelBuilder setSign(final String sign) {
        this.sign = sign;
        return this;
    }

    public AddCardModelBuilder setCurrency(final String currency) {
        this.currency = currency;
        return this;
    }

    public AddCardModelBuilder setOrderInfo(final String orderInfo) {
        this.orderInfo = orderInfo;
        return this;
    }

    public AddCardModelBuilder setClient(final String client) {
        this.client = client;
        return this;
    }

    public AddCardModelBuilder setAddress(final String address) {
        this.address = address;
        return this;
    }

    /**
     * Passing null here switches creation back to the individually set contact fields.
     */
    public AddCardModelBuilder setCustomer(final Customer customer) {
        this.customer = customer;
        return this;
    }

    public AddCardModelBuilder setUserId(final String userId) {
        this.userId = userId;
        return this;
    }

    public AddCardModelBuilder setCardHolder(final String cardHolder) {
        this.cardHolder = cardHolder;
        return this;
    }

    public AddCardModelBuilder setEmail(final String email) {
        this.email = email;
        return this;
    }

    public AddCardModelBuilder setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public AddCardModelBuilder setCity(final String city) {
        this.city = city;
        return this;
    }

    /**
     * Constructs a new AddCardModel.
     *
     * @return the AddCardModel.
     */
    public AddCardModel createAddCardModel() {
        // A set customer supplies the contact details instead of the individual fields.
        if (customer == null) {
            // Argument order must match the AddCardModel constructor exactly, since all fifteen
            // parameters are Strings and a swap would still compile.
            return new AddCardModel(amount, authToken, clientSecret, merchantId, orderNumber, sign,
                    currency, orderInfo, client, address, phoneNumber, city, email, cardHolder,
                    userId);
        } else {
            // userId still comes from setUserId here, not from the customer.
            return new AddCardModel(amount, authToken, clientSecret, merchantId, orderNumber, sign,
                    currency, orderInfo, client, customer.getAddress(), customer.getPhoneNumber(),
                    customer.getCity(), customer.getEmail(), customer.getCardHolder(),
                    userId);
        }
    }

}
