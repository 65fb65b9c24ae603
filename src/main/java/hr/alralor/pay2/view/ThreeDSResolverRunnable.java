/*
 * Handles the 3DS page being loaded while a transaction is in progress. It clears the flag and
 * stops the timeout tick, so no timeout runs while the user is on the 3DS page, then it hides
 * progress and reports the load.
 */
package hr.alralor.pay2.view;

class ThreeDSResolverRunnable implements RedirectResolver.RedirectResolverRunnable {
    private final SharedLifecycleDelegate delegate;

    ThreeDSResolverRunnable(SharedLifecycleDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run(WebtehWebView.ResolvedUrlResult resolvedCode, String url, RedirectResolver redirectResolver, String jsonData) {
        if (!redirectResolver.isTransactionInProgress()) {
            delegate.logTransactionInfo("Transaction success invoked, but transactionInProgress = false. Ignoring.");
            return;
        }
        // A later STARTED_TRANSACTION_3DS sets the flag again and restarts the tick.
        redirectResolver.setTransactionInProgress(false);
        redirectResolver.stopTimeoutTracking();
        delegate.hideProgress();
        delegate.logTransactionInfo("transactionLifecycleAdapter.delegate#threeDsLoaded");
        delegate.threeDsLoaded();
    }
}
