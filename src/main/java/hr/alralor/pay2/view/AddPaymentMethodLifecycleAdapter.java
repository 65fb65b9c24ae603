/*
 * Holds what an add-payment-method screen needs and gives RedirectResolver a delegate and a
 * timeout action. On timeout it logs and tells the delegate to stop loading the web view.
 * onDestroy clears the CompositeSubscription, unsubscribing anything added to it. The constructor
 * rejects a null order number, API, merchant key or delegate.
 */
package hr.alralor.pay2.view;

import hr.alralor.pay2.api.PgwApi;
import hr.alralor.pay2.util.Objects;

import rx.subscriptions.CompositeSubscription;

public final class AddPaymentMethodLifecycleAdapter {

    /**
     * Two response kinds that callers can use to tell a shown order apart from a finished
     * transaction.
     */
    public enum ResponseType {
        ShowOrderResponse,
        TransactionSuccess
    }

    private final AddPaymentMethodLifecycleDelegate delegate;

    private final String orderNumber;
    private final String merchantKey;
    private final PgwApi pgwApi;
    private final CompositeSubscription compositeSubscription;

    public AddPaymentMethodLifecycleAdapter(String orderNumber,
                                            PgwApi pgwApi,
                                            String merchantKey,
                                            AddPaymentMethodLifecycleDelegate delegate) {
        // Each check throws a NullPointerException naming the argument, before any field is set.
        Objects.requireNonNull(orderNumber, "orderNumber == null");
        Objects.requireNonNull(pgwApi, "pgwApi == null");
        Objects.requireNonNull(merchantKey, "merchantKey == null");
        Objects.requireNonNull(delegate, "delegate == null");
        this.delegate = delegate;
        this.merchantKey = merchantKey;
        this.pgwApi = pgwApi;
        this.orderNumber = orderNumber;
        this.compositeSubscription = new CompositeSubscription();
    }

    // internal

    public final void timeout() {
        // Reached through the TimeoutResolverRunnable that RedirectResolver registers for TIMEOUT,
        // after it has cleared the in-progress flag and stopped the timeout tick.
        delegate.logTransactionInfo("TransactionLifecycleAdapter#timeout handling");
        delegate.logTransactionInfo("delegate#stopWebViewLoad");
        delegate.stopWebViewLoad();
    }

    // delegate

    public AddPaymentMethodLifecycleDelegate getDelegate() {
        // RedirectResolver takes this delegate as its shared delegate and passes it to every
        // runnable it builds.
        return delegate;
    }

    // lifecycle

    void onDestroy() {
        // Unsubscribes everything held in the CompositeSubscription but leaves it open, so it can
        // still accept new subscriptions.
        compositeSubscription.clear();
    }
}
