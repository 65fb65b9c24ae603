/*
 * Classifies URLs loaded during a payment by their path fragment and sends each result to a
 * RedirectResolverRunnable that drives a lifecycle delegate. One constructor wires the
 * card-payment flow and the other the add-payment-method flow; both register the same path table,
 * but only the chosen flow's results get runnables. The last path segment of the URL is
 * Base64-decoded into JSON and passed to the runnable. The runnables share state through this
 * object: a start runnable sets transactionInProgress and starts a 500 ms Handler tick that fires
 * TIMEOUT, and each ending runnable acts only while that flag is set, then clears it and stops the
 * tick.
 */
package hr.alralor.pay2.view;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hr.alralor.pay2.data.ApiError;
import hr.alralor.pay2.data.ApiErrors;
import hr.alralor.pay2.data.BusinessError;
import hr.alralor.pay2.util.InputResolver;
import hr.alralor.pay2.util.Objects;

import java.util.HashMap;
import java.util.Map;

final class RedirectResolver {

    /**
     * One handler per resolved result; it gets this resolver so it can read and change the
     * in-progress flag and the timeout tick.
     */
    interface RedirectResolverRunnable {
        void run(WebtehWebView.ResolvedUrlResult resolvedCode, String url, RedirectResolver redirectResolver, String jsonData);
    }

    private final InputResolver inputResolver;
    private final Gson gson;
    private final long timeout; // in milli seconds
    /**
     * Each tick adds this period to timePassed, so the timeout is detected with 500 ms
     * granularity.
     */
    private final int timeoutHandlerPeriod = 500; // in milli seconds
    private Runnable timeoutRunnable; // handler removeCallbacks rely on Runnable, hence keep reference
    private long timePassed; // stores passed time since beginning of transaction.
    /**
     * Set to true by StartedTransactionResolverRunnable and set to false by the success, failure,
     * 3DS and timeout runnables, so only the first ending result after a start takes effect.
     */
    private boolean transactionInProgress;
    private final SharedLifecycleDelegate sharedLifecycleDelegate;
    /**
     * Created on the constructing thread, so that thread needs a Looper; every timeout tick,
     * including the TIMEOUT dispatch, runs on it.
     */
    private final Handler handler;
    /**
     * URL path fragment to result, filled by addResolvedUrlItems and used for substring matching
     * in resolve.
     */
    private final Map<String, WebtehWebView.ResolvedUrlResult> resolvedUrlResultMap = new HashMap<>();
    /**
     * Result to handler for one flow only; a result without an entry is only logged by
     * notifyDelegate.
     */
    private final Map<WebtehWebView.ResolvedUrlResult, RedirectResolverRunnable> resolvedUrlRunnableMap = new HashMap<>();

    RedirectResolver(TransactionLifecycleAdapter transactionLifecycleAdapter, InputResolver inputResolver, Gson gson, long timeout) {
        // Timeouts under 1000 ms are rejected, so the tick runs at least twice before TIMEOUT
        // fires.
        if (timeout < 1000) {
            throw new IllegalArgumentException("Timeout must be greater or equal = " + timeout * 2);
        }
        Objects.requireNonNull(transactionLifecycleAdapter);
        this.inputResolver = Objects.requireNonNull(inputResolver);
        this.gson = gson;
        this.timeout = timeout;
        this.handler = new Handler();
        // Set before addResolvedUrlRunnable runs, because that method builds runnables from this
        // field and gson.
        this.sharedLifecycleDelegate = transactionLifecycleAdapter.getDelegate();
        addResolvedUrlItems();
        addResolvedUrlRunnable(transactionLifecycleAdapter, transactionLifecycleAdapter.getDelegate());
    }

    RedirectResolver(AddPaymentMethodLifecycleAdapter addPaymentMethodLifecycleAdapter, InputResolver inputResolver, Gson gson, long timeout) {
        if (timeout < 1000) {
            throw new IllegalArgumentException("Timeout must be greater or equal = " + timeout * 2);
        }
        Objects.requireNonNull(addPaymentMethodLifecycleAdapter);
        this.inputResolver = Objects.requireNonNull(inputResolver);
        this.gson = gson;
        this.timeout = timeout;
        this.handler = new Handler();
        this.sharedLifecycleDelegate = addPaymentMethodLifecycleAdapter.getDelegate();
        addResolvedUrlItems();
        addResolvedUrlRunnable(addPaymentMethodLifecycleAdapter, addPaymentMethodLifecycleAdapter.getDelegate());
    }

    /**
     * Wires the card-payment results. STARTED_TRANSACTION and STARTED_TRANSACTION_3DS share one
     * runnable, which tells them apart by the resolved code.
     */
    private void addResolvedUrlRunnable(TransactionLifecycleAdapter transactionLifecycleAdapter, TransactionLifecycleDelegate transactionLifecycleDelegate) {

        RedirectResolverRunnable startedTransactionResolverRunnable = new StartedTransactionResolverRunnable(sharedLifecycleDelegate);
        RedirectResolverRunnable threeDSResolverRunnable = new ThreeDSResolverRunnable(transactionLifecycleDelegate);
        RedirectResolverRunnable successTransactionResolverRunnable = new SuccessTransactionResolverRunnable(transactionLifecycleDelegate, gson);
        // The wrapped action runs only after TimeoutResolverRunnable has cleared the in-progress
        // flag and stopped the tick.
        RedirectResolverRunnable timeoutResolverRunnable = new TimeoutResolverRunnable(transactionLifecycleDelegate, new Runnable() {
            @Override
            public void run() {
                transactionLifecycleAdapter.timeout();
            }
        });
        RedirectResolverRunnable failureTransactionResolverRunnable = new TransactionFailureResolverRunnable(transactionLifecycleDelegate);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.STARTED_TRANSACTION, startedTransactionResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.STARTED_TRANSACTION_3DS, startedTransactionResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.TRANSACTION_SUCCESS, successTransactionResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.TRANSACTION_FAILURE, failureTransactionResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.THREE_DS, threeDSResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.TIMEOUT, timeoutResolverRunnable);
    }

    /**
     * Wires the add-payment-method results to the same kinds of runnables, except that success
     * parses a PaymentMethod. TIMEOUT is shared with the card flow, and only one of the two wiring
     * methods runs per instance.
     */
    private void addResolvedUrlRunnable(AddPaymentMethodLifecycleAdapter addPaymentMethodLifecycleAdapter, AddPaymentMethodLifecycleDelegate addPaymentMethodLifecycleDelegate) {

        RedirectResolverRunnable startedTransactionResolverRunnable = new StartedTransactionResolverRunnable(addPaymentMethodLifecycleDelegate);
        RedirectResolverRunnable threeDSResolverRunnable = new ThreeDSResolverRunnable(addPaymentMethodLifecycleDelegate);
        RedirectResolverRunnable successTransactionResolverRunnable = new AddPaymentMethodSuccessRunnable(addPaymentMethodLifecycleDelegate, gson);
        RedirectResolverRunnable failureTransactionResolverRunnable = new TransactionFailureResolverRunnable(addPaymentMethodLifecycleDelegate);
        // The start runnable checks for STARTED_TRANSACTION_3DS only, so for
        // ADD_PAYMENT_METHOD_STARTED_TRANSACTION_3DS it does not call threeDsSubmitted.
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_STARTED_TRANSACTION, startedTransactionResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_STARTED_TRANSACTION_3DS, startedTransactionResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_SUCCESS, successTransactionResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_FAILURE, failureTransactionResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_THREE_DS, threeDSResolverRunnable);
        resolvedUrlRunnableMap.put(WebtehWebView.ResolvedUrlResult.TIMEOUT, new TimeoutResolverRunnable(addPaymentMethodLifecycleDelegate, new Runnable() {
            @Override
            public void run() {
                addPaymentMethodLifecycleAdapter.timeout();
            }
        }));
    }


    /**
     * The card-flow and tokenization keys are distinct, and none is a substring of another, so for
     * example "/api/add-payment-method-success" does not also match "/api/success".
     */
    private void addResolvedUrlItems() {
        resolvedUrlResultMap.put("/api/add-card", WebtehWebView.ResolvedUrlResult.STARTED_TRANSACTION);
        resolvedUrlResultMap.put("/api/pay-cvv", WebtehWebView.ResolvedUrlResult.STARTED_TRANSACTION);
        resolvedUrlResultMap.put("/api/pares", WebtehWebView.ResolvedUrlResult.STARTED_TRANSACTION_3DS);
        resolvedUrlResultMap.put("/default/3ds", WebtehWebView.ResolvedUrlResult.THREE_DS);
        resolvedUrlResultMap.put("/api/success", WebtehWebView.ResolvedUrlResult.TRANSACTION_SUCCESS);
        resolvedUrlResultMap.put("/api/error", WebtehWebView.ResolvedUrlResult.TRANSACTION_FAILURE);

        //card tokenization
        resolvedUrlResultMap.put("/api/process-add-payment-method", WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_STARTED_TRANSACTION);
        resolvedUrlResultMap.put("/api/add-payment-method-pares", WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_STARTED_TRANSACTION_3DS);
        resolvedUrlResultMap.put("/default/add-payment-method-3ds", WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_THREE_DS);
        resolvedUrlResultMap.put("/api/add-payment-method-success", WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_SUCCESS);
        resolvedUrlResultMap.put("/api/add-payment-method-error", WebtehWebView.ResolvedUrlResult.ADD_PAYMENT_METHOD_FAILURE);
    }

    /**
     * Returns the result of the first key the URL contains, in HashMap iteration order, which is
     * not fixed; with no match it returns UNKNOWN. For example, ".../api/pares/xyz" gives
     * STARTED_TRANSACTION_3DS.
     */
    WebtehWebView.ResolvedUrlResult resolve(String url) {
        WebtehWebView.ResolvedUrlResult resolvedCode = WebtehWebView.ResolvedUrlResult.UNKNOWN;
        for (Map.Entry<String, WebtehWebView.ResolvedUrlResult> item : resolvedUrlResultMap.entrySet()) {
            if (url.contains(item.getKey())) {
                resolvedCode = item.getValue();
                break;
            }
        }
        return resolvedCode;
    }

    void notifyDelegate(WebtehWebView.ResolvedUrlResult resolvedCode, String url) {
        String[] result;
        if (url == null) {
            result = new String[0];
        } else {
            // String.split drops trailing empty strings, so a URL ending in "/" still yields its
            // last non-empty segment.
            result = url.split("/");
        }
        // For ".../api/success/<segment>", only <segment> is Base64-decoded; a null URL, as the
        // timeout tick sends, gives null jsonData.
        String jsonData = result.length == 0 ? null : inputResolver.decode(result[result.length - 1]);
        sharedLifecycleDelegate.logTransactionInfo(String.format("notifyDelegate: resolvedCode %d", resolvedCode.ordinal()));


        // Results wired only for the other flow, and UNKNOWN, have no runnable and are just
        // logged.
        if (resolvedUrlRunnableMap.containsKey(resolvedCode)) {
            resolvedUrlRunnableMap.get(resolvedCode).run(resolvedCode, url, this, jsonData);
        } else {
            sharedLifecycleDelegate.logTransactionInfo(String.format("notifyDelegate runnable not available: resolvedCode %d", resolvedCode.ordinal()));
        }
    }

    /**
     * Despite the parameter name, the text is parsed as JSON. A BusinessError is used if it parses
     * and is valid; otherwise the same text is read as an ApiError. Malformed JSON becomes the
     * library parsing ApiError, so the delegate receives an error in every case that returns
     * normally.
     */
    void handleTransactionFailure(String errorBase64) {
        try {
            BusinessError businessError = gson.fromJson(errorBase64, BusinessError.class);
            if (businessError != null && businessError.isValid()) {
                sharedLifecycleDelegate.logTransactionInfo(String.format("Transaction failure %s", businessError));
                sharedLifecycleDelegate.handleTransactionError(businessError);
            } else {
                ApiError apiError = gson.fromJson(errorBase64, ApiError.class);
                sharedLifecycleDelegate.logTransactionInfo(String.format("Transaction failure %s", apiError));
                sharedLifecycleDelegate.handleTransactionError(apiError);
            }
        } catch (JsonSyntaxException e) {
            sharedLifecycleDelegate.logTransactionInfo(String.format("Transaction failure %s", e.getMessage()));
            ApiError libraryParsingError = ApiErrors.libraryParsingError(e);
            sharedLifecycleDelegate.handleTransactionError(libraryParsingError);
        }

    }

    /**
     * Safe to call repeatedly: after the first call timeoutRunnable is null, so later calls do
     * nothing.
     */
    void stopTimeoutTracking() {
        if (timeoutRunnable != null) {
            sharedLifecycleDelegate.logTransactionInfo("Stoping timeout tracking");
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * With a timeout of 3000 ms, timePassed reaches 500, 1000 and so on until 3000 on the sixth
     * tick, about 3 seconds after this call, and then notifyDelegate(TIMEOUT, null) runs.
     */
    void startTimeoutTracking() {
        sharedLifecycleDelegate.logTransactionInfo("Starting timeout tracking");
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                timePassed += timeoutHandlerPeriod;
                if (timePassed >= timeout) {
                    // Resetting here lets the next tracking run count from zero after a timeout.
                    timePassed = 0;
                    sharedLifecycleDelegate.logTransactionInfo(String.format("Transaction timeout with timeout %d", timeout));
                    notifyDelegate(WebtehWebView.ResolvedUrlResult.TIMEOUT, null);
                } else {
                    // The tick posts itself again, so stopTimeoutTracking must remove this same
                    // Runnable instance to end the chain.
                    handler.postDelayed(timeoutRunnable, timeoutHandlerPeriod);
                }
            }
        };
        handler.postDelayed(timeoutRunnable, timeoutHandlerPeriod);
    }

    boolean isTransactionInProgress() {
        return transactionInProgress;
    }

    void setTransactionInProgress(boolean transactionInProgress) {
        this.transactionInProgress = transactionInProgress;
    }


}
