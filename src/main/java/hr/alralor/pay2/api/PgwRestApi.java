/*
 * Declares the payment gateway HTTP endpoints as a Retrofit interface, each call returning an
 * RxJava Single that emits one parsed response or an error. Paths are relative, so they resolve
 * against the base URL of the Retrofit instance that creates the implementation. Order checks send
 * the order number with a digest as form fields. Lookups put an id in the path or query string,
 * and charge sends a Charge object through the configured body converter.
 */
package hr.alralor.pay2.api;

import hr.alralor.pay2.data.Charge;
import hr.alralor.pay2.data.DeletePaymentMethodSuccess;
import hr.alralor.pay2.data.PaymentMethodResponse;
import hr.alralor.pay2.data.ShowOrderResponse;
import hr.alralor.pay2.data.Transaction;
import hr.alralor.pay2.data.TransactionErrorDetailed;
import hr.alralor.pay2.data.TransactionSuccess;
import hr.alralor.pay2.data.UpdatePaymentMethodSuccess;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Single;

/**
 * Specifies a list of APIs with their attributes and relations with local data.
 */
interface PgwRestApi {

    @Deprecated
    @FormUrlEncoded
    @POST("check-order-id")
    Single<ShowOrderResponse> checkOrderId(@Field("order_number") String orderNumber,
                                           @Field("digest") String digest);

    /**
     * Sends the same form fields as checkOrderId but answers with a TransactionSuccess instead of
     * a ShowOrderResponse.
     */
    @FormUrlEncoded
    @POST("check-order")
    Single<TransactionSuccess> checkOrder(@Field("order_number") String orderNumber,
                                          @Field("digest") String digest);

    @GET("check-transaction-id/{id}")
    Single<Transaction> checkTransaction(@Path("id") int transactionId);

    @GET("payment-methods/list")
    Single<PaymentMethodResponse> paymentMethods(@Query("id") String pmAlias);

    @Deprecated
    @GET("get-error/{id}")
    Single<TransactionErrorDetailed> getError(@Path("id") int errorId);

    /**
     * The alias travels in the query string while the new expiry date is a form field, so one
     * request needs both annotations.
     */
    @FormUrlEncoded
    @POST("payment-method/update")
    Single<UpdatePaymentMethodSuccess> updatePaymentMethod(@Query("id") String pmAlias,
                                                           @Field("expiry_date") String expiryDate);

    @POST("charge")
    Single<TransactionSuccess> charge(@Body Charge charge);

    /**
     * As with update, the alias goes in the URL and the reason in the form body.
     */
    @FormUrlEncoded
    @POST("payment-method/delete")
    Single<DeletePaymentMethodSuccess> deletePaymentMethod(@Query("id") String pmAlias,
                                                           @Field("delete_reason") String deleteReason);
}
