/*
 * Holds the payment_methods JSON array as a List of PaymentMethod. The constructor stores the
 * given list reference and the getter returns that same reference, so a change made through one is
 * seen through the other.
 */
package hr.alralor.pay2.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response Payment Method after GET Payment Methods for a Merchant.
 */
public class PaymentMethodResponse {

    @Expose
    @SerializedName("payment_methods")
    List<PaymentMethod> paymentMethods;

    public PaymentMethodResponse(List<PaymentMethod> methods) {
        this.paymentMethods = methods;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }
}
