/*
 * Declares the payment gateway operations the rest of the app calls, each returning an RxJava
 * Single that emits one result or one error; PgwModule supplies PgwApiProxy as the implementation.
 */
package hr.alralor.pay2.api;

import hr.alralor.pay2.data.Charge;
import hr.alralor.pay2.data.DeletePaymentResponse;
import hr.alralor.pay2.data.PaymentMethodResponse;
import hr.alralor.pay2.data.ShowOrderResponse;
import hr.alralor.pay2.data.Transaction;
import hr.alralor.pay2.data.TransactionErrorDetailed;
import hr.alralor.pay2.data.TransactionSuccess;
import hr.alralor.pay2.data.UpdatePaymentResponse;

import java.util.Date;

import rx.Single;

public interface PgwApi {
    Single<TransactionErrorDetailed> getError(int errorId);

    Single<Transaction> checkTransaction(int transactionId);

    Single<ShowOrderResponse> checkOrderId(String orderId, String shopId);

    Single<TransactionSuccess> checkOrder(String orderId, String shopId);

    Single<PaymentMethodResponse> paymentMethods(String customerId);

    Single<DeletePaymentResponse> deletePaymentMethod(String paymentMethodId, String customerId);

    /**
     * PgwApiProxy formats expiryDate as year-month text and reports server refusals inside the
     * response rather than as an error, as deletePaymentMethod also does.
     */
    Single<UpdatePaymentResponse> updatePaymentMethod(String paymentMethodId, Date expiryDate);

    Single<TransactionSuccess> charge(Charge charge);
}
