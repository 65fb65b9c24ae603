/*
 * Ends a successful add-payment-method flow. It acts only while RedirectResolver marks a
 * transaction in progress: it clears the flag, stops the timeout tick, hides progress, parses the
 * decoded URL JSON into a PaymentMethod and hands it to the delegate.
 */
package hr.alralor.pay2.view;

import com.google.gson.Gson;

import hr.alralor.pay2.data.PaymentMethod;

class AddPaymentMethodSuccessRunnable implements RedirectResolver.RedirectResolverRunnable {
    private final AddPaymentMethodLifecycleDelegate delegate;
    private final Gson gson;

    AddPaymentMethodSuccessRunnable(AddPaymentMethodLifecycleDelegate delegate, Gson gson) {
        this.delegate = delegate;
        this.gson = gson;
    }

    @Override
    public void run(WebtehWebView.ResolvedUrlResult resolvedCode, String url, RedirectResolver redirectResolver, String jsonData) {
        // Ignores a late or repeated success, for example one that arrives after a timeout has
        // already cleared the flag.
        if (!redirectResolver.isTransactionInProgress()) {
            delegate.logTransactionInfo("Transaction success invoked, but transactionInProgress = false. Ignoring.");
            return;
        }
        redirectResolver.setTransactionInProgress(false);
        redirectResolver.stopTimeoutTracking();
        delegate.hideProgress();
        // jsonData is the Base64-decoded last path segment of the success URL.
        PaymentMethod paymentMethod = gson.fromJson(jsonData, PaymentMethod.class);
        delegate.logTransactionInfo(String.format("Payment method success %s", paymentMethod));
        delegate.addPaymentMethodSuccess(paymentMethod);

    }
}
