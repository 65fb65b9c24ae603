/*
 * Pairs an OrderDetails with a payment method alias and checks both with Objects.requireNonNull.
 * PayCvvModel reads both of them to build a pay request.
 */
package hr.alralor.pay2.data;

import hr.alralor.pay2.util.Objects;

/**
 * Parameter object to be used on PayCvv mode
 */
public final class PayCvvOrderDetails {
    private final OrderDetails orderDetails;
    private final String pmAlias;

    public PayCvvOrderDetails(OrderDetails orderDetails, String pmAlias) {
        this.orderDetails = Objects.requireNonNull(orderDetails);
        this.pmAlias = Objects.requireNonNull(pmAlias);
    }

    public OrderDetails getOrderDetails() {
        return orderDetails;
    }

    public String getPmAlias() {
        return pmAlias;
    }
}
