/*
 * Adds a success callback with the saved payment method to the shared callbacks.
 */
package hr.alralor.pay2.view;

import hr.alralor.pay2.data.PaymentMethod;

public interface AddPaymentMethodLifecycleDelegate extends SharedLifecycleDelegate {

    void addPaymentMethodSuccess(PaymentMethod paymentMethod);

}
