/*
 * Holds the five string fields of a new payment, each mapped by Gson @SerializedName to a
 * snake_case JSON key such as order_number. The static create factory builds one from a
 * PaymentMethod and a currency model. The public constructors and the chainable setters fill it
 * field by field with no checks.
 */
package hr.alralor.pay2.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import hr.alralor.pay2.util.Objects;

/**
 * Parameter object that represents a new Payment
 */
public final class Charge {
    @Expose
    @SerializedName("source")
    String source;

    @Expose
    @SerializedName("amount")
    String amount;

    @Expose
    @SerializedName("currency")
    String currency;

    @Expose
    @SerializedName("order_number")
    String orderNumber;

    @Expose
    @SerializedName("order_info")
    String orderInfo;

    public Charge() {
    }

    public Charge(String source, String amount, String currency, String orderNumber, String orderInfo) {
        this.source = source;
        this.amount = amount;
        this.currency = currency;
        this.orderNumber = orderNumber;
        this.orderInfo = orderInfo;
    }

    /**
     * Each argument goes through Objects.requireNonNull before use, so source and currency are
     * checked before getId() and .value are read from them. Only the payment method's id and the
     * currency's value string are stored, not the objects themselves.
     */
    public static Charge create(
            final PaymentMethod source,
            final String amount,
            final AddCardModel.Currency currency,
            final String orderNumber,
            final String orderInfo) {

        return new Charge(
                Objects.requireNonNull(source).getId(),
                Objects.requireNonNull(amount),
                Objects.requireNonNull(currency).value,
                Objects.requireNonNull(orderNumber),
                Objects.requireNonNull(orderInfo)
        );
    }

    /**
     * Each setter returns this so that calls can be chained, as in new
     * Charge().setAmount("10").setCurrency("x"). No setter checks for null.
     */
    public Charge setSource(String source) {
        this.source = source;

        return this;
    }

    public Charge setAmount(String amount) {
        this.amount = amount;

        return this;
    }

    public Charge setCurrency(String currency) {
        this.currency = currency;

        return this;
    }

    public Charge setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;

        return this;
    }

    public Charge setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;

        return this;
    }

    public String getSource() {
        return source;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getOrderInfo() {
        return orderInfo;
    }
}
