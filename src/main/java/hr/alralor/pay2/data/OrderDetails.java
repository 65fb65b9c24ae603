/*
 * Immutable holder for six order strings, stored as given with no null or format checks.
 * PayCvvModel copies these fields one to one and stores the signature as its sign field, which
 * then feeds its digest.
 */
package hr.alralor.pay2.data;

/**
 * Parameter object that contains order data
 */
public class OrderDetails {
    private final String amount;
    private final String orderNumber;
    private final String currency;
    private final String orderInfo;
    private final String signature;
    private final String client;

    public OrderDetails(String amount, String orderNumber, String currency, String orderInfo, String signature, String client) {
        this.amount = amount;
        this.orderNumber = orderNumber;
        this.currency = currency;
        this.orderInfo = orderInfo;
        this.signature = signature;
        this.client = client;
    }

    public String getAmount() {
        return amount;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public String getSignature() {
        return signature;
    }

    public String getClient() {
        return client;
    }
}
