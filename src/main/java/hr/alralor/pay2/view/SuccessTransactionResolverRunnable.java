/*
 * Ends a successful card payment while the in-progress flag is set. It clears the flag, stops the
 * timeout tick, hides progress and passes the decoded JSON, parsed as TransactionSuccess, to the
 * delegate.
 */
package hr.alralor.pay2.view;

import com.google.gson.Gson;

import hr.alralor.pay2.data.TransactionSuccess;

class SuccessTransactionResolverRunnable implements RedirectResolver.RedirectResolverRunnable {
    private final TransactionLifecycleDelegate delegate;
    private final Gson gson;

    SuccessTransactionResolverRunnable(TransactionLifecycleDelegate delegate, Gson gson) {
        this.delegate = delegate;
        this.gson = gson;
    }

    @Override
    public void run(WebtehWebView.ResolvedUrlResult resolvedCode, String url, RedirectResolver redirectResolver, String jsonData) {
        // A success that arrives after the flag was cleared, for example by a timeout, is logged
        // and dropped.
        if (!redirectResolver.isTransactionInProgress()) {
            delegate.logTransactionInfo("Transaction success invoked, but transactionInProgress = false. Ignoring.");
            return;
        }
        redirectResolver.setTransactionInProgress(false);
        redirectResolver.stopTimeoutTracking();
        delegate.hideProgress();
        // jsonData comes from the Base64 last path segment decoded by
        // RedirectResolver.notifyDelegate.
        TransactionSuccess transactionSuccess = gson.fromJson(jsonData, TransactionSuccess.class);
        delegate.logTransactionInfo(String.format("Transaction success %s", transactionSuccess));
        delegate.transactionSuccess(transactionSuccess);
    }
}
