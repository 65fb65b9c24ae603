/*
 * Implements PgwApi by forwarding each call to the Retrofit-backed PgwRestApi, leaving most
 * results and errors untouched. The delete and update operations differ: their success bodies are
 * wrapped in a response type, and their errors are caught and turned into the error variant of
 * that type, parsed from the HTTP error body with the shared Gson where possible. The update call
 * also converts its Date into a year-month string before the request is made.
 */
package hr.alralor.pay2.api;

import com.google.gson.Gson;

import hr.alralor.pay2.data.Charge;
import hr.alralor.pay2.data.DeletePaymentMethodError;
import hr.alralor.pay2.data.DeletePaymentMethodSuccess;
import hr.alralor.pay2.data.DeletePaymentResponse;
import hr.alralor.pay2.data.PaymentMethodResponse;
import hr.alralor.pay2.data.ShowOrderResponse;
import hr.alralor.pay2.data.Transaction;
import hr.alralor.pay2.data.TransactionErrorDetailed;
import hr.alralor.pay2.data.TransactionSuccess;
import hr.alralor.pay2.data.UpdatePaymentMethodError;
import hr.alralor.pay2.data.UpdatePaymentMethodSuccess;
import hr.alralor.pay2.data.UpdatePaymentResponse;
import hr.alralor.pay2.util.Objects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.HttpException;

import rx.Single;
import rx.functions.Func1;

class PgwApiProxy implements PgwApi {
    private final PgwRestApi pgwRestApi;
    /**
     * Used only to parse HTTP error bodies; PgwModule passes the same instance it gives Retrofit.
     */
    private final Gson gson;

    PgwApiProxy(PgwRestApi pgwRestApi, Gson gson) {
        this.pgwRestApi = pgwRestApi;
        this.gson = gson;
    }

    /**
     * Plain pass-through: results and errors reach the subscriber exactly as the Retrofit call
     * delivers them.
     */
    public Single<TransactionErrorDetailed> getError(int errorId) {
        return this.pgwRestApi.getError(errorId);
    }

    public Single<Transaction> checkTransaction(int transactionId) {
        return this.pgwRestApi.checkTransaction(transactionId);
    }

    public Single<ShowOrderResponse> checkOrderId(String orderId, String shopId) {
        return this.pgwRestApi.checkOrderId(orderId, shopId);
    }

    public Single<TransactionSuccess> checkOrder(String orderId, String shopId) {
        return this.pgwRestApi.checkOrder(orderId, shopId);
    }

    public Single<PaymentMethodResponse> paymentMethods(String customerId) {
        return this.pgwRestApi.paymentMethods(customerId);
    }

    public Single<DeletePaymentResponse> deletePaymentMethod(String paymentMethodId, String customerId) {
        return this.pgwRestApi.deletePaymentMethod(paymentMethodId, customerId).map(new Func1<DeletePaymentMethodSuccess, DeletePaymentResponse>() {
            public DeletePaymentResponse call(DeletePaymentMethodSuccess deletePaymentMethodSuccess) {
                return DeletePaymentResponse.create(deletePaymentMethodSuccess);
            }
        }).onErrorReturn(new Func1<Throwable, DeletePaymentResponse>() {
            public DeletePaymentResponse call(Throwable error) {
                DeletePaymentMethodError deletePaymentMethodError = null;
                if (error instanceof HttpException) {
                    deletePaymentMethodError = PgwApiProxy.this.fromThrowable((HttpException) error);
                }

                // Reached for any non-HTTP failure and when the error body could not be read or
                // parsed; the message may be null.
                if (deletePaymentMethodError == null) {
                    deletePaymentMethodError = new DeletePaymentMethodError("not_deleted", error.getMessage(), new ArrayList<>());
                }

                return DeletePaymentResponse.create(deletePaymentMethodError);
            }
        });
    }

    /**
     * Calendar.MONTH counts from zero, hence the +1: a March date yields month 2 and the text
     * YYYY-03. The default time zone decides which month a date falls in.
     */
    static String toExpiryDate(Date expiryDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expiryDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        return String.format("%d-%02d", year, month + 1);
    }

    public Single<UpdatePaymentResponse> updatePaymentMethod(final String paymentMethodId, final Date expiryDate) {
        // The checks and conversion run inside flatMap, so they happen on subscription and a null
        // argument is delivered as this Single's error rather than thrown by the call.
        return Single.just(1).flatMap(new Func1<Integer, Single<UpdatePaymentResponse>>() {
            public Single<UpdatePaymentResponse> call(Integer id) {
                Objects.requireNonNull(paymentMethodId, "paymentMethodId == null");
                Objects.requireNonNull(expiryDate, "expiryDate == null");
                String expiryDateValue = PgwApiProxy.toExpiryDate(expiryDate);
                // onErrorReturn wraps only the REST call, so failures of the argument checks above
                // are not converted into an UpdatePaymentResponse.
                return PgwApiProxy.this.pgwRestApi.updatePaymentMethod(paymentMethodId, expiryDateValue).map(new Func1<UpdatePaymentMethodSuccess, UpdatePaymentResponse>() {
                    public UpdatePaymentResponse call(UpdatePaymentMethodSuccess updatePaymentMethodSuccess) {
                        return UpdatePaymentResponse.create(updatePaymentMethodSuccess);
                    }
                }).onErrorReturn(new Func1<Throwable, UpdatePaymentResponse>() {
                    public UpdatePaymentResponse call(Throwable error) {
                        UpdatePaymentMethodError updatePaymentMethodError = null;
                        if (error instanceof HttpException) {
                            updatePaymentMethodError = PgwApiProxy.this.updateErrorFromThrowable((HttpException) error);
                        }

                        if (updatePaymentMethodError == null) {
                            updatePaymentMethodError = new UpdatePaymentMethodError("not_updated", error.getMessage(), new ArrayList<>());
                        }

                        return UpdatePaymentResponse.create(updatePaymentMethodError);
                    }
                });
            }
        });
    }

    public Single<TransactionSuccess> charge(Charge charge) {
        return this.pgwRestApi.charge(charge);
    }

    /**
     * Returns null on any failure reading or parsing the body, which sends the caller to its
     * generic fallback; string() consumes the body, so it can be read once.
     */
    private DeletePaymentMethodError fromThrowable(HttpException e) {
        try {
            String errorBody = e.response().errorBody().string();
            return this.gson.fromJson(errorBody, DeletePaymentMethodError.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same as fromThrowable but parses the update error shape.
     */
    private UpdatePaymentMethodError updateErrorFromThrowable(HttpException e) {
        try {
            String errorBody = e.response().errorBody().string();
            return this.gson.fromJson(errorBody, UpdatePaymentMethodError.class);
        } catch (Exception ignored) {
            return null;
        }
    }
}
