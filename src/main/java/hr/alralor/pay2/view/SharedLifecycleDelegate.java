/*
 * Callbacks that RedirectResolver and every resolver runnable use for progress, 3DS steps, errors,
 * logging and stopping the web view.
 */
package hr.alralor.pay2.view;

import hr.alralor.pay2.data.ApiError;

interface SharedLifecycleDelegate {

    void showProgress();

    void hideProgress();

    /**
     * Receives a BusinessError, an ApiError or a library parsing error from
     * RedirectResolver.handleTransactionFailure.
     */
    void handleTransactionError(ApiError businessError);

    // three ds
    void threeDsSubmitted();

    void threeDsLoaded();

    void logTransactionInfo(String transactionInfo);

    void backPressedTransactionInProgress();

    void stopWebViewLoad();
}
