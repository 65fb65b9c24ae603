package hr.alralor.pay2.view;

import hr.alralor.pay2.data.ShowOrderResponse;
import hr.alralor.pay2.data.TransactionSuccess;

/**
 * When driven by TransactionLifecycleAdapter#timeout, exactly one of these methods is called per
 * successful check, on the main thread. Which one depends on the adapter's ResponseType.
 */
public interface TransactionLifecycleDelegate extends SharedLifecycleDelegate {

    /**
     * Handle successful transaction
     *
     * @param success - successful transaction
     */
    void transactionSuccess(TransactionSuccess success);

    /**
     * Called after checking order id success, receiving ShowOrderResponse
     *
     * @param checkOrderIdSuccess ShowOrderResponse success
     */
    @Deprecated
    void checkOrderIdSuccess(ShowOrderResponse checkOrderIdSuccess);

}
