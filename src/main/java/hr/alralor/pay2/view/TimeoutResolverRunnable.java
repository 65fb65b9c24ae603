/*
 * Handles the TIMEOUT result sent by the tick. If a transaction is still in progress, it clears
 * the flag, stops tracking and runs the flow's timeout action, which is the adapter's timeout().
 */
package hr.alralor.pay2.view;

class TimeoutResolverRunnable implements RedirectResolver.RedirectResolverRunnable {
    private final SharedLifecycleDelegate delegate;
    private final Runnable onTimeoutRunnable;

    TimeoutResolverRunnable(SharedLifecycleDelegate delegate, Runnable onTimeoutRunnable) {
        this.delegate = delegate;
        this.onTimeoutRunnable = onTimeoutRunnable;
    }

    @Override
    public void run(WebtehWebView.ResolvedUrlResult resolvedCode, String url, RedirectResolver redirectResolver, String jsonData) {
        // The tick passes through here, so a timeout that races with an earlier ending result does
        // nothing.
        if (!redirectResolver.isTransactionInProgress()) {
            delegate.logTransactionInfo("Transaction success invoked, but transactionInProgress = false. Ignoring.");
            return;
        }
        redirectResolver.setTransactionInProgress(false);
        redirectResolver.stopTimeoutTracking();
        onTimeoutRunnable.run();
    }
}
