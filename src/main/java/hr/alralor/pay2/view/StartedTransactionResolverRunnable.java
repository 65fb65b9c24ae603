/*
 * Begins a transaction: it marks it in progress, starts the timeout tick, shows progress, and for
 * STARTED_TRANSACTION_3DS also reports that 3DS was submitted.
 */
package hr.alralor.pay2.view;

class StartedTransactionResolverRunnable implements RedirectResolver.RedirectResolverRunnable {

    private final SharedLifecycleDelegate delegate;

    StartedTransactionResolverRunnable(SharedLifecycleDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run(WebtehWebView.ResolvedUrlResult resolvedCode, String url, RedirectResolver redirectResolver, String jsonData) {
        redirectResolver.setTransactionInProgress(true);
        // Each start posts a new tick, so the flag and the tracking must be ended by one of the
        // ending runnables.
        redirectResolver.startTimeoutTracking();
        delegate.showProgress();
        if (resolvedCode == WebtehWebView.ResolvedUrlResult.STARTED_TRANSACTION_3DS) {
            delegate.logTransactionInfo("transactionLifecycleAdapter.delegate#threeDsSubmitted");
            delegate.threeDsSubmitted();
        }
    }
}
