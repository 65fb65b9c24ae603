/*
 * Bridges a payment web flow to the app's TransactionLifecycleDelegate. It holds the order number,
 * merchant key and response type needed to ask PgwApi for the order status. When timeout() is
 * called, the adapter stops the web view load through the delegate and fires a status query on an
 * IO thread. It delivers the result or a normalised ApiError back to the delegate on the Android
 * main thread. Each query's subscription is kept in a CompositeSubscription, so onDestroy() can
 * cancel callbacks still pending.
 */
package hr.alralor.pay2.view;

import hr.alralor.pay2.api.PgwApi;
import hr.alralor.pay2.data.ApiError;
import hr.alralor.pay2.data.ApiErrors;
import hr.alralor.pay2.data.ShowOrderResponse;
import hr.alralor.pay2.data.TransactionSuccess;
import hr.alralor.pay2.util.DeprecationError;
import hr.alralor.pay2.util.Objects;
import hr.alralor.pay2.util.Utils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public final class TransactionLifecycleAdapter {

    /**
     * Receives every log line, result and error this adapter produces, and is handed out through
     * getDelegate() to the web view that owns the adapter.
     */
    private final TransactionLifecycleDelegate delegate;

    private final PgwApi pgwApi;
    private final String orderNumber;
    /**
     * Collects the subscriptions created by timeout(); clear() in onDestroy() unsubscribes them
     * and leaves the container usable for later calls.
     */
    private final CompositeSubscription compositeSubscription;
    private final String merchantKey;
    /**
     * Not null-checked by the constructor; a null value falls to the else branch in timeout() and
     * so uses checkOrder.
     */
    private final ResponseType responseType;

    /**
     * For finer control during transaction we are using this adapter through which you can get feedback about
     * transaction lifecycle and control it.
     *
     * @param orderNumber merchant order number
     * @param pgwApi api
     * @param merchantKey merchant secretKey
     * @param responseType ResponseType to use
     * @param delegate by which transaction lifecycle events are relayed back to user.
     */
    public TransactionLifecycleAdapter(String orderNumber, PgwApi pgwApi, String merchantKey, ResponseType responseType, TransactionLifecycleDelegate delegate) {
        // Fails fast on the four references the status query and callbacks dereference later,
        // rather than failing inside an Rx callback.
        Objects.requireNonNull(orderNumber, "orderNumber == null");
        Objects.requireNonNull(pgwApi, "pgwApi == null");
        Objects.requireNonNull(merchantKey, "merchantKey == null");
        Objects.requireNonNull(delegate, "delegate == null");
        this.delegate = delegate;
        this.merchantKey = merchantKey;
        this.responseType = responseType;
        this.pgwApi = pgwApi;
        this.orderNumber = orderNumber;
        this.compositeSubscription = new CompositeSubscription();
    }

    /**
     * Both legacy constructors always throw, so no instance can exist without a delegate.
     */
    @Deprecated
    public TransactionLifecycleAdapter(String orderNumber, PgwApi pgwApi, String merchantKey, ResponseType responseType) throws DeprecationError {
        throw new DeprecationError("Use TransactionLifecycleAdapter#TransactionLifecycleAdapter(String, PgwApi, String, ResponseType, TransactionLifecycle)");
    }

    @Deprecated
    public TransactionLifecycleAdapter(String orderNumber, PgwApi pgwApi, String merchantKey) throws DeprecationError {
        throw new DeprecationError("Use TransactionLifecycleAdapter#TransactionLifecycleAdapter(String, PgwApi, String, ResponseType, TransactionLifecycle)");
    }

    /**
     * Stops the page first, then asks the server whether the order went through, because the web
     * flow gave no answer in time.
     */
    public final void timeout() {
        delegate.logTransactionInfo("TransactionLifecycleAdapter#timeout handling");

        delegate.logTransactionInfo("delegate#stopWebViewLoad");
        delegate.stopWebViewLoad();

        Subscription subscription;
        // The response type picks both the endpoint and the success callback: ShowOrderResponse
        // goes to checkOrderId and checkOrderIdSuccess, and any other value goes to checkOrder and
        // transactionSuccess.
        if (responseType == ResponseType.ShowOrderResponse) {
            // The signature argument is a hash of the merchant key followed by the order number;
            // for example, key "k" and order "42" hash the string "k42".
            subscription = pgwApi.checkOrderId(orderNumber, Utils.sha1Hash(merchantKey + orderNumber))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ShowOrderResponse>() {
                               @Override
                               public void call(ShowOrderResponse checkOrderIdSuccess) {
                                   delegate.logTransactionInfo(String.format("Check order id success %s", checkOrderIdSuccess));
                                   delegate.checkOrderIdSuccess(checkOrderIdSuccess);
                               }
                           },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Normalises the failure so that handleTransactionError always
                                    // receives an ApiError; an ApiError passes through unchanged,
                                    // and anything else, such as a network exception, is wrapped
                                    // by libraryUnknownError.
                                    ApiError error;
                                    if (throwable instanceof ApiError) {
                                        error = (ApiError) throwable;
                                    } else {
                                        error = ApiErrors.libraryUnknownError(throwable);
                                    }
                                    delegate.logTransactionInfo(String.format("Check order id failure %s", error));
                                    delegate.handleTransactionError(error);
                                }
                            });
        } else {
            subscription = pgwApi.checkOrder(orderNumber, Utils.sha1Hash(merchantKey + orderNumber))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<TransactionSuccess>() {
                                @Override
                                public void call(TransactionSuccess success) {
                                    delegate.logTransactionInfo(String.format("Check order success %s", success));
                                    delegate.transactionSuccess(success);
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    ApiError error;
                                    if (throwable instanceof ApiError) {
                                        error = (ApiError) throwable;
                                    } else {
                                        error = ApiErrors.libraryUnknownError(throwable);
                                    }
                                    delegate.logTransactionInfo(String.format("Check order failure %s", error));
                                    delegate.handleTransactionError(error);
                                }
                            });
        }
        // Tracked so that onDestroy() can cut off a response that arrives after the screen is
        // gone; without this, the delegate could be called on a destroyed view.
        compositeSubscription.add(subscription);
    }

    public TransactionLifecycleDelegate getDelegate() {
        return delegate;
    }

    /**
     * Package-private; it is run through the destroy hooks that WebtehWebView registers.
     */
    void onDestroy() {
        compositeSubscription.clear();
    }

    public enum ResponseType {
        ShowOrderResponse,
        TransactionSuccess
    }

}
